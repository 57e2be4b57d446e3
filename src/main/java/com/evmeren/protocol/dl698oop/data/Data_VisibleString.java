/*
 * Character string whose bytes use GBK for visible-string or UTF-8 for UTF8-string. Encoding
 * writes a length field that counts bytes, not characters, followed by those bytes. Decoding reads
 * the length through DataSize and turns that many bytes back into text with the same charset.
 */
package com.evmeren.protocol.dl698oop.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * visible-string（标记10，汉字按GBK）与 UTF8-string（标记12）：长度域 + 字符字节
 */
public class Data_VisibleString extends ReportComponent {
	/**
	 * Looked up once by name; Charset.forName throws if the runtime has no GBK support.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	private final String value;
	private final Charset charset;

	public Data_VisibleString(String value) {
		this(value, false);
	}

	public Data_VisibleString(String value, boolean utf8) {
		// A null argument becomes an empty string, so build() still has bytes to measure.
		this.value = value == null ? "" : value;
		this.charset = utf8 ? StandardCharsets.UTF_8 : GBK;
	}

	public Data_VisibleString(byte[] buf, int offset, boolean utf8) {
		this.charset = utf8 ? StandardCharsets.UTF_8 : GBK;
		DataSize size = new DataSize(buf, offset);
		this.value = new String(buf, offset + size.getDecodeLen(), size.getSize(), charset);
		this.decodeLen = size.getDecodeLen() + size.getSize();
	}

	@Override
	public byte[] build() {
		// Length is in encoded bytes: a common Chinese character takes two bytes in GBK and three
		// in UTF-8.
		byte[] b = value.getBytes(charset);
		return ConvertUtils.concat(ConvertUtils.encodeLength(b.length), b);
	}

	public String getValue() {
		return value;
	}

	public String toStringValue() {
		return value;
	}
}
