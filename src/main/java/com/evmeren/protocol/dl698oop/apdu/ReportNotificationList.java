/*
 * Decodes a notification of normal results: the PIID-ACD, then the result sequence read by
 * ResultRecord.readResults, which fills msgDataList; the consumed bytes are kept for build.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID_ACD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ReportNotificationList：SEQUENCE { PIID-ACD, SEQUENCE OF A-ResultNormal }
 */
public class ReportNotificationList extends ReportComponent {
	private PIID_ACD piidAcd;
	private List<OAD> oadList = new ArrayList<>();
	List<MsgData> msgDataList = new ArrayList<>();
	private byte[] raw;

	public ReportNotificationList(byte[] buf, int offset) {
		piidAcd = new PIID_ACD(buf, offset);
		// Passing false selects normal rather than record results.
		int pos = ResultRecord.readResults(buf, offset + piidAcd.getDecodeLen(), false, msgDataList);
		// Collects each result's parent OAD in the same order, so oadList has one entry per
		// MsgData and may repeat an OAD.
		for (MsgData md : msgDataList) {
			oadList.add(md.getParentOad());
		}
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public PIID_ACD getPiidAcd() {
		return piidAcd;
	}

	public List<OAD> getOadList() {
		return oadList;
	}
}
