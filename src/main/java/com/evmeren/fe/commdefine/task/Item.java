/*
 * A code and value string pair; the one-argument constructor leaves value null, and the
 * no-argument one leaves both fields null.
 */
package com.evmeren.fe.commdefine.task;

public class Item {
	private String code;	// 数据项编码
	private String value;	// 数据项值

	public Item() {
	}
	public Item(String code) {
		this.code = code;
	}
	public Item(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
