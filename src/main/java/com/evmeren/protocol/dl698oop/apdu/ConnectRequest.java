/*
 * Builds a CONNECT-Request from already-encoded field components, from PIID through the
 * authentication object. The constructor only stores them, with no checks or defaults, and build
 * emits them in the SEQUENCE order of the class comment.
 */
package com.evmeren.protocol.dl698oop.apdu;

import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString_NoLength;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectMechanismInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;

/**
 * CONNECT-Request：建立应用连接请求
 * SEQUENCE { PIID, 协议版本号, 协议一致性块, 功能一致性块, 发送帧最大尺寸, 接收帧最大尺寸, 接收帧最大窗口尺寸, 最大可处理APDU尺寸, 应用连接超时时间, 认证请求对象 }
 */
public class ConnectRequest extends ReportComponent {
	private PIID piid;
	private Data_LongUnsigned protocolVersion;
	private Data_OctetString_NoLength protocolConformance;
	private Data_OctetString_NoLength functionConformance;
	private Data_LongUnsigned sendMax;
	private Data_LongUnsigned recvMax;
	private Data_Unsigned recvWindow;
	private Data_LongUnsigned apduMax;
	/**
	 * Application connection timeout, carried as a double-long-unsigned, the widest integer field
	 * in this request.
	 */
	private Data_DoubleLongUnsigned timeOut;
	private ConnectMechanismInfo mechanismInfo;

	public ConnectRequest(PIID piid, Data_LongUnsigned protocolVersion, Data_OctetString_NoLength protocolConformance,
			Data_OctetString_NoLength functionConformance, Data_LongUnsigned sendMax, Data_LongUnsigned recvMax,
			Data_Unsigned recvWindow, Data_LongUnsigned apduMax, Data_DoubleLongUnsigned timeOut, ConnectMechanismInfo mechanismInfo) {
		this.piid = piid;
		this.protocolVersion = protocolVersion;
		this.protocolConformance = protocolConformance;
		this.functionConformance = functionConformance;
		this.sendMax = sendMax;
		this.recvMax = recvMax;
		this.recvWindow = recvWindow;
		this.apduMax = apduMax;
		this.timeOut = timeOut;
		this.mechanismInfo = mechanismInfo;
	}

	@Override
	public byte[] build() {
		// Argument order here is the wire order; moving one field would shift every later field in
		// the encoded request.
		return APDU.join(piid, protocolVersion, protocolConformance, functionConformance, sendMax, recvMax, recvWindow,
				apduMax, timeOut, mechanismInfo);
	}

	/**
	 * APDU tag 2 marks a CONNECT-Request, distinct from the GET tag 5 and ACTION tag 7 returned by
	 * the other request classes.
	 */
	public static int getApduTag() {
		return 2;
	}
}
