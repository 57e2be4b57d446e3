/*
 * Value key of tmnlAssetNo and totalNo whose equals and hashCode agree, so equal keys hash to the
 * same map bucket.
 */
package com.evmeren.ami.database.map.measurepoint;

import java.util.Objects;

public class EDataTotalId {
	private String tmnlAssetNo;
	private short totalNo;	// 总加组号

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public short getTotalNo() { return totalNo; }
	public void setTotalNo(short totalNo) { this.totalNo = totalNo; }

	// 作为总加组缓存(totalMap)的键
	@Override
	public boolean equals(Object o) {
		// totalNo is a primitive short, so == compares the numbers; tmnlAssetNo may be null on
		// both sides and still match.
		return o instanceof EDataTotalId && Objects.equals(tmnlAssetNo, ((EDataTotalId) o).tmnlAssetNo) && totalNo == ((EDataTotalId) o).totalNo;
	}

	@Override
	public int hashCode() {
		return Objects.hash(tmnlAssetNo, totalNo);
	}
}
