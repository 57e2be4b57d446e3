/*
 * Plain holder for one logged downlink message: when it was sent, the addresses involved, the
 * control code, its length, commType, and the message text in two forms, a String and a
 * StringBuffer. It has no logic; fields start null or zero and are filled through setters.
 */
package com.evmeren.ami.database.map.log;

import java.util.Date;

public class LDownCommMsgLog {
	private Date commTime;
	private String terminalAddr;
	private String tmnlCode;
	private String fromAddr;
	private String toAddr;
	private String ctrlCode;
	/**
	 * A short holds at most 32767, so a caller that casts a larger int wraps it; for example,
	 * (short) 40000 is -25536.
	 */
	private short msgLen;
	private String commType;
	private String message;
	/**
	 * The getter hands back the same StringBuffer it holds, so appending to the returned buffer
	 * changes this record.
	 */
	private StringBuffer messageClob;

	public Date getCommTime() { return commTime; }
	public void setCommTime(Date commTime) { this.commTime = commTime; }
	public String getTerminalAddr() { return terminalAddr; }
	public void setTerminalAddr(String terminalAddr) { this.terminalAddr = terminalAddr; }
	public String getTmnlCode() { return tmnlCode; }
	public void setTmnlCode(String tmnlCode) { this.tmnlCode = tmnlCode; }
	public String getFromAddr() { return fromAddr; }
	public void setFromAddr(String fromAddr) { this.fromAddr = fromAddr; }
	public String getToAddr() { return toAddr; }
	public void setToAddr(String toAddr) { this.toAddr = toAddr; }
	public String getCtrlCode() { return ctrlCode; }
	public void setCtrlCode(String ctrlCode) { this.ctrlCode = ctrlCode; }
	public short getMsgLen() { return msgLen; }
	public void setMsgLen(short msgLen) { this.msgLen = msgLen; }
	public String getCommType() { return commType; }
	public void setCommType(String commType) { this.commType = commType; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public StringBuffer getMessageClob() { return messageClob; }
	public void setMessageClob(StringBuffer messageClob) { this.messageClob = messageClob; }
}
