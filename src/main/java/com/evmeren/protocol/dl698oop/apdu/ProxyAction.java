/*
 * Encodes the method calls for one target server: a TSA built from the address string, the
 * timeout, then the items.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.TSA;

import java.util.List;

/**
 * 代理操作一个服务器：SEQUENCE { 目标服务器地址 TSA, 代理一个服务器的超时时间 long-unsigned, SEQUENCE OF { OMD, Data } }
 */
public class ProxyAction extends ReportComponent {
	private TSA tsa;
	private int timeOut;
	private List<ProxyActionItem> items;

	public ProxyAction(String tsa, int timeOut, List<ProxyActionItem> items) {
		this.tsa = new TSA(tsa);
		this.timeOut = timeOut;
		this.items = items;
	}

	@Override
	public byte[] build() {
		// The timeout goes out as two bytes, high first; 600 gives 2 then 88.
		return APDU.join(tsa, timeOut >> 8 & 0xFF, timeOut & 0xFF, items);
	}
}
