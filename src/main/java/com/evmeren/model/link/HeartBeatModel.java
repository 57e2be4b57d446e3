/*
 * Serializable record of one terminal link event (login, heartbeat or exit, as given by
 * HeartBeatType) with the terminal's IP, port and asset address, the gateway endpoint, the
 * protocol and the message time. The isFake flag starts false and marks a resent event; toString
 * lists every field for logging. There is no validation, so the reference fields may stay null.
 */
package com.evmeren.model.link;

import com.evmeren.model.comm.ProtocolType;

import java.io.Serializable;
import java.time.LocalDateTime;

public class HeartBeatModel implements Serializable {

	/**
	 * Fixed serial id; altering it breaks reading of earlier serialized records.
	 */
	private static final long serialVersionUID = 3446706090972872373L;
	/**
	 * 终端地址
	 */
	private String tmnlIp;
	/**
	 * 终端端口号
	 */
	private int tmnlPort;
	/**
	 * 终端资产编号
	 */
	private String tmnlAddr;
	/**
	 * 接入服务的ip地址
	 */
	private String gateIp;
	/**
	 * 接入服务的端口号
	 */
	private int gatePort;
	/**
	 * 协议类型
	 */
	private ProtocolType protocolType;
	/**
	 * 报文时间
	 */
	private LocalDateTime msgTime;
	/**
	 * 心跳类型
	 */
	private HeartBeatType heartByteType;
	/**
	 * 是否补发
	 */
	private boolean isFake = false;

	/**
	 * Prints each field in declaration order, including isFake, so log lines show whether the
	 * event was resent.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HeartBeatModel [tmnlIp=").append(tmnlIp).append(", tmnlPort=").append(tmnlPort)
				.append(", tmnlAddr=").append(tmnlAddr).append(", gateIp=").append(gateIp).append(", gatePort=")
				.append(gatePort).append(", protocolType=").append(protocolType).append(", msgTime=").append(msgTime)
				.append(", heartByteType=").append(heartByteType).append(", isFake=").append(isFake).append("]");
		return builder.toString();
	}

	public String getTmnlIp() {
		return tmnlIp;
	}

	public void setTmnlIp(String tmnlIp) {
		this.tmnlIp = tmnlIp;
	}

	public int getTmnlPort() {
		return tmnlPort;
	}

	public void setTmnlPort(int tmnlPort) {
		this.tmnlPort = tmnlPort;
	}

	public String getTmnlAddr() {
		return tmnlAddr;
	}

	public void setTmnlAddr(String tmnlAddr) {
		this.tmnlAddr = tmnlAddr;
	}

	public String getGateIp() {
		return gateIp;
	}

	public void setGateIp(String gateIp) {
		this.gateIp = gateIp;
	}

	public int getGatePort() {
		return gatePort;
	}

	public void setGatePort(int gatePort) {
		this.gatePort = gatePort;
	}

	public ProtocolType getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(ProtocolType protocolType) {
		this.protocolType = protocolType;
	}

	public LocalDateTime getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(LocalDateTime msgTime) {
		this.msgTime = msgTime;
	}

	public HeartBeatType getHeartByteType() {
		return heartByteType;
	}

	public void setHeartByteType(HeartBeatType heartByteType) {
		this.heartByteType = heartByteType;
	}

	/**
	 * The isFake/setFake pair follows the JavaBeans is-prefix form, so bean introspection sees the
	 * property as fake rather than isFake.
	 */
	public boolean isFake() {
		return isFake;
	}

	public void setFake(boolean isFake) {
		this.isFake = isFake;
	}

}
