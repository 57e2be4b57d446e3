/*
 * Serializable value object holding one data-pursue rule as read from B_DATAPURSUE_RULE; it
 * travels in a Quartz JobDataMap and serves as a key in ShareGlobalTask's maps.
 */
package com.evmeren.front.datapursue;

import java.io.Serializable;

/**
 * With no equals or hashCode here, map lookups match only the same instance.
 */
public class BDataPursueRule implements Serializable {
    /**
     * Fixed so serialized rules stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -7383669631692861121L;
	//策略id
    private Long ruleId;
    //策略名称
    private String ruleName;
    //终端类型
    private String terminalTypeCode;
    //规约类型
    private String protocolCode; 
    //采集方式
    private String collMode;
    //模板id
    private Long templateId;
    //多少天内
    private Short datapursueDay;
    //补召策略
    private String recallPolicy;
    //行政区划
    private String areaCode;
    
	public Long getRuleId() {
		return ruleId;
	}
	public void setRuleId(Long ruleId) {
		this.ruleId = ruleId;
	}
	public String getRuleName() {
		return ruleName;
	}
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	public String getTerminalTypeCode() {
		return terminalTypeCode;
	}
	public void setTerminalTypeCode(String terminalTypeCode) {
		this.terminalTypeCode = terminalTypeCode;
	}
	public String getProtocolCode() {
		return protocolCode;
	}
	public void setProtocolCode(String protocolCode) {
		this.protocolCode = protocolCode;
	}
	public String getCollMode() {
		return collMode;
	}
	public void setCollMode(String collMode) {
		this.collMode = collMode;
	}
	public Long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	/**
	 * PursueTaskTemplateJob adds this many days to today to get the task date; a null value fails
	 * there when unboxed.
	 */
	public Short getDatapursueDay() {
		return datapursueDay;
	}
	public void setDatapursueDay(Short datapursueDay) {
		this.datapursueDay = datapursueDay;
	}
	public String getRecallPolicy() {
		return recallPolicy;
	}
	public void setRecallPolicy(String recallPolicy) {
		this.recallPolicy = recallPolicy;
	}
	/**
	 * Holds either AREA_CODE or ORG_NO, depending on the table layout passed to
	 * LoadDataPursueRule.loadRule.
	 */
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
    
}
