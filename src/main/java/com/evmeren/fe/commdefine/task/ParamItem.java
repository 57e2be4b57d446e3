/*
 * Parameter entry: a point number and Fn with the Item code/value pairs to apply; the list is kept
 * by reference and may be null.
 */
package com.evmeren.fe.commdefine.task;

import java.util.List;

public class ParamItem {
	private short point;	// 测量点号
	private short fn;	// 功能码Fn
	private List<Item> items;

	public short getPoint() { return point; }
	public void setPoint(short point) { this.point = point; }
	public short getFn() { return fn; }
	public void setFn(short fn) { this.fn = fn; }
	public List<Item> getItems() { return items; }
	public void setItems(List<Item> items) { this.items = items; }
}
