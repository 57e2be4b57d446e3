/*
 * Immutable pairing of one object clear code with its OI, filled from oop.fnItem entries by
 * Dl698ObjectGlobal.
 */
package com.evmeren.protocol.dl698oop;

/**
 * 对象明码表的一项：明码对应的对象标识 OI
 */
public class Dl698ObjectFnItem {
	private final String clearCode;
	private final int oi;

	public Dl698ObjectFnItem(String clearCode, int oi) {
		this.clearCode = clearCode;
		this.oi = oi;
	}

	public String getClearCode() {
		return clearCode;
	}

	public int getOi() {
		return oi;
	}
}
