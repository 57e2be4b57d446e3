/*
 * Holds a 16-bit unsigned value that is read from and written as two bytes, high byte first.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * long-unsigned（标记18），2字节大端无符号
 */
public class Data_LongUnsigned extends ReportComponent {
	private final int value;

	public Data_LongUnsigned(int value) {
		// Masked to 16 bits, so 65536 stores 0 and -1 stores 65535.
		this.value = value & 0xFFFF;
	}

	public Data_LongUnsigned(String value) {
		this(Integer.parseInt(value.trim()));
	}

	public Data_LongUnsigned(byte[] buf, int offset) {
		// Bytes 01 F4 give (0x01 << 8) | 0xF4 = 500.
		this.value = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
		this.decodeLen = 2;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public int getValue() {
		return value;
	}

	public String toStringValue() {
		return String.valueOf(value);
	}
}
