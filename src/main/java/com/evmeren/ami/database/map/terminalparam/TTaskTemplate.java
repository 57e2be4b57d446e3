/*
 * Mutable description of one task template: its templateId, name, orgNo, taskProperty and taskNo,
 * the dataType, a reporting cycle with its unit and referenceTime, freezedDensity, the masterR and
 * tmnlR values, the sampling points, pursueTable, and the share and cancel flags. TTmnlTask and
 * TTaskTemplateDataId refer to a template through the same Long templateId. toString renders the
 * object as fastjson JSON.
 */
package com.evmeren.ami.database.map.terminalparam;

import com.alibaba.fastjson.JSON;

public class TTaskTemplate {
	/**
	 * Boxed Long, so a template without an id can carry null; compare ids with equals, because ==
	 * on two Long objects above 127 compares references.
	 */
	private Long templateId;
	private String templateName;
	private String orgNo;
	private String taskProperty;
	private short taskNo;
	/**
	 * This Byte and the Short below are boxed and may be null, whereas primitive shorts such as
	 * taskNo read 0 when unset.
	 */
	private Byte dataType;
	/**
	 * Only the count is stored here; the unit sits separately in reportCycleUnit as a string.
	 */
	private int reportCycle;
	private String reportCycleUnit;
	private String referenceTime;
	private short freezedDensity;
	private short masterR;
	private short tmnlR;
	private Short samplingPoints;
	private String pursueTable;	// 补招表
	/**
	 * Both boolean flags are read through getIsShare and getIsCancel, not through isX methods.
	 */
	private boolean isShare;
	private boolean isCancel;

	public Long getTemplateId() { return templateId; }
	public void setTemplateId(Long templateId) { this.templateId = templateId; }
	public String getTemplateName() { return templateName; }
	public void setTemplateName(String templateName) { this.templateName = templateName; }
	public String getOrgNo() { return orgNo; }
	public void setOrgNo(String orgNo) { this.orgNo = orgNo; }
	public String getTaskProperty() { return taskProperty; }
	public void setTaskProperty(String taskProperty) { this.taskProperty = taskProperty; }
	public short getTaskNo() { return taskNo; }
	public void setTaskNo(short taskNo) { this.taskNo = taskNo; }
	public Byte getDataType() { return dataType; }
	public void setDataType(Byte dataType) { this.dataType = dataType; }
	public int getReportCycle() { return reportCycle; }
	public void setReportCycle(int reportCycle) { this.reportCycle = reportCycle; }
	public String getReportCycleUnit() { return reportCycleUnit; }
	public void setReportCycleUnit(String reportCycleUnit) { this.reportCycleUnit = reportCycleUnit; }
	public String getReferenceTime() { return referenceTime; }
	public void setReferenceTime(String referenceTime) { this.referenceTime = referenceTime; }
	public short getFreezedDensity() { return freezedDensity; }
	public void setFreezedDensity(short freezedDensity) { this.freezedDensity = freezedDensity; }
	public short getMasterR() { return masterR; }
	public void setMasterR(short masterR) { this.masterR = masterR; }
	public short getTmnlR() { return tmnlR; }
	public void setTmnlR(short tmnlR) { this.tmnlR = tmnlR; }
	public Short getSamplingPoints() { return samplingPoints; }
	public void setSamplingPoints(Short samplingPoints) { this.samplingPoints = samplingPoints; }
	public String getPursueTable() { return pursueTable; }
	public void setPursueTable(String pursueTable) { this.pursueTable = pursueTable; }
	public boolean getIsShare() { return isShare; }
	public void setIsShare(boolean isShare) { this.isShare = isShare; }
	public boolean getIsCancel() { return isCancel; }
	public void setIsCancel(boolean isCancel) { this.isCancel = isCancel; }
	@Override
	public String toString() { return JSON.toJSONString(this); }
}
