/*
 * Tracks the encryption state of one session: whether it is in use, which step it is at, the data
 * of the current scheme, and an upstream task cached before an external flow. clear() resets the
 * step and rebuilds stData, keeping only its long-lived fields. clearOOP() resets the step, closes
 * encryption and drops oopData, and restoreOOP() does the same but keeps oopData. None of them
 * touches encryptedType or previousUpJob.
 */
package com.evmeren.encrypt;

import com.evmeren.commObjectPara.TaskQueueObject;

import java.time.LocalDateTime;

public class STVariable {
	private boolean isUsed = false; // 是否使用
	private STPublicConstant stStep; // 加密位置描述
	private STTmpData stData = null; // 加密中间数据
	private STOOPData oopData = null; // OOP加密中间数据
	private int encryptedType = 0; // 加密方案
	/**
	 * -1 means closed; clearOOP() and restoreOOP() set it back to -1, but clear() leaves it
	 * unchanged.
	 */
	private int isOpenEncrypte = -1; // 是否开启加密，-1为关闭
	
	private TaskQueueObject previousUpJob = null; // 外部加密流程之前缓存的上行任务
	
	
	
	@Override
	public String toString() {
		// Prints the step through the enum's default toString, which gives its constant name
		// rather than its id or description.
		return String.format("使用:%1$s\t%2$s\t", isUsed, stStep);
	}

	public STVariable() {
		isUsed = false;
		stStep = STPublicConstant.NOT_USED;
	}

	/**
	 * 清空中间参数
	 */
	public void clear() {
		isUsed = false;
		stStep = STPublicConstant.NOT_USED;
		// If stData was never set it stays null; clear() does not create one.
		if (stData != null) { // 保存原有数据
			LocalDateTime sessionInitTime = stData.getSessionInitTime();
			byte[] chipSerialNo = stData.getChipSerialNo();
			byte[] cerifSerialNo = stData.getCerifSerialNo();
			long countMachine = stData.getCountMachine();
			byte secretKeyVer = stData.getSecretKeyVer();
			byte[] esamVer = stData.getEsamVer();
			String TCK = stData.getTCK();
			String sessionR3 = stData.getSessionR3();
			// Building a new object instead of nulling fields means any field added to STTmpData
			// is reset unless it is also copied below.
			stData = new STTmpData();
			stData.setSessionInitTime(sessionInitTime);
			stData.setChipSerialNo(chipSerialNo);
			stData.setCerifSerialNo(cerifSerialNo);
			stData.setCountMachine(countMachine);
			stData.setSecretKeyVer(secretKeyVer);
			stData.setEsamVer(esamVer);
			stData.setTCK(TCK);
			stData.setSessionR3(sessionR3);
		}
	}

	/**
	 * 清空中间参数(面向对象)
	 */
	public void clearOOP() {
		isUsed = false;
		stStep = STPublicConstant.NOT_USED;
		isOpenEncrypte = -1;
		oopData = null;
	}
	
	/**
	 * 恢复面向对象加密状态，保留中间数据
	 */
	public void restoreOOP() {
		isUsed = false;
		stStep = STPublicConstant.NOT_USED;
		isOpenEncrypte = -1;
	}
	

	public boolean isUsed() {
		return isUsed;
	}

	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public STPublicConstant getStStep() {
		return stStep;
	}

	public void setStStep(STPublicConstant stStep) {
		this.stStep = stStep;
	}

	public STTmpData getStData() {
		return stData;
	}

	public void setStData(STTmpData stData) {
		this.stData = stData;
	}

	public STOOPData getOopData() {
		return oopData;
	}

	public void setOopData(STOOPData oopData) {
		this.oopData = oopData;
	}

	public int getEncryptedType() {
		return encryptedType;
	}

	public void setEncryptedType(int encryptedType) {
		this.encryptedType = encryptedType;
	}

	public int getIsOpenEncrypte() {
		return isOpenEncrypte;
	}

	public void setIsOpenEncrypte(int isOpenEncrypte) {
		this.isOpenEncrypte = isOpenEncrypte;
	}

	public TaskQueueObject getPreviousUpJob() {
		return previousUpJob;
	}

	public void setPreviousUpJob(TaskQueueObject previousUpJob) {
		this.previousUpJob = previousUpJob;
	}
}
