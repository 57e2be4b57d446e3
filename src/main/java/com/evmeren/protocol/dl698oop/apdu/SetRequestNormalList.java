/*
 * Builds a multi-attribute set request from a PIID and a SetRequestItem list, handed to APDU.join
 * in that order; getChoice returns 2, the SetRequest choice for this body.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import java.util.List;

/**
 * SetRequestNormalList：SEQUENCE { PIID, SEQUENCE OF { OAD, Data } }，选择 2
 */
public class SetRequestNormalList extends ReportComponent {
	private PIID piid;
	private List<SetRequestItem> items;

	public SetRequestNormalList(PIID piid, List<SetRequestItem> items) {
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
