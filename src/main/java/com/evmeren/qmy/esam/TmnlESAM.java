/*
 * Holds one terminal's ESAM key-negotiation state: chip and certificate serial numbers, a counter,
 * key status and version, session values, a completion flag and the time of the last negotiation.
 * EsamRedisService writes it to the cache as JSON and reads it back, relying on the no-argument
 * constructor and the getter and setter pairs to restore each field.
 */
package com.evmeren.qmy.esam;

import com.evmeren.util.HexDump;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 申请密钥协商业务
 * 
 */
public class TmnlESAM  implements Serializable {

	/**
	 * Fixed so that Java-serialized forms stay compatible across recompiles; the JSON cache path
	 * does not use it.
	 */
	private static final long serialVersionUID = 7416041123700321650L;
	
	/**
	 * 终端通信地址
	 */
	private String tmnlAddr;
	/**
	 * 是否开启密钥互换
	 */
	private Boolean startESAM;
	/**
	 * 芯片序列号
	 */
	private byte[] chipSerialNo;
	/**
	 * 证书序列号
	 */
	private byte[] cerifSerialNo;
	/**
	 * 计数器
	 */
	private long countMachine;
	
	/**
	 * 密钥状态 （04 正式）
	 */
	private byte secretKeyVer;
	
	/**
	 * 密钥版本
	 */
	private byte[] esamVer;

	/**
	 * TCK
	 */
	private String TCK;
	
	/**
	 * sessionR3
	 */
	private String sessionR3;
	/**
	 * 是否完成芯片协商标识,无法获取ESAMINFO都算未完成芯片协商
	 */
	private boolean finish;
	/**
	 * 芯片密钥协商时间
	 */
	private LocalDateTime sessionInitTime;

	
	/**
	 * Every other field keeps its Java default: startESAM is null, countMachine and secretKeyVer
	 * are 0, finish is false.
	 */
	public TmnlESAM(String tmnlAddr) {
		this.tmnlAddr = tmnlAddr;
	}

	// REDIS缓存(JSON)读回时使用,否则只按构造参数还原而丢失其余各项
	public TmnlESAM() {
	}



	@Override
	public String toString() {
		// Byte arrays are rendered through the HexDump helper, and every field, including TCK and
		// sessionR3, is printed as stored.
		return "TmnlESAM [终端地址=" + tmnlAddr + ", 是否开启密钥=" + startESAM + ", 芯片序列号="
				+ HexDump.toHexRString(chipSerialNo) + ", 证书序列号=" + HexDump.toHexRString(cerifSerialNo) + ", 计数器="
				+ countMachine + ", 密钥状态=" + secretKeyVer + ", 密钥版本=" + HexDump.toHexRString(esamVer) + ", TCK=" + TCK + ", sessionR3="
				+ sessionR3 + ", 完成状态=" + finish + ", 上一次密钥协商时间=" + sessionInitTime + "]";
	}



	public String getTmnlAddr() {
		return tmnlAddr;
	}

	public void setTmnlAddr(String tmnlAddr) {
		this.tmnlAddr = tmnlAddr;
	}

	/**
	 * Returns a Boolean that is null until set, so unboxing it straight into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getStartESAM() {
		return startESAM;
	}

	public void setStartESAM(Boolean startESAM) {
		this.startESAM = startESAM;
	}

	/**
	 * The array is returned and stored by reference, not copied, so a caller that changes it
	 * changes this record too; the same holds for cerifSerialNo and esamVer.
	 */
	public byte[] getChipSerialNo() {
		return chipSerialNo;
	}

	public void setChipSerialNo(byte[] chipSerialNo) {
		this.chipSerialNo = chipSerialNo;
	}

	public byte[] getCerifSerialNo() {
		return cerifSerialNo;
	}

	public void setCerifSerialNo(byte[] cerifSerialNo) {
		this.cerifSerialNo = cerifSerialNo;
	}

	public long getCountMachine() {
		return countMachine;
	}

	public void setCountMachine(long countMachine) {
		this.countMachine = countMachine;
	}

	public byte getSecretKeyVer() {
		return secretKeyVer;
	}

	public void setSecretKeyVer(byte secretKeyVer) {
		this.secretKeyVer = secretKeyVer;
	}

	public byte[] getEsamVer() {
		return esamVer;
	}

	public void setEsamVer(byte[] esamVer) {
		this.esamVer = esamVer;
	}

	public String getTCK() {
		return TCK;
	}

	public void setTCK(String tCK) {
		TCK = tCK;
	}

	public String getSessionR3() {
		return sessionR3;
	}

	public void setSessionR3(String sessionR3) {
		this.sessionR3 = sessionR3;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	
	public LocalDateTime getSessionInitTime() {
		return sessionInitTime;
	}

	public void setSessionInitTime(LocalDateTime sessionInitTime) {
		this.sessionInitTime = sessionInitTime;
	}	
	
	
}
