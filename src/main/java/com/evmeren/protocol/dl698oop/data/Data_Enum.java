/*
 * Holds a one-byte enum value from 0 to 255. Decoding reads the single byte at the offset, and
 * build() emits that byte back.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * enum（标记22），1字节
 */
public class Data_Enum extends ReportComponent {
	private final int value;

	public Data_Enum(int value) {
		// Only the low 8 bits are kept, so 256 becomes 0 and -1 becomes 255.
		this.value = value & 0xFF;
	}

	public Data_Enum(String value) {
		this(Integer.parseInt(value.trim()));
	}

	public Data_Enum(byte[] buf, int offset) {
		this.value = buf[offset] & 0xFF;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) value };
	}

	public int getValue() {
		return value;
	}

	public String toStringValue() {
		return String.valueOf(value);
	}
}
