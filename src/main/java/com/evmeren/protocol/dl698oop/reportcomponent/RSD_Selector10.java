/*
 * Selector 10 holds a one-byte count n followed by a meter set MS, decoded and rebuilt in that
 * order.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.ConvertUtils;

/**
 * 选择方法10：上n条记录 unsigned + 电能表集合 MS
 */
public class RSD_Selector10 extends ReportComponent {
	private final int n;
	private final MS ms;

	public RSD_Selector10(int n, MS ms) {
		// Only the low byte is kept, for example 300 becomes 44, because build writes n as a
		// single byte.
		this.n = n & 0xFF;
		this.ms = ms;
	}

	public RSD_Selector10(byte[] buf, int offset) {
		this.n = buf[offset] & 0xFF;
		this.ms = new MS(buf, offset + 1);
		this.decodeLen = 1 + ms.getDecodeLen();
	}

	public static int getChoice() {
		return 10;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.concat(new byte[] { (byte) n }, ms.build());
	}
}
