/*
 * Attributes of one DL/T 645 data identifier as Dl645Global fills them from an item element; each
 * flag is true only when its attribute reads exactly true, and valuetype is 0 when absent.
 */
package com.evmeren.fe.dl645;

public class Dl645ProtocolItem {
	private String name;	// 数据标识名称
	private boolean isCurve;	// 负荷曲线类,数据域前5字节为起始时间
	private boolean isEvent;	// 事件记录类
	private int valuetype;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean getIsCurve() { return isCurve; }
	public void setIsCurve(boolean isCurve) { this.isCurve = isCurve; }
	public boolean getIsEvent() { return isEvent; }
	public void setIsEvent(boolean isEvent) { this.isEvent = isEvent; }
	public int getValuetype() { return valuetype; }
	public void setValuetype(int valuetype) { this.valuetype = valuetype; }
}
