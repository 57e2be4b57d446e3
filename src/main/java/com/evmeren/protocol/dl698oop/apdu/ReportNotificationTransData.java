/*
 * Decodes forwarded data in a notification: the PIID-ACD, the port OAD, a sequence count, then
 * that many octet strings; build re-encodes these parsed parts.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID_ACD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * ReportNotificationTransData：SEQUENCE { PIID-ACD, 数据转发端口 OAD, SEQUENCE OF octet-string }，选择 3
 */
public class ReportNotificationTransData extends ReportComponent {
	private PIID_ACD piidAcd;
	private OAD port;
	private List<Data_OctetString> dosList = new ArrayList<>();

	public ReportNotificationTransData(byte[] buf, int offset) {
		piidAcd = new PIID_ACD(buf, offset);
		int pos = offset + piidAcd.getDecodeLen();
		port = new OAD(buf, pos);
		pos += port.getDecodeLen();
		// The count is read with DataSize, so its own length is added before the first string.
		DataSize n = new DataSize(buf, pos);
		pos += n.getDecodeLen();
		for (int i = 0; i < n.getSize(); i++) {
			// Each string reports its decoded length, used to move to the next one; a count of
			// zero leaves dosList empty.
			Data_OctetString dos = new Data_OctetString(buf, pos);
			dosList.add(dos);
			pos += dos.getDecodeLen();
		}
		decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		return APDU.join(piidAcd, port, dosList);
	}

	public static int getChoice() {
		return 3;
	}

	public PIID_ACD getPiidAcd() {
		return piidAcd;
	}

	public List<Data_OctetString> getDosList() {
		return dosList;
	}
}
