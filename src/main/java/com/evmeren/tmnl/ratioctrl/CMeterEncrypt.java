/*
 * Data holder that pairs a meter id with an asset number and an integer encryption type, exposed
 * through getters and setters.
 */
package com.evmeren.tmnl.ratioctrl;

public class CMeterEncrypt {
	private long meterId;
	private String assetNo;
	private int encryptType;

	public long getMeterId() { return meterId; }
	public void setMeterId(long meterId) { this.meterId = meterId; }
	public String getAssetNo() { return assetNo; }
	public void setAssetNo(String assetNo) { this.assetNo = assetNo; }
	public int getEncryptType() { return encryptType; }
	public void setEncryptType(int encryptType) { this.encryptType = encryptType; }
}
