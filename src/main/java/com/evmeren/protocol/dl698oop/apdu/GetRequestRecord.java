/*
 * Encodes a record read as PIID followed by a GetRecord body, with choice 3 for GetRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * GetRequestRecord：SEQUENCE { PIID, GetRecord }，选择 3
 */
public class GetRequestRecord extends ReportComponent {
	private PIID piid;
	private GetRecord getRecord;

	public GetRequestRecord(PIID piid, GetRecord getRecord) {
		this.piid = piid;
		this.getRecord = getRecord;
	}

	/**
	 * Builds the GetRecord from its OAD, RSD and RCSD so callers need not create it separately.
	 */
	public GetRequestRecord(PIID piid, OAD oad, RSD rsd, RCSD rcsd) {
		this(piid, new GetRecord(oad, rsd, rcsd));
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, getRecord);
	}

	public static int getChoice() {
		return 3;
	}
}
