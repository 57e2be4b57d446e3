/*
 * Decodes a SET-Response by reading its choice byte and handing the rest to SetResponseNormal for
 * choice 1 or SetResponseNormalList for choice 2. The chosen decoder's msgDataList is taken over
 * directly, so both hold the same list object.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * SET-Response：CHOICE { SetResponseNormal [1], SetResponseNormalList [2], ... }
 */
public class SetResponse extends ReportComponent {
	private int choice;
	private ReportComponent component;
	List<MsgData> msgDataList = new ArrayList<>();

	public SetResponse(byte[] buf, int offset) {
		choice = buf[offset] & 0xFF;
		if (choice == 1) {
			SetResponseNormal normal = new SetResponseNormal(buf, offset + 1);
			msgDataList = normal.msgDataList;
			component = normal;
		} else if (choice == 2) {
			SetResponseNormalList list = new SetResponseNormalList(buf, offset + 1);
			msgDataList = list.msgDataList;
			component = list;
		}
		// For any other choice the component stays null and only the choice byte is counted.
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
