/*
 * Encodes a reply to reported results as PIID followed by the OAD list, and gives choice 1 for
 * wrapping in ReportResponse.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import java.util.List;

/**
 * ReportResponseList：SEQUENCE { PIID, SEQUENCE OF OAD }，选择 1
 */
public class ReportResponseList extends ReportComponent {
	private PIID piid;
	private List<OAD> oads;

	public ReportResponseList(PIID piid, List<OAD> oads) {
		this.piid = piid;
		this.oads = oads;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, oads);
	}

	public static int getChoice() {
		return 1;
	}
}
