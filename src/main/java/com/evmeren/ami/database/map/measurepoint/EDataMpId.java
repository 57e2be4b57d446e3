package com.evmeren.ami.database.map.measurepoint;

public class EDataMpId {
	private String tmnlAssetNo;
	private Short mpSn;	// 测量点号
	private String dataSrc;

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public Short getMpSn() { return mpSn; }
	public void setMpSn(Short mpSn) { this.mpSn = mpSn; }
	public String getDataSrc() { return dataSrc; }
	public void setDataSrc(String dataSrc) { this.dataSrc = dataSrc; }
}
