/*
 * Encodes a read of one attribute as PIID then OAD; getChoice returns 1, the number to pass to
 * GetRequest when wrapping it.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;

/**
 * GetRequestNormal：SEQUENCE { PIID, OAD }，选择 1
 */
public class GetRequestNormal extends ReportComponent {
	private PIID piid;
	private OAD oad;

	public GetRequestNormal(PIID piid, OAD oad) {
		this.piid = piid;
		this.oad = oad;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, oad);
	}

	public static int getChoice() {
		return 1;
	}
}
