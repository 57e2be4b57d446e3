/*
 * Decodes a notification of record results: the PIID-ACD, a sequence count, then that many
 * ResultRecord entries read back to back, merging each record's MsgData into one list.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID_ACD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * ReportNotificationRecordList：SEQUENCE { PIID-ACD, SEQUENCE OF A-ResultRecord }
 */
public class ReportNotificationRecordList extends ReportComponent {
	private PIID_ACD piidAcd;
	private List<ResultRecord> resultRecords = new ArrayList<>();
	List<MsgData> msgDataList = new ArrayList<>();

	public ReportNotificationRecordList(byte[] buf, int offset) {
		piidAcd = new PIID_ACD(buf, offset);
		int pos = offset + piidAcd.getDecodeLen();
		DataSize n = new DataSize(buf, pos);
		pos += n.getDecodeLen();
		for (int i = 0; i < n.getSize(); i++) {
			ResultRecord record = new ResultRecord(buf, pos);
			resultRecords.add(record);
			msgDataList.addAll(record.getMsgDataList());
			// Each record reports its own length, which moves the cursor to the next record's
			// start.
			pos += record.getDecodeLen();
		}
		decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		// Build re-encodes the parsed PIID-ACD and record list instead of keeping the received
		// bytes.
		return APDU.join(piidAcd, resultRecords);
	}

	public PIID_ACD getPiidAcd() {
		return piidAcd;
	}

	public List<ResultRecord> getResultRecords() {
		return resultRecords;
	}
}
