/*
 * Data MAC carried as an octet string. Parsing, length handling and encoding all go to
 * Data_OctetString, and decodeLen is copied from it.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import com.evmeren.protocol.dl698oop.data.Data_OctetString;

/**
 * 数据安全MAC（octet-string）
 */
public class MAC extends ReportComponent {
	private final Data_OctetString value;

	public MAC(String hex) {
		this.value = new Data_OctetString(hex);
	}

	public MAC(byte[] buf, int offset) {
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
		// Returns the uppercase hex content without the length field.
		return value.getValue();
	}
}
