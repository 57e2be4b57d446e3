/*
 * Encodes one record query as OAD, RSD and RCSD in that order; it is the body wrapped by
 * GetRequestRecord and the element type of GetRequestRecordList.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;

/**
 * GetRecord：SEQUENCE { OAD, RSD, RCSD }
 */
public class GetRecord extends ReportComponent {
	private OAD oad;
	private RSD rsd;
	private RCSD rcsd;

	public GetRecord(OAD oad, RSD rsd, RCSD rcsd) {
		this.oad = oad;
		this.rsd = rsd;
		this.rcsd = rcsd;
	}

	@Override
	public byte[] build() {
		return APDU.join(oad, rsd, rcsd);
	}
}
