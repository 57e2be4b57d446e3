/*
 * Groups a list of DataItem requests under one tmnlAssetNo; the list is stored and returned as
 * given, not copied.
 */
package com.evmeren.fe.commdefine.task;

import java.util.List;

public class CallDataItem {
	private String tmnlAssetNo;
	private List<DataItem> dataItems;

	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public List<DataItem> getDataItems() { return dataItems; }
	public void setDataItems(List<DataItem> dataItems) { this.dataItems = dataItems; }
}
