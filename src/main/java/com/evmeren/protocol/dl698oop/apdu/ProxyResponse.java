/*
 * Decodes a PROXY-Response, turning proxied read or action results into MsgData tagged with the
 * server address they came from, or keeping a transparent-forward reply as the component. The
 * consumed bytes are kept so build returns them.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.DataSize;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.TSA;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PROXY-Response：CHOICE { ProxyGetResponseList [1], ..., ProxyActionResponseList [5], ..., ProxyTransCommandResponse [7] }
 * 代理读取/操作的结果按目标服务器地址解为 MsgData
 */
public class ProxyResponse extends ReportComponent {
	private int choice;
	// 透明转发为 ProxyTransCommandResponse
	private ReportComponent component;
	List<MsgData> msgDataList = new ArrayList<>();
	private byte[] raw;

	public ProxyResponse(byte[] buf, int offset) {
		int pos = offset;
		choice = buf[pos++] & 0xFF;
		// Choice 7 holds the forwarded reply; choices other than 1, 5 and 7 consume only the
		// choice byte.
		if (choice == 7) {
			component = new ProxyTransCommandResponse(buf, pos);
			pos += component.getDecodeLen();
		} else if (choice == 1 || choice == 5) {
			// PIID-ACD, SEQUENCE OF { TSA, SEQUENCE OF 结果 }
			pos++;
			DataSize n = new DataSize(buf, pos);
			pos += n.getDecodeLen();
			for (int i = 0; i < n.getSize(); i++) {
				TSA tsa = new TSA(buf, pos);
				pos += tsa.getDecodeLen();
				List<MsgData> results = new ArrayList<>();
				// Read results go through ResultRecord and action results through
				// ActionResponseNormal, each reading its own inner sequence count.
				pos = choice == 1 ? ResultRecord.readResults(buf, pos, false, results)
						: ActionResponseNormal.readResults(buf, pos, results);
				for (MsgData md : results) {
					// Every result from this server is marked as meter data and given the TSA
					// address.
					md.setMeterAddr(tsa.getAddr());
					md.setMeterData(true);
				}
				msgDataList.addAll(results);
			}
		}
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public ReportComponent getComponent() {
		return component;
	}
}
