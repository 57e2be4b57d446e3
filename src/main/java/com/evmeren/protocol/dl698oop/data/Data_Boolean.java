/*
 * Holds a bool value, reading any nonzero byte as true and writing 1 or 0.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * bool（标记3），1字节，非0为真
 */
public class Data_Boolean extends ReportComponent {
	private final boolean value;

	public Data_Boolean(boolean value) {
		this.value = value;
	}

	public Data_Boolean(String value) {
		String v = value.trim();
		// Only true in any letter case, or 1, parses as true; any other text, such as yes, gives
		// false.
		this.value = v.equalsIgnoreCase("true") || v.equals("1");
	}

	public Data_Boolean(byte[] buf, int offset) {
		this.value = buf[offset] != 0;
		this.decodeLen = 1;
	}

	@Override
	public byte[] build() {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	public boolean getValue() {
		return value;
	}

	public String toStringValue() {
		return String.valueOf(value);
	}
}
