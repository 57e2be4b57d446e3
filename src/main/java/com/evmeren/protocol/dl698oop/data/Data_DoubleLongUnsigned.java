/*
 * Holds a 32-bit unsigned number in a long. The value can come from a number, a decimal string or
 * four buffer bytes, and build() writes the same four big-endian bytes back.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * double-long-unsigned（标记6），4字节大端无符号
 */
public class Data_DoubleLongUnsigned extends ReportComponent {
	private final long value;

	public Data_DoubleLongUnsigned(long value) {
		// Keeps only the low 32 bits, so -1 is stored as 4294967295 and larger values wrap.
		this.value = value & 0xFFFFFFFFL;
	}

	public Data_DoubleLongUnsigned(String value) {
		this(Long.parseLong(value.trim()));
	}

	public Data_DoubleLongUnsigned(byte[] buf, int offset) {
		long v = 0;
		for (int i = 0; i < 4; i++) {
			// Shifts in one byte per step, so bytes 12 34 56 78 give 0x12345678.
			v = (v << 8) | (buf[offset + i] & 0xFF);
		}
		this.value = v;
		this.decodeLen = 4;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public long getValue() {
		return value;
	}

	public String toStringValue() {
		return String.valueOf(value);
	}
}
