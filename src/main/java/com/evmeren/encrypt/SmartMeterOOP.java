/*
 * Runs the master-station side of a Dl698Object meter security session through the shared
 * Encryptor and keeps every intermediate value in the terminal's SMOOPData, taken from the
 * ShareGlobalObj singleton by terminal address. The calls build on each other in order:
 * getInitSession stores RandHost, SessionData1 and Sign1; getVerifySession adds the meter's
 * SessionData2 and Sign2 and uses RandHost to get SessionKey; getCipherData and getVerifyMeterData
 * then use SessionKey to wrap task data and to unwrap and check replies. The public helpers pass
 * the encryptor's return code through, and the session methods map it to 0 for success, -1 when
 * the terminal has no SMOOPData and 1 when the encryptor reports an error. encryptDataFilter turns
 * decoded meter replies into short tagged strings, and changeStep moves a task through steps 41 to
 * 44.
 */
package com.evmeren.encrypt;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.protocol.dl698oop.result.DataItem;
import com.evmeren.protocol.dl698oop.result.MsgData;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.util.HexDump;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartMeterOOP {

	private static final Logger log = LoggerFactory.getLogger(SmartMeterOOP.class);
	
	// 加密机
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	/**
	 * The encryptor is read from the singleton once, when this object is built, so every call on
	 * this instance uses that same encryptor.
	 */
	private Encryptor encryptor = shareGlobalObjVar.getEncryptor();
	
	/**
	 * 加密数据过滤
	 * 
	 *@param oop
	 *@return
	 */
	public String encryptDataFilter(Dl698Object oop) {
		// The address is read before the try, so an object with no address part throws here
		// instead of returning null.
		String meterAddr = oop.getAf().getAddr();
		try {
			List<MsgData> msgList = oop.getMsgDataList();
			// A single message is searched for the meter-number item and gives "1:" plus its
			// value; if no item matches, the loop ends and null is returned at the end of the
			// method.
			if (msgList.size() == 1) {
				List<DataItem> dataItemList = msgList.get(0).getDataItems();
				for (DataItem dataItem : dataItemList) {
					if (dataItem.getCode().equalsIgnoreCase("")) {
						String meterno = (String) dataItem.getValue();
						log.debug("电表地址:[{}] 表号已获取:[{}]", meterAddr, meterno);
						return "1:" + meterno;
					}
				}
			} else if (msgList.size() == 3) {
				// Three messages are read in fixed order (balance, trigger, limit) and each must
				// start with its expected code, or the whole result is null; on success the result
				// looks like "2:<balance>;<trigger>;<limit>".
				StringBuffer result = new StringBuffer();
				
				DataItem dataItem = (DataItem) msgList.get(0).getDataItems().get(0);
				if (dataItem.getCode().startsWith("F100010200")) {
					String blance = (String)dataItem.getValue();
					result.append("2:" + blance);
				} else {
					return null;
				}
				
				dataItem = (DataItem) msgList.get(1).getDataItems().get(0);
				if (dataItem.getCode().startsWith("F100010400")) {
					String clearTrigger = (String)dataItem.getValue();
					result.append(";" + clearTrigger);
				} else {
					return null;
				}
				
				dataItem = (DataItem) msgList.get(2).getDataItems().get(0);
				if (dataItem.getCode().startsWith("F100010700")) {
					// The limit is parsed as a double, truncated to int and written as eight
					// lowercase hex digits; for example "1000.75" gives 1000 and then "000003e8".
					int limitInt = (int)Double.parseDouble(dataItem.getValue().toString());
					String clearLimit = String.format("%08x", limitInt);
					result.append(";" + clearLimit);
				} else {
					return null;
				}
				
				return result.toString();
			}else {
				return null;
			}
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
		return null;
	}
	
	/**
	 * 转变step
	 * 
	 *@param taskObj
	 *@param error
	 *@return
	 */
	public int changeStep(TaskQueueObject taskObj, boolean error) {
		log.debug("转变前电表Step=[{}]", taskObj.getStep());

		// An error forces the step to -1, which the next check then keeps at -1 on every later
		// call.
		if (error) {
			taskObj.setStep(-1);;
			return -1;
		}

		if (taskObj.getStep()  < 0 ) {
			return -1;
		}
		
		// Only 41, 42 and 43 advance, by one each; any other step, including 44, returns -1 and
		// leaves the stored step unchanged.
		switch (taskObj.getStep() ) {
		case 41: 
			taskObj.setStep(42);;
			return 42; 
		case 42: 
			taskObj.setStep(43);;
			return 43; 
		case 43:  
			taskObj.setStep(44);;
			return 44; 
		default: 
			return -1;
		}
	}
	
	/**
	 * 初始化会话
	 * 
	 *@param terminalAddr 终端地址
	 *@param meterNo 电表表号
	 *@param aASCTR 电表返回的状态
	 *@return
	 */
	public int getInitSession(String terminalAddr, String meterNo, String aASCTR) {
		TerminalObject tmnlObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		int iKeyState = 0x01;
		String cASCTR = null;
		String cFLG = "01";// 固定值
		StringBuffer cOutRandHost = new StringBuffer();
		StringBuffer cOutSessionInit = new StringBuffer();
		StringBuffer cOutSign = new StringBuffer();
		
		// 对电表第一步返回的状态字加1（密钥状态字szYCTR + 0x00000001）
		int intTemp = Integer.parseInt(aASCTR, 16);
		intTemp++;
		cASCTR = String.format("%08x", intTemp);
		log.debug(cASCTR);

		// This check runs after the counter is parsed, so a bad status word throws even for a
		// terminal without SMOOPData.
		if (tmnlObj.getSmOOPData() == null) {
			return -1;
		}
		String cTESAMID = tmnlObj.getSmOOPData().getTESAMID();
		// Only the first meter registered on the terminal is used, and the same applies in the
		// other session methods.
		String meterAddr = ((MeterInfo) tmnlObj.getMeterInfos().get(0)).getMeterAddr();
		// 加密机对电表发出获取主站会话数据命令
		int iRet = InitSession(iKeyState, cTESAMID, meterAddr, meterNo, cASCTR, cFLG, cOutRandHost, cOutSessionInit, cOutSign);
		if (iRet != 0) {
			return 1;
		}
		
		// 保存会话数据SessionData1
		tmnlObj.getSmOOPData().setSessionData1(cOutSessionInit.toString());
		// 保存会话的密钥（主站协商密钥）
		tmnlObj.getSmOOPData().setRandHost(cOutRandHost.toString());
		// 保存签名Sign1
		tmnlObj.getSmOOPData().setSign1(cOutSign.toString());
		return 0;
	}
	
	/**
	 * 校验主站会话数据
	 * 
	 *@param terminalAddr 终端地址
	 *@param sData 安全认证返回的数据
	 */
	public int getVerifySession(String terminalAddr, SecurityData sData) {
		TerminalObject tmnlObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getSmOOPData();
		if (smData == null) {
			return -1;
		}
		// The meter's session data and signature are stored before the encryptor call, so they
		// stay in SMOOPData even if verification fails.
		smData.setSessionData2(sData.getRn().getValue().getValue());
		smData.setSign2(sData.getServerSignInfo().getValue());
		
		int iKeyState = 0x01;
		// The stored meter number is parsed as a long and zero-padded to 16 digits, so "123456"
		// becomes "0000000000123456"; a non-numeric meter number throws NumberFormatException.
		String completerMeterNo = String.format("%016d", Long.parseLong(smData.getMeterNo()));
		String cMeterNo = completerMeterNo;
		String cRandHost = smData.getRandHost();
		String cSessionData = smData.getSessionData2();
		String cSign = smData.getSign2();
		String cTESAMID = smData.getTESAMID();
		StringBuffer cOutSessionKey = new StringBuffer();
		
		String meterAddr = ((MeterInfo) tmnlObj.getMeterInfos().get(0)).getMeterAddr();
		// 加密机对电表发出验证主站会话数据命令
		int iRet = VerifySession(iKeyState, cTESAMID, meterAddr, cMeterNo, cRandHost, cSessionData, cSign, cOutSessionKey);
		if (iRet != 0) {
			return 1;
		}
		//保存会话数据SessionKey
		tmnlObj.getSmOOPData().setSessionKey(cOutSessionKey.toString());
		return 0;
	}
	
	/**
	 * 获取密文
	 * 
	 *@param optMode 操作模式
	 *@param taskType 任务类型
	 *@param terminalAddr 终端地址
	 *@param buff 任务数据域
	 *@return
	 */
	public int getCipherData(int optMode,int taskType,String terminalAddr, byte[] buff) {
		TerminalObject tmnlObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getSmOOPData();
		if (smData == null) {
			return -1;
		}
		
		int iOperateMode = optMode; // 操作模式
		String cTESAMID = tmnlObj.getSmOOPData().getTESAMID(); // TESAMID			
		String cSessionKey = tmnlObj.getSmOOPData().getSessionKey(); // 会话密钥
		int cTaskType = taskType;// 任务类型
		// The raw task bytes are passed to the encryptor as a hex string.
		String cTaskData = HexDump.toHexString(buff).toString(); // 任务数据域
		
		StringBuffer cOutSID = new StringBuffer();
		StringBuffer cOutAttachData = new StringBuffer();
		StringBuffer cOutData = new StringBuffer();
		StringBuffer cOutMAC = new StringBuffer();
		
		String meterNo = tmnlObj.getSmOOPData().getMeterNo();
		
		String meterAddr = ((MeterInfo) tmnlObj.getMeterInfos().get(0)).getMeterAddr();
		// 加密机命令
		int iRet = GetSessionData(iOperateMode, meterAddr, meterNo, cTESAMID, cSessionKey, cTaskType, cTaskData,
				cOutSID, cOutAttachData, cOutData, cOutMAC);
		if (iRet != 0) {
			return 1;
		}
		// 保存SID
		tmnlObj.getSmOOPData().setSID(cOutSID.toString());
		// 保存AttachData
		tmnlObj.getSmOOPData().setAttachData(cOutAttachData.toString());
		// 保存Data
		tmnlObj.getSmOOPData().setData(cOutData.toString());
		// 保存MAC
		tmnlObj.getSmOOPData().setMAC(cOutMAC.toString());
		return 0;
	}
	
	/**
	 * 获取验证加密明文
	 * 
	 *@param operateState 操作状态
	 *@param terminalAddr 终端地址
	 *@param mac 返回的MAC数据
	 *@param apduOct 返回的APDU
	 *@return
	 */
	public int getVerifyMeterData(int operateState,String terminalAddr, MAC mac, String apduOct) {
		TerminalObject tmnlObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		SMOOPData smData = tmnlObj.getSmOOPData();
		if (smData == null) {
			return -1;
		}
		// 保存MAC
		smData.setMAC(mac.getValue().getValue());
		
		int iKeyState = 0x01; // 密钥状态
		int iOperateState = operateState; // 操作状态
		String cTESAMID = tmnlObj.getSmOOPData().getTESAMID(); // TESAMID
		String cSessionKey = smData.getSessionKey();// 取得会话密钥
		String cTaskData = apduOct;// 电表返回的数据
		String cMAC = smData.getMAC();
		StringBuffer cOutData = new StringBuffer();
		
		String meterAddr = ((MeterInfo) tmnlObj.getMeterInfos().get(0)).getMeterAddr();
		// 调用加密机
		int iRet = VerifyMeterData(iKeyState, iOperateState, meterAddr, cTESAMID, cSessionKey, cTaskData, cMAC, cOutData);
		if (iRet != 0) {
			log.error("面向对象电表加密 - <安全传输解密>加密机调用错误");
			return 1;
		}
		// 保存明文
		tmnlObj.getSmOOPData().setOutData(cOutData.toString());
		return 0;
	}
		
	// 获取安全传输会话数据
	public int GetSessionData(int inOperMode, String meterAddr, String meterNo, String inTESAMID, String inSessionKey,
			int inTaskType, String inTaskData, StringBuffer inOutSID, StringBuffer inOutAttchData,
			StringBuffer inOutData, StringBuffer inOutMAC) {
		int ret = 0;
		// The encryptor writes into local buffers, and they are copied into the caller's buffers
		// only when it returns 0, so on failure the caller's buffers are left unchanged;
		// InitSession, VerifySession and VerifyMeterData follow the same pattern.
		StringBuffer cOutSID = new StringBuffer();
		StringBuffer cOutAttachData = new StringBuffer();
		StringBuffer cOutData = new StringBuffer();
		StringBuffer cOutMAC = new StringBuffer();

		ret = encryptor.Obj_Master_GetSessionData(inOperMode, inTESAMID, inSessionKey, inTaskType, inTaskData, cOutSID,
				cOutAttachData, cOutData, cOutMAC);

		if (ret != 0) {
			// A nonzero code from the encryptor is logged and returned unchanged; getCipherData
			// turns it into 1.
			log.error("Obj_Meter_Formal_GetSessionData ,return= [{}]", ret);
			return ret;
		}
		inOutSID.append(cOutSID.toString());
		inOutAttchData.append(cOutAttachData.toString());
		inOutData.append(cOutData.toString());
		inOutMAC.append(cOutMAC.toString());

		return ret;

	}
	
	/**
	 * 获取主站会话数据
	 * 
	 * @param inKeyState
	 *            密钥状态
	 * @param cTESAMID
	 *            终端TESAMID
	 * @param inMeterNo
	 *            电表表号字符串
	 * @param inASCTR
	 *            密钥状态字
	 * @param inFLG
	 *            固定值01
	 * @param inOutRandHost
	 *            主站协商密钥
	 * @param inOutSessionInit
	 *            会话数据SessionData1
	 * @param inOutSign
	 *            获取的电表半数字签名
	 * @return
	 */
	public int InitSession(int inKeyState, String cTESAMID, String meterAddr, String inMeterNo, String inASCTR,
			String inFLG, StringBuffer inOutRandHost, StringBuffer inOutSessionInit, StringBuffer inOutSign) {
		int ret = 0;
		int iKeyState = inKeyState;
		StringBuffer cOutRandHost = new StringBuffer();
		StringBuffer cOutSessionInit = new StringBuffer();
		StringBuffer cOutSign = new StringBuffer();

		// The meter number given here is the raw value, unlike VerifySession, which
		// getVerifySession calls with the 16-digit padded form.
		ret = encryptor.Obj_Master_Symmetrical_InitSession(iKeyState, cTESAMID, inMeterNo, inASCTR, inFLG, cOutRandHost,
				cOutSessionInit, cOutSign);
		if (ret != 0) {
			log.error("Obj_Meter_Formal_InitSession,return=[{}]", ret);
			return ret;
		}
		
		inOutRandHost.append(cOutRandHost.toString());
		inOutSessionInit.append(cOutSessionInit.toString());
		inOutSign.append(cOutSign.toString());
		return ret;

	}

	/**
	 * 校验主站会话数据
	 * 
	 */
	public int VerifySession(int inKeyState, String cTESAMID, String meterAddr, String inMeterNo, String inRandHost,
			String inSessionData, String inSign, StringBuffer inOutSessionKey) {
		int ret = 0;
		int iKeyState = inKeyState;
		StringBuffer cOutSessionKey = new StringBuffer();
		// On success the encryptor writes the session key into cOutSessionKey, and it is copied to
		// the caller's buffer.
		ret = encryptor.Obj_Master_Symmetrical_VerifySession(iKeyState, cTESAMID, inMeterNo, inRandHost, inSessionData,
				inSign, cOutSessionKey);
		if (ret != 0) {
			log.error("Obj_Meter_Formal_VerifySession,return=[{}]", ret);
			return ret;
		}
		inOutSessionKey.append(cOutSessionKey.toString());
		return ret;
	}
	
	/**
	 * 减少字符串中不合法的字符
	 * 
	 * @param dataOut
	 *            加密后的字符串
	 * @return 修改后的字符串
	 */
	public String delUnHexData(char[] dataOut) {
		String tmpStr = new String(dataOut).toString();

		int pos = 0;
		StringBuffer sb = new StringBuffer();
		// 先处理掉空字符
		pos = sb.indexOf("" + (char) 0);
		if (pos <= 0) {
			// 处理其他字符
			for (pos = 0; pos < tmpStr.length(); pos++) {
				char c = tmpStr.toUpperCase().charAt(pos);
				if ((c < '0' || c > '9') && (c < 'A' || c > 'F')) {
					tmpStr = tmpStr.substring(0, pos);
					break;
				}
			}
		} else {
			tmpStr = tmpStr.substring(0, pos);
		}

		return tmpStr;
	}
	
	/**
	 * 安全传输验证主站回复明文数据
	 * 
	 * @param inKeyState
	 *            密钥状态
	 * @param inOperateMode
	 *            操作模式
	 * @param inTESAMID
	 *            终端TESAMID
	 * @param inSessionKey
	 *            会话密钥
	 * @param inTaskData
	 *            任务数据
	 * @param inMac
	 *            mac数据
	 * @param inOutData
	 *            明文数据
	 */
	public int VerifyMeterData(int inKeyState, int inOperateMode, String meterAddr, String inTESAMID,
			String inSessionKey, String inTaskData, String inMac, StringBuffer inOutData) {
		int ret = 0;
		int iKeyState = inKeyState;
		StringBuffer cOutData = new StringBuffer();
		// The key state and operate mode are passed straight through, and the reply data and MAC
		// are checked against the session key.
		ret = encryptor.Obj_Master_VerifySessionData(iKeyState, inOperateMode, inTESAMID, inSessionKey, inTaskData,
				inMac, cOutData);
		if (ret != 0) {
			log.error("Obj_Meter_Formal_VerifyMeterData,return=[{}]", ret);
			return ret;
		}
		inOutData.append(cOutData.toString());
		return ret;

	}
	
}
