/*
 * Entry for a history data call: a point number, the Item codes to read and a start and end Date
 * bounding the period; callHisData places the same entries into every terminal's task.
 */
package com.evmeren.fe.commdefine.task;

import java.util.ArrayList;
import java.util.Date;

public class HisDataItem {
	private short point;	// 测量点号
	private ArrayList<Item> codes;	// 数据项编码
	private Date startTime;
	private Date endTime;

	public short getPoint() { return point; }
	public void setPoint(short point) { this.point = point; }
	public ArrayList<Item> getCodes() { return codes; }
	public void setCodes(ArrayList<Item> codes) { this.codes = codes; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
}
