/*
 * Task for one terminal: a task number, the terminal asset number, a function code, a local flag,
 * meter infos and loosely typed request objects whose class goes with the function code.
 */
package com.evmeren.fe.commdefine.task;

import java.util.List;

public class TermTaskInfo {
	private long key;	// 任务号
	private String tmnlAssetNo;
	/**
	 * Boxed, so it is null until set, whereas the primitive key defaults to 0.
	 */
	private Short funcCode;
	private boolean local;
	private List<MeterInfo> meterInfos;
	/**
	 * Readers test each element with instanceof before casting.
	 */
	private List<Object> objList;	// ParamItem/RealDataItem/HisDataItem/EventItem/CallDataItem/FileTransItem

	public long getKey() { return key; }
	public void setKey(long key) { this.key = key; }
	public String getTmnlAssetNo() { return tmnlAssetNo; }
	public void setTmnlAssetNo(String tmnlAssetNo) { this.tmnlAssetNo = tmnlAssetNo; }
	public Short getFuncCode() { return funcCode; }
	public void setFuncCode(Short funcCode) { this.funcCode = funcCode; }
	public boolean isLocal() { return local; }
	public void setLocal(boolean local) { this.local = local; }
	public List<MeterInfo> getMeterInfos() { return meterInfos; }
	public void setMeterInfos(List<MeterInfo> meterInfos) { this.meterInfos = meterInfos; }
	public List<Object> getObjList() { return objList; }
	public void setObjList(List<Object> objList) { this.objList = objList; }
}
