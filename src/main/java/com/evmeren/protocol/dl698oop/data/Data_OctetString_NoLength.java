/*
 * Fixed-length byte string held as uppercase hex, with no length field. When decoding, the caller
 * supplies the byte count, and build() returns only the raw bytes.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * 定长字节串，编码时不带长度域（如协议一致性块、功能一致性块、date_time 等定长类型）
 */
public class Data_OctetString_NoLength extends ReportComponent {
	private final String value;

	public Data_OctetString_NoLength(String hex) {
		// No padding or null replacement happens here, so the trimmed string goes to
		// transStrToBuff as given.
		this.value = hex.trim().toUpperCase();
	}

	public Data_OctetString_NoLength(byte[] buf, int offset, int len) {
		this.value = ConvertUtils.toHexString(buf, offset, len);
		this.decodeLen = len;
	}

	@Override
	public byte[] build() {
		return ConvertUtils.transStrToBuff(value, 0, value.length());
	}

	public String getValue() {
		return value;
	}

	public String toStringValue() {
		return value;
	}
}
