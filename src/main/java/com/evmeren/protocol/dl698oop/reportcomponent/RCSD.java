/*
 * Record column selector: a count followed by that many CSD entries. Decoding walks the buffer one
 * CSD at a time using each decodeLen, and build() writes the count and then each CSD. An empty
 * list encodes as just the count.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import java.util.ArrayList;
import java.util.List;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.DataSize;

/**
 * 记录列选择描述符 RCSD：SEQUENCE OF CSD（空表示全部列）
 */
public class RCSD extends ReportComponent {
	private final List<CSD> csds;

	public RCSD(List<CSD> csds) {
		// Stores the caller's list as passed, so later changes to it show up in build().
		this.csds = csds;
	}

	public RCSD(byte[] buf, int offset) {
		DataSize size = new DataSize(buf, offset);
		int pos = offset + size.getDecodeLen();
		csds = new ArrayList<CSD>();
		for (int i = 0; i < size.getSize(); i++) {
			CSD csd = new CSD(buf, pos);
			csds.add(csd);
			pos += csd.getDecodeLen();
		}
		// Bytes consumed from the count field to the end of the last CSD.
		this.decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		byte[][] parts = new byte[csds.size() + 1][];
		parts[0] = ConvertUtils.encodeLength(csds.size());
		for (int i = 0; i < csds.size(); i++) {
			parts[i + 1] = csds.get(i).build();
		}
		return ConvertUtils.concat(parts);
	}

	public List<CSD> getCsdList() {
		return csds;
	}
}
