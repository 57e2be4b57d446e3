/*
 * Selector 9 holds a single unsigned byte n, decoded and rebuilt as one byte.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 选择方法9：上第n次记录 unsigned
 */
public class RSD_Selector9 extends ReportComponent {
	private final int n;

	public RSD_Selector9(int n) {
		// Only the low byte is kept, matching the one-byte encoding.
		this.n = n & 0xFF;
	}

	public RSD_Selector9(byte[] buf, int offset) {
		this.n = buf[offset] & 0xFF;
		this.decodeLen = 1;
	}

	public static int getChoice() {
		return 9;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) n };
	}
}
