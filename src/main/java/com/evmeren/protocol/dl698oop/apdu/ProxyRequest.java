/*
 * Encodes a PROXY-Request as the caller's CHOICE number and body, for example 5 with
 * ProxyActionRequestList or 7 with ProxyTransCommandRequest; the APDU tag is 9 and the pairing is
 * not checked.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * PROXY-Request：CHOICE { ProxyGetRequestList [1], ..., ProxyActionRequestList [5], ..., ProxyTransCommandRequest [7] }
 */
public class ProxyRequest extends ReportComponent {
	private int choice;
	private ReportComponent component;

	public ProxyRequest(int choice, ReportComponent component) {
		this.choice = choice;
		this.component = component;
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public static int getApduTag() {
		return 9;
	}

	public ReportComponent getComponent() {
		return component;
	}
}
