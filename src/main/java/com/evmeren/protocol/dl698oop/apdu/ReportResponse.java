/*
 * Encodes a REPORT-Response as the caller's CHOICE number and body, for example 1 with
 * ReportResponseList; the APDU tag is 8 and the pairing is not checked.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * REPORT-Response：CHOICE { ReportResponseList [1], ReportResponseRecordList [2], ReportResponseTransData [3] PIID }
 */
public class ReportResponse extends ReportComponent {
	private int choice;
	private ReportComponent component;

	public ReportResponse(int choice, ReportComponent component) {
		this.choice = choice;
		this.component = component;
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public static int getApduTag() {
		return 8;
	}
}
