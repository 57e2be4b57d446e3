/*
 * Carries one control order for a meter: its IDs, security fields, certificates, type code and
 * execution state. toUserData joins five identifying fields into a pipe-separated string. toMeter
 * copies the order's ID, meter, counts, status and delay into a Meter_Sign and turns the numeric
 * type code into a control flag and value.
 */
package com.evmeren.tmnl.ratioctrl;

import java.util.Date;

public class Order {
	
	// 指令编号 
	private long crId;
    // 计量点编号
	private String cpNo;
    // 组织单元
	private String orgNo;
	// 用户编号
	private String consNo;
	// 电表ID
	private long meterId;
	// MAC1 	
	private String mac1;
	// U2   
	private String u2;
	// M2
	private String m2;
	// 用户证书
	private String userCert;
	// 签名证书
	private String signCert;
	// 批次号 
	private String crBatNo;
	// 指令类型
	private String typeCode;
	// 设置时间
	private Date setTime;
	// 已执行次数
	private Integer execNum;
	//执行状态
	private Integer callStatus;
	// 返馈码
	private Integer statusCode;
	//失败原因
	private String failType;
	//失败描述
	private String failMemo;
	// 延时
	private Integer delayTime = 0;
	
	/**
	 * 拼接用户数据，各字段以|分隔
	 * @return String  crId|cpNo|orgNo|consNo|meterId
	 */
	public String toUserData() {
		// Produces crId|cpNo|orgNo|consNo|meterId, such as 12|C1|O1|U1|345. crId and meterId are
		// longs and print as decimal numbers, while a null String field prints as "null".
		StringBuilder userData = new StringBuilder();
		userData.append(crId).append("|");
		userData.append(cpNo).append("|");
		userData.append(orgNo).append("|");
		userData.append(consNo).append("|");
		userData.append(meterId);
		return userData.toString();
	}
	
	public Meter_Sign toMeter() {
		Meter_Sign m = new Meter_Sign ();
		// The numeric crId is turned into text for the application number. failMemo, not failType,
		// is copied as the failure code, and delayTime is 0 unless it has been set.
		m.setAppNo(String.valueOf(this.crId));
		m.setMeterId(this.meterId);
		m.setSendCnt(this.execNum);
		m.setStatusCode(this.statusCode);
		m.setCallExecStatus(this.callStatus);
		m.setFailureCode(this.failMemo);
		m.setDelayTime(this.delayTime);

		// 按指令类型设置电表控制标志及取值
		switch (Integer.valueOf(typeCode)) {
		case 10:
			m.setMeterCtrlFlag("11");
			m.setFlagValue(0);
			break;
		case 2:
			m.setMeterCtrlFlag("11");
			m.setFlagValue(1);
			break;
		case 31:
			m.setMeterCtrlFlag("10");
			m.setFlagValue(1);
			break;

		case 32:
			m.setMeterCtrlFlag("10");
			m.setFlagValue(0);
			break;
		case 4:
			m.setMeterCtrlFlag("12");
			m.setFlagValue(1);
			break;
			
		case 5:
			m.setMeterCtrlFlag("12");
			m.setFlagValue(3);
			break;

		case 3:
			m.setMeterCtrlFlag("12");
			m.setFlagValue(0);
			break;
		// Any other code leaves the control flag and value as the Meter_Sign constructor set them.
		default:
			break;
		}
		return m;
	}

	
	public long getCrId() {
		return crId;
	}
	public void setCrId(long crId) {
		this.crId = crId;
	}
	public String getCpNo() {
		return cpNo;
	}
	public void setCpNo(String cpNo) {
		this.cpNo = cpNo;
	}
	public String getOrgNo() {
		return orgNo;
	}
	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}
	public String getConsNo() {
		return consNo;
	}
	public void setConsNo(String consNo) {
		this.consNo = consNo;
	}
	public long getMeterId() {
		return meterId;
	}
	public void setMeterId(long meterId) {
		this.meterId = meterId;
	}
	public String getMac1() {
		return mac1;
	}
	public void setMac1(String mac1) {
		this.mac1 = mac1;
	}
	public String getU2() {
		return u2;
	}
	public void setU2(String u2) {
		this.u2 = u2;
	}
	public String getM2() {
		return m2;
	}
	public void setM2(String m2) {
		this.m2 = m2;
	}
	public String getUserCert() {
		return userCert;
	}
	public void setUserCert(String userCert) {
		this.userCert = userCert;
	}
	public String getSignCert() {
		return signCert;
	}
	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}
	public String getCrBatNo() {
		return crBatNo;
	}
	public void setCrBatNo(String crBatNo) {
		this.crBatNo = crBatNo;
	}
	public String getTypeCode() {
		return typeCode;
	}
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
	public Date getSetTime() {
		return setTime;
	}
	public void setSetTime(Date setTime) {
		this.setTime = setTime;
	}
	public Integer getExecNum() {
		return execNum;
	}
	public void setExecNum(Integer execNum) {
		this.execNum = execNum;
	}
	public Integer getCallStatus() {
		return callStatus;
	}
	public void setCallStatus(Integer callStatus) {
		this.callStatus = callStatus;
	}
	public Integer getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}
	public String getFailType() {
		return failType;
	}
	public void setFailType(String failType) {
		this.failType = failType;
	}
	public String getFailMemo() {
		return failMemo;
	}
	public void setFailMemo(String failMemo) {
		this.failMemo = failMemo;
	}
	public Integer getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(Integer delayTime) {
		this.delayTime = delayTime;
	}

}
