/*
 * Selector 3 holds a count-prefixed sequence of Selector2 entries. Decoding reads the count and
 * then parses each entry at a running cursor. build writes the count with encodeLength, followed
 * by each entry's bytes.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import java.util.ArrayList;
import java.util.List;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.DataSize;

/**
 * 选择方法3：多个选择方法2 SEQUENCE OF Selector2
 */
public class RSD_Selector3 extends ReportComponent {
	private final List<RSD_Selector2> selectors;

	public RSD_Selector3(List<RSD_Selector2> selectors) {
		this.selectors = selectors;
	}

	public RSD_Selector3(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		// The entries start after the count's encoded length as reported by DataSize, which need
		// not be one byte.
		int pos = offset + size.getDecodeLen();
		selectors = new ArrayList<RSD_Selector2>();
		// A count of zero leaves the list empty, and decodeLen is then just the length of the
		// count.
		for (int i = 0; i < size.getSize(); i++) {
			RSD_Selector2 s = new RSD_Selector2(buf, pos);
			selectors.add(s);
			pos += s.getDecodeLen();
		}
		this.decodeLen = pos - offset;
	}

	public static int getChoice() {
		return 3;
	}

	@Override
	public byte[] build() {
		// Slot 0 holds the count prefix, and each later slot holds one entry in list order.
		byte[][] parts = new byte[selectors.size() + 1][];
		parts[0] = ConvertUtils.encodeLength(selectors.size());
		for (int i = 0; i < selectors.size(); i++) {
			parts[i + 1] = selectors.get(i).build();
		}
		return ConvertUtils.concat(parts);
	}
}
