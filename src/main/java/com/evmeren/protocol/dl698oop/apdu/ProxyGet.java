/*
 * Encodes the reads for one target server: a TSA built from the address string, the per-server
 * timeout, then the OAD list.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.TSA;

import java.util.List;

/**
 * 代理读取一个服务器：SEQUENCE { 目标服务器地址 TSA, 代理一个服务器的超时时间 long-unsigned, SEQUENCE OF OAD }
 */
public class ProxyGet extends ReportComponent {
	private TSA tsa;
	private int timeOut;
	private List<OAD> oads;

	public ProxyGet(String tsa, int timeOut, List<OAD> oads) {
		this.tsa = new TSA(tsa);
		this.timeOut = timeOut;
		this.oads = oads;
	}

	@Override
	public byte[] build() {
		// The timeout is split into high byte then low byte; 60 gives 0 then 60.
		return APDU.join(tsa, timeOut >> 8 & 0xFF, timeOut & 0xFF, oads);
	}
}
