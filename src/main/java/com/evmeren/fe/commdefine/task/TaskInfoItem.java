/*
 * One time window of a task: start and end dates, a freeze interval and point count, and the
 * points, Fns and Items to read in it.
 */
package com.evmeren.fe.commdefine.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskInfoItem {
	private Date startTime;
	private Date endTime;
	/**
	 * E.g. 900 means a 15-minute freeze; a short caps it at 32767 seconds.
	 */
	private short interval;	// 冻结间隔(秒)
	private short pointNum;	// 点数
	/**
	 * Starts as an empty HashMap so callers can fill it without a null check; the setter can still
	 * put null here.
	 */
	private Map<Short, Map<Short, List<Item>>> pnFnListMap = new HashMap<>();	// 测量点号 -> Fn -> 数据项

	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
	public short getInterval() { return interval; }
	public void setInterval(short interval) { this.interval = interval; }
	public short getPointNum() { return pointNum; }
	public void setPointNum(short pointNum) { this.pointNum = pointNum; }
	public Map<Short, Map<Short, List<Item>>> getPnFnListMap() { return pnFnListMap; }
	public void setPnFnListMap(Map<Short, Map<Short, List<Item>>> pnFnListMap) { this.pnFnListMap = pnFnListMap; }
}
