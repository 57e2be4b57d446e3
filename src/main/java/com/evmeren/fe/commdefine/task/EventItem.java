/*
 * Plain holder pairing a point number and fn with a list of Item codes and a start and end Date;
 * it has no logic, so nothing checks that the window is ordered or that the list is non-null.
 */
package com.evmeren.fe.commdefine.task;

import java.util.Date;
import java.util.List;

public class EventItem {
	private short point;
	private short fn;
	private List<Item> code;	// 事件编码
	private Date startTime;
	private Date endTime;

	public short getPoint() { return point; }
	public void setPoint(short point) { this.point = point; }
	public short getFn() { return fn; }
	public void setFn(short fn) { this.fn = fn; }
	public List<Item> getCode() { return code; }
	public void setCode(List<Item> code) { this.code = code; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
}
