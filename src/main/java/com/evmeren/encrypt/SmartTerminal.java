/*
 * Runs the terminal side of an encrypted-session handshake. It decides for each terminal whether
 * encryption applies and which handshake step is due. It builds the downlink payloads for
 * key-exchange functions 12 to 20 through the shared encryptor, and parses the terminal's replies
 * into that terminal's STTmpData. buildSmartTmnlTask uses the terminal's three-state encryption
 * flag, its session time and, when the ESAM cache is in Redis, the cached ESAM record to choose a
 * step, or it queues an enquiry frame. buildKeyNegotiation and parseKeyNegotiation must then
 * alternate in handshake order, because each parse stores the values the next build reads, such as
 * R1, M1, R3, MAC3 and the certificates.
 */
package com.evmeren.encrypt;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698commFunction_13;
import com.evmeren.qmy.esam.EsamRedisService;
import com.evmeren.qmy.esam.TmnlESAM;
import com.evmeren.qmy.util.SpringContextUtil;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.util.HexDump;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This object keeps no handshake state of its own. All per-terminal progress lives in the
 * TerminalObject passed in, mainly in its stVariable step and STTmpData.
 */
public class SmartTerminal {
	private static final Logger log = LoggerFactory.getLogger( SmartTerminal.class );
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance(); //全局变量类

	/**
	 * Each method that uses this service first reassigns it from SpringContextUtil.getBean,
	 * passing the current value as the second argument.
	 */
	@Autowired
	private EsamRedisService esamRedisService;

