/*
 * Selector 5 holds a date_time_s followed by a meter set MS, decoded and rebuilt in that order.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;

/**
 * 选择方法5：采集存储时间 date_time_s + 电能表集合 MS
 */
public class RSD_Selector5 extends ReportComponent {
	private final Data_DateTime_S time;
	private final MS ms;

	public RSD_Selector5(Data_DateTime_S time, MS ms) {
		this.time = time;
		this.ms = ms;
	}

	public RSD_Selector5(byte[] buf, int offset) {
		this.time = new Data_DateTime_S(buf, offset);
		// The time is read as a fixed 7 bytes, so MS starts at offset+7.
		this.ms = new MS(buf, offset + 7);
		this.decodeLen = 7 + ms.getDecodeLen();
	}

	/**
	 * This returns 5 even when RSD decoded this layout for choice 4.
	 */
	public static int getChoice() {
		return 5;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(time.build(), ms.build());
	}
}
