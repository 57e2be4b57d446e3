/*
 * Wraps the shared Encryptor for the security handshake with one meter under a terminal, reading
 * and writing the per-meter SMOOPData found through the terminal's current meter down list by
 * meter address. getInitSession stores RandHost, which getVerifySession passes to the encryptor
 * before storing the resulting SessionKey; getCipherData and getVerifyMeterData then use that
 * SessionKey with the TESAMID, so the handshake has to run first. Each method returns 0 on
 * success, 1 when the encryptor call returns non-zero, and -1 when the meter's data is null.
 */
package com.evmeren.tmnl.pricectrl;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.util.HexDump;

public class MeterEncryptor {
	
	/**
	 * Holds the reference the global singleton returned when this object was built.
	 */
	private Encryptor encryptor = ShareGlobalObj.getInstance().getEncryptor();

	/**
	 * Sends buff as a hex string, with optMode and taskType, to the encryptor. Only on success are
	 * the four outputs (SID, attach data, data, MAC) written to the meter's data, so a failure
	 * leaves the earlier values in place.
	 */
	public int getCipherData(int optMode, int taskType, String terminalAddr, String meterAddr, byte[] buff) {
		
		TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData();
		if (smData == null) return -1;
		int iOperateMode = optMode;
		String cTESAMID = smData.getTESAMID();
		String cSessionKey = smData.getSessionKey();
		int cTaskType = taskType;
		String cTaskData = HexDump.toHexString(buff).toString();
		StringBuffer cOutSID = new StringBuffer(); 
		StringBuffer cOutAttachData = new StringBuffer();
		StringBuffer cOutData = new StringBuffer();
		StringBuffer cOutMAC = new StringBuffer();

		if (encryptor.Obj_Meter_Formal_GetSessionData(iOperateMode, cTESAMID, cSessionKey,
				cTaskType, cTaskData, cOutSID, cOutAttachData, cOutData, cOutMAC) != 0)
			return 1;
		
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setSID(cOutSID.toString());
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setAttachData(cOutAttachData.toString());
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setData(cOutData.toString());
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setMAC(cOutMAC.toString());
		
		return 0;
	}

	/**
	 * The received MAC is stored before verification runs, so it stays on the meter's data even
	 * when this returns 1. The decoded output is stored only on success, and the key state is
	 * fixed at 1.
	 */
	public int getVerifyMeterData(int operateState, String terminalAddr, String meterAddr, MAC mac, String apduOct) {
		TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData();
		if (smData == null) return -1;
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setMAC(mac.getValue().getValue());

		int iKeyState = 1, iOperateState = operateState;
		String cTESAMID = smData.getTESAMID();
		String cSessionKey = smData.getSessionKey();
		String cTaskData = apduOct;
		String cMAC = mac.getValue().getValue();
		StringBuffer cOutData = new StringBuffer();

		if (encryptor.Obj_Meter_Formal_VerifyMeterData(iKeyState, iOperateState, cTESAMID, 
				cSessionKey, cTaskData, cMAC, cOutData) != 0)
			return 1;
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setOutData(cOutData.toString());
		
		return 0;
	}

	/**
	 * Unlike the other methods, this one calls the encryptor before the null check on the meter's
	 * data. meterNo is used both as the map key and as the meter number passed to the encryptor.
	 */
	public int getInitSession(String terminalAddr, String meterNo, String aASCTR) {
		
		TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		int iKeyState = 1;
		// Integer.parseInt(aASCTR, 16)是hex转10进制，String.format()是10进制转hex
		String cASCTR = String.format("%08x", Integer.parseInt(aASCTR, 16) + 1);
		String cFLG = "01";
		StringBuffer cOutRandHost = new StringBuffer(); 
		StringBuffer cOutSessionInit = new StringBuffer();
		StringBuffer cOutSign = new StringBuffer();

		if (encryptor.Obj_Meter_Formal_InitSession(iKeyState, meterNo, cASCTR, cFLG,
				cOutRandHost, cOutSessionInit, cOutSign) != 0) 
			return 1;
		
		if(tmnlObj.getCurrentMeterDownList().get(meterNo).getMeterData() == null)
			return -1;
		tmnlObj.getCurrentMeterDownList().get(meterNo).getMeterData().setSessionData1(cOutSessionInit.toString());
		tmnlObj.getCurrentMeterDownList().get(meterNo).getMeterData().setRandHost(cOutRandHost.toString());
		tmnlObj.getCurrentMeterDownList().get(meterNo).getMeterData().setSign1(cOutSign.toString());
		
		return 0;
	}

	/**
	 * Stores the meter's reply (the Rn value and the server signature) first, then derives the
	 * session key from it and from the RandHost kept by getInitSession. The key is saved only when
	 * the encryptor returns 0.
	 */
	public int getVerifySession(String terminalAddr, String meterAddr, SecurityData sData) {
		
		TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData();
		if (smData == null)
			return -1;
		smData.setSessionData2(sData.getRn().getValue().getValue());
		smData.setSign2(sData.getServerSignInfo().getValue());
		
		int iKeyState = 1;
		// 表号需要补齐到16位，前面补0
		String completerMeterNo = String.format("%016d", Long.parseLong(smData.getMeterNo()));
		String cMeterNo = completerMeterNo;
		String cRandHost = smData.getRandHost();
		String cSessionData = smData.getSessionData2();
		String cSign = smData.getSign2();
		StringBuffer cOutSessionKey = new StringBuffer();

		if (encryptor.Obj_Meter_Formal_VerifySession(iKeyState, cMeterNo, cRandHost, cSessionData, cSign, cOutSessionKey) != 0) return 1;
		tmnlObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setSessionKey(cOutSessionKey.toString());
		
		return 0;
	}

}