	/**
	 * 生成向终端询问是否开启加密的请求报文
	 * @param taskObj
	 * @return
	 */
	private ArrayList<TaskResultObject> sendRequestAfn0A05(TaskQueueObject taskObj, TerminalObject tmpTermObj)
	{
		// The payload is 6 bytes in a 1024-byte buffer, and only the first m bytes count because
		// RetMsgLen is set to m. The length field 0x10 is written low byte first, as 0x10 then
		// 0x00.
		int m=0;
		byte seqNum=0;
		byte sendBuff[] = new byte[1024];
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		// Clearing the ask flag here means a later pass is not asked to send the enquiry again
		// while this frame is outstanding.
		tmpTermObj.setAskNeedPwd(false);
		tmpTermObj.setTerminalFIR(true);//顺序控制
		tmpTermObj.setTerminalFIN(true);//顺序控制
		tmpTermObj.setTerminalCON(true);//顺序控制
		tmpTermObj.setTerminalTpV(true);
		byte terminalPFC =tmpTermObj.getTerminalPFC();
		// The frame counter is a byte, so incrementing from 127 wraps to -128.
		tmpTermObj.setTerminalPFC((byte) (terminalPFC+1));
		sendBuff[m++] = (byte)0x0A;//命令码
		// The same sequence number goes in the payload and, masked to its low 4 bits, into
		// FramePSEQ. For example, seq 0x1B gives PSEQ 0x0B.
		seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		sendBuff[m++] =seqNum;
		sendBuff[m++] = (byte)0x0;//帧起始seq
		sendBuff[m++] = (byte)0x0;//帧结束seq
		sendBuff[m++] = (byte)0x10;//传送长度低字节
		sendBuff[m++] = (byte)0x0;//传送长度高字节

		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short)(seqNum&0xf));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(m);
		resultObj.setRetMsgBuf(sendBuff);

		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * 查询任务中下发的对时类型
	 * @param taskObj
	 * @return 0：无对时 1：只有日冻结对时 2：其他对时
	 */
	public int checkTime1213(TaskQueueObject taskObj ) {
		// Only AFN 0x10 tasks are inspected. Every other task type returns 0.
		if(taskObj.getTaskAfnType()== 0x10 ) {
			try {
				long taskId=taskObj.getTermTask().getTaskId();
				TaskInfo taskInfo= null;
				taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
				// If both lookups return null, taskInfo.getMeterInfos throws. The catch logs the
				// error and the method falls through to return 0.
				if(taskInfo==null){
					taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
				}
				List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
				if (meterInfos != null && meterInfos.size() > 0) {
					// 只看第一个表计
					for (MeterInfo mi : meterInfos) {
						// The loop returns on its first iteration, so only the first meter's
						// command type decides the result. 0x12 gives 1, 0x13 gives 2, and any
						// other type gives 0.
						int cmdType = mi.getCmdType();
						if (cmdType == 0x12) { //日冻结对时
							return 1;
						}else if (cmdType == 0x13) {//其他对时
							return 2;
						}else {
							return 0;
						}
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
		return 0;
	}

	/**
	 * Returns true when the caller should hold back its normal task. That is when an encryption
	 * enquiry frame has been appended to retObjList, or when the session step is still in a
	 * negotiation phase. It returns false once the step is MAC_VERIFY or END_TMNL_13VER, or when
	 * encryption is known to be off.
	 */
	public boolean buildSmartTmnlTask(TaskQueueObject taskObj ,TerminalObject to,ArrayList<TaskResultObject> retObjList){
		// getNeedPwd has three states. TRUE or FALSE means the terminal's encryption state is
		// already known. Null means it is unknown, and the else branch then consults the Redis
		// ESAM cache or asks the terminal.
		if(Boolean.TRUE.equals(to.getNeedPwd()) || Boolean.FALSE.equals(to.getNeedPwd())) {
			to.setAskNeedPwd(false);
			STTmpData stData=to.stVariable.getStData();
			if(stData==null) {
				to.stVariable.setStData( new STTmpData());
				stData=to.stVariable.getStData();
			}
			// A terminal with no session time and no chip serial number has never reported its
			// chip data, so the handshake starts by querying the chip information.
			if(stData.getSessionInitTime()==null) {
				if(stData.getChipSerialNo()==null) {
					log.info("终端资产号[{}]开启了加密但是从未进行过会话,正常流程", to.getTmnlAssetNo());
					to.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO);
				}
			}else  {
				// The session counts as valid when its start time is later than now minus
				// esamValidTime hours minus one second. With a 24-hour window and a session
				// started at 10:00:00 yesterday, it is still valid at 09:59:30 today, where the
				// cutoff is 09:59:29 yesterday. It has expired at 10:00:02 today, where the cutoff
				// is 10:00:01 yesterday.
				if(stData.getSessionInitTime().isAfter(LocalDateTime.now().minusHours(shareGlobalObjVar.getEsamValidTime()).minusSeconds(1))) {
					to.stVariable.setUsed(true);
					if(Boolean.TRUE.equals(to.getNeedPwd())) {
						log.info("终端资产号[{}]开启了加密同时会话时间在有效期内,会话时间为[{}]", to.getTmnlAssetNo(),stData.getSessionInitTime());
						to.stVariable.setStStep(STPublicConstant.MAC_VERIFY);
					}else {
						log.info("终端资产号[{}]未开启加密同时召测F5的时间在有效期内", to.getTmnlAssetNo());
						to.stVariable.setStStep(STPublicConstant.END_TMNL_13VER);
					}
				}else {
					// An unencrypted terminal whose last check is older than the window is asked
					// again whether encryption is enabled.
					if(Boolean.FALSE.equals(to.getNeedPwd())) {
						log.info("终端资产号[{}]未开启加密但是召测F5的时间超过有效期", to.getTmnlAssetNo());
						to.setAskNeedPwd(true);
					}else if(to.stVariable.getStStep()==STPublicConstant.QUERY_TMNL_PW_INFO
								|| to.stVariable.getStStep()==STPublicConstant.SESSION_RECOV_INIT
								|| to.stVariable.getStStep()==STPublicConstant.SESSION_CONSULT) {
						log.info("终端资产号[{}]开启了加密,同时会话时间超期,正常流程,已经在会话协商中,当前步骤[{}]",to.getTmnlAssetNo(),to.stVariable.getStStep());
					}else {
						log.info("终端资产号[{}]开启了加密但是会话时间超期,正常流程", to.getTmnlAssetNo());
						to.stVariable.setStStep(STPublicConstant.SESSION_RECOV_INIT);
					}

				}

			}
		}else {
			if(shareGlobalObjVar.isEsamInRedis()) {
				esamRedisService = (EsamRedisService) SpringContextUtil.getBean("esamRedisService", esamRedisService);
				TmnlESAM tmnlESAM = esamRedisService.get(to);
				// When the cache says encryption is on, a finished session inside the validity
				// window is reused. The cached start time, R3 and TCK are copied into STTmpData so
				// later MAC calculations can run without a new handshake. This check has no extra
				// one-second margin, unlike the check above.
				if(Boolean.TRUE.equals(tmnlESAM.getStartESAM())){
					to.setAskNeedPwd(false);
					to.setNeedPwd(true);
					if(tmnlESAM.isFinish() && tmnlESAM.getSessionInitTime() != null &&
							tmnlESAM.getSessionInitTime().isAfter(LocalDateTime.now().minusHours(shareGlobalObjVar.getEsamValidTime()))) {
						to.stVariable.setUsed(true);
						to.stVariable.setStStep(STPublicConstant.MAC_VERIFY);

						STTmpData stData=to.stVariable.getStData();
						if(stData == null) {
							to.stVariable.setStData(new STTmpData());
							stData=to.stVariable.getStData();
						}
						stData.setSessionInitTime(tmnlESAM.getSessionInitTime());
						stData.setSessionR3(tmnlESAM.getSessionR3());
						stData.setTCK(tmnlESAM.getTCK());

					}else {
						// A stale or unfinished cached session is invalidated in Redis. Because
						// stVariable stays unused, the block below then starts again from
						// QUERY_TMNL_PW_INFO.
						tmnlESAM.setFinish(false);
						tmnlESAM.setSessionR3(null);
						tmnlESAM.setTCK(null);
						esamRedisService.save(to, tmnlESAM);
					}
				}else if(Boolean.FALSE.equals(tmnlESAM.getStartESAM())){
					to.setAskNeedPwd(false);
					to.setNeedPwd(false);
				}else{ // 缓存中无是否开启加密的信息,需要询问
					to.setAskNeedPwd(true);
				}
			}else {
				to.setAskNeedPwd(true);
			}
		}
		// The enquiry frame takes priority. The method returns true before any step logic runs, so
		// no encrypted work is scheduled until the terminal answers.
		if(to.getAskNeedPwd()) {
			ArrayList<TaskResultObject>tmpRetObjList = sendRequestAfn0A05(taskObj,to);
			retObjList.add(tmpRetObjList.get(0));
			return true;
		}
		if(Boolean.TRUE.equals(to.getNeedPwd())) {
			// The first encrypted task for a terminal marks the session as in use and starts at
			// QUERY_TMNL_PW_INFO.
			if(!to.stVariable.isUsed()) {
				to.stVariable.setUsed(true);
				to.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO);
			}
			// Steps that are still negotiating, including any step not listed, return true. Only
			// MAC_VERIFY and END_TMNL_13VER let the normal task go ahead.
			switch (to.stVariable.getStStep()) {
			case QUERY_TMNL_PW_INFO:
			case SESSION_RECOV_INIT:
			case SESSION_CONSULT:
			case OFFLINE_COUNT:
				return true;
			case MAC_VERIFY:
			case END_TMNL_13VER:
				return false;
			default:
				return true;
			}

		}
		return false;
	}

	/**
	 * Builds the application data for one key-exchange function, or returns null when function 12,
	 * 13, 14 or 16 is rejected by the encryptor. For functions 18, 19 and 20 an encryptor failure
	 * breaks out with frameIndex still 0, so an empty array is returned instead. Functions 15 and
	 * unknown numbers also return an empty array. stData must already exist, because every case
	 * except 15 reads from it without a null check.
	 */
	public byte[] buildKeyNegotiation(int funNo,String tmnlAddr,TerminalObject to) throws Exception {
		byte sendBuff[] = new byte[10240];
		int frameIndex=0;
		STPublicConstant masType = to.stVariable.getStStep();
		if(masType== null ) {
			masType = STPublicConstant.NOT_USED;
		}
		STTmpData stData=to.stVariable.getStData();
		switch (funNo) {
		case 12: {
			log.debug("下行会话初始化/恢复 终端地址为:[{}]",to.getTmnlAssetNo());
			String tck=StringUtil.removeNull(stData.getTCK());
			String siv=StringUtil.removeNull(stData.getSIV());
			boolean recovery=false;
			// The same validity window as in buildSmartTmnlTask decides between recovery, flag 01,
			// and a full initialisation, flag 00. The choice is stored so the negotiation in
			// function 13 can tell that recovery was attempted.
			if(stData.getSessionInitTime()!=null &&
					stData.getSessionInitTime().isAfter(
							LocalDateTime.now().minusHours(shareGlobalObjVar.getEsamValidTime()).minusSeconds(1))) {
				log.debug("终端资产号:[{}] 距离上一次建立会话初始化不超过[{}]小时,会话在时效内,会话恢复",to.getTmnlAssetNo(),shareGlobalObjVar.getEsamValidTime());
				recovery=true;
			}
			stData.setRecovery(recovery);
			// Two 8-byte random blocks make R1, a 16-byte terminal random number of 32 hex
			// characters. It is kept in stData because function 13 and the recovery check in
			// parseKeyNegotiation both pass it back to the encryptor.
			String random16=HexDump.toHexRString(random8()).toString()+HexDump.toHexRString(random8()).toString();
			stData.setR1(random16);
			StringBuffer OutCertificate=new StringBuffer();
			StringBuffer OutEncR1=new StringBuffer();
			StringBuffer OutMac=new StringBuffer();
			StringBuffer OutSign1=new StringBuffer();
			// The key version is formatted in decimal, not hex, from the unsigned byte. A version
			// byte of 5 gives "05" and 0x12 gives "18".
			String ver = String.format("%02d", stData.getSecretKeyVer()&0xff);
			String chipSerialNo = HexDump.toHexRString(stData.getChipSerialNo()).toString();
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SessionInitRec(
					ver,	//密钥版本
					chipSerialNo,	//芯片序列号
					"01",	//证书模式
					(recovery) ? "01" : "00",	//恢复协商--0:协商 1:恢复
					random16,	//终端随机数R1
					tck,	//对称密钥
					siv,	//初始矢量
					OutCertificate,	//证书
					OutEncR1,	//加密随机数
					OutMac,	//密文校验码
					OutSign1	//签名
				);	

			if(stationNo!=0){
				return null;
			}else{
				byte[] stationCert = HexDump.hexStringToBByteArray(OutCertificate.toString());
				byte[] eks1 = HexDump.hexStringToBByteArray(OutEncR1.toString());
				byte[] mac1 = HexDump.hexStringToBByteArray(OutMac.toString());
				byte[] sign1 = HexDump.hexStringToBByteArray(OutSign1.toString());
				if(stationCert==null||eks1==null||mac1==null||sign1==null){
					return null;
				}
				// The layout is a 2-byte little-endian length, a 0x01 byte, the recovery flag,
				// then the certificate, encrypted R1, MAC and signature. The length field excludes
				// its own 2 bytes. For example, parts of 100, 16, 4 and 64 bytes give len 188, so
				// the field is 186, written as 0xBA 0x00.
				int len=0;
				len+=4;
				len+=stationCert.length;
				len+=eks1.length;
				len+=mac1.length;
				len+=sign1.length;
				byte[] tmpBuff = new byte[len];
				int index= 0;
				tmpBuff[index++]=(byte) ((len-2)%256);
				tmpBuff[index++]=(byte) ((len-2)/256);
				tmpBuff[index++]=(byte)0x01;
				tmpBuff[index++]=(byte) (recovery ? 1 : 0);
				System.arraycopy(stationCert, 0, tmpBuff, index, stationCert.length);
				index+=stationCert.length;
				System.arraycopy(eks1, 0, tmpBuff, index, eks1.length);
				index+=eks1.length;
				System.arraycopy(mac1, 0, tmpBuff, index, mac1.length);
				index+=mac1.length;
				System.arraycopy(sign1, 0, tmpBuff, index, sign1.length);
				index+=sign1.length;
				System.arraycopy(tmpBuff, 0, sendBuff, frameIndex, tmpBuff.length);
				frameIndex+=tmpBuff.length;
			}
			break;
		}
		case 13: {
			log.debug("下行会话协商 终端地址为:[{}]",to.getTmnlAssetNo());
			// This code runs when a recovery was requested but the terminal answered with a full
			// initialisation. The old TCK and SIV are dropped and replaced by the keys this
			// negotiation produces below.
			if(stData.isRecovery()==true) {
				log.error("主站下发会话恢复,终端返回要求初始化 重新建立会话初始化---------------");
				stData.setTCK(null);
				stData.setSIV(null);
			}
			String crlSerialNo=HexDump.toHexRString(stData.getCrlSerialNo()).toString();
			String stationCertSerialNo=HexDump.toHexRString(stData.getStationCertSerialNo()).toString();
			String tmnlCert=HexDump.toHexRString(stData.getTmnlCert()).toString();
			String eks2=HexDump.toHexRString(stData.getEks2()).toString();
			String sign2=HexDump.toHexRString(stData.getSign2()).toString();
			StringBuffer OutEncM1=new StringBuffer();
			StringBuffer OutSign3=new StringBuffer();
			StringBuffer OutMac2=new StringBuffer();
			StringBuffer OutSign4=new StringBuffer();
			StringBuffer OutSMK=new StringBuffer();
			StringBuffer OutSEK=new StringBuffer();
			StringBuffer OutSCK=new StringBuffer();
			StringBuffer OutSIV=new StringBuffer();
			StringBuffer OutTMK=new StringBuffer();
			StringBuffer OutTEK=new StringBuffer();
			StringBuffer OutTCK=new StringBuffer();
			StringBuffer OutM1=new StringBuffer();
			String ver = String.format("%02d",stData.getSecretKeyVer()&0xff);
			String chipSerialNo = HexDump.toHexRString(stData.getChipSerialNo()).toString();
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SessionKeyConsult(
					ver,//密钥版本
					chipSerialNo,//芯片序列号
					"01",//证书模式
					"00",//第二级密钥体制
					crlSerialNo,//吊销列表序号
					stationCertSerialNo,//主站证书序列号
					tmnlCert,//终端证书
					eks2,//加密的随机数
					sign2,//终端待校验签名
					stData.getR1(),//终端随机数
					OutEncM1,//加密的M1
					OutSign3,//数字签名
					OutMac2,//密文校验码
					OutSign4,//主站签名
					OutSMK,//会话管理主密钥
					OutSEK,//会话加密主密钥
					OutSCK,//会话完整性校验主密钥
					OutSIV,//会话初始向量
					OutTMK,//终端主密钥
					OutTEK,//终端加密主密钥
					OutTCK,//终端完整性校验主密钥
					OutM1//中间值
				);	

			if(stationNo!=0){
				return null;
			}else{
				byte[] encM1 = HexDump.hexStringToBByteArray(OutEncM1.toString());
				byte[] sign3 = HexDump.hexStringToBByteArray(OutSign3.toString());
				byte[] mac2 = HexDump.hexStringToBByteArray(OutMac2.toString());
				byte[] sign4 = HexDump.hexStringToBByteArray(OutSign4.toString());
				// These derived keys and the intermediate M1 are stored for the later steps. TCK
				// and SIV verify the terminal's reply, TEK and TMK are used by functions 14, 16
				// and 20, and M1 is used for recovery verification.
				stData.setSIV(OutSIV.toString());
				stData.setTMK(OutTMK.toString());
				stData.setTEK(OutTEK.toString());
				stData.setTCK(OutTCK.toString());
				stData.setM1(OutM1.toString());
				int len=0;
				// The frame has a 2-byte little-endian length followed by encrypted M1, two
				// signatures and the MAC. The length excludes its own 2 bytes. For example, parts
				// of 32, 64, 4 and 64 bytes give len 166 and a field of 0xA4 0x00.
				len=encM1.length+sign3.length+mac2.length+sign4.length+2;
				byte[] tmpBuff = new byte[len];
				int index= 0;
				tmpBuff[index++]=(byte) ((len-2)%256);
				tmpBuff[index++]=(byte) ((len-2)/256);
				System.arraycopy(encM1, 0, tmpBuff, index, encM1.length);
				index+=encM1.length;
				System.arraycopy(sign3, 0, tmpBuff, index, sign3.length);
				index+=sign3.length;
				System.arraycopy(mac2, 0, tmpBuff, index, mac2.length);
				index+=mac2.length;
				System.arraycopy(sign4, 0, tmpBuff, index, sign4.length);
				index+=sign4.length;
				System.arraycopy(tmpBuff, 0, sendBuff, frameIndex, tmpBuff.length);
				frameIndex+=tmpBuff.length;
			}
			break;
		}
		case 14: {
			log.debug("下行F14对称密钥更新终端地址为:[{}]",to.getTmnlAssetNo());
			StringBuffer OutKeyNum=new StringBuffer();
			StringBuffer OutEncKeyData=new StringBuffer();
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SymmetricKeyUpdate(
					"01",//密钥版本
					HexDump.toHexRString(stData.getChipSerialNo()).toString(),//芯片序列号
					stData.getTMK(),//终端主密钥
					stData.getSIV(),//初始向量
					OutKeyNum,//密钥编号
					OutEncKeyData//加密密钥数据
				);	

			if(stationNo!=0){
				return null;
			}else{
				byte[] keyNum = HexDump.hexStringToBByteArray(OutKeyNum.toString());
				byte[] encKeyData = HexDump.hexStringToBByteArray(OutEncKeyData.toString());
				int index= 0;
				// The key-update payload is one 0x00 byte, the key number bytes, then the
				// encrypted key data. This function uses a fixed version "01" instead of the
				// stored key version.
				sendBuff[index++] = (byte)0x00;
				System.arraycopy(keyNum, 0, sendBuff, index, keyNum.length);
				index+=keyNum.length;
				System.arraycopy(encKeyData, 0, sendBuff, index, encKeyData.length);
				index+=encKeyData.length;
				frameIndex+=index;
			}
			break;
		}
		case 15:
			log.debug("下行终端证书更新 终端地址为:[{}]",to.getTmnlAssetNo());
			break;
		case 16: {
			log.debug("下行CA证书更新 终端地址为:[{}]",to.getTmnlAssetNo());

			StringBuffer OutSessionR3=new StringBuffer();
			// The terminal's R3 and MAC3 are verified first to get the session R3. The CA
			// certificate update then takes that R3 as input, so a failed verification returns
			// null before any certificate data is built.
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SessionConsultVerify(
					stData.getTCK(),//终端完整性校验密钥
					stData.getSIV(),//初始矢量
					HexDump.toHexRString(stData.getR3()).toString(),//随机数
					HexDump.toHexRString(stData.getMac3()).toString(),//密文校验码
					OutSessionR3//OutSessionR3
				);	

			if(stationNo!=0){
				return null;
			}else{
				stData.setSessionR3(OutSessionR3.toString());
				StringBuffer CACertificateCipherData=new StringBuffer();
				stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_CACertificateUpdate(
						"01",//密钥版本
						"01",//秘钥索引
						stData.getTEK(),//终端加密密钥
						stData.getTCK(),//终端完整性校验密钥
						stData.getSIV(),//初始矢量
						stData.getSessionR3(),//随机数
						CACertificateCipherData//CA证书密文数据
					);	

				if(stationNo!=0){
					return null;
				}else{
					byte[] caData = HexDump.hexStringToBByteArray(CACertificateCipherData.toString());
					int length = caData.length;
					int index= 0;
					// The certificate ciphertext is prefixed with its length, low byte first. For
					// example, 300 bytes gives 0x2C 0x01, followed by the data at offset 2.
					sendBuff[index++] = (byte)(length % 256);
					sendBuff[index++] = (byte)(length / 256);
					System.arraycopy(caData, 0, sendBuff, 2, length);
					index+=length;
					frameIndex+=index;
				}

			}
			break;
		}
		case 17: {
			// R4 is generated only when absent, so repeating function 17 resends the same value.
			// Function 18 needs that same R4 to compute the external authentication.
			if(stData.getR4()==null || stData.getR4().isEmpty()) {
				String random16=HexDump.toHexRString(random8()).toString()+HexDump.toHexRString(random8()).toString();
				stData.setR4(new String(random16));
			}
			log.debug("下行F17内部认证 终端地址为:[{}]",to.getTmnlAssetNo());
			byte[] r4 = HexDump.hexStringToBByteArray(stData.getR4());
			System.arraycopy(r4, 0, sendBuff, 0, r4.length);
			frameIndex+=r4.length;
			break;
		}
		case 18: {
			log.debug("下行F18外部认证 终端地址为:[{}]",to.getTmnlAssetNo());
			String ver = String.format("%02d", stData.getSecretKeyVer());
			// 输出：服务器与终端之间双向认证过程中，具体的针对数据终端随机数计算出的密文（被TEK加密）
			StringBuffer ER5=new StringBuffer();
			// 输入：密钥版本，芯片序列号，随机数，被TEK加密的随机数，服务器与终端之间双向认证过程中，具体的被TEK加密的服务器随机数。
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_ExternalAuth(
					ver,//密钥版本
					HexDump.toHexRString(stData.getChipSerialNo()).toString(),//芯片序列号
					stData.getR4(),//主站随机数(将参数R4传入进行运算)
					HexDump.toHexRString(stData.getEks4()).toString(),//被TEK加密的随机数
					HexDump.toHexRString(stData.getR5()).toString(),//被TEK加密的服务器随机数
					ER5//加密后的终端随机数
				);	

			if(stationNo!=0){
				break;
			}else{
				byte[] er5 = HexDump.hexStringToBByteArray(ER5.toString());
				int index= 0;
				index+=er5.length;
				frameIndex+=index;
				System.arraycopy(er5, 0, sendBuff, 0, er5.length);
			}
			break;
		}
		case 19: {
			log.info("下行F19状态切换 终端地址为:[{}]",to.getTmnlAssetNo());
			StringBuffer OutER6=new StringBuffer();
			StringBuffer OutMaa=new StringBuffer();
			String ver = String.format("%02d", stData.getSecretKeyVer()&0xff);
			// The chip-status flag selects the switch mode. True sends mode "00" with a leading
			// 0x01 byte, and false sends mode "01" with a leading 0x00 byte.
			boolean certState=to.isSetChipStatus();
			int index=0;
			if(certState) {
				log.debug("切换终端[{}]芯片状态到测试证书",to.getTmnlAssetNo());
				int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_CertificateStateChange(
						ver,//密钥版本
						HexDump.toHexRString(stData.getChipSerialNo()).toString(),//芯片序列号
						"00",//正式测试切换方式
						HexDump.toHexRString(stData.getR6()).toString(),//终端随机数(限定读取16字节)
						OutER6,//密文随机数
						OutMaa//切换校验码
					);
				if(stationNo!=0){
					break;
				}else{
					sendBuff[index++] = (byte)0x01;
				}
			}else {
				log.debug("切换终端[{}]芯片状态到正式证书",to.getTmnlAssetNo());
				int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_CertificateStateChange(
						ver,//密钥版本
						HexDump.toHexRString(stData.getChipSerialNo()).toString(),//芯片序列号
						"01",//正式测试切换方式
						HexDump.toHexRString(stData.getR6()).toString(),//终端随机数(限定读取16字节)
						OutER6,//密文随机数
						OutMaa//切换校验码
					);
				if(stationNo!=0){
					break;
				}else{
					sendBuff[index++] = (byte)0x00; // 切换方式
				}
			}
			// The copies here use fixed sizes, so the encryptor must return at least 16 bytes of
			// ER6 and 4 bytes of MAC. The result length is 1 + 16 + 4 = 21 when the outputs are
			// exactly that size.
			byte[] er6 = HexDump.hexStringToBByteArray(OutER6.toString());
			System.arraycopy(er6, 0, sendBuff, 1, 16);
			index+=er6.length; // 密文随机数长度
			byte[] maa = HexDump.hexStringToBByteArray(OutMaa.toString());
			System.arraycopy(maa, 0, sendBuff, 17, 4);
			index+=maa.length; // 切换校验码长度
			frameIndex+=index;
			break;
		}
		case 20: {
			log.debug("下行置离线计数器 终端地址为:[{}]",to.getTmnlAssetNo());
			String ver = String.format("%02d", stData.getSecretKeyVer()&0xff);
			String chipSerialNo = HexDump.toHexRString(stData.getChipSerialNo()).toString();
			String tek=stData.getTEK();
			String tck=stData.getTCK();
			String siv=stData.getSIV();
			String sessionR3=stData.getSessionR3();
			StringBuffer OutEncCounter=new StringBuffer();
			// Every call sends the fixed counter value "FF010000" to the encryptor. The result is
			// encrypted with the session keys and session R3 from the completed negotiation.
			int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SetOfflineCounter(
				ver,	//密钥版本
				chipSerialNo,	//芯片序列号
				tek,	//终端加密密钥
				tck,	//终端完整性校验密钥
				siv,	//初始矢量
				sessionR3,	//会话协商后矢量
				"FF010000",	//主站最新离线计数器
				OutEncCounter	//加密后的离线计数器
				);	

			if(stationNo!=0){
				break;
			}else{
				byte[] encCounter = HexDump.hexStringToBByteArray(OutEncCounter.toString());
				System.arraycopy(encCounter, 0, sendBuff, frameIndex, encCounter.length);
				frameIndex+=encCounter.length;
			}
			break;
		}
		default:
			break;
		}
		// Only the first frameIndex bytes of the 10240-byte working buffer are returned.
		byte[] retBuff = null;
		retBuff = new byte[frameIndex];
		System.arraycopy(sendBuff, 0, retBuff, 0, frameIndex);
		return retBuff;
	}

	/**
	 * Stores the fields of a terminal reply in STTmpData for the next build step. It returns false
	 * on a short version reply, on an encryptor rejection, or on any exception. Any exception,
	 * including reading past the end of a truncated buffer, is logged and turned into false.
	 * Functions it does not handle return true without reading the data.
	 */
	public boolean parseKeyNegotiation(int funNo , byte[] dataBuff ,TerminalObject to) {
		try {
			STTmpData stData=to.stVariable.getStData();
			if(stData==null) {
				to.stVariable.setStData( new STTmpData());
				stData=to.stVariable.getStData();
			}
			int index =0;
			switch (funNo) {
			case 11:
				log.info("上行终端版本信息 终端地址为:[{}]",to.getTmnlAssetNo());
				// 37 bytes are the minimum reply: 8 bytes chip serial, 16 bytes certificate
				// serial, 4 bytes counter, 1 byte key version and 8 bytes ESAM version.
				if(dataBuff.length>=37) {
					log.debug("终端版本信息返回--------");
					byte[] chipSerialNo = new byte[8];
					System.arraycopy(dataBuff, index, chipSerialNo, 0, 8);
					stData.setChipSerialNo(chipSerialNo);
					index=index+8;

					byte[] cerifSerialNo = new byte[16];
					System.arraycopy(dataBuff, index, cerifSerialNo, 0, 16);
					stData.setCerifSerialNo(cerifSerialNo);
					index=index+16;

					byte[] countMachine = new byte[4];
					System.arraycopy(dataBuff, index, countMachine, 0, 4);
					// The 4 counter bytes are turned into a hex string and parsed in base 16 into
					// a long, so even 0xFFFFFFFF fits without going negative.
					stData.setCountMachine(Long.parseLong(HexDump.toHexRString(countMachine).toString(), 16));
					index=index+4;

					byte chipStatus = dataBuff[index];
					stData.setSecretKeyVer(chipStatus);
					index++;

					byte[] esamVar = new byte[8];
					System.arraycopy(dataBuff, index, esamVar, 0, 8);
					stData.setEsamVer(esamVar);
					index=index+8;

					boolean isTestESAM = false;
					// ESAM无效设置为"未开启加密"
					if(HexDump.toHexRString(stData.getEsamVer()).toString().equals("0000000000000000")) {
						to.setNeedPwd(false);
						to.stVariable.setStStep(STPublicConstant.MAC_VERIFY);
						isTestESAM = true;
					}
					if(shareGlobalObjVar.isEsamInRedis()){
						// 加密卡信息放入redis缓存
						esamRedisService = (EsamRedisService) SpringContextUtil.getBean("esamRedisService", esamRedisService);
						TmnlESAM tmnlESAM = esamRedisService.get(to);
						tmnlESAM.setChipSerialNo(stData.getChipSerialNo());
						tmnlESAM.setCerifSerialNo(stData.getCerifSerialNo());
						tmnlESAM.setCountMachine(stData.getCountMachine());
						tmnlESAM.setSecretKeyVer(stData.getSecretKeyVer());
						tmnlESAM.setEsamVer(stData.getEsamVer());
						if(isTestESAM){
							tmnlESAM.setFinish(true);
							tmnlESAM.setStartESAM(false);
						}
						esamRedisService.save(to,tmnlESAM);
					}
					return true;
				}else {
					log.error("-------------终端版本信息返回异常,地址是[{}]",to.getTerminalAllAddr());
					return false;
				}
			case 12:
				log.debug("上行会话初始化/恢复 终端地址为:[{}]",to.getTmnlAssetNo());
				// Bytes 0 and 1 hold the data length, low byte first. Byte 3 equal to 1 marks a
				// recovery reply, and the fields start at offset 4.
				int dataLen=(dataBuff[0]&0xff)+(((dataBuff[1]&0xff)<<8));
				index=4;
				boolean backRecovery = dataBuff[3] == 1;
				stData.setBackRecovery(backRecovery);
				log.debug("终端[{}]置完成密钥状态为否",to.getTerminalAllAddr());
				// The session is marked unfinished until a recovery is verified below, or until
				// function 13's reply is verified.
				stData.setFinish(false);
				if(backRecovery==false) {
					byte[] crlSerialNo = new byte[16];
					System.arraycopy(dataBuff, index, crlSerialNo, 0, 16);
					index=index+16;
					stData.setCrlSerialNo(crlSerialNo);
					byte[] stationCertSerialNo = new byte[16];
					System.arraycopy(dataBuff, index, stationCertSerialNo, 0, 16);
					index=index+16;
					stData.setStationCertSerialNo(stationCertSerialNo);

					// The certificate length is what remains after three 16-byte fields, the
					// 64-byte signature and 2 more bytes. For dataLen 400 the certificate is 286
					// bytes at offsets 36 to 321, eks2 is at 322 to 337, and sign2 is at 338 to
					// 401.
					byte tmnlCert[] = new byte[dataLen-16-16-16-64-2];
					System.arraycopy(dataBuff, index, tmnlCert, 0, tmnlCert.length);
					index+=tmnlCert.length;
					stData.setTmnlCert(tmnlCert);
				}
				byte[] eks2 = new byte[16];
				System.arraycopy(dataBuff, index, eks2, 0, 16);
				index=index+16;
				stData.setEks2(eks2);

				byte sign2[] = new byte[64];
				System.arraycopy(dataBuff, index, sign2, 0, 64);
				index+=64;
				stData.setSign2(sign2);
				// A recovery reply ends with a 4-byte MAC. Verifying it with the stored R1 and M1
				// restores the session keys without a new negotiation, and the session time is
				// reset to now.
				if(backRecovery) {
					byte mac3[] = new byte[4];
					System.arraycopy(dataBuff, index, mac3, 0, 4);
					index=index+4;
					stData.setMac3(mac3);

					String m1=stData.getM1();
					String eks2Str=HexDump.toHexRString(stData.getEks2()).toString();
					String r3=HexDump.toHexRString(stData.getR3()).toString();
					String mac3Str=HexDump.toHexRString(stData.getMac3()).toString();
					StringBuffer OutSMK=new StringBuffer();
					StringBuffer OutSEK=new StringBuffer();
					StringBuffer OutSCK=new StringBuffer();
					StringBuffer OutSIV=new StringBuffer();
					StringBuffer OutTMK=new StringBuffer();
					StringBuffer OutTEK=new StringBuffer();
					StringBuffer OutTCK=new StringBuffer();
					StringBuffer OutSessionR3=new StringBuffer();
					String ver = String.format("%02d", stData.getSecretKeyVer()&0xff);
					String chipSerialNo = HexDump.toHexRString(stData.getChipSerialNo()).toString();
					int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SessionRecoveryVerify(
						ver,	//密钥版本
						chipSerialNo,	//芯片序列号
						"01",	//证书模式
						"01",	//第二级密钥体制
						stData.getR1(),	//终端随机数
						m1,	//M1值
						eks2Str,	//加密的随机数
						r3,	//随机数
						mac3Str,	//密文校验码
						OutSMK,	//会话管理主密钥
						OutSEK,	//安全管理主密钥
						OutSCK,	//会话完整性校验密钥
						OutSIV,	//会话初始向量
						OutTMK,	//终端主密钥
						OutTEK,	//终端加密主密钥
						OutTCK,	//终端完整性校验密钥
						OutSessionR3	//会话恢复后矢量
					);	

					if(stationNo!=0){
						return false;
					}else{
						stData.setSessionR3(OutSessionR3.toString());
						stData.setTCK(OutTCK.toString());
						stData.setTEK(OutTEK.toString());
						stData.setSIV(OutSIV.toString());
						stData.setTMK(OutTMK.toString());
						stData.setFinish(true);
						stData.setSessionInitTime(LocalDateTime.now());
					}
				}
				// Only a recovery reply updates Redis here. A full initialisation is saved after
				// function 13's reply is verified.
				if(shareGlobalObjVar.isEsamInRedis() && backRecovery){
					// 加密卡信息放入redis缓存
					esamRedisService = (EsamRedisService) SpringContextUtil.getBean("esamRedisService", esamRedisService);
					TmnlESAM tmnlESAM = esamRedisService.get(to);
					tmnlESAM.setSessionR3(stData.getSessionR3());
					tmnlESAM.setTCK(stData.getTCK());
					tmnlESAM.setSessionInitTime(stData.getSessionInitTime());
					tmnlESAM.setFinish(stData.isFinish());
					esamRedisService.save(to,tmnlESAM);
				}
				break;
			case 13:
				log.debug("上行会话协商 终端地址为:[{}]",to.getTmnlAssetNo());
				// This reply has no length header: R3 takes bytes 0 to 15 and MAC3 takes bytes 16
				// to 19.
				byte r3[] = new byte[16];
				System.arraycopy(dataBuff, index, r3, 0, 16);
				index=index+16;
				stData.setR3(r3);
				byte mac3[] = new byte[4];
				System.arraycopy(dataBuff, index, mac3, 0, 4);
				index=index+4;
				stData.setMac3(mac3);

				String tck=stData.getTCK();
				String siv=stData.getSIV();
				StringBuffer OutSessionR3=new StringBuffer();
				int stationNo = shareGlobalObjVar.getEncryptor().Terminal_Formal_SessionConsultVerify(
					tck,	//终端完整性校验密钥
					siv,	//初始矢量
					HexDump.toHexRString(r3).toString(),	//随机数
					HexDump.toHexRString(mac3).toString(),	//密文校验码
					OutSessionR3	//OutSessionR3
				);	

				// On success, the session start time set here begins the validity window that
				// buildSmartTmnlTask and function 12 check later.
				if(stationNo!=0){
					return false;
				}else{
					stData.setSessionR3(OutSessionR3.toString());
					stData.setSessionInitTime(LocalDateTime.now());
					stData.setFinish(true);
				}
				if(shareGlobalObjVar.isEsamInRedis()){
					// 加密卡信息放入redis缓存
					esamRedisService = (EsamRedisService) SpringContextUtil.getBean("esamRedisService", esamRedisService);
					TmnlESAM tmnlESAM = esamRedisService.get(to);
					tmnlESAM.setSessionR3(stData.getSessionR3());
					tmnlESAM.setSessionInitTime(stData.getSessionInitTime());
					tmnlESAM.setFinish(stData.isFinish());
					esamRedisService.save(to,tmnlESAM);
				}
				break;
			case 17:
				log.debug("上行F17内部认证 终端地址为:[{}]",to.getTmnlAssetNo());
				// Two 16-byte values are stored, the encrypted R4 at bytes 0 to 15 and R5 at bytes
				// 16 to 31. Function 18's build passes both to the encryptor.
				byte[] eksR4=new byte[16];
				System.arraycopy(dataBuff, index, eksR4, 0, 16);
				stData.setEks4(eksR4);
				index+=16;

				byte R5[] = new byte[16];
				System.arraycopy(dataBuff, index, R5, 0, 16);
				index+=16;
				stData.setR5(R5);
				return true;
			case 18:
				log.debug("上行F18外部认证 终端地址为:[{}]",to.getTmnlAssetNo());
				// The 16-byte R6 is stored for the status switch in function 19.
				byte[] R6=new byte[16];
				System.arraycopy(dataBuff, index, R6, 0, 16);
				stData.setR6(R6);
				return true;
			default:
				return true;
			}

		} catch (Exception e) {
			log.error("", e);
			return false;
		}

		return true;
	}

	/**
	 * Returns the prefix of the characters up to the first one that is not a hex digit. Letters
	 * match in either case, but the returned text keeps its original case. For example, "1A2b\0\0"
	 * gives "1A2b", and input that is all hex is returned whole.
	 */
	public String delUnHexData(char[] dataOut) {
		String tmpStr=new String(dataOut).toString();
		int pos=0;
		StringBuffer sb=new StringBuffer();
		pos=sb.indexOf(String.valueOf('\0'));
		if(pos<=0) {
			// 截掉第一个非十六进制字符及其后内容
			for(pos=0;pos<tmpStr.length();pos++) {
				char c=tmpStr.toUpperCase().charAt(pos);
				if((c >='0'&& c<='9') || (c=='A' || c=='B' || c=='C' || c=='D' || c=='E' || c=='F')) {

				}else {
					tmpStr=tmpStr.substring(0,pos);
					return tmpStr;
				}
			}
		}else {
			tmpStr=tmpStr.substring(0,pos);
		}
		return tmpStr;
	}

	/**
	 * Returns 8 bytes from a new SecureRandom. Callers join two results into a 16-byte,
	 * 32-hex-character random number.
	 */
	public static byte[] random8() {
		byte[] buff = new byte[8];
		SecureRandom rnd = new SecureRandom();
		for (int i = 0; i < 8; i++) {
			buff[i] = (byte)rnd.nextInt(255);
		}
        return buff;
	}

}
