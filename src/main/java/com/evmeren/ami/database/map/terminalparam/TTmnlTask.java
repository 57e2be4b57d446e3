/*
 * Mutable task assignment for one TTmnlTaskId, the pair of tmnlAssetNo and taskNo. It links a
 * templateId and a protocolCode to a textual list of points in mpSn, together with a point count
 * and the enable, valid and recved flags.
 */
package com.evmeren.ami.database.map.terminalparam;

public class TTmnlTask {
	private TTmnlTaskId id;
	private Long templateId;
	private String protocolCode;
	/**
	 * This is the format MathUtil.getMpList is documented to expand, where "1,2,5-8" names the six
	 * points 1, 2, 5, 6, 7 and 8. mpCnt is stored separately, and nothing here keeps it in step
	 * with this string.
	 */
	private String mpSn;	// 测量点列表,如1,2,5-8
	private long mpCnt;
	private boolean isEnable;
	private boolean isValid;
	private boolean recved;

	public TTmnlTaskId getId() { return id; }
	public void setId(TTmnlTaskId id) { this.id = id; }
	public Long getTemplateId() { return templateId; }
	public void setTemplateId(Long templateId) { this.templateId = templateId; }
	public String getProtocolCode() { return protocolCode; }
	public void setProtocolCode(String protocolCode) { this.protocolCode = protocolCode; }
	public String getMpSn() { return mpSn; }
	public void setMpSn(String mpSn) { this.mpSn = mpSn; }
	public long getMpCnt() { return mpCnt; }
	public void setMpCnt(long mpCnt) { this.mpCnt = mpCnt; }
	public boolean getIsEnable() { return isEnable; }
	public void setIsEnable(boolean isEnable) { this.isEnable = isEnable; }
	public boolean getIsValid() { return isValid; }
	public void setIsValid(boolean isValid) { this.isValid = isValid; }
	public boolean isRecved() { return recved; }
	public void setRecved(boolean recved) { this.recved = recved; }
}
