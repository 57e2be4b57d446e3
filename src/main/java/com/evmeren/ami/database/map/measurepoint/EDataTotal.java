/*
 * Mutable record for one total group, keyed by EDataTotalId, with a long id, an orgNo and a
 * validity flag read through getIsValid.
 */
package com.evmeren.ami.database.map.measurepoint;

public class EDataTotal {
	private long id;
	/**
	 * Stays null until it is set, while the long id defaults to 0.
	 */
	private EDataTotalId totalId;
	private String orgNo;
	private boolean isValid;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public EDataTotalId getTotalId() { return totalId; }
	public void setTotalId(EDataTotalId totalId) { this.totalId = totalId; }
	public String getOrgNo() { return orgNo; }
	public void setOrgNo(String orgNo) { this.orgNo = orgNo; }
	public boolean getIsValid() { return isValid; }
	public void setIsValid(boolean isValid) { this.isValid = isValid; }
}
