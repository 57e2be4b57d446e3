/*
 * Encodes a single method call as PIID, OMD and Data in that order; getChoice gives 1, the number
 * a caller passes to ActionRequest to select this body.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * ActionRequest：SEQUENCE { PIID, OMD, Data }，选择 1
 */
public class ActionRequestNormal extends ReportComponent {
	private PIID piid;
	private OMD omd;
	private Data data;

	public ActionRequestNormal(PIID piid, OMD omd, Data data) {
		this.piid = piid;
		this.omd = omd;
		this.data = data;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, omd, data);
	}

	public static int getChoice() {
		return 1;
	}
}
