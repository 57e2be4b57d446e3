/*
 * Holds one method call for an action list, an OMD with its Data argument, and hands them to
 * APDU.join in that order when built.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * ActionRequestList 的一项：SEQUENCE { OMD, Data }
 */
public class ActionRequestItem extends ReportComponent {
	private OMD omd;
	private Data data;

	public ActionRequestItem(OMD omd, Data data) {
		this.omd = omd;
		this.data = data;
	}

	@Override
	public byte[] build() {
		return APDU.join(omd, data);
	}
}
