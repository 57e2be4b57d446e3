/*
 * Turns task data items into Data values by matching them against schema strings. parseItem takes
 * its schema from schemaOf, which can cut one member out of a whole attribute's schema. parse then
 * walks a Node tree built from that schema depth-first, and every call advances one shared item
 * cursor. wholeValue lets a single item stand for a whole container as tagged hex, and minLeaves
 * reserves items for later members so an array does not swallow them.
 */
package com.evmeren.protocol.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * 把任务数据项（明码 + 值文本）转为设置、操作请求携带的 Data。
 * 数据项按对象属性/方法参数的数据结构深度优先逐个给出叶子值（明码末字节为从1起的叶子序号），
 * 值文本为库中 toStringValue() 的形式；数组的元素个数由数据项个数决定；
 * 一个数组/结构也可由一个数据项以带类型标记编码的十六进制整体给出。
 * 数据结构按 DL/T 698.45 的对象定义登记在下表，未登记的明码每个数据项均为带类型标记编码的十六进制。
 */
public class ConvertCodeValueToData {
	private static final Logger log = LoggerFactory.getLogger(ConvertCodeValueToData.class);

	/**
	 * 明码（去掉末字节）对应的数据结构：数字为类型标记，"2(a,b)" 结构，"1[x]" 数组，"*" 任意类型（带标记十六进制）
	 */
	private static final Map<String, String> SCHEMA = new HashMap<String, String>();

	static {
		// Shared by the single-add and batch-add entries; the batch form wraps it as an array
		// element.
		String archive = "2(18,2(85,22,22,81,9,17,17,22,18,18),2(85,9,18,18),1[2(81,*)])";
		// 对象属性（设置）
		SCHEMA.put("4000010200", "28"); // 日期时间
		SCHEMA.put("4001010200", "9"); // 通信地址
		SCHEMA.put("4002010200", "9"); // 表号
		SCHEMA.put("4003010200", "9"); // 客户编号
		SCHEMA.put("4008010200", "28"); // 备用套时区表切换时间
		SCHEMA.put("4009010200", "28"); // 备用套日时段表切换时间
		SCHEMA.put("400A010200", "28"); // 备用套分时费率切换时间
		SCHEMA.put("400B010200", "28"); // 备用套阶梯电价切换时间
		SCHEMA.put("4014010200", "1[2(17,17,17)]"); // 当前套时区表
		SCHEMA.put("4015010200", "1[2(17,17,17)]"); // 备用套时区表
		SCHEMA.put("4016010200", "1[1[2(17,17,17)]]"); // 当前套日时段表
		SCHEMA.put("4017010200", "1[1[2(17,17,17)]]"); // 备用套日时段表
		SCHEMA.put("4018010200", "1[6]"); // 当前套费率电价
		SCHEMA.put("4019010200", "1[6]"); // 备用套费率电价
		SCHEMA.put("401A010200", "2(1[6],1[6],1[2(17,17,17)])"); // 当前套阶梯电价
		SCHEMA.put("401B010200", "2(1[6],1[6],1[2(17,17,17)])"); // 备用套阶梯电价
		SCHEMA.put("401E010200", "2(6,6)"); // 报警金额限值
		SCHEMA.put("401F010200", "2(6,6,6)"); // 其它金额限值
		SCHEMA.put("F101010200", "22"); // 安全模式选择
		// 对象方法（操作）
		SCHEMA.put("4300020100", "15"); // 设备复位
		SCHEMA.put("4300020300", "15"); // 数据初始化
		SCHEMA.put("4300020400", "1[81]"); // 恢复出厂参数
		SCHEMA.put("6000027F00", archive); // 添加一个采集档案配置单元
		SCHEMA.put("6000028000", "1[" + archive + "]"); // 批量添加采集档案配置单元
		SCHEMA.put("6000028100", "2(18,2(85,22,22,81,9,17,17,22,18,18))"); // 更新配置单元的基本信息
		SCHEMA.put("6000028300", "18"); // 删除配置单元（配置序号）
		SCHEMA.put("6000028600", "0"); // 清空采集档案配置表
		SCHEMA.put("6018027F00", "2(17,1[2(18,85,18,18,2(3,18,22,2(17,18,18)),1[2(17,9)])],18)"); // 添加透明方案
		SCHEMA.put("8000027F00", "0"); // 触发告警
		SCHEMA.put("8000028000", "0"); // 解除报警
		SCHEMA.put("8000028100", "1[2(81,17,18,3)]"); // 跳闸：继电器、告警延时、限电时间、合闸自动恢复
		SCHEMA.put("8000028200", "1[2(81,22)]"); // 合闸：继电器、命令
		SCHEMA.put("8001027F00", "0"); // 投入保电
		SCHEMA.put("8001028000", "0"); // 解除保电
		SCHEMA.put("8001028100", "0"); // 解除自动保电
		SCHEMA.put("8002027F00", "2(9,10)"); // 催费告警投入：告警时段、告警信息
		SCHEMA.put("8002028000", "0"); // 取消催费告警
		for (String oi : new String[] { "8103", "8104", "8105", "8106", "8107", "8108" }) {
			SCHEMA.put(oi + "020600", "80"); // 控制投入（总加组对象）
			SCHEMA.put(oi + "020700", "80"); // 控制解除（总加组对象）
		}
		SCHEMA.put("F001020700", "2(2(10,10,6,4,10,22),18,2(22,9))"); // 启动传输
		SCHEMA.put("F001020800", "2(18,9)"); // 写文件
		SCHEMA.put("F100020400", "2(9,94)"); // 数据更新：更新数据、SID_MAC
		SCHEMA.put("F100020600", "2(15,6,6,9,94,9)"); // 钱包操作
		SCHEMA.put("F100020700", "2(6,94)"); // 钱包初始化
	}

