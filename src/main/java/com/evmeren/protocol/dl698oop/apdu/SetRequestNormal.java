/*
 * Builds a single-attribute set request from PIID, OAD and Data, handed to APDU.join in that
 * order; getChoice returns 1, the SetRequest choice for this body.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * SetRequestNormal：SEQUENCE { PIID, OAD, Data }，选择 1
 */
public class SetRequestNormal extends ReportComponent {
	private PIID piid;
	private OAD oad;
	private Data data;

	public SetRequestNormal(PIID piid, OAD oad, Data data) {
		this.piid = piid;
		this.oad = oad;
		this.data = data;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, oad, data);
	}

	public static int getChoice() {
		return 1;
	}
}
