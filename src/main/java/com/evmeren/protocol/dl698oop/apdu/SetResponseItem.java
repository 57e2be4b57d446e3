/*
 * Decodes one OAD followed by its DAR and turns the DAR into a MsgData through
 * ResultRecord.darMsgData. The package-private msgData field is what the normal and list decoders
 * collect.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

/**
 * 一个对象属性的设置结果：SEQUENCE { OAD, DAR }
 */
public class SetResponseItem extends ReportComponent {
	private OAD oad;
	private DAR dar;
	MsgData msgData;

	public SetResponseItem(byte[] buf, int offset) {
		oad = new OAD(buf, offset);
		dar = new DAR(buf, offset + oad.getDecodeLen());
		msgData = ResultRecord.darMsgData(oad.getOi(), oad, dar);
		decodeLen = oad.getDecodeLen() + dar.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return APDU.join(oad, dar);
	}

	public DAR getDar() {
		return dar;
	}
}
