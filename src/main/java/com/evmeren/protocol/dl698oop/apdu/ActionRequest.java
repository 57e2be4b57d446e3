/*
 * Encodes an ACTION-Request as a caller-supplied CHOICE number followed by the chosen body
 * component, for example choice 1 with an ActionRequestNormal.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * ACTION-Request：CHOICE { ActionRequest [1], ActionRequestList [2], ... }
 */
public class ActionRequest extends ReportComponent {
	private int choice;
	private ReportComponent component;

	public ActionRequest(int choice, ReportComponent component) {
		this.choice = choice;
		this.component = component;
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public static int getApduTag() {
		return 7;
	}
}
