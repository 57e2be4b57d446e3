/*
 * Encodes a GET-Request as the CHOICE number followed by the body component; the caller must pass
 * the number matching the body, for example 5 with GetRequestNext, since nothing checks the
 * pairing.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * GET-Request：CHOICE { GetRequestNormal [1], GetRequestNormalList [2], GetRequestRecord [3], GetRequestRecordList [4], GetRequestNext [5], ... }
 */
public class GetRequest extends ReportComponent {
	private int choice;
	private ReportComponent component;

	public GetRequest(int choice, ReportComponent component) {
		this.choice = choice;
		this.component = component;
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public static int getApduTag() {
		return 5;
	}

	public int getChoice() {
		return choice;
	}
}
