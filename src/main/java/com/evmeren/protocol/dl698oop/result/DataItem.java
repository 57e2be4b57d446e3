/*
 * A mutable pair of a code string and a value object. toString prints them as code=value, so a
 * null value prints as "null".
 */
package com.evmeren.protocol.dl698oop.result;

/**
 * 解码得到的一个数据项：明码（OAD 明码末字节为从1起的元素序号）+ 值（无数据时为 null）
 */
public class DataItem {
	private String code;
	private Object value;

	public DataItem(String code, Object value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return code + "=" + value;
	}
}
