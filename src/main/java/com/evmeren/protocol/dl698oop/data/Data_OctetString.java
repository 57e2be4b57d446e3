/*
 * Byte string kept as uppercase hex. Encoding puts a length field from ConvertUtils.encodeLength
 * in front of the bytes, and decoding reads that length through DataSize before taking the
 * content.
 */
package com.evmeren.protocol.dl698oop.data;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * octet-string（标记9）：长度域 + 字节，值以大写十六进制串表示
 */
public class Data_OctetString extends ReportComponent {
	private final String value;

	public Data_OctetString(String hex) {
		// A null argument becomes an empty value instead of failing on trim().
		String v = hex == null ? "" : hex.trim().toUpperCase();
		// 奇数位十六进制串前补0
		this.value = v.length() % 2 == 0 ? v : "0" + v;
	}

	public Data_OctetString(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		this.value = ConvertUtils.toHexString(buf, offset + size.getDecodeLen(), size.getSize());
		// decodeLen covers the length field plus the content, so a caller can step to the next
		// element.
		this.decodeLen = size.getDecodeLen() + size.getSize();
	}

	@Override
	public byte[] build() {
		byte[] b = ConvertUtils.transStrToBuff(value, 0, value.length());
		return ConvertUtils.concat(ConvertUtils.encodeLength(b.length), b);
	}

	public String getValue() {
		return value;
	}

	public DataSize getSize() {
		// Counts bytes at two hex digits each, so "0A1B" gives a size of 2.
		return new DataSize(value.length() / 2);
	}

	public String toStringValue() {
		return value;
	}
}
