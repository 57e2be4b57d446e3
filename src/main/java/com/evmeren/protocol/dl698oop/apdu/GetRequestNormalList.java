/*
 * Encodes a read of several attributes under one PIID, the OAD list following it, and reports
 * choice 2 for wrapping in GetRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import java.util.List;

/**
 * GetRequestNormalList：SEQUENCE { PIID, SEQUENCE OF OAD }，选择 2
 */
public class GetRequestNormalList extends ReportComponent {
	private PIID piid;
	private List<OAD> oads;

	public GetRequestNormalList(PIID piid, List<OAD> oads) {
		this.piid = piid;
		this.oads = oads;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, oads);
	}

	public static int getChoice() {
		return 2;
	}
}
