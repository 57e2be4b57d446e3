/*
 * One-byte unsigned value from 0 to 255. It can be built from an int, a decimal string or a buffer
 * byte, and it encodes as that single byte.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * unsigned（标记17），1字节无符号
 */
public class Data_Unsigned extends ReportComponent {
	private final int value;

	public Data_Unsigned(int value) {
		// Only the low 8 bits are kept, so 300 is stored as 44.
		this.value = value & 0xFF;
	}

	public Data_Unsigned(String value) {
		this(Integer.parseInt(value.trim()));
	}

	public Data_Unsigned(byte[] buf, int offset) {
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
