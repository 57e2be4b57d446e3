/*
 * Converts between a bit-string's wire bytes and a string of 0 and 1 characters, keeping the exact
 * bit count rather than rounding to whole bytes.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * bit-string（标记4）：位数（长度域）+ 按高位在前补足整字节的位串，值以 "0"/"1" 串表示
 */
public class Data_Bit_String extends ReportComponent {
	private final String value;

	public Data_Bit_String(String bits) {
		this.value = bits.trim();
	}

	public Data_Bit_String(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		int pos = offset + size.getDecodeLen();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size.getSize(); i++) {
			// Bit i sits in byte i/8, counted from the high bit, so 3 bits read from byte A0 give
			// 101.
			sb.append((buf[pos + i / 8] >> (7 - i % 8)) & 1);
		}
		this.value = sb.toString();
		// Example: 3 bits take the length field plus (3+7)/8 = 1 data byte.
		this.decodeLen = size.getDecodeLen() + (size.getSize() + 7) / 8;
	}

	@Override
	public byte[] build() {
		byte[] b = new byte[(value.length() + 7) / 8];
		// Any character other than 1 is written as a 0 bit, and the unused low bits of the last
		// byte stay 0.
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '1') {
				b[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return ConvertUtils.concat(ConvertUtils.encodeLength(value.length()), b);
	}

	public String getValue() {
		return value;
	}

	public String toStringValue() {
		return value;
	}
}
