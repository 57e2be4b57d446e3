/*
 * Holds one process-wide flag, false at start, that says whether this front-end node is main;
 * AtomicBoolean makes reads and writes visible across threads.
 */
package com.evmeren.tmnl.ratioctrl;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImFrontMng {

	private static AtomicBoolean isMain = new AtomicBoolean(false);
	
	/**
	 * 前置机是否为主
	 * @return boolean
	 */
	public static boolean isMain() {
		
		return isMain.get();
	}
	
	/**
	 * 设置前置机是否为主
	 * @param b
	 */
	public static void setMain (Boolean b) {
		// A null argument throws NullPointerException when it is unboxed.
		isMain.set(b);
	}
}
