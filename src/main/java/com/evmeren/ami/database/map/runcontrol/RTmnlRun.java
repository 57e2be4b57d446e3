/*
 * Mutable holder of one terminal's run parameters, carrying terminalId and tmnlAssetNo, several
 * address forms, protocolCode, collMode, a type code, freeze settings and harmonicDevFlag. Every
 * field is a String, so numeric values such as freezeCycleNum arrive as text and must be parsed by
 * whoever reads them, unlike EDataMp, where freezeCycleNum is an int.
 */
package com.evmeren.ami.database.map.runcontrol;

public class RTmnlRun {
	private String terminalId;
	private String tmnlAssetNo;
	/**
	 * The three address fields are kept side by side; nothing here ties them together, so each one
	 * must be set on its own.
	 */
	private String terminalAddr;
	private String terminalSrcAddr;
	private String msgTmnlAddr;
	private String protocolCode;
	private String collMode;
	private String terminalTypeCode;
	/**
	 * Held as text, so a blank or non-numeric value is only found when some reader converts it.
	 */
	private String freezeCycleNum;
	private String freezeMode;
	private String harmonicDevFlag;

	public String getTerminalId() { return terminalId; }
	public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public String getTerminalAddr() { return terminalAddr; }
	public void setTerminalAddr(String terminalAddr) { this.terminalAddr = terminalAddr; }
	public String getTerminalSrcAddr() { return terminalSrcAddr; }
	public void setTerminalSrcAddr(String terminalSrcAddr) { this.terminalSrcAddr = terminalSrcAddr; }
	public String getMsgTmnlAddr() { return msgTmnlAddr; }
	public void setMsgTmnlAddr(String msgTmnlAddr) { this.msgTmnlAddr = msgTmnlAddr; }
	public String getProtocolCode() { return protocolCode; }
	public void setProtocolCode(String protocolCode) { this.protocolCode = protocolCode; }
	public String getCollMode() { return collMode; }
	public void setCollMode(String collMode) { this.collMode = collMode; }
	public String getTerminalTypeCode() { return terminalTypeCode; }
	public void setTerminalTypeCode(String terminalTypeCode) { this.terminalTypeCode = terminalTypeCode; }
	public String getFreezeCycleNum() { return freezeCycleNum; }
	public void setFreezeCycleNum(String freezeCycleNum) { this.freezeCycleNum = freezeCycleNum; }
	public String getFreezeMode() { return freezeMode; }
	public void setFreezeMode(String freezeMode) { this.freezeMode = freezeMode; }
	public String getHarmonicDevFlag() { return harmonicDevFlag; }
	public void setHarmonicDevFlag(String harmonicDevFlag) { this.harmonicDevFlag = harmonicDevFlag; }
}
