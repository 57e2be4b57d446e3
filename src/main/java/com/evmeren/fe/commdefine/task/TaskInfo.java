/*
 * Parameters of one downlink task: a point-to-Fn-to-Item map, TaskInfoItem time windows, meter
 * infos, a start time with interval and point count, an optional file transfer and two raw byte
 * arrays; toString renders it all as fastjson JSON.
 */
package com.evmeren.fe.commdefine.task;

import com.alibaba.fastjson.JSON;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TaskInfo {
	/**
	 * Null until set, unlike TaskInfoItem's map, which starts empty.
	 */
	private Map<Short, Map<Short, List<Item>>> pnFuncs;	// 测量点号 -> Fn -> 数据项
	private List<TaskInfoItem> dataItems;
	private List<MeterInfo> meterInfos;
	private Date startTime;
	/**
	 * A short, so the longest interval that fits is 32767 seconds, about 9.1 hours.
	 */
	private short inteval;	// 间隔(秒)
	private short pointNum;
	private FileTransItem fileTransItem;
	/**
	 * Kept by reference as passed; fastjson writes byte arrays as Base64 text in toString.
	 */
	private byte[] random2;
	private byte[] esamSequence;

	public Map<Short, Map<Short, List<Item>>> getPnFuncs() { return pnFuncs; }
	public void setPnFuncs(Map<Short, Map<Short, List<Item>>> pnFuncs) { this.pnFuncs = pnFuncs; }
	public List<TaskInfoItem> getDataItems() { return dataItems; }
	public void setDataItems(List<TaskInfoItem> dataItems) { this.dataItems = dataItems; }
	public List<MeterInfo> getMeterInfos() { return meterInfos; }
	public void setMeterInfos(List<MeterInfo> meterInfos) { this.meterInfos = meterInfos; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public short getInteval() { return inteval; }
	public void setInteval(short inteval) { this.inteval = inteval; }
	public short getPointNum() { return pointNum; }
	public void setPointNum(short pointNum) { this.pointNum = pointNum; }
	public FileTransItem getFileTransItem() { return fileTransItem; }
	public void setFileTransItem(FileTransItem fileTransItem) { this.fileTransItem = fileTransItem; }
	public byte[] getRandom2() { return random2; }
	public void setRandom2(byte[] random2) { this.random2 = random2; }
	public byte[] getEsamSequence() { return esamSequence; }
	public void setEsamSequence(byte[] esamSequence) { this.esamSequence = esamSequence; }
	@Override
	public String toString() { return JSON.toJSONString(this); }
}