	/**
	 * @param clearCode 对象属性或方法的明码（"OOOO01AAII.." / "OOOO02MMXX.."）
	 * @param items 数据项（不含明码本身那一项），值为文本形式
	 * @return 数据，通常只有一个
	 */
	public List<Data> parseItem(String clearCode, List<Item> items) {
		List<Data> result = new ArrayList<Data>();
		// Only the first 10 hex characters form the key, and uppercasing lets lowercase codes
		// match the table.
		String schema = schemaOf(clearCode.substring(0, 10).toUpperCase());
		int[] pos = new int[] { 0 };
		// With a schema and no items, the loop still runs once, so a code whose schema is 0 yields
		// one null Data. Further passes happen only while items remain, and each pass parses the
		// whole schema again.
		while (pos[0] < items.size() || (result.isEmpty() && schema != null)) {
			int start = pos[0];
			if (schema == null) {
				result.add(new Data(items.get(pos[0]++).getValue()));
			} else {
				result.add(parse(new Node(schema, new int[] { 0 }), items, pos, 0));
			}
			// A pass that consumed nothing would repeat forever, for example an array with too few
			// items for one element, so the loop stops.
			if (pos[0] == start) {
				break;
			}
		}
		log.debug("明码[{}]数据项[{}]个转为数据[{}]", clearCode, items.size(), result);
		return result;
	}

	/**
	 * 明码的数据结构；属性内元素（索引非0）取整个属性结构中的对应成员或数组元素
	 */
	private static String schemaOf(String code) {
		String schema = SCHEMA.get(code);
		int index = Integer.parseInt(code.substring(8, 10), 16);
		// Registered codes, whole-attribute codes (index 0) and codes without 01 as their third
		// byte are not split.
		if (schema != null || index == 0 || !code.startsWith("01", 4)) {
			return schema;
		}
		String whole = SCHEMA.get(code.substring(0, 8) + "00");
		if (whole == null || whole.indexOf('(') < 0 && whole.indexOf('[') < 0) {
			return null;
		}
		// The scan starts just inside the first bracket and counts only top-level commas, using
		// depth to track nesting.
		int[] p = new int[] { whole.indexOf(whole.charAt(0) == '1' ? '[' : '(') + 1 };
		int depth = 0;
		int start = p[0];
		int member = 1;
		for (int i = start; i < whole.length() - 1; i++) {
			char c = whole.charAt(i);
			if (c == '(' || c == '[') {
				depth++;
			} else if (c == ')' || c == ']') {
				depth--;
			} else if (c == ',' && depth == 0) {
				// Example: for whole 2(6,6,6) with index 2, the text between the first and second
				// top-level commas is returned, which is 6.
				if (member == index) {
					return whole.substring(start, i);
				}
				member++;
				start = i + 1;
			}
		}
		// An array's element schema serves every index. A structure's last member is returned only
		// when the index reaches it, and an index past the member count gives null.
		return whole.charAt(0) == '1' || member == index ? whole.substring(start, whole.length() - 1) : null;
	}

