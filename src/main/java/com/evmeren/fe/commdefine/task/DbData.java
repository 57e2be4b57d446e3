/*
 * Flat record for one collected data row or event. It carries tmnlAssetNo and related ids, orgNo
 * and areaCode, metAddr and metConsNo, the point number pn and dataId, CT and PT, the data time
 * and interval, type and source codes, event fields, the raw message and a list of DataCode
 * values. Numeric fields are primitives, so an unset one reads as 0, never null. toString and
 * toJSONString produce the same JSON.
 */
package com.evmeren.fe.commdefine.task;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Date;

public class DbData {
	private String tmnlAssetNo;
	private String tmnlAddr;
	private String terminalID;
	private String orgNo;
	private String areaCode;
	/**
	 * Primitive long, so an unset meterID is 0 and cannot be told apart from a real id of 0.
	 */
	private long meterID;
	private String metAddr;	// 表地址
	private String metConsNo;	// 用户编号
	/**
	 * pn is a short, so it reads 0 when unset and holds values up to 32767.
	 */
	private short pn;	// 测量点号
	private long dataId;	// 测量点标识
	private int CT;
	private int PT;
	private boolean isValid;
	/**
	 * toJSONString writes this time to whole seconds, so a time of 12:00:00.750 comes out as
	 * 12:00:00.
	 */
	private Date time;	// 数据时间
	/**
	 * interval is a bare int; its unit is not recorded in this class.
	 */
	private int interval;	// 曲线间隔
	private int dataType;	// 2终端事件 5电能表事件 其他为数据
	private int dataGroup;
	private int valueType;
	private int dataSource;
	private int collSource;	// 采集来源
	private int eventFromType;
	/**
	 * eventIsStart is stored as a short rather than a boolean, so callers pass a number.
	 */
	private short eventIsStart;
	private String eventNo;
	private int mark;
	private int redisFlag;
	private String origiMessage;	// 原始报文
	/**
	 * Declared as ArrayList, so setDataCodes needs that concrete type; the getter returns the
	 * stored list itself, so adding to it changes this record.
	 */
	private ArrayList<DataCode> dataCodes;

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public String getTmnlAddr() { return tmnlAddr; }
	public void setTmnlAddr(String tmnlAddr) { this.tmnlAddr = tmnlAddr; }
	public String getTerminalID() { return terminalID; }
	public void setTerminalID(String terminalID) { this.terminalID = terminalID; }
	public String getOrgNo() { return orgNo; }
	public void setOrgNo(String orgNo) { this.orgNo = orgNo; }
	public String getAreaCode() { return areaCode; }
	public void setAreaCode(String areaCode) { this.areaCode = areaCode; }
	public long getMeterID() { return meterID; }
	public void setMeterID(long meterID) { this.meterID = meterID; }
	public String getMetAddr() { return metAddr; }
	public void setMetAddr(String metAddr) { this.metAddr = metAddr; }
	public String getMetConsNo() { return metConsNo; }
	public void setMetConsNo(String metConsNo) { this.metConsNo = metConsNo; }
	public short getPn() { return pn; }
	public void setPn(short pn) { this.pn = pn; }
	public long getDataId() { return dataId; }
	public void setDataId(long dataId) { this.dataId = dataId; }
	public int getCT() { return CT; }
	public void setCT(int CT) { this.CT = CT; }
	public int getPT() { return PT; }
	public void setPT(int PT) { this.PT = PT; }
	public boolean getIsValid() { return isValid; }
	public void setIsValid(boolean isValid) { this.isValid = isValid; }
	public Date getTime() { return time; }
	public void setTime(Date time) { this.time = time; }
	public int getInterval() { return interval; }
	public void setInterval(int interval) { this.interval = interval; }
	public int getDataType() { return dataType; }
	public void setDataType(int dataType) { this.dataType = dataType; }
	public int getDataGroup() { return dataGroup; }
	public void setDataGroup(int dataGroup) { this.dataGroup = dataGroup; }
	public int getValueType() { return valueType; }
	public void setValueType(int valueType) { this.valueType = valueType; }
	public int getDataSource() { return dataSource; }
	public void setDataSource(int dataSource) { this.dataSource = dataSource; }
	public int getCollSource() { return collSource; }
	public void setCollSource(int collSource) { this.collSource = collSource; }
	public int getEventFromType() { return eventFromType; }
	public void setEventFromType(int eventFromType) { this.eventFromType = eventFromType; }
	public short getEventIsStart() { return eventIsStart; }
	public void setEventIsStart(short eventIsStart) { this.eventIsStart = eventIsStart; }
	public String getEventNo() { return eventNo; }
	public void setEventNo(String eventNo) { this.eventNo = eventNo; }
	public int getMark() { return mark; }
	public void setMark(int mark) { this.mark = mark; }
	public int getRedisFlag() { return redisFlag; }
	public void setRedisFlag(int redisFlag) { this.redisFlag = redisFlag; }
	public String getOrigiMessage() { return origiMessage; }
	public void setOrigiMessage(String origiMessage) { this.origiMessage = origiMessage; }
	public ArrayList<DataCode> getDataCodes() { return dataCodes; }
	public void setDataCodes(ArrayList<DataCode> dataCodes) { this.dataCodes = dataCodes; }

	/**
	 * Delegates to toJSONString, so logging a DbData prints the same formatted JSON.
	 */
	@Override
	public String toString() { return toJSONString(); }

	/** 时间写成 yyyy-MM-dd HH:mm:ss 的 JSON (JSON.toJSONString 写毫秒数) */
	public String toJSONString() {
		// The date pattern applies to every Date field in the object, and time is the only one.
		return JSON.toJSONStringWithDateFormat(this, "yyyy-MM-dd HH:mm:ss");
	}
}
