/*
 * Carries one task item as a plain bean: an item id, its info text and a remark, each a String
 * read and written only through its matching getter and setter.
 */
package com.evmeren.tmnl.update.comm;

public class TInterTaskDetail {
	
	private String taskItemId;	
	private String taskItemInfo;
	
	private String remark;
	
	public TInterTaskDetail() {
		super();
	}

	public String getTaskItemId() {
		return taskItemId;
	}

	public void setTaskItemId(String taskItemId) {
		this.taskItemId = taskItemId;
	}

	public String getTaskItemInfo() {
		return taskItemInfo;
	}

	public void setTaskItemInfo(String taskItemInfo) {
		this.taskItemInfo = taskItemInfo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	
	
	

}
