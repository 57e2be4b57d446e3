/*
 * Serializable carrier for one terminal message as it passes between the access gateway and the
 * front: the terminal's IP, port and asset address, its station and group addresses, the gateway
 * endpoint, the front IP, the protocol, the raw frame bytes, the direction, the message time, the
 * link-layer message type and the acd flag. Fields are plain getters and setters with no
 * validation, and toString renders the frame as text through MathUtils for logging.
 */
package com.evmeren.model.comm;

import com.evmeren.qmy.util.MathUtils;

import java.io.Serializable;
import java.time.LocalDateTime;

public class ProtocolModel implements Serializable {

	/**
	 * Fixed serial id; changing it makes earlier serialized messages unreadable.
	 */
	private static final long serialVersionUID = -9157482507477653756L;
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
	 * 终端地址
	 */
	private int stationAddr;
	/**
	 * 终端分组地址
	 */
	private int logicAddr;
	/**
	 * 接入服务的ip地址
	 */
	private String gateIp;
	/**
	 * 接入服务的端口号
	 */
	private int gatePort;
	/**
	 * 前置pc的ip地址
	 */
	private String frontIp;
	/**
	 * 协议类型
	 */
	private ProtocolType protocolType;
	/**
	 * 终端上行或下行数据
	 */
	private byte[] messages;
	/**
	 * true上行 false 下行
	 */
	private boolean dirUp;
	/**
	 * 报文时间
	 */
	private LocalDateTime msgTime;
	/**
	 * 链路层报文类型
	 */
	private MessageType messageType;

	/**
	 * 是否要访问一级up
	 */
	private boolean acd;

	/**
	 * Builds a one-line summary of every field except acd; the raw bytes go through
	 * MathUtils.parseBytes2Str, so what a null or empty frame prints depends on that helper.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProtocolModel [tmnlIp=").append(tmnlIp).append(", tmnlPort=").append(tmnlPort)
				.append(", tmnlAddr=").append(tmnlAddr).append(", stationAddr=").append(stationAddr)
				.append(", logicAddr=").append(logicAddr).append(", gateIp=").append(gateIp).append(", gatePort=")
				.append(gatePort).append(", frontIp=").append(frontIp).append(", protocolType=").append(protocolType)
				.append(", messages=").append(MathUtils.parseBytes2Str(messages)).append(", dirUp=").append(dirUp)
				.append(", msgTime=").append(msgTime).append(", messageType=").append(messageType).append("]");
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

	public int getStationAddr() {
		return stationAddr;
	}

	public void setStationAddr(int stationAddr) {
		this.stationAddr = stationAddr;
	}

	public int getLogicAddr() {
		return logicAddr;
	}

	public void setLogicAddr(int logicAddr) {
		this.logicAddr = logicAddr;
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

	public String getFrontIp() {
		return frontIp;
	}

	public void setFrontIp(String frontIp) {
		this.frontIp = frontIp;
	}

	public ProtocolType getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(ProtocolType protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * Hands back the stored array itself, not a copy, so changes by the caller alter this model's
	 * frame.
	 */
	public byte[] getMessages() {
		return messages;
	}

	/**
	 * Keeps the caller's array reference; later writes to that array show up here.
	 */
	public void setMessages(byte[] messages) {
		this.messages = messages;
	}

	public boolean isDirUp() {
		return dirUp;
	}

	public void setDirUp(boolean dirUp) {
		this.dirUp = dirUp;
	}

	public LocalDateTime getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(LocalDateTime msgTime) {
		this.msgTime = msgTime;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	/**
	 * acd starts false and changes only through setAcd.
	 */
	public boolean isAcd() {
		return acd;
	}

	public void setAcd(boolean acd) {
		this.acd = acd;
	}

}
