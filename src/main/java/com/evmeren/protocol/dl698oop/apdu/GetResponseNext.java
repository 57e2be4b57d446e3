/*
 * Decodes one block of a split GET response: the last-block flag, the block number, then either an
 * error or a sequence of normal or record results handed to ResultRecord.readResults.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_Boolean;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GetResponseNext：SEQUENCE { PIID-ACD, 末帧标志 bool, 分帧序号 long-unsigned,
 * 分帧响应 CHOICE { DAR [0], SEQUENCE OF A-ResultNormal [1], SEQUENCE OF A-ResultRecord [2] } }
 */
public class GetResponseNext extends ReportComponent {
	private Data_Boolean lastFlag;
	private Data_LongUnsigned blockSn;
	List<MsgData> msgDataList = new ArrayList<>();
	private byte[] raw;

	public GetResponseNext(byte[] buf, int offset) {
		// Skips the one-byte PIID-ACD before the flag.
		int pos = offset + 1;
		lastFlag = new Data_Boolean(buf, pos);
		pos += lastFlag.getDecodeLen();
		blockSn = new Data_LongUnsigned(buf, pos);
		pos += blockSn.getDecodeLen();
		// Choice 0 is a DAR, skipped as one byte; 2 reads record results and any other value reads
		// normal results, so 1 and unknown values are handled alike.
		int choice = buf[pos++];
		// 错误信息 DAR 为1字节
		pos = choice == 0 ? pos + 1 : ResultRecord.readResults(buf, pos, choice == 2, msgDataList);
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public Data_Boolean getLastFlag() {
		return lastFlag;
	}

	public Data_LongUnsigned getBlockSn() {
		return blockSn;
	}
}
