package com.evmeren.model.comm;

/**
 * Protocol of a frame, carried by ProtocolModel and HeartBeatModel.
 */
public enum ProtocolType {
	/**
	 * 老规约
	 */
	Dl376_1, 
	/**
	 * 带时标规约
	 */
	Dl376_1_09,
	/**
	 * 698.45规约
	 */
	Dl698_45,
	/**
	 * MQTT规约
	 */
	MQTT;
}
