/*
 * Decodes a CONNECT-Response body starting at offset. The fixed-size leading fields are skipped by
 * arithmetic, and only the negotiated connection timeout and the response info object are parsed.
 * The whole span that was read is kept so build() can hand the same bytes back.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectResponseInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

import java.util.Arrays;

/**
 * CONNECT-Response：SEQUENCE { PIID-ACD, 服务器厂商版本信息 FactoryVersion, 商定的协议版本号 long-unsigned, 协议一致性块 bit-string(64),
 * 功能一致性块 bit-string(128), 发送帧最大尺寸, 接收帧最大尺寸, 接收帧最大窗口尺寸, 最大可处理APDU尺寸,
 * 商定的应用连接超时时间 double-long-unsigned, 连接响应对象 ConnectResponseInfo }
 */
public class ConnectResponse extends ReportComponent {
	// FactoryVersion 为定长 visible-string 4+4+6+4+6+8
	private static final int FACTORY_VERSION_LEN = 32;

	private Data_DoubleLongUnsigned connectTimeOut;
	private ConnectResponseInfo connectResponseInfo;
	private byte[] raw;

	public ConnectResponse(byte[] buf, int offset) {
		// PIID-ACD、厂商版本、协议版本号、两个一致性块、帧尺寸(2+2)、窗口(1)、APDU尺寸(2)
		int pos = offset + 1 + FACTORY_VERSION_LEN + 2 + 8 + 16 + 2 + 2 + 1 + 2;
		// pos is offset + 66 here (1+32+2+8+16+2+2+1+2). The timeout decoder reports its own
		// length, so the response info starts right after it.
		connectTimeOut = new Data_DoubleLongUnsigned(buf, pos);
		pos += connectTimeOut.getDecodeLen();
		connectResponseInfo = new ConnectResponseInfo(buf, pos);
		pos += connectResponseInfo.getDecodeLen();
		// decodeLen runs from the PIID-ACD through the end of the response info. raw holds exactly
		// those bytes, which build() returns without re-encoding the parsed fields.
		decodeLen = pos - offset;
		raw = Arrays.copyOfRange(buf, offset, pos);
	}

	@Override
	public byte[] build() {
		return raw;
	}

	public Data_DoubleLongUnsigned getConnectTimeOut() {
		return connectTimeOut;
	}

	public ConnectResponseInfo getConnectResponseInfo() {
		return connectResponseInfo;
	}
}
