/*
 * One named value with a description; value is an Object, so callers must know its concrete type
 * before casting it.
 */
package com.evmeren.fe.commdefine.task;

public class DataCode {
	private String name;	// 数据编码
	private Object value;
	private String description;

	public DataCode() {
	}
	/**
	 * Sets all three fields at once, whereas the no-arg constructor leaves them null.
	 */
	public DataCode(String name, Object value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
