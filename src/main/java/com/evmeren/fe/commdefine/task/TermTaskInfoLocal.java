/*
 * Flat record of one terminal task with its routing details (protocol, gateway address and port,
 * collection mode, template id) and per-point rows reused from ResponseItem; toString turns it
 * into fastjson JSON.
 */
package com.evmeren.fe.commdefine.task;

import com.alibaba.fastjson.JSON;
import java.util.Date;
import java.util.List;

public class TermTaskInfoLocal {
	private long taskId;
	private short taskType;
	private String terminalAddr;
	private String tmnlAssetNo;
	private String protocol;
	/**
	 * An int here, while Response and TermTaskInfo hold the function code as a short.
	 */
	private int funcCode;
	private String gateIp;
	/**
	 * A signed short: ports from 32768 to 65535 come back negative, e.g. 40000 reads as -25536,
	 * and Short.toUnsignedInt recovers the port.
	 */
	private short gatePort;
	private String collMode;
	private int templateId;
	private Date taskStartTimeForApp;
	/**
	 * Each row carries pn, Fn, code and value; the list stays null until set.
	 */
	private List<ResponseItem> pns;

	public long getTaskId() { return taskId; }
	public void setTaskId(long taskId) { this.taskId = taskId; }
	public short getTaskType() { return taskType; }
	public void setTaskType(short taskType) { this.taskType = taskType; }
	public String getTerminalAddr() { return terminalAddr; }
	public void setTerminalAddr(String terminalAddr) { this.terminalAddr = terminalAddr; }
	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }
	public int getFuncCode() { return funcCode; }
	public void setFuncCode(int funcCode) { this.funcCode = funcCode; }
	public String getGateIp() { return gateIp; }
	public void setGateIp(String gateIp) { this.gateIp = gateIp; }
	public short getGatePort() { return gatePort; }
	public void setGatePort(short gatePort) { this.gatePort = gatePort; }
	public String getCollMode() { return collMode; }
	public void setCollMode(String collMode) { this.collMode = collMode; }
	public int getTemplateId() { return templateId; }
	public void setTemplateId(int templateId) { this.templateId = templateId; }
	public Date getTaskStartTimeForApp() { return taskStartTimeForApp; }
	public void setTaskStartTimeForApp(Date taskStartTimeForApp) { this.taskStartTimeForApp = taskStartTimeForApp; }
	public List<ResponseItem> getPns() { return pns; }
	public void setPns(List<ResponseItem> pns) { this.pns = pns; }
	@Override
	public String toString() { return JSON.toJSONString(this); }
}
