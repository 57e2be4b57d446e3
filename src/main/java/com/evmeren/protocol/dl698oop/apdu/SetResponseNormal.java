/*
 * Decodes a response to a single set: one PIID-ACD byte, then one SetResponseItem whose MsgData
 * becomes the only entry of msgDataList.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * SetResponseNormal：SEQUENCE { PIID-ACD, 一个对象属性 OAD, 设置执行结果 DAR }
 */
public class SetResponseNormal extends ReportComponent {
	// PIID-ACD
	private int piidAcd;
	private SetResponseItem item;
	List<MsgData> msgDataList = new ArrayList<>();

	public SetResponseNormal(byte[] buf, int offset) {
		piidAcd = buf[offset] & 0xFF;
		item = new SetResponseItem(buf, offset + 1);
		msgDataList.add(item.msgData);
		// The leading byte plus the item's OAD and DAR length.
		decodeLen = 1 + item.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return APDU.join(piidAcd, item);
	}

	public DAR getDar() {
		return item.getDar();
	}
}
