package com.evmeren.model.link;

/**
 * Kind of link event, stored in HeartBeatModel.heartByteType.
 */
public enum HeartBeatType {
	/**
	 * 登陆包
	 */
	LOGIN,
	/**
	 * 心跳包
	 */
	HEARTBEAT,
	/**
	 * 退出包
	 */
	EXIT;
}
