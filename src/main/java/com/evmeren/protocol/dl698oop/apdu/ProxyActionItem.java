/*
 * Holds one proxied method call, an OMD with its Data argument, encoded in that order as an
 * element of a ProxyAction item list.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * 代理操作的一项：SEQUENCE { OMD, Data }
 */
public class ProxyActionItem extends ReportComponent {
	private OMD omd;
	private Data data;

	public ProxyActionItem(OMD omd, Data data) {
		this.omd = omd;
		this.data = data;
	}

	@Override
	public byte[] build() {
		return APDU.join(omd, data);
	}
}
