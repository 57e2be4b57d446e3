/*
 * Random number carried as an octet string; length handling, hex storage and encoding all go to
 * Data_OctetString.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 随机数 RN（octet-string）
 */
public class RN extends ReportComponent {
	private final Data_OctetString value;

	public RN(String hex) {
		this.value = new Data_OctetString(hex);
	}

	public RN(byte[] buf, int offset) {
		this.value = new Data_OctetString(buf, offset);
		this.decodeLen = value.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return value.build();
	}

	public Data_OctetString getValue() {
		return value;
	}

	public String toStringValue() {
		// Hex content without the length field.
		return value.getValue();
	}
}
