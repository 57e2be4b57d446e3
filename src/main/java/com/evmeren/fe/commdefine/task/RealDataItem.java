/*
 * Entry for a real-time call: a point number and its Item codes, without the time window that
 * HisDataItem carries.
 */
package com.evmeren.fe.commdefine.task;

import java.util.ArrayList;

public class RealDataItem {
	private short point;	// 测量点号
	private ArrayList<Item> codes;	// 数据项编码

	public short getPoint() { return point; }
	public void setPoint(short point) { this.point = point; }
	public ArrayList<Item> getCodes() { return codes; }
	public void setCodes(ArrayList<Item> codes) { this.codes = codes; }
}
