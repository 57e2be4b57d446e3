/*
 * Pairs tmnlAssetNo with a short taskNo; without equals and hashCode, two instances match only
 * when they are the same object.
 */
package com.evmeren.ami.database.map.terminalparam;

public class TTmnlTaskId {
	private String tmnlAssetNo;
	private short taskNo;

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public short getTaskNo() { return taskNo; }
	public void setTaskNo(short taskNo) { this.taskNo = taskNo; }
}
