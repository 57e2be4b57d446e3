/*
 * Mutable record of one tmnlAssetNo's current link state: online flag, gateway and own address,
 * commMode, last on/off time, receive time, and the chged flag that marks it as differing from
 * what was stored. toString turns the whole object into JSON with fastjson, which reads it through
 * its getters.
 */
package com.evmeren.ami.database.map.basicdata;

import com.alibaba.fastjson.JSON;
import java.util.Date;

public class ATmnlRealTime {
	private String tmnlAssetNo;
	private boolean isOnline;
	private String gateIp;
	/**
	 * Boxed Short, so an unknown port stays null rather than 0; a port above 32767 does not fit in
	 * a short.
	 */
	private Short gatePort;
	private String tmnlIp;
	private String commMode;
	private Date onoffTime;	// 上下线时间
	private Date receiveTime;
	private boolean chged;	// 有变化待入库

	public ATmnlRealTime() {
	}
	/**
	 * Every other field keeps its default: false for the flags and null for the references.
	 */
	public ATmnlRealTime(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public boolean getIsOnline() { return isOnline; }
	public void setIsOnline(boolean isOnline) { this.isOnline = isOnline; }
	public String getGateIp() { return gateIp; }
	public void setGateIp(String gateIp) { this.gateIp = gateIp; }
	public Short getGatePort() { return gatePort; }
	public void setGatePort(Short gatePort) { this.gatePort = gatePort; }
	public String getTmnlIp() { return tmnlIp; }
	public void setTmnlIp(String tmnlIp) { this.tmnlIp = tmnlIp; }
	public String getCommMode() { return commMode; }
	public void setCommMode(String commMode) { this.commMode = commMode; }
	public Date getOnoffTime() { return onoffTime; }
	public void setOnoffTime(Date onoffTime) { this.onoffTime = onoffTime; }
	public Date getReceiveTime() { return receiveTime; }
	public void setReceiveTime(Date receiveTime) { this.receiveTime = receiveTime; }
	public boolean isChged() { return chged; }
	public void setChged(boolean chged) { this.chged = chged; }
	@Override
	public String toString() { return JSON.toJSONString(this); }
}
