/*
 * Per-meter record carried by TaskInfo, TermTaskInfo and Response: it bundles meter addressing,
 * protocol and authentication settings with read state such as a data time, a summary map and
 * earlier DbData results. It only stores values; callers decide which fields apply to a given
 * command, and every reference field stays null until set.
 */
package com.evmeren.fe.commdefine.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MeterInfo {
	private String meterAddr;	// 表地址
	/**
	 * Kept apart from meterAddr, so the numeric id and the address string are set independently
	 * and nothing keeps them consistent.
	 */
	private long meterID;
	private int cmdType;	// 命令类型
	private int version;	// 规约版本
	private int identityType;	// 身份认证/加密类型
	private String bakString;	// 密码等附加串
	private String note;	// 数据标识等说明
	/**
	 * A signed byte, so values above 127 read back negative: 0xC8 reads back as -56, and seq &
	 * 0xFF gives 200 again.
	 */
	private byte seq;	// 序号
	private int pointNum;
	private Date dataTime;
	private int collSource;
	private int timeDelay;
	/**
	 * Only the count is stored; no padding is applied to meterAddr here.
	 */
	private int meterAddrAddZeroNum;	// 表地址补零个数
	private String belongCollector;	// 所属采集器
	private boolean brakeFlag;	// 合闸标志
	/**
	 * String-to-string map, null until set, so readers check it before looking up keys.
	 */
	private Map<String, String> dataFlagSummary;
	/**
	 * Null by default, unlike Response, whose dbDatas list starts empty.
	 */
	private List<DbData> previousDatas;

	public String getMeterAddr() { return meterAddr; }
	public void setMeterAddr(String meterAddr) { this.meterAddr = meterAddr; }
	public long getMeterID() { return meterID; }
	public void setMeterID(long meterID) { this.meterID = meterID; }
	public int getCmdType() { return cmdType; }
	public void setCmdType(int cmdType) { this.cmdType = cmdType; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public int getIdentityType() { return identityType; }
	public void setIdentityType(int identityType) { this.identityType = identityType; }
	public String getBakString() { return bakString; }
	public void setBakString(String bakString) { this.bakString = bakString; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public byte getSeq() { return seq; }
	public void setSeq(byte seq) { this.seq = seq; }
	public int getPointNum() { return pointNum; }
	public void setPointNum(int pointNum) { this.pointNum = pointNum; }
	public Date getDataTime() { return dataTime; }
	public void setDataTime(Date dataTime) { this.dataTime = dataTime; }
	public int getCollSource() { return collSource; }
	public void setCollSource(int collSource) { this.collSource = collSource; }
	public int getTimeDelay() { return timeDelay; }
	public void setTimeDelay(int timeDelay) { this.timeDelay = timeDelay; }
	public int getMeterAddrAddZeroNum() { return meterAddrAddZeroNum; }
	public void setMeterAddrAddZeroNum(int meterAddrAddZeroNum) { this.meterAddrAddZeroNum = meterAddrAddZeroNum; }
	public String getBelongCollector() { return belongCollector; }
	public void setBelongCollector(String belongCollector) { this.belongCollector = belongCollector; }
	public boolean isBrakeFlag() { return brakeFlag; }
	public void setBrakeFlag(boolean brakeFlag) { this.brakeFlag = brakeFlag; }
	public Map<String, String> getDataFlagSummary() { return dataFlagSummary; }
	public void setDataFlagSummary(Map<String, String> dataFlagSummary) { this.dataFlagSummary = dataFlagSummary; }
	public List<DbData> getPreviousDatas() { return previousDatas; }
	public void setPreviousDatas(List<DbData> previousDatas) { this.previousDatas = previousDatas; }
}
