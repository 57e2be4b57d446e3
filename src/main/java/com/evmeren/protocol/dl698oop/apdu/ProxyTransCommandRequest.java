/*
 * Encodes a transparent-forward request: PIID, the forwarding port, its communication control
 * block, the frame and byte wait timeouts and the command bytes, emitted in that order; getChoice
 * gives 7 for ProxyRequest.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * ProxyTransCommandRequest：透明转发
 * SEQUENCE { PIID, 数据转发端口 OAD, 端口通信控制块 COMDCB, 接收等待报文超时时间(秒) long-unsigned, 接收等待字节超时时间(毫秒) long-unsigned, 透明转发命令 octet-string }，选择 7
 */
public class ProxyTransCommandRequest extends ReportComponent {
	private PIID piid;
	private OAD port;
	private COMDCB comdcb;
	private Data_LongUnsigned frameTimeOut;
	private Data_LongUnsigned byteTimeOut;
	private Data_OctetString transReport;

	public ProxyTransCommandRequest(PIID piid, OAD port, COMDCB comdcb, Data_LongUnsigned frameTimeOut,
			Data_LongUnsigned byteTimeOut, Data_OctetString transReport) {
		this.piid = piid;
		this.port = port;
		this.comdcb = comdcb;
		this.frameTimeOut = frameTimeOut;
		this.byteTimeOut = byteTimeOut;
		this.transReport = transReport;
	}

	@Override
	public byte[] build() {
		// Argument order is the wire order; the two timeouts are adjacent long-unsigned values, so
		// swapping them would keep the encoded size but change their meaning.
		return APDU.join(piid, port, comdcb, frameTimeOut, byteTimeOut, transReport);
	}

	public static int getChoice() {
		return 7;
	}

	public Data_OctetString getTransReport() {
		return transReport;
	}
}
