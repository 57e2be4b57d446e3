package com.evmeren.ami.database.map.measurepoint;

public class EDataTotalId {
	private String tmnlAssetNo;
	private short totalNo;	// 总加组号

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public short getTotalNo() { return totalNo; }
	public void setTotalNo(short totalNo) { this.totalNo = totalNo; }
}
