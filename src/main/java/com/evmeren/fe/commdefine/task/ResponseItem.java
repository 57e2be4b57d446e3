/*
 * One decoded result row: point pn and Fn, a data code with its string value, an error id and
 * status, and block serial and definition strings.
 */
package com.evmeren.fe.commdefine.task;

public class ResponseItem {
	private short pn;
	private short fn;
	private String code;
	private String value;
	/**
	 * Only the short id is stored, unlike Response, which keeps the ErrorCode object and derives
	 * its id on demand.
	 */
	private short errorCode;	// ErrorCode的id
	private short status;
	private String blockSN;	// 分块序号
	private String blockDef;

	public short getPn() { return pn; }
	public void setPn(short pn) { this.pn = pn; }
	public short getFn() { return fn; }
	public void setFn(short fn) { this.fn = fn; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public short getErrorCode() { return errorCode; }
	public void setErrorCode(short errorCode) { this.errorCode = errorCode; }
	public short getStatus() { return status; }
	public void setStatus(short status) { this.status = status; }
	public String getBlockSN() { return blockSN; }
	public void setBlockSN(String blockSN) { this.blockSN = blockSN; }
	public String getBlockDef() { return blockDef; }
	public void setBlockDef(String blockDef) { this.blockDef = blockDef; }
}
