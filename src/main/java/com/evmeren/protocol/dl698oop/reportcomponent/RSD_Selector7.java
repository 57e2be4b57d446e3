/*
 * Selector 7 holds start and end date_time_s values, a TI interval and a meter set MS, read at
 * fixed offsets and rebuilt in the same order.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;

/**
 * 选择方法7：采集存储时间起始值、结束值 date_time_s + 时间间隔 TI + 电能表集合 MS
 */
public class RSD_Selector7 extends ReportComponent {
	private final Data_DateTime_S from;
	private final Data_DateTime_S to;
	private final TI ti;
	private final MS ms;

	public RSD_Selector7(Data_DateTime_S from, Data_DateTime_S to, TI ti, MS ms) {
		this.from = from;
		this.to = to;
		this.ti = ti;
		this.ms = ms;
	}

	public RSD_Selector7(byte[] buf, int offset) {
		this.from = new Data_DateTime_S(buf, offset);
		// The fixed widths are 7 bytes per time and 3 bytes for TI, so TI starts at offset+14 and
		// MS at offset+17, and decodeLen is 17 plus the length of MS.
		this.to = new Data_DateTime_S(buf, offset + 7);
		this.ti = new TI(buf, offset + 14);
		this.ms = new MS(buf, offset + 17);
		this.decodeLen = 17 + ms.getDecodeLen();
	}

	/**
	 * This returns 7 even when RSD decoded this layout for choice 6 or 8.
	 */
	public static int getChoice() {
		return 7;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(from.build(), to.build(), ti.build(), ms.build());
	}
}
