/*
 * Encodes several record queries under one PIID, the GetRecord list following it; getChoice gives
 * 4 for wrapping in GetRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import java.util.List;

/**
 * GetRequestRecordList：SEQUENCE { PIID, SEQUENCE OF GetRecord }，选择 4
 */
public class GetRequestRecordList extends ReportComponent {
	private PIID piid;
	private List<GetRecord> records;

	public GetRequestRecordList(PIID piid, List<GetRecord> records) {
		this.piid = piid;
		this.records = records;
	}

	@Override
	public byte[] build() {
		return APDU.join(piid, records);
	}

	public static int getChoice() {
		return 4;
	}
}
