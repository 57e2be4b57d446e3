/*
 * Outcome of turning one task for one tmnlAssetNo into a TermTaskInfo: the taskId, the asset
 * number, an error message and the built task. TaskHandle sends the task only when errMsg is null
 * and the task is present.
 */
package com.evmeren.fe.commdefine.param;

import com.evmeren.fe.commdefine.task.TermTaskInfo;

public class TaskTermRelations {
	private long taskId;
	private String tmnlAssetNo;
	private String errMsg;	// 为空表示转换成功
	private TermTaskInfo tmpTermTaskInfo;

	public long getTaskId() { return taskId; }
	public void setTaskId(long taskId) { this.taskId = taskId; }
	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public String getErrMsg() { return errMsg; }
	public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
	public TermTaskInfo getTmpTermTaskInfo() { return tmpTermTaskInfo; }
	public void setTmpTermTaskInfo(TermTaskInfo tmpTermTaskInfo) { this.tmpTermTaskInfo = tmpTermTaskInfo; }
}
