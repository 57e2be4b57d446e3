/*
 * Plain serializable bean describing one front-end process: its IP, channel type, registration
 * time, telnet port and the version codes of its binary, configuration, library and third-party
 * library. It has no logic; each getter returns its field as stored and each setter overwrites it,
 * so nulls and any int value pass through unchanged.
 */
package com.evmeren.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class FrontModel implements Serializable {

	/**
	 * Fixed so serialized instances stay readable across builds; change it only when the
	 * serialized form is meant to break.
	 */
	private static final long serialVersionUID = 5872635028680999023L;
	/**
	 * 前置ip
	 */
	private String frontIp;
	/**
	 * 0,老通道 1，新通道
	 */
	private int frontType;
	/**
	 * 前置注册时间
	 */
	private LocalDateTime frontTime;
	/**
	 * 前置telenet端口
	 */
	private int telnetPort;
	/**
	 * 前置版本号
	 */
	private String version;
	/**
	 * 前置可执行文件版本号
	 */
	private String binCode;
	/**
	 * 前置配置文件版本号
	 */
	private String configCode;
	/**
	 * 前置库版本号
	 */
	private String libCode;
	/**
	 * 前置第三方库版本号
	 */
	private String thirdLibCode;

	public String getFrontIp() {
		return frontIp;
	}

	public void setFrontIp(String frontIp) {
		this.frontIp = frontIp;
	}

	public int getFrontType() {
		return frontType;
	}

	public void setFrontType(int frontType) {
		this.frontType = frontType;
	}

	/**
	 * LocalDateTime carries no zone or offset, so the registration time is a local wall-clock
	 * value.
	 */
	public LocalDateTime getFrontTime() {
		return frontTime;
	}

	public void setFrontTime(LocalDateTime frontTime) {
		this.frontTime = frontTime;
	}

	public int getTelnetPort() {
		return telnetPort;
	}

	public void setTelnetPort(int telnetPort) {
		this.telnetPort = telnetPort;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBinCode() {
		return binCode;
	}

	public void setBinCode(String binCode) {
		this.binCode = binCode;
	}

	public String getConfigCode() {
		return configCode;
	}

	public void setConfigCode(String configCode) {
		this.configCode = configCode;
	}

	public String getLibCode() {
		return libCode;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public String getThirdLibCode() {
		return thirdLibCode;
	}

	public void setThirdLibCode(String thirdLibCode) {
		this.thirdLibCode = thirdLibCode;
	}

}
