/*
 * Encodes several method calls under one PIID, the item list following it in APDU.join; getChoice
 * gives 2 for wrapping this body in an ActionRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import java.util.List;

/**
 * ActionRequestList：SEQUENCE { PIID, SEQUENCE OF { OMD, Data } }，选择 2
 */
public class ActionRequestNormalList extends ReportComponent {
	private PIID piid;
	private List<ActionRequestItem> items;

	public ActionRequestNormalList(PIID piid, List<ActionRequestItem> items) {
		this.piid = piid;
		this.items = items;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, items);
	}

	public static int getChoice() {
		return 2;
	}
}
