/*
 * Content of a structure or array: an element count followed by each element as a tagged Data.
 * Decoding reads the count through DataSize, then decodes each Data in turn and advances by its
 * decodeLen. build() writes the count and then joins each element's encoding.
 */
package com.evmeren.protocol.dl698oop.data;

import java.util.ArrayList;
import java.util.List;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * structure（标记2）与 array（标记1）的内容：元素个数（长度域）+ 逐个带类型标记的 Data
 */
public class Data_Structure extends ReportComponent {
	private final List<Data> items;

	public Data_Structure(List<Data> items) {
		// The list reference is stored as passed, so the caller's later changes to it show up in
		// build().
		this.items = items;
	}

	public Data_Structure(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		int pos = offset + size.getDecodeLen();
		items = new ArrayList<Data>(size.getSize());
		for (int i = 0; i < size.getSize(); i++) {
			Data d = new Data(buf, pos);
			items.add(d);
			pos += d.getDecodeLen();
		}
		// Consumed length is the count field plus every element's encoded length.
		this.decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		byte[][] parts = new byte[items.size() + 1][];
		parts[0] = ConvertUtils.encodeLength(items.size());
		for (int i = 0; i < items.size(); i++) {
			parts[i + 1] = items.get(i).build();
		}
		return ConvertUtils.concat(parts);
	}

	public List<Data> getItems() {
		return items;
	}

	/**
	 * 文本形式：整个结构带类型标记的 A-XDR 编码的十六进制串
	 */
	public String toStringValue() {
		// Wraps this content with tag 2, the STRUCTURE tag in E_DataType, to get the tagged hex
		// text.
		return new Data(2, this).toStringValue();
	}
}
