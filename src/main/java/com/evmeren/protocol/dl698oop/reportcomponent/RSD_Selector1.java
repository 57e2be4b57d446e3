/*
 * Selector 1 holds an OAD followed by one Data value; it decodes them in that order and rebuilds
 * them by concatenation.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * 选择方法1：对象属性 OAD 的值等于数值 Data 的记录
 */
public class RSD_Selector1 extends ReportComponent {
	private final OAD oad;
	private final Data value;

	public RSD_Selector1(OAD oad, Data value) {
		this.oad = oad;
		this.value = value;
	}

	public RSD_Selector1(byte[] buf, int offset) {
		this.oad = new OAD(buf, offset);
		// The OAD is read as a fixed 4 bytes, so the value starts at offset+4 and the total length
		// is 4 plus the value's length.
		this.value = new Data(buf, offset + 4);
		this.decodeLen = 4 + value.getDecodeLen();
	}

	public static int getChoice() {
		return 1;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(oad.build(), value.build());
	}
}
