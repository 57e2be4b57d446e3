/*
 * Holds one entry of a DL/T 645 data-field layout as Dl645Global fills it from a data or bit
 * element of the XML dictionary; attributes missing there arrive as 0 or an empty string.
 */
package com.evmeren.fe.dl645;

import java.util.List;

public class Dl645DataItem {
	private String code;	// 数据编码: 数据标识(传输顺序)+序号
	private String name;
	private int dataStyle;	// 解析格式, 对应 Dl645DataParserTools 的 getDataStyleN/getDateStyleN
	private int len;	// 字节数(位项为位数)
	private int pointCnt;	// 小数位数
	private int pos;	// 位项的起始位
	/**
	 * Null rather than empty when the element has no bit children, so callers must test for null
	 * before iterating.
	 */
	private List<Dl645DataItem> childDataItem;	// 位串的各位项

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getDataStyle() { return dataStyle; }
	public void setDataStyle(int dataStyle) { this.dataStyle = dataStyle; }
	public int getLen() { return len; }
	public void setLen(int len) { this.len = len; }
	public int getPointCnt() { return pointCnt; }
	public void setPointCnt(int pointCnt) { this.pointCnt = pointCnt; }
	public int getPos() { return pos; }
	public void setPos(int pos) { this.pos = pos; }
	public List<Dl645DataItem> getChildDataItem() { return childDataItem; }
	public void setChildDataItem(List<Dl645DataItem> childDataItem) { this.childDataItem = childDataItem; }
}
