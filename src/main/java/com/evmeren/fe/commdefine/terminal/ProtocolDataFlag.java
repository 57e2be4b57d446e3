/*
 * Looks up a data flag in the Dl645Global dictionary for version 97 or 13, walks the data bytes
 * item by item and hands each item's data style to Dl645DataParserTools, appending every decoded
 * value to the caller's DataCode list. A lazily built, shared flag-to-name map covers both
 * versions.
 */
package com.evmeren.fe.commdefine.terminal;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.dl645.Dl645DataItem;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.fe.dl645.Dl645ProtocolItem;
import com.evmeren.protocol.Dl645Protocol.Dl645DataParserTools;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 645 数据标识的值解析: 按 Dl645Global 字典解出数据域各项.
 * 数据标识按报文传输顺序(DI0在前), 数据域为倒序后(高字节在前)的十六进制串.
 */
public class ProtocolDataFlag {
	private static Map<String, String> flagValueFlagMap;
	private final Dl645DataParserTools func = new Dl645DataParserTools();

	/** 数据标识 -> 名称(645-2007 四字节标识与 645-1997 两字节标识) */
	public static synchronized Map<String, String> getFlagValueFlagMap() {
		if (flagValueFlagMap == null) {
			Map<String, String> map = new HashMap<>();
			// Version 97 goes in first, so a flag found in both dictionaries keeps its version 13
			// name.
			for (int version : new int[] { 97, 13 }) {
				Dl645Global.getInstance().getDl645ItemMap(version).forEach((flag, item) -> map.put(flag, item.getName()));
			}
			flagValueFlagMap = map;
		}
		return flagValueFlagMap;
	}

	/** 645-2007: 解出的各项加入 dataCodes, 返回以逗号连接的各项值; 字典中没有该标识时返回 null */
	public String parseValue(String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		return parse(13, dataFlag, value, dataCodes);
	}

	public String parseValue_97(String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		return parse(97, dataFlag, value, dataCodes);
	}

	private String parse(int version, String dataFlag, String value, ArrayList<DataCode> dataCodes) {
		Dl645ProtocolItem flag = Dl645Global.getInstance().getDl645ItemMap(version).get(dataFlag);
		List<Dl645DataItem> items = Dl645Global.getInstance().getDl645ConfigMap(version).get(dataFlag);
		// Also null when the flag has no item layout; a known flag with an empty data field gives
		// an empty string instead.
		if (flag == null || items == null || items.isEmpty()) {
			return null;
		}
		byte[] buff = HexDump.hexStringToBByteArray(value);
		StringJoiner values = new StringJoiner(",");
		int pos = 0;
		if (flag.getIsCurve()) {	// 曲线: 数据域以起始时间开头
			values.add(func.getDateStyle3(buff, pos));
			// The start time takes 5 bytes and goes into the value string but not into dataCodes.
			pos += 5;
		}
		// The whole layout repeats until the bytes run out: items of 4 and 2 bytes over 12 bytes
		// put pos at 0, 4, 6, 10 and then 12.
		while (pos < buff.length) {	// 数据域可含多组记录
			for (Dl645DataItem item : items) {
				// A trailing fragment stops the parse with what was decoded so far, e.g. 7 bytes
				// with two 4-byte items stop after the first.
				if (pos + item.getLen() > buff.length) {
					return values.toString();
				}
				List<Dl645DataItem> bits = item.getChildDataItem();
				// With child bit fields, each child yields a value read from the parent's bytes at
				// its own bit position and length, under its own code and name.
				for (Dl645DataItem bit : bits == null ? List.of(item) : bits) {
					Object v;
					try {
						v = bits == null ? decode(item, buff, pos) : func.getBitValue(buff, pos, item.getLen(), bit.getPos(), bit.getLen());
					} catch (Exception e) {	// 数据为空(0xEE等)的项不加入
						// The item is skipped, but pos still advances by its length below, so
						// later items stay aligned.
						continue;
					}
					dataCodes.add(new DataCode(bit.getCode(), v, bit.getName()));
					values.add(String.valueOf(v));
				}
				pos += item.getLen();
			}
		}
		return values.toString();
	}

	/**
	 * An unknown style throws, which parse catches and treats like an empty value.
	 */
	private Object decode(Dl645DataItem item, byte[] buff, int pos) throws Exception {
		switch (item.getDataStyle()) {
		case 1: return func.getDataStyle1Double(buff, pos, item.getLen(), item.getPointCnt());
		case 2: return func.getDateStyle2(buff, pos);
		case 3: return func.getDateStyle3(buff, pos);
		case 4: return func.getDateStyle4(buff, pos);
		case 5: return func.getDateStyle5(buff, pos);
		case 6: return func.getDateStyle6(buff, pos);
		case 7: return func.getDateStyle7(buff, pos);
		case 8: return func.getDateStyle8(buff, pos);
		case 9: return func.getDateStyle9(buff, pos);
		case 10: return func.getDateStyle10(buff, pos);
		case 11: return func.getAsciiStyle11(buff, pos, item.getLen());
		case 12: return func.getBitString12(buff, pos, item.getLen());
		case 13: return func.getDateStyle13(buff, pos);
		case 14: return func.getDataStyle14Int(buff, pos, item.getLen());
		case 15: return func.getDataStyle15(buff, pos);
		case 16: return func.getDataStyle16(buff, pos);
		case 17: return func.getDataStyle17(buff, pos, item.getLen(), item.getPointCnt());
		case 18: return func.getDataStyle18Str(buff, pos, item.getLen());
		default: throw new Exception("未知的数据格式:" + item.getDataStyle());
		}
	}
}
