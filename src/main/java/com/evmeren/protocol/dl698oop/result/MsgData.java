/*
 * A mutable holder for one decoded result group: a list of DataItem entries plus times, owning
 * object, meter address, status and flags. Decoding fills it through the setters and the getters
 * read it back. No field is checked or derived. Defaults are zero, false or null, except
 * dataItems, which starts as an empty list.
 */
package com.evmeren.protocol.dl698oop.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.evmeren.protocol.dl698oop.reportcomponent.OAD;

/**
 * 解码得到的一组结果（一个OAD、一条记录或一个事件），由 Dl698OOPConvert 转为 DbData
 */
public class MsgData {
	// 数据项
	private List<DataItem> dataItems = new ArrayList<DataItem>();
	// 数据时间（冻结时间、采集存储时间等）
	private Date dataTime;
	// 采集成功时间
	private Date collSuccTime;
	// 所属对象的OI（冻结、事件等记录型对象）
	private int dataType;
	// 一行记录中数据列的个数
	private int dataTypeCount;
	// 事件类别：1 电能表事件
	private int eventType;
	// 电能表地址
	private String meterAddr;
	// 所属对象的OAD
	private OAD parentOad;
	// 结果状态（错误码编号）
	private int status;
	private boolean curve;
	private boolean event;
	// 是否为电能表数据
	private boolean meterData;

	/**
	 * This returns the live list, so callers add items straight into this object.
	 */
	public List<DataItem> getDataItems() {
		return dataItems;
	}

	public void setDataItems(List<DataItem> dataItems) {
		this.dataItems = dataItems;
	}

	public Date getDataTime() {
		return dataTime;
	}

	public void setDataTime(Date dataTime) {
		this.dataTime = dataTime;
	}

	public Date getCollSuccTime() {
		return collSuccTime;
	}

	public void setCollSuccTime(Date collSuccTime) {
		this.collSuccTime = collSuccTime;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataTypeCount() {
		return dataTypeCount;
	}

	public void setDataTypeCount(int dataTypeCount) {
		this.dataTypeCount = dataTypeCount;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getMeterAddr() {
		return meterAddr;
	}

	public void setMeterAddr(String meterAddr) {
		this.meterAddr = meterAddr;
	}

	public OAD getParentOad() {
		return parentOad;
	}

	public void setParentOad(OAD parentOad) {
		this.parentOad = parentOad;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCurve() {
		return curve;
	}

	public void setCurve(boolean curve) {
		this.curve = curve;
	}

	public boolean isEvent() {
		return event;
	}

	public void setEvent(boolean event) {
		this.event = event;
	}

	public boolean isMeterData() {
		return meterData;
	}

	public void setMeterData(boolean meterData) {
		this.meterData = meterData;
	}

	@Override
	public String toString() {
		// dataType is printed as four uppercase hex digits, for example 20480 prints as 5000.
		return "MsgData[OI=" + String.format("%04X", dataType) + ",meter=" + meterAddr + ",time=" + dataTime + ",status=" + status + ",items=" + dataItems + "]";
	}
}
