/*
 * Plain data holder for one meter's link to a terminal: asset and communication addresses,
 * organisation and area codes, baud rate, channel, port and encryption type. It has only getters
 * and setters and does no checks.
 */
package com.evmeren.tmnl.ratioctrl;

public class CMeter {

	/**
	 * This field is primitive, like collPort and encryptType, so an unset value reads as 0 rather
	 * than null. Every String field starts as null.
	 */
	private long meterId;
  //表资产号  
	private String assetNo;
  //表a1  
	private String commAddr1;
  //组织单元编号  
	private String orgNo;
  //地市区县编号  
	private String areaCode;
  //终端资产号  
	private String tmnlAssetNo;
  //表速率  
	private String bandRate;
  //通道号  
	private String commNo;	
  //PORTID  
	private int collPort;
  //加密类型  
	private int encryptType;
  //地市  
	private String areaNo;
	
	
	public long getMeterId() {
		return meterId;
	}
	public void setMeterId(long meterId) {
		this.meterId = meterId;
	}
	public String getAssetNo() {
		return assetNo;
	}
	public void setAssetNo(String assetNo) {
		this.assetNo = assetNo;
	}
	public String getCommAddr1() {
		return commAddr1;
	}
	public void setCommAddr1(String commAddr1) {
		this.commAddr1 = commAddr1;
	}
	public String getOrgNo() {
		return orgNo;
	}
	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getTmnlAssetNo() {
		return tmnlAssetNo;
	}
	public void setTmnlAssetNo(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}
	public String getBandRate() {
		return bandRate;
	}
	public void setBandRate(String bandRate) {
		this.bandRate = bandRate;
	}
	public String getCommNo() {
		return commNo;
	}
	public void setCommNo(String commNo) {
		this.commNo = commNo;
	}
	public int getCollPort() {
		return collPort;
	}
	public void setCollPort(int collPort) {
		this.collPort = collPort;
	}
	public int getEncryptType() {
		return encryptType;
	}
	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}
	public String getAreaNo() {
		return areaNo;
	}
	public void setAreaNo(String areaNo) {
		this.areaNo = areaNo;
	}
	
	
	
}
