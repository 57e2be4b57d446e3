/*
 * Decodes an ACTION-Response from a byte buffer, collecting one MsgData per method result and
 * keeping the consumed bytes so build returns them unchanged.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ACTION-Response：CHOICE { ActionResponseNormal [1], ActionResponseNormalList [2] SEQUENCE { PIID-ACD, SEQUENCE OF 对象方法操作结果 }, ... }
 */
public class ActionResponse extends ReportComponent {
	private int choice;
	// 单个操作为 ActionResponseNormal
	private ReportComponent component;
	List<MsgData> msgDataList = new ArrayList<>();
	private byte[] raw;

	public ActionResponse(byte[] buf, int offset) {
		int pos = offset;
		choice = buf[pos++] & 0xFF;
		// Choice 1 keeps the parsed ActionResponseNormal as the component and also adds its result
		// to msgDataList.
		if (choice == 1) {
			ActionResponseNormal normal = new ActionResponseNormal(buf, pos);
			msgDataList.add(normal.msgData);
			component = normal;
			pos += normal.getDecodeLen();
		} else if (choice == 2) {
			// Choice 2 steps over the one-byte PIID-ACD and reads the result sequence directly, so
			// component stays null; any other choice consumes only the choice byte, giving
			// decodeLen 1.
			pos = ActionResponseNormal.readResults(buf, pos + 1, msgDataList);
		}
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public int getChoice() {
		return choice;
	}

	public ReportComponent getComponent() {
		return component;
	}
}
