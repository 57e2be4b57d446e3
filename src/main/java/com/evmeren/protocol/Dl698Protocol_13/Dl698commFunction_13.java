/*
 * Builds the sequence and control bytes of frames exchanged with a terminal, and classifies data
 * item codes by electricity type. The byte builders look up the terminal's parameter object in the
 * shared global store by address and pack its flag bits and counters into one byte; an unknown
 * address leaves the flag bits zero. getControlField also flips the stored FCB whenever FCV is
 * set, so consecutive calls alternate that bit. A static table filled once at class load serves
 * getElectricityType.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.global.ShareGlobalObj;

import java.util.HashMap;

public class Dl698commFunction_13
{
	public static enum ElectricityType {
		Energy,
		indication;
	}
	/**********************ShareGlobalObject操作变量区*****************************/
	private static ShareGlobalObj								shareGlobalObjVar = ShareGlobalObj.getInstance();
	
	
	/**
	 * Reverse lookup from data item code to its type, filled only by the static block below; if a
	 * code were listed under two types, the one later in values() order would win.
	 */
	private static HashMap<Short,ElectricityType> electricityMap = new HashMap<Short, ElectricityType>(); 
	static {
		HashMap<ElectricityType,Short[]> tmpMap = new HashMap<ElectricityType, Short[]>();
		/**正向有功电能量(kWh)、正向无功电能量(kvarh)、反向有功电能量(kWh)、反向无功电能量(kvarh)当前值*/
		tmpMap.put(ElectricityType.Energy, new Short[]{505, 506, 507, 508, 521, 522, 523, 524, 542,
				558, 559, 561, 562, 565, 566, 575, 576, 597, 598, 599, 600});/**示值数据标识*/
		// The indication list is empty, so no code currently resolves to indication.
		tmpMap.put(ElectricityType.indication, new Short[]{});
		for(ElectricityType type:ElectricityType.values()) {
			Short[] fnList = tmpMap.get(type);
			if(fnList != null && fnList.length > 0) {
				for(Short fn : fnList) {
					if(fn != null) {
						electricityMap.put(fn, type);
					}
				}
			}
		}
	}
	/**
	 * 获取数据类型 如果fn为null或者小于等于0 返回null
	 */
	public static ElectricityType getElectricityType(Short fn) {
		// Codes missing from the table also give null, as HashMap.get does for an absent key.
		if(fn != null && fn >0) {
			return electricityMap.get(fn);
		}else {
			return null;
		}
	}
	
	
	
	/********************************************************************
	方法名称：getSeqNumber1
	方法功能：获取终端RSEQ值，如果终端参数中不存在要查找的终端地址，默认返回0x00
	入口参数：String型，终端地址
	处理结果：字节型，信息域序号SEQ-高bit4~bit7依次为TpV,FIR,FIN,CON，低bit0~bit3为RSEQ值
	********************************************************************/
	public static byte getSeqNumber1(String terminalAddr)
	{
		byte											tmpSeqNum = 0x00;
		TerminalObject									tmpTermObj = null;
		
		tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if(tmpTermObj != null)
		{
			// Example: with FIR and FIN set, TpV and CON clear, and RSEQ 0x13, the flags give
			// 0x40|0x20 = 0x60, then only the low nibble 0x03 is added, returning 0x63.
			if(tmpTermObj.isTerminalTpV() == true)
				tmpSeqNum |= (1 << 7);
			if(tmpTermObj.isTerminalFIR() == true)
				tmpSeqNum |= (1 << 6);
			if(tmpTermObj.isTerminalFIN() == true)
				tmpSeqNum |= (1 << 5);
			if(tmpTermObj.isTerminalCON() == true)
				tmpSeqNum |= (1 << 4);
			tmpSeqNum += (tmpTermObj.getTerminalRSEQ() & 0x0F);
		}
		
		return tmpSeqNum;
	}
	/********************************************************************
	方法名称：getSeqNumber
	方法功能：获取终端PSEQ值，如果终端参数中不存在要查找的终端地址，默认返回0x00
	入口参数：String型，终端地址
	处理结果：字节型，信息域序号SEQ-高bit4~bit7依次为TpV,FIR,FIN,CON，低bit0~bit3为PSEQ值
	********************************************************************/
	public static byte getSeqNumber(String terminalAddr)
	{
		byte											tmpSeqNum = 0x00;
		TerminalObject									tmpTermObj = null;
		
		tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if(tmpTermObj != null)
		{
			if(tmpTermObj.isTerminalTpV() == true)
				tmpSeqNum |= (1 << 7);
			if(tmpTermObj.isTerminalFIR() == true)
				tmpSeqNum |= (1 << 6);
			if(tmpTermObj.isTerminalFIN() == true)
				tmpSeqNum |= (1 << 5);
			if(tmpTermObj.isTerminalCON() == true)
				tmpSeqNum |= (1 << 4);
			tmpSeqNum += tmpTermObj.getTerminalPSEQ();
		}
		
		return tmpSeqNum;
	}
	/********************************************************************
	方法名称：getControlField
	方法功能：根据功能码类型获取控制域值
	入口参数：String型-终端地址，布尔型-PRM标识,字节型-功能码
	处理结果：字节型，控制域字
	********************************************************************/
	public static byte getControlField(String terminalAddr, boolean prmFlag, byte frameType)
	{
		byte										tmpControlFieldVal = 0x00,funCode = 0x00;
		boolean										terminalDIR = false, terminalPRM = prmFlag, terminalFCV = false, terminalFCB = false;
		TerminalObject								tmpTermObj = null;
		
		tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if(tmpTermObj != null)
		{
			terminalFCV = tmpTermObj.isTerminalFCV();
			if(terminalFCV == true)
			{
				tmpControlFieldVal |= (1<<4);    //FCV=1则置相应bit为1
				terminalFCB = tmpTermObj.isTerminalFCB();
				if(tmpTermObj.isTerminalFCB() == true)
					tmpControlFieldVal |= (1<<5);
				// Toggling the stored FCB after reading it makes the next frame to this terminal
				// carry the opposite FCB value; the bit is only touched while FCV is set.
				tmpTermObj.setTerminalFCB(!terminalFCB);
			}
			
			if(terminalDIR == true)
				tmpControlFieldVal |= (1<<7);
			if(terminalPRM == true)
				tmpControlFieldVal |= (1<<6);
		}
		
		funCode = (byte)(frameType &0x0F);   //功能码只取后4个bit
		// Example: FCV and FCB true, prmFlag true and frameType 0x0B give 0x10|0x20|0x40 = 0x70
		// plus 0x0B = 0x7B; the function code is added even when the terminal is unknown.
		tmpControlFieldVal += funCode;
		
		return tmpControlFieldVal;
	}
}
