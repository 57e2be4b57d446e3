/*
 * Describes one change to a terminal's archive entry: terminalAddr, terminalAssetNo, protocolNo,
 * collMode and an optType code.
 */
package com.evmeren.fe.commdefine.task;

public class Archives {
	private String terminalAddr;
	private String terminalAssetNo;
	private String protocolNo;
	/**
	 * Boxed Byte, so it may be null; code that reads it as a primitive byte unboxes it, and
	 * unboxing null throws NullPointerException.
	 */
	private Byte optType;	// 3删除 4即装即采 其他重新加载
	private String collMode;

	public String getTerminalAddr() { return terminalAddr; }
	public void setTerminalAddr(String terminalAddr) { this.terminalAddr = terminalAddr; }
	public String getTerminalAssetNo() { return terminalAssetNo; }
	public void setTerminalAssetNo(String terminalAssetNo) { this.terminalAssetNo = terminalAssetNo; }
	public String getProtocolNo() { return protocolNo; }
	public void setProtocolNo(String protocolNo) { this.protocolNo = protocolNo; }
	public Byte getOptType() { return optType; }
	public void setOptType(Byte optType) { this.optType = optType; }
	public String getCollMode() { return collMode; }
	public void setCollMode(String collMode) { this.collMode = collMode; }
}
