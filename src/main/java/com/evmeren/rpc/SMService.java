/*
 * Declares two boolean checks, one taking a data string and one taking no input.
 */
package com.evmeren.rpc;

public interface SMService {
	boolean VerifyMac1(String data);
	boolean CheckSwitchStat();
}
