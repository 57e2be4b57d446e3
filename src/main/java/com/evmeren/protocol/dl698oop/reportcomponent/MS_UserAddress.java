/*
 * Content for meter-set choice 3: a count followed by that many TSA addresses. Decoding reads the
 * count through DataSize and each TSA in order, stepping by its decodeLen. build() writes the
 * count and then each TSA's encoding.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import java.util.ArrayList;
import java.util.List;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.DataSize;

/**
 * MS 选择3：一组用户地址 SEQUENCE OF TSA
 */
public class MS_UserAddress extends ReportComponent {
	private final List<TSA> tsas;

	public MS_UserAddress(List<TSA> tsas) {
		// Keeps the caller's list as passed.
		this.tsas = tsas;
	}

	public MS_UserAddress(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		int pos = offset + size.getDecodeLen();
		tsas = new ArrayList<TSA>();
		for (int i = 0; i < size.getSize(); i++) {
			TSA tsa = new TSA(buf, pos);
			tsas.add(tsa);
			pos += tsa.getDecodeLen();
		}
		// Count field plus all TSA bytes; MS uses this to find where the set ends.
		this.decodeLen = pos - offset;
	}

	public static int getChoice() {
		return 3;
	}

	@Override
	public byte[] build() {
		byte[][] parts = new byte[tsas.size() + 1][];
		// The count is the list size, so an empty list writes only the count.
		parts[0] = ConvertUtils.encodeLength(tsas.size());
		for (int i = 0; i < tsas.size(); i++) {
			parts[i + 1] = tsas.get(i).build();
		}
		return ConvertUtils.concat(parts);
	}

	public List<TSA> getTsas() {
		return tsas;
	}
}
