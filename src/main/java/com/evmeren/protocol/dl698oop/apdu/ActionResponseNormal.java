/*
 * Decodes one method result, an OMD, a DAR and optional returned Data, into a MsgData. The public
 * constructor first skips a one-byte PIID-ACD, while readResults reuses the private constructor
 * without it for each entry of a result sequence. build returns the exact bytes consumed.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.Arrays;
import java.util.List;

/**
 * ActionResponseNormal：SEQUENCE { PIID-ACD, 一个对象方法操作结果 SEQUENCE { OMD, 操作执行结果 DAR, 操作返回数据 Data OPTIONAL } }
 */
public class ActionResponseNormal extends ReportComponent {
	private OMD omd;
	private DAR dar;
	MsgData msgData;
	private byte[] raw;

	public ActionResponseNormal(byte[] buf, int offset) {
		this(buf, offset, true);
	}

	private ActionResponseNormal(byte[] buf, int offset, boolean withPiid) {
		int pos = withPiid ? offset + 1 : offset;
		omd = new OMD(buf, pos);
		pos += omd.getDecodeLen();
		dar = new DAR(buf, pos);
		pos += dar.getDecodeLen();
		msgData = ResultRecord.darMsgData(omd.getOi(), null, dar);
		// A byte of 1 marks the optional Data as present; any other value means no Data, and that
		// marker byte is still consumed.
		if (buf[pos++] == 1) {
			Data data = new Data(buf, pos);
			pos += data.getDecodeLen();
			// Data items are keyed by the first ten characters of the OMD clear code, so a clear
			// code shorter than ten characters makes substring throw.
			ResultRecord.addItems(msgData.getDataItems(), omd.getClearCode().substring(0, 10), 0, data);
			msgData.setDataTypeCount(1);
		}
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	/**
	 * SEQUENCE OF 对象方法操作结果，每项一个 MsgData
	 * @return 序列之后的位置
	 */
	static int readResults(byte[] buf, int pos, List<MsgData> out) {
		DataSize n = new DataSize(buf, pos);
		pos += n.getDecodeLen();
		for (int i = 0; i < n.getSize(); i++) {
			ActionResponseNormal result = new ActionResponseNormal(buf, pos, false);
			out.add(result.msgData);
			pos += result.getDecodeLen();
		}
		return pos;
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public DAR getDar() {
		return dar;
	}

	public OMD getOmd() {
		return omd;
	}
}
