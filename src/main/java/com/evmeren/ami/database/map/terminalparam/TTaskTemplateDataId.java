/*
 * Pairs a templateId with one protocolNo. It has no equals or hashCode, so two instances with the
 * same values count as different map keys.
 */
package com.evmeren.ami.database.map.terminalparam;

public class TTaskTemplateDataId {
	private Long templateId;
	private String protocolNo;	// 数据项编码

	public Long getTemplateId() { return templateId; }
	public void setTemplateId(Long templateId) { this.templateId = templateId; }
	public String getProtocolNo() { return protocolNo; }
	public void setProtocolNo(String protocolNo) { this.protocolNo = protocolNo; }
}
