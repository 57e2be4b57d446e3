/*
 * Checked exception that carries an RcError code with its message; getMessage returns the same
 * text as getErrMsg.
 */
package com.evmeren.tmnl.ratioctrl;

public class RcException extends Exception {
	private static final long serialVersionUID = 1L;
	private final RcError errId;
	private final String errMsg;

	public RcException(RcError errId, String errMsg) {
		super(errMsg);
		this.errId = errId;
		this.errMsg = errMsg;
	}

	public RcError getErrId() { return errId; }
	public String getErrMsg() { return errMsg; }
}