	private Data parse(Node node, List<Item> items, int[] pos, int after) {
		if (node.type == 0) {
			// null 的数据项只占位
			if (pos[0] < items.size()) {
				pos[0]++;
			}
			return new Data(0, "");
		}
		if (node.children == null) {
			String value = items.get(pos[0]++).getValue();
			// Type -1 (*) expects tagged hex, while other leaves pair the type tag with the value
			// text.
			return node.type < 0 ? new Data(value) : new Data(node.type, value);
		}
		// Example: for 1[1[2(17,17,17)]] with more than one unreserved item left, the first item
		// cannot be the whole outer array, so wholeValue is skipped; with one item left, it is
		// tried.
		Node first = node.children.get(0);
		// 首个成员/元素与整体同类型时，其后仍有数据项则该项只是首个成员/元素
		Data whole = first.type == node.type && first.children != null && pos[0] + 1 < items.size() - after ? null
				: wholeValue(node.type, items, pos);
		if (whole != null) {
			return whole;
		}
		List<Data> list = new ArrayList<Data>();
		if (node.type == 2) {
			for (int i = 0; i < node.children.size(); i++) {
				// rest reserves the minimum items of all later members plus what the caller
				// reserved, so a nested array leaves enough for its siblings.
				int rest = after;
				for (int j = i + 1; j < node.children.size(); j++) {
					rest += node.children.get(j).minLeaves();
				}
				list.add(parse(node.children.get(i), items, pos, rest));
			}
		} else {
			Node elem = node.children.get(0);
			// Element count is unreserved items divided by the element minimum. For example, 7
			// items left with 1 reserved and element 2(17,17,17) gives (7-1)/3 = 2. A zero minimum
			// is treated as 1.
			int n = Math.max(0, (items.size() - pos[0] - after) / Math.max(1, elem.minLeaves()));
			for (int i = 0; i < n && (elem.minLeaves() > 0 || pos[0] < items.size() - after); i++) {
				// Each element reserves the minimum needed by the elements still to come.
				list.add(parse(elem, items, pos, after + (n - 1 - i) * elem.minLeaves()));
			}
		}
		return new Data(node.type, list);
	}

	/**
	 * 数组/结构由一个数据项以带类型标记编码的十六进制整体给出时取出整体
	 */
	private Data wholeValue(int type, List<Item> items, int[] pos) {
		if (pos[0] >= items.size()) {
			return null;
		}
		String v = items.get(pos[0]).getValue();
		// Only an array or structure tag followed by whole bytes qualifies; anything else is
		// treated as a leaf value.
		if (v == null || !v.matches("0[12]([0-9A-Fa-f]{2})+")) {
			return null;
		}
		try {
			Data d = new Data(v);
			// The value is accepted only when the tag matches and decoding used every byte; for
			// example, a 12-character value must decode 6 bytes. Only then is the item consumed.
			if (d.getType() == type && d.getDecodeLen() * 2 == v.length()) {
				pos[0]++;
				return d;
			}
		} catch (RuntimeException e) {
			// 不是整体编码，按叶子值解析
		}
		return null;
	}

	/**
	 * 数据结构描述的一个节点
	 */
	private static class Node {
		// 类型标记，-1 为任意类型
		final int type;
		// 结构的成员或数组的元素类型，叶子为 null
		final List<Node> children;

		/**
		 * Recursive descent over the schema text. p is a cursor shared with nested nodes, and on
		 * return it points at the comma or closing bracket that follows.
		 */
		Node(String s, int[] p) {
			if (s.charAt(p[0]) == '*') {
				p[0]++;
				type = -1;
				children = null;
				return;
			}
			int start = p[0];
			while (p[0] < s.length() && Character.isDigit(s.charAt(p[0]))) {
				p[0]++;
			}
			type = Integer.parseInt(s.substring(start, p[0]));
			if (p[0] < s.length() && (s.charAt(p[0]) == '(' || s.charAt(p[0]) == '[')) {
				children = new ArrayList<Node>();
				do {
					p[0]++;
					children.add(new Node(s, p));
				} while (s.charAt(p[0]) == ',');
				p[0]++;
			} else {
				children = null;
			}
		}

		// 至少需要的叶子数据项个数（数组可为空）
		int minLeaves() {
			// A null member counts 0 even though parse consumes a placeholder item if one is
			// present. A structure sums its members, so 2(1[6],6) needs 1.
			if (type == 0) {
				return 0;
			}
			if (children == null) {
				return 1;
			}
			if (type == 1) {
				return 0;
			}
			int n = 0;
			for (Node c : children) {
				n += c.minLeaves();
			}
			return n;
		}
	}
}
