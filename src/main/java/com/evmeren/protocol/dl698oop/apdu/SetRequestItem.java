/*
 * Holds one OAD and Data pair of a SetRequestNormalList; build passes the OAD and then the Data to
 * APDU.join, in that order.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.data.Data;

/**
 * SetRequestNormalList 的一项：SEQUENCE { OAD, Data }
 */
public class SetRequestItem extends ReportComponent {
	private OAD oad;
	private Data data;

	public SetRequestItem(OAD oad, Data data) {
		this.oad = oad;
		this.data = data;
	}

	@Override
	public byte[] build() {
		return APDU.join(oad, data);
	}
}
