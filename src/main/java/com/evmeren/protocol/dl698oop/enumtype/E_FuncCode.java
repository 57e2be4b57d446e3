/*
 * Control-field function codes: LINKMANAGE is 1 and USERDATA is 3, both within the three low bits.
 */
package com.evmeren.protocol.dl698oop.enumtype;

/**
 * 控制域功能码：1 链路管理，3 用户数据
 */
public enum E_FuncCode {
	LINKMANAGE(1), USERDATA(3);

	private final int funcCode;

	E_FuncCode(int funcCode) {
		this.funcCode = funcCode;
	}

	public int getFuncCode() {
		return funcCode;
	}
}
