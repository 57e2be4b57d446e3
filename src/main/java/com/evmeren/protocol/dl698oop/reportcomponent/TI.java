/*
 * A time interval stored as a one-byte unit and a two-byte value, written high byte first.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

/**
 * 时间间隔 TI：单位 enum（0 秒，1 分，2 时，3 日，4 月，5 年）+ 间隔值 long-unsigned
 */
public class TI extends ReportComponent {
	private final int unit;
	private final int interval;

	public TI(int unit, long interval) {
		this.unit = unit & 0xFF;
		// Values above 0xFFFF are cut to their low 16 bits, for example 70000 becomes 4464.
		this.interval = (int) (interval & 0xFFFF);
	}

	public TI(byte[] buf, int offset) {
		this.unit = buf[offset] & 0xFF;
		// The value is big-endian, so bytes 0x01 0x2C give 300.
		this.interval = ((buf[offset + 1] & 0xFF) << 8) | (buf[offset + 2] & 0xFF);
		this.decodeLen = 3;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) unit, (byte) (interval >> 8), (byte) interval };
	}

	public int getUnit() {
		return unit;
	}

	public int getInterval() {
		return interval;
	}
}
