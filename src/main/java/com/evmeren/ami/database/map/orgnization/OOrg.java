/*
 * Pairs an orgNo with its areaCode; both are plain strings that are set independently and are null
 * until set.
 */
package com.evmeren.ami.database.map.orgnization;

public class OOrg {
	private String orgNo;
	private String areaCode;

	public String getOrgNo() { return orgNo; }
	public void setOrgNo(String orgNo) { this.orgNo = orgNo; }
	public String getAreaCode() { return areaCode; }
	public void setAreaCode(String areaCode) { this.areaCode = areaCode; }
}
