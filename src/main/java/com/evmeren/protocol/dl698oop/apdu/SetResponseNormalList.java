/*
 * Decodes a response to a multi-attribute set: a PIID-ACD byte, an element count, then that many
 * OAD and DAR items read back to back. Each item is kept for getSetResponseResultList, and its
 * MsgData is added to msgDataList in the same order.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * SetResponseNormalList：SEQUENCE { PIID-ACD, SEQUENCE OF { OAD, DAR } }
 */
public class SetResponseNormalList extends ReportComponent {
	private int piidAcd;
	private List<SetResponseItem> setResponseResultList = new ArrayList<>();
	List<MsgData> msgDataList = new ArrayList<>();

	public SetResponseNormalList(byte[] buf, int offset) {
		piidAcd = buf[offset] & 0xFF;
		int pos = offset + 1;
		DataSize n = new DataSize(buf, pos);
		pos += n.getDecodeLen();
		// A zero count leaves both lists empty, and decodeLen then covers only the PIID byte and
		// the length field.
		for (int i = 0; i < n.getSize(); i++) {
			SetResponseItem item = new SetResponseItem(buf, pos);
			setResponseResultList.add(item);
			msgDataList.add(item.msgData);
			pos += item.getDecodeLen();
		}
		decodeLen = pos - offset;
	}

	@Override
	public byte[] build() {
		return APDU.join(piidAcd, setResponseResultList);
	}

	public List<SetResponseItem> getSetResponseResultList() {
		return setResponseResultList;
	}
}
