/*
 * Value key made of tmnlAssetNo, mpSn and dataSrc; two instances are equal when all three fields
 * match, with null matching null.
 */
package com.evmeren.ami.database.map.measurepoint;

import java.util.Objects;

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

	// 作为测量点缓存(empMap)的键
	@Override
	public boolean equals(Object o) {
		// mpSn is compared with Objects.equals rather than ==, so two Short values of 200 match
		// even though they are distinct boxed objects.
		return o instanceof EDataMpId && Objects.equals(tmnlAssetNo, ((EDataMpId) o).tmnlAssetNo) && Objects.equals(mpSn, ((EDataMpId) o).mpSn)
				&& Objects.equals(dataSrc, ((EDataMpId) o).dataSrc);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tmnlAssetNo, mpSn, dataSrc);
	}
}
