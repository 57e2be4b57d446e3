/*
 * Holds one task record as a mutable bean, mostly plain getter/setter pairs over its fields. A few
 * accessors normalise values so callers need not check for them. A null or empty source is stored
 * as "0", and a null or empty sponsor as "unknow". The send count is stored as 0 when null and
 * capped at 99. A missing begin time is filled with the current time the first time it is read.
 */
package com.evmeren.tmnl.update.comm;

import java.util.Date;

public class TInterTask {
	
	
	private Long taskId;	
	private String areaCode;
	private Long taskCurStatus;
	private Date taskBeginTime;
	private Integer taskSendCount;
	
	private String task_sponsor;
	
	private Integer task_regular_mark;
	private Date task_regular_start_time;
	private Date task_regular_finish_time;
	private Integer task_regular_interval;
	
	private String remark;
	
	/**
	 * Starts false until setDispatch changes it.
	 */
	private boolean isDispatch=false;
	
	private String tmnlAssetNo;
	private  String taskSrc;
	private String taskType;
	private String taskInfo;
	private Integer taskMaxTryTime;
	
	public TInterTask(){}
	/**
	 * Keeps the stored source non-null and non-empty: null or "" become "0", and any other string
	 * is stored as given.
	 */
	public void setTaskSrc(String string)
	{
		if(string==null||string.equals(""))
			string="0";
		this.taskSrc=string;
	}

	/**
	 * A null count is stored as 0, and anything above 99 is cut to 99. For example, 150 becomes 99
	 * and 42 stays 42; negative values pass through unchanged.
	 */
	public void setTaskSendCount(Integer taskSendCount) {
		if(taskSendCount==null){
			this.taskSendCount=0;
		}else{
			this.taskSendCount=taskSendCount>99?99:taskSendCount;
		} 
		
	}
	/**
	 * Caps again on read, so 99 is the largest value a caller sees.
	 */
	public Integer getTaskSendCount() {
		return  taskSendCount>99?99:taskSendCount;
	}
	/**
	 * Fills a missing begin time with the moment of the first read and keeps it. Later reads
	 * return that same Date until setTaskBeginTime replaces it.
	 */
	public Date getTaskBeginTime() {
		if(taskBeginTime==null){
			taskBeginTime=new Date();
			
		}
		return taskBeginTime;
	}
	
	
	/**
	 * A null or "" sponsor is stored as "unknow"; any other value is kept as given.
	 */
	public void setTask_sponsor(String pQID) {
		if(pQID==null||pQID.equals("")){
			pQID="unknow";
		}
		task_sponsor = pQID;
	}
	public Long getTaskId() {
		return taskId;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public Long getTaskCurStatus() {
		return taskCurStatus;
	}
	public void setTaskCurStatus(Long taskCurStatus) {
		this.taskCurStatus = taskCurStatus;
	}
	public void setTaskBeginTime(Date taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}
	public String getTask_sponsor() {
		return task_sponsor;
	}
	public Integer getTask_regular_mark() {
		return task_regular_mark;
	}
	public void setTask_regular_mark(Integer task_regular_mark) {
		this.task_regular_mark = task_regular_mark;
	}
	public Date getTask_regular_start_time() {
		return task_regular_start_time;
	}
	public void setTask_regular_start_time(Date task_regular_start_time) {
		this.task_regular_start_time = task_regular_start_time;
	}
	public Date getTask_regular_finish_time() {
		return task_regular_finish_time;
	}
	public void setTask_regular_finish_time(Date task_regular_finish_time) {
		this.task_regular_finish_time = task_regular_finish_time;
	}
	public Integer getTask_regular_interval() {
		return task_regular_interval;
	}
	public void setTask_regular_interval(Integer task_regular_interval) {
		this.task_regular_interval = task_regular_interval;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public boolean isDispatch() {
		return isDispatch;
	}
	public void setDispatch(boolean isDispatch) {
		this.isDispatch = isDispatch;
	}
	public String getTmnlAssetNo() {
		return tmnlAssetNo;
	}
	public void setTmnlAssetNo(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}
	public String getTaskSrc() {
		return taskSrc;
	}
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	public String getTaskInfo() {
		return taskInfo;
	}
	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}
	public Integer getTaskMaxTryTime() {
		return taskMaxTryTime;
	}
	public void setTaskMaxTryTime(Integer taskMaxTryTime) {
		this.taskMaxTryTime = taskMaxTryTime;
	}
	
	

}
