/*
 * Carries the outcome of one task as a plain bean: a numeric task id, a result string, a failure
 * reason and a remark, each behind a getter/setter pair.
 */
package com.evmeren.tmnl.update.comm;

public class TInterTaskResult {
	
	/**
	 * Primitive long, so an unset id reads as 0, not null.
	 */
	private long taskId;	
	private String taskResult;
	private String taskFailReason;
	private String remark;
	
	public TInterTaskResult() {
		super();
	}
	
	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	public String getTaskResult() {
		return taskResult;
	}
	public void setTaskResult(String taskResult) {
		this.taskResult = taskResult;
	}
	public String getTaskFailReason() {
		return taskFailReason;
	}
	public void setTaskFailReason(String taskFailReason) {
		this.taskFailReason = taskFailReason;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	
	

}
