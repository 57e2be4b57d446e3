/*
 * Holds the intermediate values of one encryption session, grouped by the step that produces them:
 * chip and certificate details, external authentication results, derived keys, internal
 * authentication data, state switch data and control download keys. STVariable.clear() replaces
 * the instance with a fresh one. It copies in only sessionInitTime, chipSerialNo, cerifSerialNo,
 * countMachine, secretKeyVer, esamVer, TCK and sessionR3, so those outlive a reset while every
 * other field returns to null, 0 or false.
 */
package com.evmeren.encrypt;

import java.time.LocalDateTime;
import java.util.List;

public class STTmpData {
	private LocalDateTime sessionInitTime; // 流程初始化时间
	/**
	 * Byte-array fields are stored and returned by reference, and clear() passes the same arrays
	 * to the new instance, so changing an array obtained from here also changes the kept data.
	 */
	private byte[] chipSerialNo; // 芯片序列号
	private byte[] cerifSerialNo; // 证书序列号
	/**
	 * A long that starts at 0 and is kept across clear().
	 */
	private long countMachine; // 计数器
	private byte secretKeyVer; // 当前秘钥版本
	private byte[] esamVer; // ESAM版本
	/**
	 * Not carried over by clear(), so a reset brings it back to false.
	 */
	private boolean backRecovery; // 是否后台恢复会话
	private byte[] crlSerialNo; // 终端证书序列号
	private byte[] stationCertSerialNo; // 主站证书序列号
	private byte[] tmnlCert; // 终端证书

	// 外部认证
	private byte[] eks2; // 终端会话秘钥密文
	private byte[] sign2; // 终端数字签名
	private byte[] mac3; // MAC
	// 中间数据
	private String SIV; // SIV
	private String TMK; // TMK
	private String TEK; // TEK
	/**
	 * Of the derived values only TCK is kept across clear(); SIV, TMK, TEK and M1 are dropped with
	 * the rest.
	 */
	private String TCK; // TCK
	private String M1; // M1
	// 内部认证
	private byte[] r3;
	/**
	 * Kept across clear(), unlike r3, r4, eks4 and r5 next to it.
	 */
	private String sessionR3; // 会话时效cr3
	private String r4;
	private byte[] eks4; // 主站会话秘钥密文
	private byte[] r5; // 随机数5
	// 状态切换
	private byte[] r6; // 随机数6
	/**
	 * Both recovery and finish are reset to false by clear().
	 */
	private boolean recovery; // 是否已恢复会话
	private String R1; // R1
	private boolean finish; // 是否已结束流程
	
	/**
	 * Starts as null rather than an empty list and is not kept across clear(). The setter keeps
	 * the caller's list itself, so later changes to that list show through here.
	 */
	private List<byte[]> checkTimeBuffList = null; // 检查时间数据（时间文本，应用序列号，数据密文，数据MAC)
		
		/**
		 * These five control download values are not copied by clear(), so they are gone after a
		 * reset.
		 */
		private String CDK; // 控制下装数据加密密钥
		private String CCK; // 控制下装数据 MAC 密钥
		private String CMK; // 主站存储数据加密密钥
		private String CCIV; // 加密初始向量
		private String CDIV; // MAC 初始向量

		public String getCDK() {
			return CDK;
		}
		public void setCDK(String cDK) {
			CDK = cDK;
		}
		public String getCCK() {
			return CCK;
		}
		public void setCCK(String cCK) {
			CCK = cCK;
		}
		public String getCMK() {
			return CMK;
		}
		public void setCMK(String cMK) {
			CMK = cMK;
		}
		public String getCCIV() {
			return CCIV;
		}
		public void setCCIV(String cCIV) {
			CCIV = cCIV;
		}
		public String getCDIV() {
			return CDIV;
		}
		public void setCDIV(String cDIV) {
			CDIV = cDIV;
		}
		
		public List<byte[]> getCheckTimeBuffList() {
			return checkTimeBuffList;
		}
		public void setCheckTimeBuffList(List<byte[]> checkTimeBuffList) {
			this.checkTimeBuffList = checkTimeBuffList;
		}
	
	public LocalDateTime getSessionInitTime() {
		return sessionInitTime;
	}

	/**
	 * Stores the given time as is; clear() copies it into the new instance, so the value survives
	 * resets.
	 */
	public void setSessionInitTime(LocalDateTime localDateTime) {
		this.sessionInitTime = localDateTime;
	}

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

	public boolean isBackRecovery() {
		return backRecovery;
	}

	public void setBackRecovery(boolean backRecovery) {
		this.backRecovery = backRecovery;
	}

	public byte[] getCrlSerialNo() {
		return crlSerialNo;
	}

	public void setCrlSerialNo(byte[] crlSerialNo) {
		this.crlSerialNo = crlSerialNo;
	}

	public byte[] getStationCertSerialNo() {
		return stationCertSerialNo;
	}

	public void setStationCertSerialNo(byte[] stationCertSerialNo) {
		this.stationCertSerialNo = stationCertSerialNo;
	}

	public byte[] getTmnlCert() {
		return tmnlCert;
	}

	public void setTmnlCert(byte[] tmnlCert) {
		this.tmnlCert = tmnlCert;
	}

	public byte[] getEks2() {
		return eks2;
	}

	public void setEks2(byte[] eks2) {
		this.eks2 = eks2;
	}

	public byte[] getSign2() {
		return sign2;
	}

	public void setSign2(byte[] sign2) {
		this.sign2 = sign2;
	}

	public byte[] getMac3() {
		return mac3;
	}

	public void setMac3(byte[] mac3) {
		this.mac3 = mac3;
	}

	public String getSIV() {
		return SIV;
	}

	public void setSIV(String sIV) {
		SIV = sIV;
	}

	public String getTMK() {
		return TMK;
	}

	public void setTMK(String tMK) {
		TMK = tMK;
	}

	public String getTEK() {
		return TEK;
	}

	public void setTEK(String tEK) {
		TEK = tEK;
	}

	public String getTCK() {
		return TCK;
	}

	public void setTCK(String tCK) {
		TCK = tCK;
	}

	public String getM1() {
		return M1;
	}

	public void setM1(String m1) {
		M1 = m1;
	}

	public byte[] getR3() {
		return r3;
	}

	public void setR3(byte[] r3) {
		this.r3 = r3;
	}

	public String getSessionR3() {
		return sessionR3;
	}

	public void setSessionR3(String sessionR3) {
		this.sessionR3 = sessionR3;
	}

	public String getR4() {
		return r4;
	}

	public void setR4(String r4) {
		this.r4 = r4;
	}

	public byte[] getEks4() {
		return eks4;
	}

	public void setEks4(byte[] eks4) {
		this.eks4 = eks4;
	}

	public byte[] getR5() {
		return r5;
	}

	public void setR5(byte[] r5) {
		this.r5 = r5;
	}

	public byte[] getR6() {
		return r6;
	}

	public void setR6(byte[] r6) {
		this.r6 = r6;
	}

	public boolean isRecovery() {
		return recovery;
	}

	public void setRecovery(boolean recovery) {
		this.recovery = recovery;
	}

	public String getR1() {
		return R1;
	}

	public void setR1(String r1) {
		R1 = r1;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

}
