package com.evmeren.model.comm;

/**
 * Link-layer category of a message, held in ProtocolModel.messageType.
 */
public enum MessageType {
	/**
	 * 链路层通讯类型
	 */
	COMM_LINK, 
	/**
	 * 终端主动上传类型
	 */
	ACTIVE_REPORT,
	/**
	 * 前置发出的业务类型
	 */
	BUSINESS_REQUEST,
	/**
	 * 终端响应类型
	 */
	BUSINESS_RESPONSE;
}
