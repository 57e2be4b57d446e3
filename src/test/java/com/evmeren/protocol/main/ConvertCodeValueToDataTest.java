/*
 * Feeds ConvertCodeValueToData.parseItem a clear code plus numbered data items and checks the
 * single Data it returns against hand-written encodings. Leaf values come either from the
 * toStringValue text of Data classes or from plain strings. The parser fits them into the
 * parameter structure for that OI and method or attribute, and sizes arrays from how many items
 * there are. A whole value may also arrive as one item of tagged hex, and a decoded frame's leaves
 * are shown to parse back to the identical bytes.
 */
package com.evmeren.protocol.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_Boolean;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Enum;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_Structure;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.data.Data_VisibleString;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;

/**
 * 任务数据项（明码 + toStringValue 文本）转为设置、操作请求的 Data
 */
class ConvertCodeValueToDataTest {

	private static byte[] hex(String s) {
		String h = s.replace(" ", "");
		return ConvertUtils.transStrToBuff(h, 0, h.length());
	}

	/**
	 * Item codes are the given prefix plus the 1-based position as two uppercase hex digits, so
	 * the third value under "80000281" gets code "8000028103".
	 */
	private static List<Item> items(String code, String... values) {
		List<Item> l = new ArrayList<Item>();
		for (int i = 0; i < values.length; i++) {
			l.add(new Item(String.format("%s%02X", code, i + 1), values[i]));
		}
		return l;
	}

	private static byte[] parse(String clearCode, List<Item> items) {
		// The assertion makes a test fail if the parser returns no Data or several for one clear
		// code.
		List<Data> l = new ConvertCodeValueToData().parseItem(clearCode, items);
		assertEquals(1, l.size());
		return l.get(0).build();
	}

	@Test
	void leavesFollowTheMethodParameterStructure() {
		// 8000 方法129 跳闸：array structure { 继电器 OAD, 告警延时 unsigned, 限电时间 long-unsigned, 合闸自动恢复 bool }
		String relay = new OAD("F205010200FF,1").toStringValue();
		String[] one = { relay, new Data_Unsigned(5).toStringValue(), new Data_LongUnsigned(30).toStringValue(),
				new Data_Boolean("true").toStringValue() };
		// Four items fill one structure: 5 shows as 11 05, 30 as 12 00 1E, true as 03 01, and the
		// leading 01 01 is an array of one element.
		assertArrayEquals(hex("01 01 02 04 51 F2 05 02 01 11 05 12 00 1E 03 01"), parse("8000028100FF", items("80000281", one)));
		// 两路继电器：数组元素个数由数据项个数决定；主站给出的 "True" 也是真
		String[] two = { relay, "5", "30", "True", new OAD("F205010200FF,2").toStringValue(), "0", "0", "False" };
		assertArrayEquals(hex("01 02 02 04 51 F2 05 02 01 11 05 12 00 1E 03 01 02 04 51 F2 05 02 02 11 00 12 00 00 03 00"),
				parse("8000028100FF", items("80000281", two)));

		// F001 方法7 启动传输：structure { 文件信息 structure {…}, 传输块大小, 校验 structure {…} }
		String[] file = { new Data_VisibleString("a").toStringValue(), new Data_VisibleString("b").toStringValue(),
				new Data_DoubleLongUnsigned(1024).toStringValue(), "111", "V1", new Data_Enum(0).toStringValue(),
				new Data_LongUnsigned(512).toStringValue(), new Data_Enum(1).toStringValue(), new Data_OctetString("1234").toStringValue() };
		// The nine items are spread over the nested structures in order; 1024 appears as 00 00 04
		// 00 and 512 as 02 00.
		assertArrayEquals(hex("02 03 02 06 0A 01 61 0A 01 62 06 00 00 04 00 04 03 E0 0A 02 56 31 16 00 12 02 00 02 02 16 01 09 02 12 34"),
				parse("F001020700FF", items("F0010207", file)));

		// 日时段表：数组的元素是数组，时段由数据项个数决定；整体给出的首个日时段表只是首个元素
		assertArrayEquals(hex("01 01 01 02 02 03 11 01 11 02 11 03 02 03 11 04 11 05 11 06"),
				parse("4016010200FF", items("40160102", "1", "2", "3", "4", "5", "6")));
		// Each of these is a complete tagged day table in hex; given whole, each becomes one
		// element of the outer array, so the result starts 01 02 and holds the two tables
		// unchanged.
		String day1 = ConvertUtils.bytes2hex(hex("01 01 02 03 11 00 11 00 11 01"));
		String day2 = ConvertUtils.bytes2hex(hex("01 01 02 03 11 08 11 00 11 02"));
		assertArrayEquals(hex("01 02 01 01 02 03 11 00 11 00 11 01 01 01 02 03 11 08 11 00 11 02"),
				parse("4016010200FF", items("40160102", day1, day2)));
		// 费率电价数组按数据项个数；属性内元素（索引1）取数组元素类型
		assertArrayEquals(hex("01 02 06 00 00 13 88 06 00 00 0F A0"), parse("4019010200FF", items("40190102", "5000", "4000")));
		// Index 01 in the clear code selects one element, so the result is that element alone,
		// without the array header.
		assertArrayEquals(hex("06 00 00 13 88"), parse("4019010201FF", items("40190102", "5000")));
		// 设置日期时间
		assertArrayEquals(hex("1C 07 E7 05 01 08 00 00"), parse("4000010200FF", items("40000102", "2023-05-01 08:00:00")));
		// null 参数：投入保电
		assertArrayEquals(hex("00"), parse("8001027F00FF", items("8001027F", new Data_Null().toStringValue())));
	}

	@Test
	void wholeValuesAsTaggedHex() {
		// 催费告警投入的结构整体作为一个数据项
		Data_Structure alarm = new Data_Structure(Arrays.asList(new Data(9, new Data_OctetString("FFFFFF")),
				new Data(10, new Data_VisibleString("告警"))));
		// The structure's text given as a single item rebuilds the same two-field structure
		// instead of being split into leaves.
		assertArrayEquals(hex("02 02 09 03 FF FF FF 0A 04 B8 E6 BE AF"), parse("8002027F00FF", items("8002027F", alarm.toStringValue())));
		// 未登记结构的明码：数据项为带类型标记编码的十六进制（升级时代发文件的端口）
		String port = ConvertUtils.bytes2hex(new Data(81, "F209010200FF,1").build());
		assertArrayEquals(hex("51 F2 09 02 01"), parse("F001020500FF", items("F0010205", port)));
	}

	@Test
	void decodedLeavesParseBackToTheSameBytes() {
		// 钱包操作：integer, double-long-unsigned×2, octet-string, SID_MAC, octet-string
		byte[] frame = hex("02 06 0F 00 06 00 00 27 10 06 00 00 00 02 09 03 00 00 01 5E 81 23 45 67 02 AB CD 04 11 22 33 44 09 06 00 00 00 00 00 01");
		// Decoding at offset 0 gives a structure whose value is the list of its six member Data,
		// one per leaf.
		Data wallet = new Data(frame, 0);
		List<String> leaves = new ArrayList<String>();
		for (Object o : (List<?>) wallet.getValue()) {
			leaves.add(((Data) o).toStringValue());
		}
		// Feeding the leaves' text back in order reproduces the original frame exactly.
		assertArrayEquals(frame, parse("F100020600FF", items("F1000206", leaves.toArray(new String[0]))));
	}
}
