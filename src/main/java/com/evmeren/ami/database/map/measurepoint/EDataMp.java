/*
 * Mutable record for one measurement point, located by the composite EDataMpId. It carries the
 * point's meter id, commAddr, ct and pt, metPwd, orgNo, freezeCycleNum and a validity flag, each
 * set independently.
 */
package com.evmeren.ami.database.map.measurepoint;

public class EDataMp {
	private long id;
	/**
	 * The composite key has value-based equals and hashCode, which lets it serve as a map key; id
	 * is a separate long.
	 */
	private EDataMpId mpId;
	/**
	 * Boxed Long, so a point with no meter can hold null, while id, ct and pt default to 0.
	 */
	private Long meterId;
	private String commAddr;
	private int ct;
	private int pt;
	private String metPwd;
	private String orgNo;
	private int freezeCycleNum;
	private boolean isValid;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public EDataMpId getMpId() { return mpId; }
	public void setMpId(EDataMpId mpId) { this.mpId = mpId; }
	public Long getMeterId() { return meterId; }
	public void setMeterId(Long meterId) { this.meterId = meterId; }
	public String getCommAddr() { return commAddr; }
	public void setCommAddr(String commAddr) { this.commAddr = commAddr; }
	public int getCt() { return ct; }
	public void setCt(int ct) { this.ct = ct; }
	public int getPt() { return pt; }
	public void setPt(int pt) { this.pt = pt; }
	public String getMetPwd() { return metPwd; }
	public void setMetPwd(String metPwd) { this.metPwd = metPwd; }
	public String getOrgNo() { return orgNo; }
	public void setOrgNo(String orgNo) { this.orgNo = orgNo; }
	public int getFreezeCycleNum() { return freezeCycleNum; }
	public void setFreezeCycleNum(int freezeCycleNum) { this.freezeCycleNum = freezeCycleNum; }
	public boolean getIsValid() { return isValid; }
	public void setIsValid(boolean isValid) { this.isValid = isValid; }
}
