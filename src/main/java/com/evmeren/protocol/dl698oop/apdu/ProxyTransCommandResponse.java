/*
 * Decodes a transparent-forward reply: one PIID-ACD byte, the port OAD and the TransResult, each
 * read right after the previous one.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.TransResult;

/**
 * ProxyTransCommandResponse：SEQUENCE { PIID-ACD, 数据转发端口 OAD, 透明转发命令返回结果 TransResult }
 */
public class ProxyTransCommandResponse extends ReportComponent {
	private int piidAcd;
	private OAD port;
	private TransResult transResult;

	public ProxyTransCommandResponse(byte[] buf, int offset) {
		piidAcd = buf[offset] & 0xFF;
		port = new OAD(buf, offset + 1);
		transResult = new TransResult(buf, offset + 1 + port.getDecodeLen());
		// Length is the single PIID-ACD byte plus both parts' lengths; unlike the other decoders
		// here, build re-encodes the fields instead of returning stored bytes.
		decodeLen = 1 + port.getDecodeLen() + transResult.getDecodeLen();
	}

	@Override
	public byte[] build() {
		return APDU.join(piidAcd, port, transResult);
	}

	public TransResult getTransReslut() {
		return transResult;
	}
}
