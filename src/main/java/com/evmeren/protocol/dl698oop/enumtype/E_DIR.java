/*
 * Two-valued direction bit of the control field: DOWN is 0 and UP is 1.
 */
package com.evmeren.protocol.dl698oop.enumtype;

/**
 * 控制域传输方向位 DIR：0 客户机发出，1 服务器发出
 */
public enum E_DIR {
	DOWN(0), UP(1);

	private final int dir;

	E_DIR(int dir) {
		this.dir = dir;
	}

	public int getDir() {
		return dir;
	}
}
