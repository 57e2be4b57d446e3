/*
 * Plain holder for one historical on/offline record of tmnlAssertNo: its address, commMode, IPs,
 * gateway port, the on/off time, when it was recorded, and frontIp. Fields are filled only through
 * setters and get no validation.
 */
package com.evmeren.ami.database.map.log;

import java.util.Date;

public class LHisOnLineMsg {
	private String tmnlAssertNo;
	private String tmnlAddr;
	private String commMode;
	private String tmnlIp;
	/**
	 * Stored as a short rather than a boolean, so any number is accepted; ATmnlRealTime keeps the
	 * same kind of state as a boolean.
	 */
	private short isOnLine;
	private String gateIp;
	/**
	 * Primitive short: an unset value reads as 0, and a port above 32767, such as 40000, is held
	 * as -25536.
	 */
	private short gatePortNo;
	private Date onOffLineTime;
	private Date recordTime;
	private String frontIp;

	public String getTmnlAssertNo() { return tmnlAssertNo; }
	public void setTmnlAssertNo(String tmnlAssertNo) { this.tmnlAssertNo = tmnlAssertNo; }
	public String getTmnlAddr() { return tmnlAddr; }
	public void setTmnlAddr(String tmnlAddr) { this.tmnlAddr = tmnlAddr; }
	public String getCommMode() { return commMode; }
	public void setCommMode(String commMode) { this.commMode = commMode; }
	public String getTmnlIp() { return tmnlIp; }
	public void setTmnlIp(String tmnlIp) { this.tmnlIp = tmnlIp; }
	public short getIsOnLine() { return isOnLine; }
	public void setIsOnLine(short isOnLine) { this.isOnLine = isOnLine; }
	public String getGateIp() { return gateIp; }
	public void setGateIp(String gateIp) { this.gateIp = gateIp; }
	public short getGatePortNo() { return gatePortNo; }
	public void setGatePortNo(short gatePortNo) { this.gatePortNo = gatePortNo; }
	public Date getOnOffLineTime() { return onOffLineTime; }
	public void setOnOffLineTime(Date onOffLineTime) { this.onOffLineTime = onOffLineTime; }
	public Date getRecordTime() { return recordTime; }
	public void setRecordTime(Date recordTime) { this.recordTime = recordTime; }
	public String getFrontIp() { return frontIp; }
	public void setFrontIp(String frontIp) { this.frontIp = frontIp; }
}
