/*
 * A time window from startTime to endTime, plus a map from point number to that point's list of
 * Item entries.
 */
package com.evmeren.fe.commdefine.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataItem {
	private Date startTime;
	private Date endTime;
	private Map<Short, List<Item>> pnFnListMap;	// 测量点号 -> Fn及数据项

	public DataItem() {
	}
	/**
	 * Shallow copy: both Date objects and the map are shared with src, so editing the map or a
	 * Date through either object changes both.
	 */
	public DataItem(DataItem src) {
		this.startTime = src.startTime;
		this.endTime = src.endTime;
		this.pnFnListMap = src.pnFnListMap;
	}

	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
	public Map<Short, List<Item>> getPnFnListMap() { return pnFnListMap; }
	public void setPnFnListMap(Map<Short, List<Item>> pnFnListMap) { this.pnFnListMap = pnFnListMap; }
}
