/*
 * Result of one task for one terminal: task id and addressing, function code, an ErrorCode, status
 * and a continuation flag, with decoded output held as ResponseItem rows, DbData records, a
 * point-to-Fn item map and meter infos.
 */
package com.evmeren.fe.commdefine.task;

import com.alibaba.fastjson.JSON;
import com.evmeren.fe.commdefine.param.ErrorCode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Response {
	private long taskId;
	private String terminalAddr;
	private String tmnlAssetNo;
	private short funcCode;
	private ErrorCode errorCode;
	private short taskStatus;
	private boolean isContinue;	// 后续还有结果
	private String note;
	private int waitCounter;
	private Map<Short, Map<Short, List<Item>>> pnFuncs;
	/**
	 * Both lists start empty rather than null so results can be added straight away; the setters
	 * can still replace them with null.
	 */
	private List<ResponseItem> responseItems = new ArrayList<>();
	private List<DbData> dbDatas = new ArrayList<>();
	/**
	 * Unlike the two lists above, this one is null until set.
	 */
	private List<MeterInfo> meterInfos;

	public long getTaskId() { return taskId; }
	public void setTaskId(long taskId) { this.taskId = taskId; }
	public String getTerminalAddr() { return terminalAddr; }
	public void setTerminalAddr(String terminalAddr) { this.terminalAddr = terminalAddr; }
	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public short getFuncCode() { return funcCode; }
	public void setFuncCode(short funcCode) { this.funcCode = funcCode; }
	public ErrorCode getErrorCode() { return errorCode; }
	public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }
	public short getTaskStatus() { return taskStatus; }
	public void setTaskStatus(short taskStatus) { this.taskStatus = taskStatus; }
	public boolean isContinue() { return isContinue; }
	public void setContinue(boolean isContinue) { this.isContinue = isContinue; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public int getWaitCounter() { return waitCounter; }
	public void setWaitCounter(int waitCounter) { this.waitCounter = waitCounter; }
	public Map<Short, Map<Short, List<Item>>> getPnFuncs() { return pnFuncs; }
	public void setPnFuncs(Map<Short, Map<Short, List<Item>>> pnFuncs) { this.pnFuncs = pnFuncs; }
	public List<ResponseItem> getResponseItems() { return responseItems; }
	public void setResponseItems(List<ResponseItem> responseItems) { this.responseItems = responseItems; }
	public List<DbData> getDbDatas() { return dbDatas; }
	public void setDbDatas(List<DbData> dbDatas) { this.dbDatas = dbDatas; }
	public List<MeterInfo> getMeterInfos() { return meterInfos; }
	public void setMeterInfos(List<MeterInfo> meterInfos) { this.meterInfos = meterInfos; }
	/**
	 * fastjson reads the getters, so the derived errorCodeId and errorCodeStr values also appear
	 * in the JSON text.
	 */
	@Override
	public String toString() { return JSON.toJSONString(this); }
	/**
	 * No ErrorCode gives 0 here and null from getErrorCodeStr; otherwise the code's own id and
	 * description are returned.
	 */
	public int getErrorCodeId() { return errorCode == null ? 0 : errorCode.getId(); }
	public String getErrorCodeStr() { return errorCode == null ? null : errorCode.getDesc(); }
}
