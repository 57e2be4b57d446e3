/*
 * Encodes a proxy action request covering several servers: PIID, overall timeout, then one
 * ProxyAction per server; getChoice gives 5 for ProxyRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

import java.util.List;

/**
 * ProxyActionRequestList：SEQUENCE { PIID, 整个代理请求的超时时间 long-unsigned, SEQUENCE OF 代理操作一个服务器 }，选择 5
 */
public class ProxyActionRequestList extends ReportComponent {
	private PIID piid;
	private int timeOut;
	private List<ProxyAction> list;

	public ProxyActionRequestList(PIID piid, int timeOut, List<ProxyAction> list) {
		this.piid = piid;
		this.timeOut = timeOut;
		this.list = list;
	}

	@Override
	public byte[] build() {
		// The overall timeout is cut to 16 bits and written high byte first, like each per-server
		// timeout.
		return APDU.join(piid, timeOut >> 8 & 0xFF, timeOut & 0xFF, list);
	}

	public static int getChoice() {
		return 5;
	}
}
