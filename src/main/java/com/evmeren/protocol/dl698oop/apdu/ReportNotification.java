/*
 * Decodes a REPORT-Notification by its first byte into a list of normal results, a list of
 * records, or forwarded data, sharing the chosen part's MsgData list; build re-encodes the choice
 * and component.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * REPORT-Notification：CHOICE { ReportNotificationList [1], ReportNotificationRecordList [2], ReportNotificationTransData [3] }
 */
public class ReportNotification extends ReportComponent {
	private int choice;
	private ReportComponent component;
	List<MsgData> msgDataList = new ArrayList<>();

	public ReportNotification(byte[] buf, int offset) {
		choice = buf[offset] & 0xFF;
		switch (choice) {
		case 1:
			ReportNotificationList list = new ReportNotificationList(buf, offset + 1);
			msgDataList = list.msgDataList;
			component = list;
			break;
		case 2:
			ReportNotificationRecordList recordList = new ReportNotificationRecordList(buf, offset + 1);
			msgDataList = recordList.msgDataList;
			component = recordList;
			break;
		case 3:
			// Forwarded data yields no MsgData, so msgDataList stays empty for choice 3.
			component = new ReportNotificationTransData(buf, offset + 1);
			break;
		default:
			break;
		}
		// For an unknown choice, component stays null and only the choice byte counts, giving
		// decodeLen 1.
		decodeLen = 1 + (component == null ? 0 : component.getDecodeLen());
	}

	@Override
	public byte[] build() {
		return APDU.join(choice, component);
	}

	public int getChoice() {
		return choice;
	}

	public ReportComponent getComponent() {
		return component;
	}
}
