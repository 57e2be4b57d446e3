/*
 * Carries one high-voltage control order: batch and order IDs, metering point, organisation, user,
 * order type, effective time, terminal, command channel and MAC, plus execution count, status,
 * feedback code and failure details. Only toUserData does any work, joining six of these fields
 * into one pipe-separated string. The rest are plain accessors.
 */
package com.evmeren.tmnl.ratioctrl;

public class HighVoltOrder {
	
    // 批次号
	private String crBatNo;
    // 指令编号
	private String crId;
    // 计量点编号
	private String cpNo;
    // 组织单元
	private String orgNo;
	// 用户编号
	private String consNo;
	// 指令类型
	private String typeCode;
	// 生效时刻时标
	private String sgTime;
	// 终端资产号
	private String terminalId;
	// 终端命令通道号
	private String switchNo;
	// MAC
	private String mac;
	
	// 已执行次数
	private Integer execNum;
	//执行状态
	private String callStatus;
	// 返馈码
	private String statusCode;
	//失败原因
	private String failType;
	//失败描述
	private String failMemo;
	
	/**
	 * Read and written only through its accessors, and not included in toUserData.
	 */
	private String protocol;

	/**
	 * 拼接用户数据，各字段以|分隔
	 * @return String
	 */
	public String toUserData() {
		// Builds crId|cpNo|orgNo|consNo|terminalId|mac; for example "7","C1","O1","U1","T1","AB"
		// give "7|C1|O1|U1|T1|AB". A null field is appended as the text "null", and no value is
		// escaped, so a '|' inside a field adds an extra separator.
		StringBuilder userData = new StringBuilder();
		userData.append(crId).append("|");
		userData.append(cpNo).append("|");
		userData.append(orgNo).append("|");
		userData.append(consNo).append("|");
		userData.append(terminalId).append("|");
		userData.append(mac);

		return userData.toString();
	}
	
	public  String getCrBatNo() {
		return crBatNo;
	}

	public  void setCrBatNo(String crBatNo) {
		this.crBatNo = crBatNo;
	}

	public  String getCrId() {
		return crId;
	}

	public  void setCrId(String crId) {
		this.crId = crId;
	}

	public  String getCpNo() {
		return cpNo;
	}

	public  void setCpNo(String cpNo) {
		this.cpNo = cpNo;
	}

	public  String getOrgNo() {
		return orgNo;
	}

	public  void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}

	public  String getConsNo() {
		return consNo;
	}

	public  void setConsNo(String consNo) {
		this.consNo = consNo;
	}

	public  String getTypeCode() {
		return typeCode;
	}

	public  void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public  String getSgTime() {
		return sgTime;
	}

	public  void setSgTime(String sgTime) {
		this.sgTime = sgTime;
	}

	public  String getTerminalId() {
		return terminalId;
	}

	public  void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public  String getSwitchNo() {
		return switchNo;
	}

	public  void setSwitchNo(String switchNo) {
		this.switchNo = switchNo;
	}

	public  String getMac() {
		return mac;
	}

	public  void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * Boxed, so it is null until set.
	 */
	public  Integer getExecNum() {
		return execNum;
	}

	public  void setExecNum(Integer execNum) {
		this.execNum = execNum;
	}

	public  String getCallStatus() {
		return callStatus;
	}

	public  void setCallStatus(String callStatus) {
		this.callStatus = callStatus;
	}

	public  String getStatusCode() {
		return statusCode;
	}

	public  void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public  String getFailType() {
		return failType;
	}

	public  void setFailType(String failType) {
		this.failType = failType;
	}

	public  String getFailMemo() {
		return failMemo;
	}

	public  void setFailMemo(String failMemo) {
		this.failMemo = failMemo;
	}

	public  String getProtocol() {
		return protocol;
	}

	public  void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	
	
}
