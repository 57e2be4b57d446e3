/*
 * Record attribute descriptor: a main OAD followed by a count and that many associated OADs. It
 * can be built from objects, from a text form whose quoted strings are read in order, or from a
 * buffer. build() writes the main OAD, the count and each associated OAD, and toStringValue
 * produces text the text constructor reads back.
 */
package com.evmeren.protocol.dl698oop.reportcomponent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.DataSize;

/**
 * 记录型对象属性描述符 ROAD：对象属性描述符 OAD + 关联对象属性描述符 SEQUENCE OF OAD。
 * 文本形式 {oad:"5004010200FF",oads:["00100200FF",…]}
 */
public class ROAD extends ReportComponent {
	/**
	 * Captures the content of each double-quoted string.
	 */
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

	private final OAD oad;
	private final List<OAD> oads;

	public ROAD(OAD oad, List<OAD> oads) {
		this.oad = oad;
		this.oads = oads;
	}

	/**
	 * @param text 文本形式，第一个引号内为主 OAD，其后为关联 OAD
	 */
	public ROAD(String text) {
		Matcher m = QUOTED.matcher(text);
		OAD main = null;
		oads = new ArrayList<OAD>();
		while (m.find()) {
			// The first quoted value is the main OAD and the rest are associated ones; text
			// without quotes leaves oad null.
			if (main == null) {
				main = new OAD(m.group(1));
			} else {
				oads.add(new OAD(m.group(1)));
			}
		}
		this.oad = main;
	}

	public ROAD(byte[] buf, int offset) {
		this.oad = new OAD(buf, offset);
		// The count field starts right after the fixed 4-byte main OAD.
		DataSize size = new DataSize(buf, offset + 4);
		int pos = offset + 4 + size.getDecodeLen();
		oads = new ArrayList<OAD>();
		for (int i = 0; i < size.getSize(); i++) {
			oads.add(new OAD(buf, pos));
			// Each associated OAD is a fixed 4 bytes, so no decodeLen is needed.
			pos += 4;
		}
		this.decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		byte[][] parts = new byte[oads.size() + 2][];
		parts[0] = oad.build();
		parts[1] = ConvertUtils.encodeLength(oads.size());
		for (int i = 0; i < oads.size(); i++) {
			parts[i + 2] = oads.get(i).build();
		}
		return ConvertUtils.concat(parts);
	}

	public OAD getOad() {
		return oad;
	}

	public List<OAD> getOads() {
		return oads;
	}

	public String toStringValue() {
		StringBuilder sb = new StringBuilder("{oad:\"").append(oad.toStringValue()).append("\",oads:[");
		for (int i = 0; i < oads.size(); i++) {
			// Example: one associated OAD gives {oad:"5004010200FF",oads:["2021010200FF"]}.
			sb.append(i == 0 ? "\"" : ",\"").append(oads.get(i).toStringValue()).append('"');
		}
		return sb.append("]}").toString();
	}
}
