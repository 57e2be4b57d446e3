/*
 * Holds an A-XDR length or element count, decoded through ConvertUtils.decodeLength and encoded
 * through ConvertUtils.encodeLength.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * A-XDR 长度域：小于128为1字节，否则 0x80|n 后跟 n 字节长度
 */
public class DataSize extends ReportComponent {
	private final int size;

	public DataSize(int size) {
		this.size = size;
	}

	public DataSize(byte[] buf, int offset) {
		// The helper returns the value and then the number of bytes it used.
		int[] len = ConvertUtils.decodeLength(buf, offset);
		this.size = len[0];
		this.decodeLen = len[1];
	}

	@Override
	public byte[] build() {
		return ConvertUtils.encodeLength(size);
	}

	public int getSize() {
		return size;
	}
}
