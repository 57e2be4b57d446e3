/*
 * Start-flag values for the control field: SERVER is 0 and CLIENT is 1.
 */
package com.evmeren.protocol.dl698oop.enumtype;

/**
 * 控制域启动标志位 PRM：1 客户机发起，0 服务器发起
 */
public enum E_PRM {
	SERVER(0), CLIENT(1);

	private final int prm;

	E_PRM(int prm) {
		this.prm = prm;
	}

	public int getPrm() {
		return prm;
	}
}
