/*
 * Wraps a SET-Request body with its choice number; build hands the choice and then the body to
 * APDU.join, for example choice 1 with a SetRequestNormal.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * SET-Request：CHOICE { SetRequestNormal [1], SetRequestNormalList [2], ... }
 */
public class SetRequest extends ReportComponent {
	private int choice;
	private ReportComponent component;

	public SetRequest(int choice, ReportComponent component) {
		this.choice = choice;
		this.component = component;
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public static int getApduTag() {
		return 6;
	}
}
