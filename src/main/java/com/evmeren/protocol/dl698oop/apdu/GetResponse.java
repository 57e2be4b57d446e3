/*
 * Decodes a GET-Response by dispatching on its first byte to the ResultRecord helpers, a
 * ResultRecord or a GetResponseNext, gathering every decoded value into msgDataList and keeping
 * the consumed bytes for build.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GET-Response：CHOICE { GetResponseNormal [1], GetResponseNormalList [2], GetResponseRecord [3], GetResponseRecordList [4], GetResponseNext [5], ... }
 * 1-4 均以 PIID-ACD 开头，后跟 A-ResultNormal、其序列、A-ResultRecord、其序列
 */
public class GetResponse extends ReportComponent {
	private int choice;
	// 分帧响应为 GetResponseNext，读取一个记录型对象为 ResultRecord
	private ReportComponent component;
	List<MsgData> msgDataList = new ArrayList<>();
	private byte[] raw;

	public GetResponse(byte[] buf, int offset) {
		int pos = offset;
		choice = buf[pos++] & 0xFF;
		switch (choice) {
		case 1:
			// Choices 1 to 4 start reading one byte later to step over the PIID-ACD.
			pos = ResultRecord.readResultNormal(buf, pos + 1, msgDataList);
			break;
		case 2:
			pos = ResultRecord.readResults(buf, pos + 1, false, msgDataList);
			break;
		case 3:
			// Only choices 3 and 5 keep a component; the list choices leave it null.
			ResultRecord record = new ResultRecord(buf, pos + 1);
			msgDataList.addAll(record.getMsgDataList());
			component = record;
			pos += 1 + record.getDecodeLen();
			break;
		case 4:
			pos = ResultRecord.readResults(buf, pos + 1, true, msgDataList);
			break;
		case 5:
			GetResponseNext next = new GetResponseNext(buf, pos);
			// The list is replaced by the block's own list, so both objects share one list.
			msgDataList = next.msgDataList;
			component = next;
			pos += next.getDecodeLen();
			break;
		default:
			// An unknown choice consumes just the choice byte, giving decodeLen 1 and an empty
			// list.
			break;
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
