/*
 * Turns upstream terminal frames into TaskResultObject lists: each receive method reads header
 * bits from byte 13 and the DT bytes at offsets 16–17 of packetBuff, builds a Response stamped
 * with the task's id, address, asset number and function code, and sometimes appends a confirm
 * frame or a follow-up downlink. State lives outside the class in the ShareGlobalObj singleton:
 * the TerminalObject per address, with its stVariable key-session step, need-password flag and
 * list of MeterInfo commands, and the per-terminal task queue, whose head is only peeked here to
 * decide what a reply means. Forwarded meter replies go through receiveDataForwardingData, which
 * either handles an embedded object-oriented frame (security, connect and report APDUs) or drives
 * a numbered step machine. In that step machine, changeStep must read the current meter before
 * removeCurrentMeter drops it. chgStStep advances the key-session state that confirm,
 * key-negotiation and forwarding replies share.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.encrypt.STTmpData;
import com.evmeren.encrypt.SmartMeterOOP;
import com.evmeren.encrypt.SmartTerminal;
import com.evmeren.encrypt.SmartTerminalOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import com.evmeren.protocol.Dl698OOP.Dl698OOPConvert;
import com.evmeren.protocol.Dl698OOP.Dl698OOPSendPacket;
import com.evmeren.protocol.Dl698OOP.Dl698OOPTransParent;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionResponse;
import com.evmeren.protocol.dl698oop.apdu.ActionResponseNormal;
import com.evmeren.protocol.dl698oop.apdu.ConnectResponse;
import com.evmeren.protocol.dl698oop.apdu.GetResponse;
import com.evmeren.protocol.dl698oop.apdu.GetResponseNext;
import com.evmeren.protocol.dl698oop.apdu.ReportNotification;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationTransData;
import com.evmeren.protocol.dl698oop.apdu.SecurityResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponseNormal;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DAR;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectResponseInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.protocol.dl698oop.result.MsgData;
import com.evmeren.protocolBase.AsduConverter;
import com.evmeren.qmy.esam.EsamRedisService;
import com.evmeren.qmy.esam.TmnlESAM;
import com.evmeren.qmy.util.SpringContextUtil;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-frame state of its own beyond helper objects created per instance; everything that
 * must survive between frames lives on the global TerminalObject and task queue, so two instances
 * handling the same terminal see the same session and meter state.
 */
public class Dl698ReceivePacket_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698ReceivePacket_13.class);

	/**
	 * Derives Fn values from the DT bytes and converts generic frames into Response objects; it is
	 * also passed into the builders used by buildControlOrSetReport.
	 */
	private AsduConverter asduConver = new AsduConverter();
	/**
	 * Builds the confirm frames appended to several replies and the forwarding downlinks for the
	 * 645-style step path.
	 */
	private Dl698SendPacket_13 sendPacket = new Dl698SendPacket_13();
	/**
	 * Assembles failure results and parses the forwarded-meter replies for each step;
	 * receiveDataForwardingData relies on it throughout.
	 */
	private Dl698TransParent_13 transParent = new Dl698TransParent_13();
	/**
	 * Per-class data explainers: exC1 feeds receiveAClassData, exC2 receiveBClassData, exC3
	 * receiveCClassData and exC4 receiveDClassData.
	 */
	private Dl698ExC1Data_13 exC1 = new Dl698ExC1Data_13();
	private Dl698ExC2Data_13 exC2 = new Dl698ExC2Data_13();
	private Dl698ExC3Data_13 exC3 = new Dl698ExC3Data_13();
	private Dl698ExC4Data_13 exC4 = new Dl698ExC4Data_13();

	/**
	 * Object-oriented frame helpers: sendPacketOOP wraps follow-up requests in security requests
	 * and sends report confirms, convert turns report notifications into Response objects, and
	 * smartTmnlOOP produces the ciphered APDU through getCipherData before such wrapping.
	 */
	private Dl698OOPSendPacket sendPacketOOP = new Dl698OOPSendPacket();
	private Dl698OOPConvert convert = new Dl698OOPConvert();
	private SmartTerminalOOP smartTmnlOOP = new SmartTerminalOOP();
	/**
	 * Parses key-negotiation replies into the terminal's STTmpData inside receiveKeyNegotiation.
	 */
	private SmartTerminal st = new SmartTerminal();

	/**
	 * Injected ESAM cache service; receiveQueryparametersData re-fetches it through
	 * SpringContextUtil before each use rather than relying on this field alone.
	 */
	@Autowired
	private EsamRedisService esamRedisService;
	
	/**
	 * Four-byte data identifiers returned by Init_DataFlag, keyed by the first ';'-separated field
	 * of a meter note. The arrays are static and handed out as they are, so a caller that wrote
	 * into one would change it for every later command.
	 */
	private static final byte[] dataflag07 = new byte[] { 0x08,0x01,0x00,0x04 };
	private static final byte[] dataflag08 = new byte[] { 0x06,0x03,0x00,0x04 };
	private static final byte[] dataflag09 = new byte[] { 0x07,0x03,0x00,0x04 };
	private static final byte[] dataflag10 = new byte[] { 0x0E,0x04,0x00,0x04 };	
	private static final byte[] dataflag11 = new byte[] { 0x01,0x10,0x00,0x04 };
	private static final byte[] dataflag12 = new byte[] { 0x02,0x10,0x00,0x04 };
	private static final byte[] dataflagCLASS1ONE1 = new byte[] { 0x01,0x01,0x05,0x04 };
	private static final byte[] dataflagCLASS1ONE2 = new byte[] { 0x02,0x01,0x05,0x04 };
	private static final byte[] dataflagCLASS1ONE3 = new byte[] { 0x03,0x01,0x05,0x04 };
	private static final byte[] dataflagCLASS1ONE4 = new byte[] { 0x04,0x01,0x05,0x04 };
	private static final byte[] dataflagCLASS1TWO1 = new byte[] { 0x01,0x02,0x05,0x04 };
	private static final byte[] dataflagCLASS1TWO2 = new byte[] { 0x02,0x02,0x05,0x04 };
	private static final byte[] dataflagCLASS1TWO3 = new byte[] { 0x03,0x02,0x05,0x04 };
	private static final byte[] dataflagCLASS1TWO4 = new byte[] { 0x04,0x02,0x05,0x04 };
	
	/**
	 * Identifiers for the numeric note keys 201 to 216.
	 */
	private static final byte[] dataflag201 = new byte[] { 0x06,0x01,0x00,0x04 };
	private static final byte[] dataflag202 = new byte[] { 0x07,0x01,0x00,0x04 };
	private static final byte[] dataflag203 = new byte[] { 0x09,0x01,0x00,0x04 };
	private static final byte[] dataflag204 = new byte[] { 0x01,0x02,0x00,0x04 };
	private static final byte[] dataflag205 = new byte[] { 0x02,0x02,0x00,0x04 };
	private static final byte[] dataflag206 = new byte[] { 0x03,0x02,0x00,0x04 };
	private static final byte[] dataflag207 = new byte[] { 0x04,0x02,0x00,0x04 };
	private static final byte[] dataflag208 = new byte[] { 0x05,0x02,0x00,0x04 };
	private static final byte[] dataflag209 = new byte[] { 0x07,0x02,0x00,0x04 };
	private static final byte[] dataflag210 = new byte[] { 0x01,0x08,0x00,0x04 };
	private static final byte[] dataflag211 = new byte[] { 0x02,0x08,0x00,0x04 };
	private static final byte[] dataflag212 = new byte[] { 0x01,0x0B,0x00,0x04 };
	private static final byte[] dataflag213 = new byte[] { 0x02,0x0B,0x00,0x04 };
	private static final byte[] dataflag214 = new byte[] { 0x03,0x0B,0x00,0x04 };
	private static final byte[] dataflag215 = new byte[] { 0x04,0x10,0x00,0x04 };
	private static final byte[] dataflag216 = new byte[] { 0x05,0x10,0x00,0x04 };
	/**
	 * Identifiers for the CLASS2ONE* tariff keys.
	 */
	private static final byte[] dataflagCLASS2ONETZDATA  = new byte[] { 0x00,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETZTDATA = new byte[] { 0x01,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA2 = new byte[] { 0x02,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA3 = new byte[] { 0x03,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA4 = new byte[] { 0x04,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA5 = new byte[] { 0x05,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA6 = new byte[] { 0x06,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA7 = new byte[] { 0x07,0x00,0x01,0x04 };
	private static final byte[] dataflagCLASS2ONETPRDTDATA8 = new byte[] { 0x08,0x00,0x01,0x04 };
	
	/**
	 * Identifiers for the CLASS2TWO* keys, parallel to the CLASS2ONE* set.
	 */
	private static final byte[] dataflagCLASS2TWOTZDATA  = new byte[] { 0x00,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTZTDATA = new byte[] { 0x01,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA2 = new byte[] { 0x02,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA3 = new byte[] { 0x03,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA4 = new byte[] { 0x04,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA5 = new byte[] { 0x05,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA6 = new byte[] { 0x06,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA7 = new byte[] { 0x07,0x00,0x02,0x04 };
	private static final byte[] dataflagCLASS2TWOTPRDTDATA8 = new byte[] { 0x08,0x00,0x02,0x04 };
	
	/**
	 * Identifiers for the CLASS2PHANDTP01 to 12 keys.
	 */
	private static final byte[] dataflagCLASS2PHANDTP01 = new byte[] { 0x01,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP02 = new byte[] { 0x02,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP03 = new byte[] { 0x03,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP04 = new byte[] { 0x04,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP05 = new byte[] { 0x05,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP06 = new byte[] { 0x06,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP07 = new byte[] { 0x07,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP08 = new byte[] { 0x08,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP09 = new byte[] { 0x09,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP10 = new byte[] { 0x0A,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP11 = new byte[] { 0x0B,0x00,0x03,0x04 };
	private static final byte[] dataflagCLASS2PHANDTP12 = new byte[] { 0x0C,0x00,0x03,0x04 };
	/**
	 * Identifiers for the CLASS2ONE and CLASS2TWO V and F keys, eight of each.
	 */
	private static final byte[] dataflagCLASS2ONEV1 = new byte[] { 0x01,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV2 = new byte[] { 0x02,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV3 = new byte[] { 0x03,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV4 = new byte[] { 0x04,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV5 = new byte[] { 0x05,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV6 = new byte[] { 0x06,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV7 = new byte[] { 0x07,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEV8 = new byte[] { 0x08,0x00,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF1 = new byte[] { 0x01,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF2 = new byte[] { 0x02,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF3 = new byte[] { 0x03,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF4 = new byte[] { 0x04,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF5 = new byte[] { 0x05,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF6 = new byte[] { 0x06,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF7 = new byte[] { 0x07,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2ONEF8 = new byte[] { 0x08,0x01,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV1 = new byte[] { 0x01,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV2 = new byte[] { 0x02,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV3 = new byte[] { 0x03,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV4 = new byte[] { 0x04,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV5 = new byte[] { 0x05,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV6 = new byte[] { 0x06,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV7 = new byte[] { 0x07,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOV8 = new byte[] { 0x08,0x02,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF1 = new byte[] { 0x01,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF2 = new byte[] { 0x02,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF3 = new byte[] { 0x03,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF4 = new byte[] { 0x04,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF5 = new byte[] { 0x05,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF6 = new byte[] { 0x06,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF7 = new byte[] { 0x07,0x03,0x06,0x04 };
	private static final byte[] dataflagCLASS2TWOF8 = new byte[] { 0x08,0x03,0x06,0x04 };
	
	/**
	 * Process-wide singleton holding terminal parameters, task queues, task info and
	 * measuring-point lookups; every instance of this class shares it.
	 */
	private static ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	
	/**
	 * Handles a confirm/deny frame. The Fn taken from the DT bytes selects the outcome: 1 all
	 * confirmed, 2 all denied, 3 confirmed or denied per data unit, 4 hardware security error; 2
	 * to 4 also set isDel. Because the frame carries no data area, the side effects depend on the
	 * task waiting at the head of the terminal's queue. A single completed Response wrapped in a
	 * one-element list is returned.
	 */
	public ArrayList<TaskResultObject> receiveConfirmData(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 确认∕否认报文数据处理(AFN=00H)");
		ArrayList<TaskResultObject> retObjList = null;
		
		// DT1 and DT2 sit at fixed offsets 16 and 17, so packetBuff must hold at least 18 bytes;
		// getFnVal turns them into a list whose first element is the Fn tested below.
		byte tmpDt1 = packetBuff[16];
		byte tmpDt2 = packetBuff[17];
		
		String terminalStr = taskObj.getTermTask().getTerminalAddr();
		// Looked up without a null check; the branches below dereference it whenever the queue
		// head exists or the function code is 6.
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalStr);
		
		// Set for every outcome except a full confirm; combined with the queue head further down,
		// it empties the terminal's meter list.
		boolean isDel = false;
		ArrayList<Short> fnVal = asduConver.getFnVal(tmpDt1, tmpDt2);
		if (fnVal.get(0) == 1) {
			log.debug(new StringBuilder("收到全部确认报文:终端地址:").append(taskObj.getTermTask().getTerminalAddr()).append("终端资产号:").append(taskObj.getTermTask().getTmnlAssetNo()).toString());
		} else if (fnVal.get(0) == 2) {
			log.debug(new StringBuilder("收到全部否认报文:终端地址:").append(taskObj.getTermTask().getTerminalAddr()).append("终端资产号:").append(taskObj.getTermTask().getTmnlAssetNo()).toString());
			isDel = true;
		} else if (fnVal.get(0) == 3) {
			log.debug(new StringBuilder("收到按数据单元标识确认和否认报文:终端地址:").append(taskObj.getTermTask().getTerminalAddr()).append("终端资产号:").append(taskObj.getTermTask().getTmnlAssetNo()).toString());
			isDel = true;
		}else if (fnVal.get(0) == 4) {
			log.debug(new StringBuilder("收到硬件安全认证错误应答报文:").append(HexDump.toHexString(packetBuff).toString()).append("终端资产号:").append(taskObj.getTermTask().getTmnlAssetNo()).toString());
			isDel = true;
		}

		Response resPara = new Response();
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());// AFN00
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// 设置任务PN列表信息
		resPara.setNote(new StringBuilder("step:").append(taskObj.getStep()).toString());
		// Copies the task's PN list onto the reply only when it is non-empty; later branches may
		// replace these items.
		TermTaskInfoLocal termTask = taskObj.getTermTask();
		if (termTask != null) {
			List<ResponseItem> pns = termTask.getPns();
			if (pns != null && pns.size() > 0)
				resPara.setResponseItems(pns);
		}

		// Maps Fn to the reply's error code; an Fn outside 1 to 4 leaves the error code as
		// Response created it.
		if (fnVal.get(0) == 1)
			resPara.setErrorCode(ErrorCode.AckAnswer);
		else if (fnVal.get(0) == 2)
			resPara.setErrorCode(ErrorCode.NakAnswer);
		else if (fnVal.get(0) == 3)
			resPara.setErrorCode(ErrorCode.PartAckAnswer);
		else if (fnVal.get(0) == 4)
			resPara.setErrorCode(ErrorCode.ST_SAFE_ERR);// 硬件安全认证错误应答

		// 由于确认否认报文中无数据区信息，必须根据上次下发命令判断是否为成功或失败信息
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		// Peeks without removing, so the head task stays queued; a null head only logs and skips
		// the state updates that follow.
		TaskQueueObject o = queue.peek();

		if (o == null) {
			log.error("TaskQueueObject 为空");
		} else {
			log.debug(new StringBuilder("TaskObject.getAfn=").append(o.getTaskAfnType()).toString());
			// Boolean.TRUE.equals treats a null flag as false. With the key enabled, a full
			// confirm advances the key-session step and consumes the head of checkTimeBuffList; if
			// buffers remain, the step is forced back to MAC_VERIFY so the next one gets
			// processed. Any other Fn clears the session through chgStStep with stop set.
			if (Boolean.TRUE.equals(to.getNeedPwd())) {

				if (fnVal.get(0) == 1) {
					chgStStep(to, false);
					STTmpData tmpData = to.stVariable.getStData();
					if (tmpData != null) {
						List<byte[]> tmpList = to.stVariable.getStData().getCheckTimeBuffList();
						if (tmpList != null && tmpList.size() > 0) {
							tmpList.remove(0);
							if (tmpList.size() > 0) {

								to.stVariable.setStStep(STPublicConstant.MAC_VERIFY);

							}
						}
					}

				} else {
					chgStStep(to, true);
				}

			} else {
				// Without the key, a reply to an AFN 16 forwarding task ends the current meter
				// command: the first meter's ID is reported with the error code chosen above,
				// failed meters are pruned, the head meter is removed, and changeStep with error
				// then inspects whatever meter is now first, returning -1 if none remains. The
				// meter list must hold at least one entry here.
				if (16 == o.getTaskAfnType()) {
					to.setMeterNo(null);
					List<MeterInfo> meterInfos = to.getMeterInfos();

					MeterInfo meterInfo = meterInfos.get(0);
					String meterId = String.valueOf(meterInfo.getMeterID());
					resPara.setContinue(false);
					ResponseItem responseItems = new ResponseItem();
					responseItems.setValue(meterId);
					responseItems.setErrorCode((short) resPara.getErrorCode().getId());// 返回结果
					responseItems.setStatus((short) 1);// 实例代表一个事件
					responseItems.setPn((short) 0);
					responseItems.setFn((short) 1);
					List<ResponseItem> itemList = new ArrayList<ResponseItem>();
					itemList.add(responseItems);
					resPara.setResponseItems(itemList);
					transParent.removeMeterInfoForFail(meterInfos);
					removeCurrentMeter(to);
					changeStep(taskObj, true);
				}
			}

			// A denial of an AFN 16 Fn 1 task discards all the terminal's queued meter commands.
			if (isDel && 16 == o.getTaskAfnType() && o.getTaskFnType() == 1) {
				if (to.getMeterInfos() != null)
					to.getMeterInfos().clear();
			}
		}

		log.debug(new StringBuilder("funCode=").append(taskObj.getTermTask().getFuncCode()).toString());
		// Function code 6 replies drive the key-session step directly: a full confirm advances it,
		// anything else clears it, and the reply items become a single item with an empty value.
		// When the step ends at NOT_USED the session is also marked unused.
		if (taskObj.getTermTask().getFuncCode() == 6) {
			ResponseItem item = new ResponseItem();
			if (fnVal.get(0) == 1) {

				chgStStep(to, false);

				item.setValue("");
			} else {
				chgStStep(to, true);
				item.setValue("");
			}

			// compareTo returning 0 means both are the same enum constant.
			if (to.stVariable.getStStep().compareTo(STPublicConstant.NOT_USED) == 0) {

				to.stVariable.setUsed(false);
			}
			List<ResponseItem> itemList = new ArrayList<>();
			itemList.add(item);
			resPara.setResponseItems(itemList);
		}

		// A confirmed AFN 04 task whose task info lists function 5 switches the terminal into
		// key-enabled mode, so later confirms take the key-session branch above.
		if (fnVal.get(0) == 1 && o != null) {
			if (isAfn0405(o)) {

				to.setNeedPwd(true);
				log.info("set 13版密钥open状态 ");

			}
		}

		// Step 2.生成结果对象
		TaskResultObject resultObj = new TaskResultObject();
		// Result type 2 is what the task replies in this class use; the cascaded-terminal report
		// uses 4 instead.
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Advances or resets the terminal's key-session step. An unused session or stop set clears
	 * stVariable entirely. Otherwise QUERY_TMNL_PW_INFO goes to SESSION_RECOV_INIT; an unfinished
	 * SESSION_RECOV_INIT goes to SESSION_CONSULT; SESSION_CONSULT, or a finished
	 * SESSION_RECOV_INIT, goes to OFFLINE_COUNT when the counter is below 500 and to MAC_VERIFY
	 * otherwise; OFFLINE_COUNT goes to MAC_VERIFY; NOT_USED stays; any other step goes to
	 * END_TMNL_13VER.
	 */
	public void chgStStep(TerminalObject termObj, boolean stop) {
		log.debug("终端[{}]转变前Step=[{}]", termObj.getTmnlAssetNo(), termObj.stVariable.getStStep());
		if (!termObj.stVariable.isUsed()) {

			termObj.stVariable.clear();
		} else if (stop) {
			termObj.stVariable.clear();
		} else {
			// Read without a null check; the SESSION_RECOV_INIT and SESSION_CONSULT cases need it
			// set, while the other cases ignore it.
			STTmpData stData = termObj.stVariable.getStData();
			// Starts as NOT_USED so the NOT_USED case, which only breaks, leaves the step
			// unchanged.
			STPublicConstant stConst = STPublicConstant.NOT_USED;
			switch (termObj.stVariable.getStStep()) {
				case NOT_USED:
					break;
				case QUERY_TMNL_PW_INFO:
					stConst = STPublicConstant.SESSION_RECOV_INIT;
					break;
				case SESSION_RECOV_INIT:
					log.debug("终端[{}]置完成密钥状态为[{}]", termObj.getTmnlAssetNo(), stData.isFinish());
					// Example: a finished recovery with countMachine 499 goes to OFFLINE_COUNT and
					// one with 500 to MAC_VERIFY; the same 500 threshold applies after
					// SESSION_CONSULT.
					if (stData.isFinish()) {
						if (stData.getCountMachine() < 500) {
							// 离线
							stConst = STPublicConstant.OFFLINE_COUNT;
						} else {// 在线
							stConst = STPublicConstant.MAC_VERIFY;
						}
					} else {
						stConst = STPublicConstant.SESSION_CONSULT;
					}
					break;
				case SESSION_CONSULT:
					if (stData.getCountMachine() < 500) {

						stConst = STPublicConstant.OFFLINE_COUNT;
					} else {
						stConst = STPublicConstant.MAC_VERIFY;
					}
					break;
				case OFFLINE_COUNT:
					stConst = STPublicConstant.MAC_VERIFY;
					break;
				// Every step not listed, MAC_VERIFY included, ends the terminal's key process.
				default:
					stConst = STPublicConstant.END_TMNL_13VER;
					break;
			}
			termObj.stVariable.setStStep(stConst);
		}
		log.debug("终端[{}]转变后Step=[{}]", termObj.getTmnlAssetNo(), termObj.stVariable.getStStep());
	}

	/**
	 * Answers a link-detection frame by handing its Fn to sendConfirmOrder; the returned list is
	 * that confirm downlink, with no Response describing the frame itself.
	 */
	public ArrayList<TaskResultObject> receiveLinkInterfaceDetectionCommand(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 链路接口检测命令上行报文数据处理(AFN=02H)");
		ArrayList<TaskResultObject> retObjList = null;

		byte tmpDt1 = packetBuff[16];
		byte tmpDt2 = packetBuff[17];

		ArrayList<Short> fnVal = asduConver.getFnVal(tmpDt1, tmpDt2);
		// Step 2.发送确认否认指令
		retObjList = sendPacket.sendConfirmOrder(taskObj, fnVal.get(0));// AFN00

		return retObjList;
	}

	/**
	 * Returns null, so this frame type produces neither a reply nor a result.
	 */
	public ArrayList<TaskResultObject> receiveRelayStationCommand(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 中继站命令上行报文数据处理(AFN=03H)");
		ArrayList<TaskResultObject> retObjList = null;

		return retObjList;
	}

	/**
	 * Acknowledges a parameter-set reply as a completed task without reading packetBuff; the task
	 * fields are copied onto the Response only when the task carries term-task data.
	 */
	public ArrayList<TaskResultObject> receiveSetParaResponse(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 参数设置返回报文数据处理(AFN=04H)");
		ArrayList<TaskResultObject> retObjList = null;

		Response resPara = new Response();
		resPara.setTaskStatus((short) 3);// 任务完成

		String termAddr = "##";
		if (taskObj.getTermTask() != null) {
			resPara.setTaskId(taskObj.getTermTask().getTaskId());
			termAddr = taskObj.getTermTask().getTerminalAddr();
			resPara.setTerminalAddr(termAddr);
			resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
			resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());// AFN04
		}

		// 生成结果对象
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Parses a key-negotiation reply into the terminal's session data and advances its key-session
	 * step. A parse failure clears the session and returns null. For Fn 11 the reply also
	 * publishes the terminal's chip serial, certificate serial, counter, key version and ESAM
	 * version as five items.
	 */
	public ArrayList<TaskResultObject> receiveKeyNegotiation(TaskQueueObject taskObj, byte[] packetBuff) {
		// Step 1.从报文生成数据对象
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);

		// Bit 7 of byte 13 flags a trailing 6-byte time label that must be excluded from the data
		// area.
		boolean isTpv = ((packetBuff[13] & 0x80) == 0x80);// TPV
		byte dt1 = packetBuff[16];
		byte dt2 = packetBuff[17];

		ArrayList<Short> fnVal = asduConver.getFnVal(dt1, dt2);
		int ll = 0;
		if (isTpv)
			ll += 6;

		// The data area runs from offset 18 up to the 2 trailing bytes, minus the time label when
		// present. Example: a 40-byte frame with the flag set copies 40 - 18 - 2 - 6 = 14 bytes.
		byte[] dataBuff = new byte[packetBuff.length - 18 - 2 - ll];
		System.arraycopy(packetBuff, 18, dataBuff, 0, dataBuff.length);

		if (!st.parseKeyNegotiation(fnVal.get(0), dataBuff, to)) {

			to.stVariable.clear();
			return null;
		}
		// Fn 11 or above on a task of type 99 jumps straight to END_TMNL_13VER; every other
		// successful negotiation takes the normal transition in chgStStep.
		if (fnVal.get(0) >= 11) {
			if (taskObj.getTermTask().getTaskType() == 99) {
				to.stVariable.setStStep(STPublicConstant.END_TMNL_13VER);
			} else {
				chgStStep(to, false);
			}
		} else {
			chgStStep(to, false);

		}

		Response resPara = new Response();
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		resPara.setErrorCode(ErrorCode.OK);
		// Codes 6060B001 to 6060B005 tag the five values; the two serials and the ESAM version are
		// rendered with toHexRString, the key version with toHexString and the counter as a
		// decimal string.
		if (fnVal.get(0) == 11) {
			List<ResponseItem> itemList = new ArrayList<ResponseItem>();
			STTmpData stData = to.stVariable.getStData();
			ResponseItem tempItem = new ResponseItem();
			tempItem.setCode("6060B001");
			tempItem.setValue(HexDump.toHexRString(stData.getChipSerialNo()).toString());
			itemList.add(tempItem);

			tempItem = new ResponseItem();
			tempItem.setCode("6060B002");
			tempItem.setValue(HexDump.toHexRString(stData.getCerifSerialNo()).toString());
			itemList.add(tempItem);

			tempItem = new ResponseItem();
			tempItem.setCode("6060B003");
			tempItem.setValue(String.valueOf(stData.getCountMachine()));
			itemList.add(tempItem);

			tempItem = new ResponseItem();
			tempItem.setCode("6060B004");
			tempItem.setValue(HexDump.toHexString(stData.getSecretKeyVer()).toString());
			itemList.add(tempItem);

			tempItem = new ResponseItem();
			tempItem.setCode("6060B005");
			tempItem.setValue(HexDump.toHexRString(stData.getEsamVer()).toString());
			itemList.add(tempItem);
			resPara.setResponseItems(itemList);
		}

		// Step 2.生成结果对象
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Converts an active report from a cascaded terminal with the generic converter; result type 4
	 * marks it as an upstream report rather than a task reply.
	 */
	public ArrayList<TaskResultObject> receiveCascadedTerminalData(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 被级联终端主动上报数据处理(AFN=08H)");
		ArrayList<TaskResultObject> retObjList = null;

		// Step 1.从报文生成数据对象
		TaskResultObject resultObj = new TaskResultObject();
		Response resPara = asduConver.convertBuffToDataObj(taskObj); // AFN08
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(4); // 上行主动告警-数据
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * True only for a function-code 10 task whose front task info lists function key 5 under some
	 * measuring point; the nested loop returns on the first match. Example: pnFuncs {0: {5:
	 * [...]}} gives true, {0: {1: [...]}} gives false.
	 */
	private boolean isAfn0A05(TaskQueueObject taskObj) {
		TaskInfo taskInfo = null;
		if (taskObj.getTermTask().getFuncCode() != 10)
			return false;

		long taskId = taskObj.getTermTask().getTaskId();

		try {
			taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
		} catch (Exception e) {
			log.error("取taskInfo出错", e);
		}

		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();

		for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
			Map<Short, List<Item>> funMap = pointEntry.getValue();
			for (Map.Entry<Short, List<Item>> funEntry : funMap.entrySet()) {
				if (funEntry.getKey() == 5)
					return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isAfn0A05 but for function code 4; receiveConfirmData uses it to switch the
	 * terminal into key-enabled mode.
	 */
	boolean isAfn0405(TaskQueueObject taskObj) {
		TaskInfo taskInfo = null;
		if (taskObj.getTermTask().getFuncCode() != 4)
			return false;

		long taskId = taskObj.getTermTask().getTaskId();

		try {
			taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
		} catch (Exception e) {
			log.error("取taskInfo出错", e);
		}

		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();

		for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
			Map<Short, List<Item>> funMap = pointEntry.getValue();
			for (Map.Entry<Short, List<Item>> funEntry : funMap.entrySet()) {
				if (funEntry.getKey() == 5)
					return true;
			}
		}
		return false;
	}

	/**
	 * Converts a terminal-configuration reply with the generic converter; the result object is not
	 * stamped with a task ID here.
	 */
	public ArrayList<TaskResultObject> receiveTerminalConfigurationData(TaskQueueObject taskObj, byte[] packetBuff) {
		log.debug("--Dl698Protocol 请求终端配置命令上行报文数据处理(AFN=09H)");
		ArrayList<TaskResultObject> retObjList = null;

		// Step 1.从报文生成数据对象
		TaskResultObject resultObj = new TaskResultObject();
		Response resPara = asduConver.convertBuffToDataObj(taskObj);
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Handles a parameter-query reply. When it carries the key-state item, the terminal's
	 * need-password flag is updated and, unless the waiting task is a function-10 Fn 5 set, that
	 * task is re-interpreted and its downlink returned in place of this reply's result. Returns
	 * null when the terminal is unknown or the conversion yields nothing.
	 */
	public ArrayList<TaskResultObject> receiveQueryparametersData(TaskQueueObject taskObj, byte[] packetBuff) {

		ArrayList<TaskResultObject> retObjList = null;

		// Step 1.从报文生成数据对象
		TaskResultObject resultObj = new TaskResultObject();
		Response resPara = asduConver.convertBuffToDataObj(taskObj);
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (to == null) {
			log.error("终端地址:" + taskObj.getTermTask().getTerminalAddr() + "在内存无档案信息");
			return null;
		}
		boolean a05 = false;
		if (resPara != null) {

			// Only the first item whose code is 60405001 or 50405001 is used; the loop breaks
			// after it.
			List<ResponseItem> items = resPara.getResponseItems();
			if (items != null && items.size() > 0) {

				for (int i = 0; i < items.size(); i++) {

					if (items.get(i).getCode().equals("60405001") || items.get(i).getCode().equals("50405001")) {

						a05 = true;
						STTmpData stData = to.stVariable.getStData();
						// Creates the session data on demand so the refresh time below has
						// somewhere to be stored.
						if (stData == null) {

							to.stVariable.setStData(new STTmpData());
							stData = to.stVariable.getStData();

						}
						// A value of 255 enables the key; any other value disables it and records
						// the current time as the session-init time.
						if (items.get(i).getValue().equals("255")) {
							to.setNeedPwd(true);
							log.info("设置终端资产号:[{}] 为13版密钥启用状态", taskObj.getTermTask().getTmnlAssetNo());
						} else {
							to.setNeedPwd(false);
							stData.setSessionInitTime(LocalDateTime.now());

							log.info("设置终端资产号:[{}]为13版密钥关闭状态,刷新召测F5时间", taskObj.getTermTask().getTmnlAssetNo());
						}
						break;
					}
				}

				// Runs whenever the reply had items, even without the key-state item, and mirrors
				// the current need-password flag into the cached TmnlESAM record.
				if (shareGlobalObjVar.isEsamInRedis()) {
					esamRedisService = (EsamRedisService) SpringContextUtil.getBean("esamRedisService", esamRedisService);
					TmnlESAM tmnlESAM = esamRedisService.get(to);
					tmnlESAM.setStartESAM(to.getNeedPwd());
					esamRedisService.save(to, tmnlESAM);
				}
			}

		}
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		TaskQueueObject o = queue.peek();
		if (o != null) {
			// A reply that carried the key-state item acts as a probe: the queue head is rebuilt
			// through a new Dl698Protocol_13, its step is copied onto this task, and that downlink
			// list is returned instead of this reply's result.
			if (a05) {

				if (!isAfn0A05(o)) {// 参数查询不是设置0A05
					ArrayList<TaskResultObject> tmpRet = new Dl698Protocol_13().downTaskInterpret(o);

					taskObj.setStep(o.getStep());
					return tmpRet;
				}
			}
		}

		// Reached when no probe handoff happened; a null conversion leaves the list null.
		if (resPara != null) {
			resultObj.setResultParaObj(resPara);
			resultObj.setResultType(2);
			resultObj.setRetMsgLen(0);
			resultObj.setRetMsgBuf(null);
			// 设置任务ID
			resultObj.setTaskID(taskObj.getTermTask().getTaskId());

			if (retObjList == null)
				retObjList = new ArrayList<TaskResultObject>();
			retObjList.add(resultObj);
		}
		return retObjList;

	}

	/** A类数据上报 */
	public ArrayList<TaskResultObject> receiveAClassData(TaskQueueObject taskObj, byte[] packetBuff) {
		// Explains an A-class data reply through exC1, stamps the task fields, and returns the
		// result followed, when the frame asks for it, by one confirm downlink.
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;

		// Step 1.从报文生成数据对象
		Response resPara = exC1.explainData(taskObj);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// Bits 5 and 6 of byte 13 form fi, and only its low bit is tested: clear means more frames
		// follow. Example: byte 0x40 gives fi 2, so continue is true; 0x60 gives fi 3, so continue
		// is false.
		byte fi = (byte) ((packetBuff[13] >> 5) & 0x03);
		if ((fi & 1) != 1) {
			resPara.setContinue(true);
		} else {
			resPara.setContinue(false);
		}
		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		// 3. 发送确认否认指令
		boolean confirmFlag = false;
		// Bit 4 of byte 13 requests a confirm. One is appended only when the explainer produced
		// data rows and sendConfirmOrder returned exactly one result.
		byte con = (byte) ((packetBuff[13] & 0x10) >> 4);
		if (con == 1)
			confirmFlag = true;

		if (confirmFlag && (resPara.getDbDatas() != null && resPara.getDbDatas().size() > 0)) {

			ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendConfirmOrder(taskObj, (short) 1);
			if (tmpTaskResultObjs != null) {
				if (tmpTaskResultObjs.size() == 1) {
					TaskResultObject t = tmpTaskResultObjs.get(0);
					if (t != null) {
						retObjList.add(t);
					}
				}
			}
		}

		return retObjList;
	}

	/**
	 * Explains a B-class reply through exC2 and returns null for an unknown terminal. The Response
	 * is tied to the task only when the queue head is a function-13 task; otherwise its task ID is
	 * -1, while the result object still carries the task's ID.
	 */
	public ArrayList<TaskResultObject> receiveBClassData(TaskQueueObject taskObj, byte[] packetBuff) {
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		boolean confirmFlag = false;
		if (tmpTermObj == null)
			return null;

		byte con = (byte) ((packetBuff[13] & 0x10) >> 4);
		if (con == 1)// 确认/否认为1
			confirmFlag = true;

		// The low nibble of byte 13 is saved on the terminal before any confirm is assembled
		// below. Example: 0x1B gives RSEQ 11 and CON 1.
		byte rseq = (byte) (packetBuff[13] & 0x0f);

		tmpTermObj.setTerminalRSEQ(rseq);
		// Step 1.从报文生成数据对象
		Response resPara = exC2.explainData(taskObj);

		// 队首任务不是本类召测时，不关联任务ID
		int afnNo = -1;
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		if (queue != null) {
			TaskQueueObject o = queue.peek();
			if (o != null)
				afnNo = o.getTermTask().getFuncCode();
		}

		if (afnNo != 13) {
			resPara.setTaskId(-1);
		} else {
			resPara.setTaskId(taskObj.getTermTask().getTaskId());
		}
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		// 3. 发送确认否认指令
		if (confirmFlag && (resPara.getDbDatas() != null && resPara.getDbDatas().size() > 0)) {
			// Confirm only when requested and data rows were produced, as in receiveAClassData.
			ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendConfirmOrder(taskObj, (short) 1);
			if (tmpTaskResultObjs != null) {
				if (tmpTaskResultObjs.size() == 1) {
					TaskResultObject t = tmpTaskResultObjs.get(0);
					if (t != null) {
						retObjList.add(t);
					}
				}
			}
		}

		return retObjList;
	}

	/**
	 * Explains a C-class reply through exC3; frames shorter than 22 bytes or from an unknown
	 * terminal return null. The Response keeps the task ID only when the queue head is a
	 * function-14 task.
	 */
	public ArrayList<TaskResultObject> receiveCClassData(TaskQueueObject taskObj, byte[] packetBuff, boolean isCall) {
		if (packetBuff.length < 22) {

			return null;
		}
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		boolean confirmFlag = false;
		if (tmpTermObj == null)
			return null;

		byte con = (byte) ((packetBuff[13] & 0x10) >> 4);
		if (con == 1)
			confirmFlag = true;
		byte rseq = (byte) (packetBuff[13] & 0x0f);
		tmpTermObj.setTerminalRSEQ(rseq);
		// Step 1.从报文生成数据对象
		Response resPara = exC3.explainData(taskObj);

		// 队首任务不是本类召测时，不关联任务ID
		int afnNo = -1;
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		if (queue != null) {
			TaskQueueObject o = queue.peek();
			if (o != null)
				afnNo = o.getTermTask().getFuncCode();
		}

		if (afnNo != 14) {
			resPara.setTaskId(-1);
		} else {
			resPara.setTaskId(taskObj.getTermTask().getTaskId());
		}
		resPara.setTerminalAddr(terminalAddr);
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// 5.1如果是心跳或变更报文 dataGroup == 0
		if (resPara.getDbDatas() != null) {
			// Heartbeat rows (data type 2) get group 1 only when isCall is set and the Response
			// kept a positive task ID; otherwise group 0. Example: a spontaneous heartbeat while a
			// function-13 task waits has task ID -1 and gets group 0.
			for (DbData d : resPara.getDbDatas()) {
				if (d.getDataType() == 2) {// 心跳
					if (isCall && resPara.getTaskId() > 0) {
						d.setDataGroup(1);
					} else {
						d.setDataGroup(0);
					}
				}
			}
		}

		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		// Unlike the A, B and D handlers, a requested confirm is sent here even when no data rows
		// were produced.
		if (confirmFlag) {
			ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendConfirmOrder(taskObj, (short) 1);
			if (tmpTaskResultObjs != null) {
				if (tmpTaskResultObjs.size() == 1) {
					TaskResultObject t = tmpTaskResultObjs.get(0);
					if (t != null) {
						retObjList.add(t);
					}
				}
			}
		}

		return retObjList;
	}

	/**
	 * Mirrors receiveAClassData for D-class data explained by exC4, including the continuation bit
	 * and the confirm rule.
	 */
	public ArrayList<TaskResultObject> receiveDClassData(TaskQueueObject taskObj, byte[] packetBuff) {

		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;

		// Step 1.从报文生成数据对象
		Response resPara = exC4.explainData(taskObj);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		byte fi = (byte) ((packetBuff[13] >> 5) & 0x03);
		if ((fi & 1) != 1) {
			resPara.setContinue(true);
		} else {
			resPara.setContinue(false);
		}
		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);

		boolean confirmFlag = false;
		byte con = (byte) ((packetBuff[13] & 0x10) >> 4);
		if (con == 1)
			confirmFlag = true;

		if (confirmFlag && (resPara.getDbDatas() != null && resPara.getDbDatas().size() > 0)) {

			ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendConfirmOrder(taskObj, (short) 1);
			if (tmpTaskResultObjs != null) {
				if (tmpTaskResultObjs.size() == 1) {
					TaskResultObject t = tmpTaskResultObjs.get(0);
					if (t != null) {
						retObjList.add(t);
					}
				}
			}
		}

		return retObjList;
	}

	/** 删除发送列表中当前电表 */
	public MeterInfo removeCurrentMeter(TerminalObject tmpTermObj) {
		// Drops the first queued meter command and returns it, or null when the list is missing or
		// empty. Unless property sm.askMeterNo parses as true, the ask-meter-number flag is
		// cleared. Callers that need the current meter's note, such as changeStep, must run before
		// this.
		MeterInfo meter = null;
		if (tmpTermObj.getMeterInfos() == null || tmpTermObj.getMeterInfos().size() <= 0)
			return null;
		meter = tmpTermObj.getMeterInfos().remove(0);
		log.debug("删出电表:[{}]", meter.getMeterAddr());

		// 增加从电表配置中读取的配置
		if (!Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
			tmpTermObj.setAskMeterNo(false);
		}

		return meter;
	}

	/**
	 * Step change with no error number, for either the success or the error path.
	 */
	public int changeStep(TaskQueueObject taskObj, boolean error) {
		return changeStep(taskObj, error, (short) 0);
	}

	/**
	 * Moves the forwarding task's step according to the terminal's first meter command. Returns -1
	 * when the terminal or its meter list is missing, otherwise 0, including after a caught
	 * exception. The error path resets to step 4 or 1; the normal path walks 0 to 1, then 1 to 2
	 * for control notes or 3 for the rest, 2 and 7 back to 1, with 3 and 4 handled below.
	 */
	public int changeStep(TaskQueueObject taskObj, boolean error, short errNo) {
		try {
			TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
			if (tmpTermObj == null)
				return -1;
			if (tmpTermObj.getMeterInfos() == null || tmpTermObj.getMeterInfos().size() <= 0)
				return -1;

			// 如果是错误
			if (error) {
				MeterInfo meterInfo = tmpTermObj.getMeterInfos().get(0);
				// The error path needs a note of at least two characters. Notes starting with 0A,
				// or command types 10, 5 and 12, resume at step 4 and every other meter at step 1;
				// the cached meter number is cleared either way.
				if (meterInfo.getNote().substring(0, 2).equals("0A") || meterInfo.getCmdType() == 10 || meterInfo.getCmdType() == 5 || meterInfo.getCmdType() == 12) {
					taskObj.setStep(4);
				} else {
					taskObj.setStep(1);
				}
				tmpTermObj.setMeterNo(null);

				return 0;
			}

			String note = tmpTermObj.getMeterInfos().get(0).getNote();

			int step = taskObj.getStep();
			log.debug("更改前step=[{}]", step);
			// 还未下发过
			if (step == 0) {
				step = 1;

				// 身份认证
			} else if (step == 1) {
				// 如果当前任务只需要召测电表号后执行
				if (tmpTermObj.isAskMeterNo()) {
					// With askMeterNo set, step 1 returns to 0 so the meter number is queried
					// first.
					step = 0;
				} else {
					// 控制
					if (note.equals("01") || note.equals("02") || note.equals("03") || note.equals("04") || note.equals("05") || note.equals("06") || note.equals("07") || note.startsWith("08:") || note.startsWith("09:")) {
						// Control notes are 01 to 07 and those starting 08: or 09:. Example: note
						// 08:30 with askMeterNo clear yields step 2, note 201;x yields step 3.
						step = 2;
					} else {
						step = 3;
					}
				}
			} else if (step == 2) {
				// After a control, the meter number is forgotten and the next command restarts at
				// identity step 1, or at 0 when the property asks for the number every time.
				tmpTermObj.setMeterNo(null);// 清空电表号信息

				step = 1;
				// 如果当前任务需要每次请求电表号后执行
				if (Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
					step = 0;
				}
			} else if (step == 7) {
				step = 1;
			} else if (step == 3) {
				// 如果转发的转发电表地址相同,不更改step
				if (tmpTermObj.getMeterInfos().size() >= 2) {
					// 比较两个电表是否一致
					String current = tmpTermObj.getMeterInfos().get(0).getMeterAddr();
					// In step 3, consecutive commands for the same meter address stay at step 3
					// without re-authenticating. A different next address clears the meter number
					// and goes to 4 with askMeterNo set when the property is true, else to 1; a
					// lone last command only clears the number and keeps step 3.
					String next = tmpTermObj.getMeterInfos().get(1).getMeterAddr();
					if (current.equals(next)) {
						step = 3;
					} else {
						tmpTermObj.setMeterNo(null);
						// 如果当前任务需要每次请求电表号后执行
						if (Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
							step = 4;
							tmpTermObj.setAskMeterNo(true);
						} else {
							step = 1;
						}
					}
				} else {
					tmpTermObj.setMeterNo(null);// 清空电表号信息
				}

			} else if (step == 4) {
				// Step 4 and any unlisted step keep their value.
				step = 4;
			}

			taskObj.setStep(step);
			log.debug("更改后step=[{}]", step);
			return 0;
		} catch (Exception e) {
			log.error("", e);
		}
		return 0;
	}

	/**
	 * Logs known data identifiers for a downlink. The string is parsed as hexadecimal into an int;
	 * a value that fails to parse is logged and leaves flag 0, which matches no case.
	 */
	public void printDataFlag(String dataFlag) {
		if (dataFlag == null || dataFlag.length() <= 0)
			return;

		int flag = 0;
		try {
			flag = Integer.parseInt(dataFlag, 16);

		} catch (Exception e) {
			log.error("格式错误:[{}]", dataFlag);
		}

		switch (flag) {
			case 0xFF010107:
				log.debug("下发开户:[{}]", dataFlag);
				break;
			case 0xFF020107:
				log.debug("下发充值:[{}]", dataFlag);
				break;
			case 0x03100004: // 透支金额限值
				log.debug("下发透支金额限值:[{}]", dataFlag);
				break;
			case 0x040F0004:
				log.debug("下发透支电量限值:[{}]", dataFlag);
				break;
			default:
				break;

		}
	}

	/**
	 * Maps the first ';'-separated field of a note to one of the static identifiers above, or
	 * returns null when none matches, in which case buildControlOrSetReport hex-decodes that field
	 * itself. Example: 201;1234 returns dataflag201. The returned array is the shared static one.
	 */
	public byte[] Init_DataFlag(String note) {

		String[] Str_tmp = note.split(";");

		// Comparisons are exact and case-sensitive, so class1one1 finds nothing.
		if (Str_tmp[0].equals("07")) {
			return dataflag07;
		} else if (Str_tmp[0].equals("08")) {
			return dataflag08;
		} else if (Str_tmp[0].equals("09")) {
			return dataflag09;
		} else if (Str_tmp[0].equals("10")) {
			return dataflag10;
		} else if (Str_tmp[0].equals("11")) {
			return dataflag11;
		} else if (Str_tmp[0].equals("12")) {
			return dataflag12;
		} else if (Str_tmp[0].equals("CLASS1ONE1")) {
			return dataflagCLASS1ONE1;
		} else if (Str_tmp[0].equals("CLASS1ONE2")) {
			return dataflagCLASS1ONE2;
		} else if (Str_tmp[0].equals("CLASS1ONE3")) {
			return dataflagCLASS1ONE3;
		} else if (Str_tmp[0].equals("CLASS1ONE4")) {
			return dataflagCLASS1ONE4;
		} else if (Str_tmp[0].equals("CLASS1TWO1")) {
			return dataflagCLASS1TWO1;
		} else if (Str_tmp[0].equals("CLASS1TWO2")) {
			return dataflagCLASS1TWO2;
		} else if (Str_tmp[0].equals("CLASS1TWO3")) {
			return dataflagCLASS1TWO3;
		} else if (Str_tmp[0].equals("CLASS1TWO4")) {
			return dataflagCLASS1TWO4;
		} else if (Str_tmp[0].equals("201")) {
			return dataflag201;
		} else if (Str_tmp[0].equals("202")) {
			return dataflag202;
		} else if (Str_tmp[0].equals("203")) {
			return dataflag203;
		} else if (Str_tmp[0].equals("204")) {
			return dataflag204;
		} else if (Str_tmp[0].equals("205")) {
			return dataflag205;
		} else if (Str_tmp[0].equals("206")) {
			return dataflag206;
		} else if (Str_tmp[0].equals("207")) {
			return dataflag207;
		} else if (Str_tmp[0].equals("208")) {
			return dataflag208;
		} else if (Str_tmp[0].equals("209")) {
			return dataflag209;
		} else if (Str_tmp[0].equals("210")) {
			return dataflag210;
		} else if (Str_tmp[0].equals("211")) {
			return dataflag211;
		} else if (Str_tmp[0].equals("212")) {
			return dataflag212;
		} else if (Str_tmp[0].equals("213")) {
			return dataflag213;
		} else if (Str_tmp[0].equals("214")) {
			return dataflag214;
		} else if (Str_tmp[0].equals("215")) {
			return dataflag215;
		} else if (Str_tmp[0].equals("216")) {
			return dataflag216;
		}

		else if (Str_tmp[0].equals("CLASS2ONETZDATA")) {
			return dataflagCLASS2ONETZDATA;

		} else if (Str_tmp[0].equals("CLASS2ONETZTDATA")) {
			return dataflagCLASS2ONETZTDATA;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA2")) {
			return dataflagCLASS2ONETPRDTDATA2;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA3")) {
			return dataflagCLASS2ONETPRDTDATA3;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA4")) {
			return dataflagCLASS2ONETPRDTDATA4;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA5")) {

			return dataflagCLASS2ONETPRDTDATA5;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA6")) {

			return dataflagCLASS2ONETPRDTDATA6;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA7")) {

			return dataflagCLASS2ONETPRDTDATA7;

		} else if (Str_tmp[0].equals("CLASS2ONETPRDTDATA8")) {

			return dataflagCLASS2ONETPRDTDATA8;

		} else if (Str_tmp[0].equals("CLASS2TWOTZDATA")) {

			return dataflagCLASS2TWOTZDATA;

		} else if (Str_tmp[0].equals("CLASS2TWOTZTDATA")) {

			return dataflagCLASS2TWOTZTDATA;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA2")) {

			return dataflagCLASS2TWOTPRDTDATA2;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA3")) {

			return dataflagCLASS2TWOTPRDTDATA3;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA4")) {

			return dataflagCLASS2TWOTPRDTDATA4;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA5")) {

			return dataflagCLASS2TWOTPRDTDATA5;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA6")) {

			return dataflagCLASS2TWOTPRDTDATA6;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA7")) {

			return dataflagCLASS2TWOTPRDTDATA7;

		} else if (Str_tmp[0].equals("CLASS2TWOTPRDTDATA8")) {

			return dataflagCLASS2TWOTPRDTDATA8;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP01")) {

			// The two-digit suffix is matched literally, so CLASS2PHANDTP1 finds nothing.
			return dataflagCLASS2PHANDTP01;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP02")) {

			return dataflagCLASS2PHANDTP02;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP03")) {

			return dataflagCLASS2PHANDTP03;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP04")) {

			return dataflagCLASS2PHANDTP04;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP05")) {

			return dataflagCLASS2PHANDTP05;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP06")) {

			return dataflagCLASS2PHANDTP06;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP07")) {

			return dataflagCLASS2PHANDTP07;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP08")) {

			return dataflagCLASS2PHANDTP08;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP09")) {

			return dataflagCLASS2PHANDTP09;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP10")) {

			return dataflagCLASS2PHANDTP10;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP11")) {

			return dataflagCLASS2PHANDTP11;

		} else if (Str_tmp[0].equals("CLASS2PHANDTP12")) {

			return dataflagCLASS2PHANDTP12;

		} else if (Str_tmp[0].equals("CLASS2ONEV1")) {

			return dataflagCLASS2ONEV1;

		} else if (Str_tmp[0].equals("CLASS2ONEV2")) {

			return dataflagCLASS2ONEV2;

		} else if (Str_tmp[0].equals("CLASS2ONEV3")) {

			return dataflagCLASS2ONEV3;

		} else if (Str_tmp[0].equals("CLASS2ONEV4")) {

			return dataflagCLASS2ONEV4;

		} else if (Str_tmp[0].equals("CLASS2ONEV5")) {

			return dataflagCLASS2ONEV5;

		} else if (Str_tmp[0].equals("CLASS2ONEV6")) {

			return dataflagCLASS2ONEV6;

		} else if (Str_tmp[0].equals("CLASS2ONEV7")) {

			return dataflagCLASS2ONEV7;

		} else if (Str_tmp[0].equals("CLASS2ONEV8")) {

			return dataflagCLASS2ONEV8;

		} else if (Str_tmp[0].equals("CLASS2ONEF1")) {

			return dataflagCLASS2ONEF1;

		} else if (Str_tmp[0].equals("CLASS2ONEF2")) {

			return dataflagCLASS2ONEF2;

		} else if (Str_tmp[0].equals("CLASS2ONEF3")) {

			return dataflagCLASS2ONEF3;

		} else if (Str_tmp[0].equals("CLASS2ONEF4")) {

			return dataflagCLASS2ONEF4;

		} else if (Str_tmp[0].equals("CLASS2ONEF5")) {

			return dataflagCLASS2ONEF5;

		} else if (Str_tmp[0].equals("CLASS2ONEF6")) {

			return dataflagCLASS2ONEF6;

		} else if (Str_tmp[0].equals("CLASS2ONEF7")) {

			return dataflagCLASS2ONEF7;

		} else if (Str_tmp[0].equals("CLASS2ONEF8")) {

			return dataflagCLASS2ONEF8;

		} else if (Str_tmp[0].equals("CLASS2TWOV1")) {

			return dataflagCLASS2TWOV1;

		} else if (Str_tmp[0].equals("CLASS2TWOV2")) {

			return dataflagCLASS2TWOV2;

		} else if (Str_tmp[0].equals("CLASS2TWOV3")) {

			return dataflagCLASS2TWOV3;

		} else if (Str_tmp[0].equals("CLASS2TWOV4")) {

			return dataflagCLASS2TWOV4;

		} else if (Str_tmp[0].equals("CLASS2TWOV5")) {

			return dataflagCLASS2TWOV5;

		} else if (Str_tmp[0].equals("CLASS2TWOV6")) {

			return dataflagCLASS2TWOV6;

		} else if (Str_tmp[0].equals("CLASS2TWOV7")) {

			return dataflagCLASS2TWOV7;

		} else if (Str_tmp[0].equals("CLASS2TWOV8")) {

			return dataflagCLASS2TWOV8;

		} else if (Str_tmp[0].equals("CLASS2TWOF1")) {

			return dataflagCLASS2TWOF1;

		} else if (Str_tmp[0].equals("CLASS2TWOF2")) {

			return dataflagCLASS2TWOF2;

		} else if (Str_tmp[0].equals("CLASS2TWOF3")) {

			return dataflagCLASS2TWOF3;

		} else if (Str_tmp[0].equals("CLASS2TWOF4")) {

			return dataflagCLASS2TWOF4;

		} else if (Str_tmp[0].equals("CLASS2TWOF5")) {

			return dataflagCLASS2TWOF5;

		} else if (Str_tmp[0].equals("CLASS2TWOF6")) {

			return dataflagCLASS2TWOF6;

		} else if (Str_tmp[0].equals("CLASS2TWOF7")) {

			return dataflagCLASS2TWOF7;

		} else if (Str_tmp[0].equals("CLASS2TWOF8")) {

			return dataflagCLASS2TWOF8;

		}

		// Reached when no key matched.
		return null;

	}


	// 处理透传命令报文
	public ArrayList<TaskResultObject> receiveDataForwardF13(TaskQueueObject taskObj, byte[] packetBuff) {
		// Reports the meters that a terminal forwarding task completed. Returns null for an
		// unknown terminal or a frame under 20 bytes; the key-session step is advanced before the
		// length check.
		ArrayList<TaskResultObject> retObjList = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr);
		if (to == null) {
			log.error("terminalobject is null :[{}]", tmnlAddr);
			return null;
		}
		chgStStep(to, false);

		if (packetBuff.length < 20)
			return null;

		// From offset 18: a one-byte task type, then the meter count and the success count, each
		// two bytes low byte first. Example: count bytes 2C 01 give 44 + 1 × 256 = 300.
		int index = 18;
		byte taskType = packetBuff[index++];
		int meterCnt = ((packetBuff[index]) & 0xff);
		log.debug("taskType=[{}];meterCnt=[{}]", taskType, meterCnt);
		index++;
		meterCnt = meterCnt + ((packetBuff[index]) & 0xff) * 256;
		index++;
		int sucessCnt = ((packetBuff[index]) & 0xff);
		index++;
		sucessCnt = sucessCnt + ((packetBuff[index] & 0xff) << 8);
		index++;

		Response resPara = new Response();
		resPara.setErrorCode(ErrorCode.OK);
		resPara.setFuncCode((short) 16);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		// Step 3.生成结果内容
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		byte fi = (byte) ((packetBuff[13] >> 5) & 0x03);
		if ((fi & 1) != 1) {
			resPara.setContinue(true);
		} else {
			resPara.setContinue(false);
		}

		List<ResponseItem> itemList = new ArrayList<ResponseItem>();
		byte[] tmp8 = new byte[8];
		// Each successful meter occupies 8 bytes after the counts and is rendered with
		// toHexRString under code 5100D; the frame must hold sucessCnt × 8 bytes from offset 23.
		for (int i = 0; i < sucessCnt; i++) {
			System.arraycopy(packetBuff, index, tmp8, 0, 8);
			index = index + 8;
			ResponseItem item = new ResponseItem();
			item.setValue(HexDump.toHexRString(tmp8).toString());
			item.setErrorCode((short) ErrorCode.OK.getId());// 返回结果
			item.setCode("5100D");
			itemList.add(item);
		}
		resPara.setResponseItems(itemList);
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		// These setters replace the function code 16 set earlier with the task's own code, and the
		// result object is replaced by the one built next.
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());// AFN10
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);


		return retObjList;
	}

	public ArrayList<TaskResultObject> receiveDataForwardF10(TaskQueueObject taskObj, byte[] packetBuff) {
		// Turns a meter event report relayed by the terminal into event rows. A flag byte of 6 at
		// offset 25 first triggers a confirm, which stays the first element of the returned list;
		// frames under 29 bytes or from an unmatched meter return only that confirm, or null when
		// none was sent.
		ArrayList<TaskResultObject> retObjList = null;

		// 首先判断是否含有确认报文信息,如果有回复确认
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr);
		if (to == null) {
			log.error("terminalobject is null : [{}]", tmnlAddr);
			return retObjList;
		}

		// The RSEQ from byte 13 is stored on the terminal before sendConfirmOrder runs.
		if (0x06 == ((packetBuff[25]) & 0xff)) {

			byte rseq = (byte) (packetBuff[13] & 0x0f);
			to.setTerminalRSEQ(rseq);
			log.debug("AFN10F10终端主动上送的rseq=[{}]", rseq);
			ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendConfirmOrder(taskObj, (short) 1);
			if (tmpTaskResultObjs != null) {
				if (tmpTaskResultObjs.size() == 1) {
					TaskResultObject t = tmpTaskResultObjs.get(0);
					if (t != null) {
						if (retObjList == null)
							retObjList = new ArrayList<TaskResultObject>();
						retObjList.add(t);
					}
				}
			}
		}
		// Advances the key-session step whether or not a confirm was sent.
		chgStStep(to, false);


		if (packetBuff.length < 29)
			return retObjList;

		// 读取端口号
		int index = 18;
		// Layout from offset 18: port, six address bytes, flag byte, identifier count, then
		// length-prefixed entries.
		int port = ((packetBuff[index++]) & 0xff);
		log.debug("电表主动上送的端口为[{}]", port);
		// 读取电表地址
		String meterAddr = String.format("%02X%02X%02X%02X%02X%02X", packetBuff[index + 5], packetBuff[index + 4], packetBuff[index + 3], packetBuff[index + 2], packetBuff[index + 1], packetBuff[index]);
		log.debug("表地址:[{}]", meterAddr);
		// meterAddr reverses the six address bytes; meterAddr1 keeps wire order and drops zero
		// bytes. Example: 11 22 00 00 00 00 gives 000000002211 and 1122; both forms are tried when
		// looking up the measuring point.
		StringBuilder meterAddr1 = new StringBuilder("");
		for (int i = 0; i < 6; i++) {
			if ((packetBuff[index + i] & 0xFF) != 0)
				meterAddr1.append(String.format("%02X", packetBuff[index + i] & 0xFF));
		}
		index = index + 6;
		// 转换成测量点对象
		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
		EDataMp eDataMp = null;

		try {
			// The reversed form is tried first; a lookup exception is logged and handled like no
			// match.
			eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr);
			if (eDataMp == null)
				eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr1.toString());
			if (eDataMp == null) {
				log.error("电表事件主动上报,根据表地址:[{}]或[{}]获取rdatamp为空", meterAddr, meterAddr1.toString());
			}
		} catch (Exception e) {
			log.error("获取EdataMp 终端地址:[{}] 中的表地址:[{}] 错误", tmnlAddr, meterAddr, e);
		}

		if (eDataMp == null) {
			log.error("EdataMp ==null, tmnlAddr:[{}],MeterAddr:[{}]", tmnlAddr, meterAddr);
			return retObjList;
		}
		// Template row filled from the measuring point; CT and PT default to 1 and the meter ID to
		// 0 when unset, and the raw frame is kept as hex.
		DbData db = new DbData();
		List<DbData> dbDatas = new ArrayList<DbData>();
		String orgNo = eDataMp.getOrgNo();
		boolean isValid = eDataMp.getIsValid();
		db.setTmnlAssetNo(eDataMp.getMpId().getTmnlAssetNo());
		db.setTmnlAddr(tmnlAddr);
		OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
		if (oorg != null)
			db.setAreaCode(oorg.getAreaCode());
		db.setOrgNo(orgNo);
		db.setIsValid(isValid);
		Integer ct = eDataMp.getCt();
		Integer pt = eDataMp.getPt();
		db.setCT(ct == null ? 1 : ct);
		db.setPT(pt == null ? 1 : pt);
		db.setPn(eDataMp.getMpId().getMpSn().shortValue());
		db.setDataId(eDataMp.getId());
		db.setTime(new Date());
		db.setMark(0);
		db.setDataType(5);
		db.setDataGroup(5);
		db.setEventFromType(1);
		db.setEventIsStart((short) 1);
		db.setDataSource(1);
		// 设置电表ID
		if (eDataMp.getMeterId() == null)
			db.setMeterID((long) 0);
		else
			db.setMeterID(eDataMp.getMeterId().longValue());
		db.setOrigiMessage(HexDump.toHexString(packetBuff).toString());

		// 标志位
		int resultFlag = (packetBuff[index++] & 0xff);
		// This is the same byte 25 that decided the confirm above.
		log.debug("标志位:[{}]", resultFlag);
		// F10中数据标识的个数
		int cnt = (packetBuff[index++] & 0xff);
		for (int i = 0; i < cnt; i++) {
			log.debug("数据标识个数n:[{}]", cnt);
			// Each entry's length covers a 4-byte identifier plus its value; an entry longer than
			// what is left in the frame stops the loop. Example: length 8 at offset 27 reads the
			// identifier from bytes 28–31 and four value bytes from 32–35.
			int length = (packetBuff[index++] & 0xff);
			if (packetBuff.length < index + length)
				break;
			byte[] dataFlag = new byte[4];
			byte[] dataValue = new byte[length - 4];
			try {
				System.arraycopy(packetBuff, index, dataFlag, 0, 4);
				index = index + 4;
				System.arraycopy(packetBuff, index, dataValue, 0, length - 4);
				index = index + length - 4;

			} catch (Exception e) {
				log.error("", e);
				break;
			}
			// 调用解析645数据体的方法
			Dl645AsduDataParser dl645Parser = new Dl645AsduDataParser();
			// A fresh parser and a version-13 MeterInfo are used per entry; rows of data type 5
			// are moved to group 0, while the template row itself carries group 5.
			MeterInfo meterInfo = new MeterInfo();
			meterInfo.setVersion(13);
			List<DbData> tmpDbDatas = dl645Parser.asduParse(meterInfo, dataFlag, dataValue, db);
			if (tmpDbDatas == null)
				continue;
			for (DbData tmpdb : tmpDbDatas) {
				if (tmpdb.getDataType() == 5) {
					tmpdb.setDataGroup(0);
				}
				dbDatas.add(tmpdb);
				log.debug(tmpdb.toString());
			}
		}

		Response resPara = new Response();
		resPara.setErrorCode(ErrorCode.OK);
		resPara.setFuncCode((short) 16);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());

		// Step 3.生成结果内容
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		byte fi = (byte) ((packetBuff[13] >> 5) & 0x03);
		if ((fi & 1) != 1) {
			resPara.setContinue(true);
		} else {
			resPara.setContinue(false);
		}
		resPara.setDbDatas(dbDatas);
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());// AFN10
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);// 任务完成

		// 生成结果对象
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// 设置任务ID
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);


		return retObjList;
	}

	/* 数据转发回码 */
	public ArrayList<TaskResultObject> receiveDataForwardingData(TaskQueueObject taskObj, byte[] packetBuff) {
		// Handles a forwarded meter reply. After resetting the key-session state it either parses
		// an embedded object-oriented frame or follows the 645-style step machine keyed by the
		// queue head's step. Any exception becomes a failure result.
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();

		try {
			TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
			if (tmpTermObj == null)
				return transParent.assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true);

			// The session is marked unused with step MAC_VERIFY before parsing, whatever the
			// outcome.
			tmpTermObj.stVariable.setUsed(false);
			tmpTermObj.stVariable.setStStep(STPublicConstant.MAC_VERIFY);
			ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			if (o == null)
				return transParent.assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true);
			// The queue head's step governs; the incoming task object only receives a copy of it.
			taskObj.setStep(o.getStep());
			// Fn 9 forwarding replies have their own parser and skip everything below.
			if (taskObj.getTaskFnType() == 9) {
				return transParent.retDataForwardF9(taskObj, packetBuff);
			}
			int step = o.getStep();

			// Payload length is two bytes at offsets 19 and 20, low byte first, and the payload
			// starts at offset 21. Example: 1A 00 gives 26 bytes. A zero length reports
			// NoData_Err.
			int len_645 = (packetBuff[20] & 0xff) * 256;
			len_645 = len_645 + (packetBuff[19] & 0xff);
			if (len_645 <= 0) {
				ResponseItem resItem = new ResponseItem();
				resItem.setErrorCode((short) ErrorCode.NoData_Err.getId());
				return transParent.assFailTaskResultObject(taskObj, retObjList, resItem, new StringBuilder("step:").append(step).append(";上行报文中不含电表信息").toString(), true);
			}

			byte[] buf645 = new byte[len_645];
			System.arraycopy(packetBuff, 21, buf645, 0, len_645);
			// 去除开头多的FE
			buf645 = DataForward645Report.removeReportFE(buf645);
			// 根据长度自动判断698报文还是645报文
			int testLen = (int) (buf645[2] & 0xff) * 256;
			testLen += buf645[1] & 0xff;
			if (testLen + 2 == buf645.length && buf645[7] != 0x68) {
				try {
					// 组织698报文辅助对象
					Dl698Object innerObj = new Dl698Object(buf645, 0);
					// Tag 0x90 goes to the security handler, 0x82 to the connect handler and 0x88
					// to the report handler, matching the component types each one casts to.
					if (((APDU) innerObj.getApdu()).getApduTag() == 0x90)
						return receiveMeterSecurityResponse(taskObj, innerObj);
					else if (((APDU) innerObj.getApdu()).getApduTag() == 0x82) {
						ArrayList<TaskResultObject> tmpRetList = receiveMeterAppConnResponse(taskObj, innerObj);
						// When the connect handler's first result has type 1 and the terminal's
						// encryption flag is 1, that APDU is ciphered in mode 1 and wrapped in a
						// security request; a cipher failure ends the task with an authentication
						// failure.
						if (tmpRetList.get(0).getResultType() == 1 && tmpTermObj.stVariable.getIsOpenEncrypte() == 1) {
							int result1 = smartTmnlOOP.getCipherData(1, terminalAddr, tmpRetList.get(0).getOopObj().getApdu().build());
							if (result1 == 0) {
								return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, tmpRetList.get(0).getOopObj().getApdu(), (short) 0, (short) 0);
							} else {
								return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
							}
						} else
							return tmpRetList;
					} else if (((APDU) innerObj.getApdu()).getApduTag() == 0x88)
						return receiveReportNotification(taskObj, innerObj);
					else {
						// 设置标识，交由终端建表函数处理
						List<MsgData> msgDatas = innerObj.getMsgDataList();
						// Other APDUs are flagged as meter data before conversion.
						if (msgDatas != null && !msgDatas.isEmpty()) {
							for (MsgData msgData : msgDatas) {
								msgData.setMeterData(true);
							}
						}
						// Steps 40 to 49 belong to the meter key setup. The filter returns
						// 1:<number> when it captured the meter number and 2:<ESAM id>;<key
						// version>;<counter> when it captured ESAM data; a null result at step 41
						// or 42 aborts, elsewhere it falls through to plain conversion.
						if (o.getStep() >= 40 && o.getStep() < 50) {

							SmartMeterOOP smartMeter = new SmartMeterOOP();
							String filterResult = smartMeter.encryptDataFilter(innerObj);
							if (filterResult != null) {
								// 截获到电表号
								if (filterResult.startsWith("1:")) {
									if (tmpTermObj.getSmOOPData() == null) {
										tmpTermObj.setSmOOPData(new SMOOPData());
									}

									// The number is zero-padded to 16 digits, e.g. 1:12345 stores
									// 0000000000012345, then the step advances and the next
									// forwarding order for the queue head is sent.
									tmpTermObj.getSmOOPData().setMeterNo(String.format("%016d", Long.parseLong(filterResult.split(":")[1])));

									log.debug("存入SMOOPData电表号:[{}] ", tmpTermObj.getSmOOPData().getMeterNo());
									int changeResult = smartMeter.changeStep(taskObj, false);
									if (changeResult < 0)
										return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);

									log.debug("转换后电表Step=[{}]", taskObj.getStep());
									o.setStep(taskObj.getStep());
									return new Dl698SendPacket_13().sendDataForwardingOrder(o);
								} else if (filterResult.startsWith("2:")) {
									String values = filterResult.split(":")[1];

									// The value part must split into three ';' fields; an empty
									// field fails the task before the session is initialised.
									String ESAMId = values.split(";")[0];
									String keyVer = values.split(";")[1];
									String aASCTR = values.split(";")[2];

									if (tmpTermObj.getSmOOPData() == null) {
										tmpTermObj.setSmOOPData(new SMOOPData());
									}
									// 从TerminalObject 获取smOOPData 此时已有电表号信息
									if (ESAMId == null || ESAMId.equals("") || keyVer == null || keyVer.equals("") || aASCTR == null || aASCTR.equals("")) {
										return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("获取到的ESAM不正确").append(ErrorCode.B_RuntimeErr).toString(), true, true);
									}
									tmpTermObj.smOOPData.setTESAMID(ESAMId);

									if (tmpTermObj.getSmOOPData() == null) {
										return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("从TerminalObject获取SMOOPData为空").append(ErrorCode.B_RuntimeErr).toString(), true, true);
									}
									String meterNo = tmpTermObj.getSmOOPData().getMeterNo();
									if (meterNo == null) {
										return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("从SMOOPData获取表号失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
									}

									String completerMeterNo = String.format("%016d", Long.parseLong(meterNo));
									log.debug("Meter aASCTR= [{}]", aASCTR);
									// Session init uses the stored meter number, padded again to
									// 16 digits, and the counter; a nonzero return fails the task
									// with an authentication error.
									if (0 != smartMeter.getInitSession(terminalAddr, completerMeterNo, aASCTR)) {
										log.debug("MeterAddr = [{}] <主站会话协商> ERROR", ((MeterInfo) shareGlobalObjVar.getTerminalPara(terminalAddr).getMeterInfos().get(0)).getMeterAddr());
										ResponseItem responseItem = new ResponseItem();
										responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
										return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("step:").append(o.getStep()).append(";").append("身份认证失败-InitSession").append(ErrorCode.B_RuntimeErr).toString(), true, true);
									}

									int changeResult = smartMeter.changeStep(taskObj, false);
									if (changeResult < 0)
										return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
									log.debug("转换后电表Step = [{}]", taskObj.getStep());
									o.setStep(taskObj.getStep());
									ArrayList<TaskResultObject> tmpRetList = new Dl698SendPacket_13().sendDataForwardingOrder(o);

									// The follow-up order is ciphered and wrapped under the same
									// condition as the connect reply above.
									if (tmpRetList.get(0).getResultType() == 1 && tmpTermObj.stVariable.getIsOpenEncrypte() == 1) {
										int result1 = smartTmnlOOP.getCipherData(1, terminalAddr, tmpRetList.get(0).getOopObj().getApdu().build());

										if (result1 == 0) {
											return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, tmpRetList.get(0).getOopObj().getApdu(), (short) 0, (short) 0);
										} else {
											return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
										}
									} else {
										return tmpRetList;
									}
								}
							} else if (o.getStep() == 42 || o.getStep() == 41) {
								log.error("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止([{}])", o.getStep());
								return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(o.getStep()).append(";").append("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止").append(ErrorCode.B_UP_REPORT_ERROR).toString(), true, true);
							}
						}
					}
					// Frames outside key setup, and filter results matching neither prefix, are
					// converted and returned as a plaintext result with processType 1.
					Response resPara = new Dl698OOPConvert().convert(innerObj);

					return returnSuccessResponse(taskObj, innerObj, resPara, 1);
				} catch (Exception e) {
					log.error("", e);
					return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象终端透传面向对象报文解析错误").append(ErrorCode.B_UP_REPORT_ERROR).toString(), true, true);
				}
			}

			// 以下为645协议
			if (step == 0) {
				// Step 0: a non-null identity result means failure and is reported; otherwise the
				// meter was unknown, so askMeterNo is cleared, the step advanced and the head
				// task's forwarding order sent.
				Response resPara = transParent.recIdentityAuthentication698Report(taskObj, packetBuff, step);
				if (resPara != null) {
					ResponseItem resItem = null;
					if (resPara.getResponseItems() != null && resPara.getResponseItems().size() > 0)
						resItem = resPara.getResponseItems().get(0);
					transParent.assFailTaskResultObject(taskObj, retObjList, resItem, resPara.getNote(), true);
					o.setStep(taskObj.getStep());
					return retObjList;
				}

				// 未知电表
				tmpTermObj.setAskMeterNo(false);
				changeStep(taskObj, false);
				o.setStep(taskObj.getStep());
				return sendPacket.sendDataForwarding(o);

			} else if (step == 1) {
				try {
					// Step 1 handles the identity reply; here too a non-null Response signals
					// failure.
					Response resPara = transParent.recIdentityAuthentication698Report(taskObj, packetBuff, step);

					// 身份认证失败
					if (resPara != null) {
						List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
						// Command type 0xee is retried while the head's identity count is below 2
						// and a failure result was produced; from the second count on, the meter
						// command is dropped.
						if (meterInfos != null && meterInfos.size() > 0 && meterInfos.get(0).getCmdType() == 0xee) {
							transParent.assIdentityFailResultObject(taskObj, retObjList, resPara.getNote());
							if (o.getIdentityCnt() < 2) {
								if (retObjList != null && retObjList.size() > 0) {
									log.debug("MeterAddr:[{}], 身份认证失败但执行次数小于2次,重新下发", meterInfos.get(0).getMeterAddr());
									o.setStep(1);
								}
								return retObjList;
							} else {
								removeCurrentMeter(tmpTermObj);
								return retObjList;
							}
						}
						// Java binds && before ||, so the command is dropped with an error step
						// when the first meter has an identity type above 0, or askMeterNo is off,
						// or the meter number is already known; only otherwise does the step
						// advance to query the number.
						if (meterInfos != null && meterInfos.size() > 0 && meterInfos.get(0).getIdentityType() > 0 || !tmpTermObj.isAskMeterNo() || tmpTermObj.getMeterNo() != null) {
							// 删除该指令,取下一指令
							removeCurrentMeter(tmpTermObj);
							changeStep(taskObj, true);
						} else {// 自动进行电表召测
							changeStep(taskObj, false);
						}
						o.setStep(taskObj.getStep());
						ResponseItem resItem = null;
						if (resPara.getResponseItems() != null && resPara.getResponseItems().size() > 0)
							resItem = (ResponseItem) resPara.getResponseItems().get(0);
						transParent.assFailTaskResultObject(taskObj, retObjList, resItem, new StringBuilder("step:").append(step).append(";").append(resPara.getNote()).toString(), false, false);
						return retObjList;
					}

					List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
					// On success, note FF000007 and command type 0xee end a meter security task;
					// everything else builds the control or parameter downlink.
					if (meterInfos != null && meterInfos.size() > 0 && meterInfos.get(0).getNote().equalsIgnoreCase("FF000007")) {
						log.info("结束电表安全认证召测任务:[{}]", meterInfos.get(0).toString());
						transParent.assSecurityResultObject(taskObj, retObjList);
						return retObjList;
					}
					if (meterInfos != null && meterInfos.size() > 0 && meterInfos.get(0).getCmdType() == 0xee) {// 结束电能表安全认证
						log.info("结束电表安全认证任务:[{}]", meterInfos.get(0).toString());
						transParent.assSecurityResObject(taskObj, retObjList);
						return retObjList;
					}
					return buildControlOrSetReport(taskObj);

				} catch (Exception ex) {
					log.error("接受身份认证解析出错", ex);
					return transParent.assFailTaskResultObject(taskObj, retObjList, null, "接受身份认证解析出错", true);

				}

			} else if (step == 2 || step == 6) {// 控制
				// Steps 2 and 6: changeStep runs before removeCurrentMeter so it still sees the
				// control meter's note; the parser's first result must carry at least one item.
				retObjList = transParent.receiveControlResponse(taskObj, packetBuff, len_645);
				ResponseItem tmpItem = ((Response) retObjList.get(0).getResultParaObj()).getResponseItems().get(0);
				short err = tmpItem.getErrorCode();
				changeStep(taskObj, false, err);

				removeCurrentMeter(tmpTermObj);
				return retObjList;

			} else if (step == 3) {// 参数设置
				// Step 3 leaves the step and meter list to the parameter-set parser.
				retObjList = transParent.receiveParamSetResponse(taskObj, packetBuff, len_645);
				return retObjList;
			} else if (step == 4 || step == 7) {
				try {

					// Steps 4 and 7 read meter data; at step 7 a backup string of 01 to 04
					// rewrites the reply into a control result for that order.
					retObjList = transParent.receiveReadMeterDataResponse(taskObj, packetBuff, len_645);
					if (step == 7) {
						MeterInfo mi = tmpTermObj.getMeterInfos().get(0);

						String note = mi.getBakString();
						if (note != null && (note.equals("03") || note.equals("04") || note.equals("01") || note.equals("02"))) {
							int val = Integer.parseInt(note);
							retObjList = setCtrlResultItem(retObjList, val, mi, tmpTermObj.getMeterNo());
						}

					}
					// 删除该指令,取下一指令
					changeStep(taskObj, false);
					removeCurrentMeter(tmpTermObj);
					return retObjList;

				} catch (Exception e) {
					log.error("", e);
					return retObjList;
				}

			} else if (step == 8) {// 透传
				// Step 8 returns the passthrough reply and drops the command; step 9 parses a
				// baud-rate change; any other step yields null.
				retObjList = transParent.receivePenetrateData(taskObj, packetBuff, len_645);
				removeCurrentMeter(tmpTermObj);
				return retObjList;
			} else if (step == 9) {// 通讯波特率更改
				return transParent.receiveChgBaudRateData(taskObj, packetBuff, len_645);
			} else {
				log.error("收到无效step类型,step : [{}]", step);
				return null;
			}

		} catch (Exception e) {
			log.error("", e);
			return transParent.assFailTaskResultObject(taskObj, retObjList, null, "解析数据转发时发生异常", true);
		}
	}

	/**
	 * Builds the next downlink for the first meter command once identity authentication succeeded.
	 * The note decides between a switch control, a parameter set and a value-type control, each
	 * assembled as a pre-encryption body and then wrapped by Dl698TransParent_13 with the task's
	 * random2 and ESAM sequence. Failures return a failure result; a missing terminal or task info
	 * returns null.
	 */
	public ArrayList<TaskResultObject> buildControlOrSetReport(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (tmpTermObj == null)
			return null;
		long taskId = taskObj.getTermTask().getTaskId();

		TaskInfo taskInfo = null;
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null)
				return null;
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());
		} catch (Exception e) {
			log.error("", e);
		}

		Dl698TransParent_13 dt = new Dl698TransParent_13();

		// 看看TerminalObject的meterInfos是否取出来了，是否为空
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		byte[] random2 = taskInfo.getRandom2();
		byte[] esamSequence = taskInfo.getEsamSequence();

		// Both security values and at least one meter command are required.
		if (random2 == null || esamSequence == null || meterInfos == null || meterInfos.size() <= 0) {
			return dt.assFailTaskResultObject(taskObj, retObjList, null, "运行错误", true);
		}
		String meterAddr = meterInfos.get(0).getMeterAddr();

		boolean cfFlag = false;
		boolean cfjcFlag = false;
		boolean bdFlag = false;
		boolean bdjcFlag = false;
		boolean heZaiFlag = false;
		boolean fenZaiFlag = false;
		boolean hezha_1 = false;
		boolean hezha_2 = false;
		boolean hezha_3 = false;
		boolean controlFlag = false;
		boolean setParamTypeFlag = false;

		String note = meterInfos.get(0).getNote();
		int version = meterInfos.get(0).getVersion();
		int controlType = 0;// 0,表示没有控制
		String dataMark = null;
		boolean isModify = false;
		// The first eight characters select controlType: FF020107 or FF010107 give 1, 040F0004
		// gives 2, 03100004 gives 3. Notes starting 01010004 or 02010004 get ;00 appended, on the
		// meter too, so they take the ';' parameter path below.
		if (note.length() >= 8) {
			dataMark = note.substring(0, 8);

			if (dataMark.equalsIgnoreCase("FF020107") || dataMark.equalsIgnoreCase("FF010107"))
				controlType = 1;
			else if (dataMark.equalsIgnoreCase("040F0004"))
				controlType = 2;
			else if (dataMark.equalsIgnoreCase("03100004"))
				controlType = 3;
			else if (dataMark.equals("01010004") || dataMark.equals("02010004")) {
				note = note + ";00";
				meterInfos.get(0).setNote(note);
			}

		}
		// delayMin and CLASS_FLAG feed the control and parameter builders; CLASS_FLAG also enters
		// assLC.
		int delayMin = 0;
		int CLASS_FLAG = 0;// 0 - CLASS1T 1 - CLASS1E 2 - CLASS2
		// 下发拉合闸命令
		if (controlType <= 0) {
			// Notes 01 to 07 map to one control flag each; 08:n and 09:n also carry a delay of n /
			// 5 by integer division. Example: 08:30 gives 6, 08:7 gives 1.
			if (note.equalsIgnoreCase("01")) {// 断电
				cfFlag = true;
				controlFlag = true;
			} else if (note.equalsIgnoreCase("02")) {// 合闸
				cfjcFlag = true;
				controlFlag = true;
			} else if (note.equalsIgnoreCase("03")) {
				heZaiFlag = true;
				controlFlag = true;
			} else if (note.equalsIgnoreCase("04")) {
				fenZaiFlag = true;
				controlFlag = true;
			} else if (note.equalsIgnoreCase("05")) {
				bdFlag = true;
				controlFlag = true;
			} else if (note.equalsIgnoreCase("06")) {
				bdjcFlag = true;
				controlFlag = true;

			} else if (note.equalsIgnoreCase("07")) {
				controlFlag = true;
				hezha_1 = true;
			} else if (note.startsWith("08:")) {
				controlFlag = true;
				hezha_2 = true;
				delayMin = Integer.parseInt(meterInfos.get(0).getNote().split(":")[1]) / 5;
			} else if (note.startsWith("09:")) {
				controlFlag = true;
				hezha_3 = true;
				delayMin = Integer.parseInt(meterInfos.get(0).getNote().split(":")[1]) / 5;
			} else {
				// 下发设置参变量命令
				if (-1 != note.indexOf(";")) {
					setParamTypeFlag = true;
					String[] name = note.split(";");
					// CLASS_FLAG comes from the first field: names containing CLASS1, the keys 07
					// to 12 and FF010007 give 1; names containing CLASS2, 20 or 21 anywhere, and
					// the two appended keys give 2; four explicit identifiers also give 2;
					// anything else fails. Example: 210 contains 21 and gives 2.
					if (-1 != name[0].indexOf("CLASS1") || name[0].equals("07") || name[0].equals("08") || name[0].equals("09") || name[0].equals("10") || name[0].equals("11") || name[0].equals("12") || name[0].equals("FF010007")) {
						CLASS_FLAG = 1;
					} else if (-1 != name[0].indexOf("CLASS2") || -1 != name[0].indexOf("20") || -1 != name[0].indexOf("21") || name[0].equals("01010004") || name[0].equals("02010004")) {
						CLASS_FLAG = 2;
					} else {
						if (name[0].equals("04110004") || name[0].equals("01150004") || name[0].equals("03150004")) {
							CLASS_FLAG = 2;
							log.info("下发电表主动上报模式字等信息[{}]", note);
						} else if (name[0].equals("01110004")) {
							CLASS_FLAG = 2;
							log.info("下发电表运行特征字1信息[{}] ", note);
						} else {
							log.error("WEB端发的接口信息不对:[{}]", note);
							return dt.assFailTaskResultObject(taskObj, retObjList, null, "WEB端发的接口信息不对", true);
						}
					}

					// For version 13, key 203, which the substring test above placed in class 2,
					// is moved back to class 1.
					if (version == 13 && name[0].equals("203"))
						CLASS_FLAG = 1;
				} else {
					// Without ';', only version 13 continues: four configuration identifiers
					// become a class-1 parameter change with isModify set, and other version-13
					// notes fall through to the value branch below.
					if (version == 13) {

						if (note.equals("FF010504") || note.equals("FF020504") || note.equals("FF040604") || note.equals("FF050604")) {
							setParamTypeFlag = true;
							CLASS_FLAG = 1;
							isModify = true;// 配置
						}
					} else {
						return dt.assFailTaskResultObject(taskObj, retObjList, null, "WEB端发的接口信息不对", true);
					}

				}
			}
		}

		log.debug("controlFlag=[{}] setParamFlag=[{}]", controlFlag, setParamTypeFlag);

		byte[] jmBeforeReport = null;
		try {
			if (controlFlag) {// 组织控制命令运行加密库前的报文

				jmBeforeReport = dt.assControlData_JmBeforeReport(cfFlag, cfjcFlag, heZaiFlag, fenZaiFlag, bdFlag, bdjcFlag, hezha_1, hezha_2, hezha_3, delayMin);
			} else if (setParamTypeFlag) {
				if (isModify) {// 个性化变更
					jmBeforeReport = dt.assSetParamData_JmBeforeReport(meterInfos.get(0).getNote(), meterInfos.get(0).getDataFlagSummary());
				} else
					jmBeforeReport = dt.assSetParamData_JmBeforeReport(meterInfos.get(0).getNote());
			} else {

				MeterInfo meterInfo = meterInfos.get(0);

				// The value branch, used for controlType 1 to 3 and unmatched version-13 notes,
				// takes the text after the eight-character mark and one separator. Example:
				// 040F0004;500 passes 500.
				String val = meterInfo.getNote().substring(9);
				log.debug("数据:[{}]", val);
				jmBeforeReport = dt.buildControlData(controlType, val, 0);
			}
		} catch (Exception e) {
			log.error("组装加密报文失败", e);
			return dt.assFailTaskResultObject(taskObj, retObjList, null, "组装加密报文失败", true);
		}

		if (jmBeforeReport != null && jmBeforeReport.length > 0) {
			StringBuilder sJmBeforeReport = HexDump.toHexString(jmBeforeReport);
			log.debug("加密前报文:[{}]", sJmBeforeReport.toString());

			byte[] dataFlag = null;
			// Parameter sets look the identifier up with Init_DataFlag and fall back to
			// hex-decoding the first field; controlType above 0 hex-decodes it directly. Control
			// commands leave dataFlag null.
			if (setParamTypeFlag || controlType > 0) {
				if (setParamTypeFlag) {
					dataFlag = Init_DataFlag(note);
					if (dataFlag == null) {
						dataFlag = HexDump.hexStringToByteArray(note.split(";")[0]);
					}
				} else if (controlType > 0) {
					// 取数据标识//在通用协议中进行转换

					try {
						String[] Str_tmp = note.split(";");
						dataFlag = HexDump.hexStringToByteArray(Str_tmp[0]);
					} catch (Exception e) {
						log.error("", e);
						return dt.assFailTaskResultObject(taskObj, retObjList, null, "NOTE中的数据标识解析错误", true);
					}
				}

				if (dataFlag == null) {
					return dt.assFailTaskResultObject(taskObj, retObjList, null, "NOTE中的数据标识解析错误", true);
				}
			}

			// The step advances before the control frame is built.
			if (controlFlag) {// 设置控制
				changeStep(taskObj, false);
				return dt.receiveMeterControl(asduConver, taskObj, meterAddr, esamSequence, random2, jmBeforeReport, dataFlag, meterInfos.get(0).getNote(), meterInfos.get(0).getVersion());

			} else if (setParamTypeFlag || (controlType >= 2 && controlType <= 3)) {// 组织出最终的645报文
				// dataFlag[2] supplies the third identifier byte to the update command; the
				// command, start position and library name must all be valid or the task fails.
				byte[] updateCommand = null;// 更新命令
				int startPos = -1;// 起始位置
				String soLibName = null;// 动态库名称
				try {
					updateCommand = dt.assUpdateCommand(note, dataFlag[2], controlType, version);
					startPos = dt.assStartPos(note, controlType, version);
					soLibName = dt.assSoLibName(note, controlType, version);
				} catch (Exception e) {
					log.error("", e);
					return dt.assFailTaskResultObject(taskObj, retObjList, null, "动态库参数解析错误", true);
				}

				if (updateCommand == null || startPos < 0 || soLibName == null) {
					return dt.assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,更新命令异常或起始位置为空 ", true);
				}
				int lc = dt.assLC(jmBeforeReport.length, CLASS_FLAG);

				ArrayList<TaskResultObject> retObj = dt.receiveMeterParamSetData(asduConver, taskObj, meterAddr,
						esamSequence,
						random2,
						jmBeforeReport, updateCommand, startPos, lc, soLibName, dataFlag, CLASS_FLAG, meterInfos.get(0).isBrakeFlag(), meterInfos.get(0).getNote(), meterInfos.get(0).getVersion());

				// The step advances afterwards unless it already stands at 3.
				if (taskObj.getStep() != 3) {
					changeStep(taskObj, false);
				}

				return retObj;
				// 一次搭扣,二次搭扣
			} else if (controlType == 1) {
				// 2.2 组织645报文
				// 组织二次搭扣\一次搭扣645报文
				retObjList = dt.buildControlReport(asduConver, taskObj, meterAddr, esamSequence, random2, jmBeforeReport, controlType);
				// For FF010107, byte 23 of the buffer returned by the first result is overwritten
				// after the report is built.
				if (dataMark != null && dataMark.length() >= 8) {
					if (dataMark.equalsIgnoreCase("FF010107")) {
						TaskResultObject taskResultObj = retObjList.get(0);
						// 取出报文
						byte[] msgBuf = taskResultObj.getRetMsgBuf();
						msgBuf[23] = 0x34;
						log.debug("msgBuff=[{}]", HexDump.toHexString(msgBuf));
					}
				}

				return retObjList;
			}

			return dt.assFailTaskResultObject(taskObj, retObjList, null, "无效报文 ", true);
		}

		// Reached when the builders returned an empty body.
		log.error("组织加密报文数据区失败");
		return dt.assFailTaskResultObject(taskObj, retObjList, null, "组织加密报文数据区失败", true);
	}

	/**
	 * Replaces the read result with one control-outcome item. The first item's code must look like
	 * label:A;B; order 1 or 2 checks A against the two alarm-state strings, order 3 or 4 checks B
	 * against the two switch-state strings, and a match gives OK while anything else gives
	 * HeZha_Err. The block SN records the identity type and which meter identifier was used.
	 */
	private ArrayList<TaskResultObject> setCtrlResultItem(ArrayList<TaskResultObject> retObjList, int order, MeterInfo mi, byte[] meterNo) {
		TaskResultObject retObj = retObjList.get(0);
		Response response = (Response) retObj.getResultParaObj();

		ResponseItem item = response.getResponseItems().get(0);

		String val = item.getCode();
		response.setContinue(false);// 设置无后续帧标识
		response.setErrorCode(ErrorCode.OK);

		ResponseItem responseItems = new ResponseItem();
		responseItems.setStatus((short) 1);// 实例代表一个事件
		responseItems.setPn((short) 0);
		responseItems.setFn((short) 1);
		responseItems.setBlockDef(item.getBlockDef());
		responseItems.setBlockSN(item.getBlockSN());
		responseItems.setCode(item.getCode());
		responseItems.setValue(item.getValue());
		log.debug("返回:[{}]", val);
		String[] tmp = val.split(":");
		String[] tmp1 = tmp[1].split(";");

		if (order == 1 && "已告警".equals(tmp1[0])) {
			responseItems.setErrorCode((short) ErrorCode.OK.getId());
		} else if (order == 3 && "合闸".equals(tmp1[1])) {
			responseItems.setErrorCode((short) ErrorCode.OK.getId());
		} else if (order == 2 && "未告警".equals(tmp1[0])) {
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 4 && "断闸".equals(tmp1[1])) {
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else {
			responseItems.setErrorCode((short) ErrorCode.HeZha_Err.getId());
		}

		List<ResponseItem> itemList = new ArrayList<>();
		itemList.add(responseItems);
		response.setResponseItems(itemList);
		response.setTaskStatus((short) 3);// 任务完成
		// Identity type 0 writes 1;<backup string> when the meter number is known and -1;<meter
		// address> when not; any other identity type writes -1;<backup string>.
		if (mi.getIdentityType() == 0) {
			if (meterNo != null) {
				response.getResponseItems().get(0).setBlockSN("1;" + mi.getBakString());
			} else
				response.getResponseItems().get(0).setBlockSN("-1;" + mi.getMeterAddr());
			log.debug("返回身份认证类型及表号[{}]", response.getResponseItems().get(0).getBlockSN());

		} else {
			response.getResponseItems().get(0).setBlockSN("-1;" + mi.getBakString());

		}

		return retObjList;
	}

	/**
	 * Unwraps a meter's security response. Choice 0 carries plaintext checked against its MAC in
	 * mode 1, choice 1 ciphertext checked in mode 3 whose plaintext is then read from the
	 * terminal's SMOOPData, and choice 2 a DAR that fails the task. The inner APDU is converted,
	 * set and action outcomes are added as items, the OOP process is closed, and the result is
	 * returned with processType 1 or 2. Other data-info choices yield null.
	 */
	private ArrayList<TaskResultObject> receiveMeterSecurityResponse(TaskQueueObject taskObj, Dl698Object exResult) {

		Dl698OOPTransParent transParent = new Dl698OOPTransParent();
		SmartMeterOOP smartMeter = new SmartMeterOOP();
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		TaskQueueObject task = queue.peek();
		// The queue head must exist; its step is copied onto this task before anything else.
		taskObj.setStep(task.getStep());

		String meterAddr = exResult.getAf().getAddr();
		APDU aApdu = (APDU) exResult.getApdu();

		SecurityResponse sResponse = (SecurityResponse) aApdu.getComponent();
		int duChoice = sResponse.getDuChoice();

		switch (duChoice) {
			case 0:
				// 明文
				if (sResponse.getDataInfoChoice() == 0) {
					MAC mac = (MAC) sResponse.getDataInfo();
					String realBuff = ((Data_OctetString) sResponse.getComponent()).getValue();
					if (0 != smartMeter.getVerifyMeterData(1, terminalAddr, mac, realBuff)) {
						log.debug("MeterAddr = [{}] <安全传输解密-明文> ERROR", meterAddr);

						ResponseItem responseItem = new ResponseItem();
						responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
						return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifyMeterData").append(ErrorCode.B_RuntimeErr).toString(), true, true);
					}
					byte[] outBuff = ConvertUtils.transStrToBuff(realBuff, 0, realBuff.length());
					APDU realAPDU = new APDU(outBuff, 0);

					// 设置抄表标识
					for (int i = 0; i < realAPDU.getMsgDataList().size(); i++) {
						// Each inner message is marked as meter data and tagged with the meter
						// address from the outer frame.
						realAPDU.getMsgDataList().get(i).setMeterAddr(meterAddr);
						realAPDU.getMsgDataList().get(i).setMeterData(true);
					}

					AF af = exResult.getAf();
					ControlField ctrlFld = exResult.getControlField();
					Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
					oopObj.setMsgDataList(realAPDU.getMsgDataList());

					Response resPara = new Dl698OOPConvert().convertTrans(oopObj, taskObj.getTermTask().getTerminalAddr());
					// Only normal set (0x86) and action (0x87) responses with choice 1 add an
					// item: DAR 0 is OK, any other DAR adds Other_Err named by E_DAR. An action
					// whose OMD code starts with 8000 also sets the note.
					switch (realAPDU.getApduTag()) {
						case 0x86://SET_Response
							SetResponse setRes = (SetResponse) realAPDU.getComponent();
							if (setRes.getChoice() == 1) {
								// 每帧都有一个错误信息，对无电表轮次计算处理
								SetResponseNormal actNor = (SetResponseNormal) setRes.getComponent();
								ResponseItem controlResItem = new ResponseItem();

								if (actNor.getDar().getDar() == 0) {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.OK.getId());
									controlResItem.setCode("设置成功");
									resPara.getResponseItems().add(controlResItem);
								} else {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
									controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
									resPara.getResponseItems().add(controlResItem);
								}
							}
							break;

						case 0x87:
							ActionResponse actRes = (ActionResponse) realAPDU.getComponent();
							if (actRes.getChoice() == 1) {
								// 每帧都有一个错误信息，对无电表轮次计算处理
								ActionResponseNormal actNor = (ActionResponseNormal) actRes.getComponent();
								ResponseItem controlResItem = new ResponseItem();

								if (actNor.getDar().getDar() == 0) {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.OK.getId());
									controlResItem.setCode("操作成功");
									resPara.getResponseItems().add(controlResItem);
									if (actNor.getOmd().getClearCode().startsWith("8000")) {// 控制成功
										resPara.setNote("控制成功");

									}
								} else {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
									controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
									resPara.getResponseItems().add(controlResItem);
								}
							}
							break;
					}
					// The OOP process is marked ended and its data dropped after conversion, so
					// returnSuccessResponse restores the saved state instead of marking the result
					// as part of an ongoing exchange.
					ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
					ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).setSmOOPData(null);
					if (resPara != null) {

						return returnSuccessResponse(taskObj, oopObj, resPara, 1);
					}
				}
				break;
			case 1:
				// 密文
				if (sResponse.getDataInfoChoice() == 0) {
					MAC mac = (MAC) sResponse.getDataInfo();

					String realBuff = ((Data_OctetString) sResponse.getComponent()).getValue();
					if (0 != smartMeter.getVerifyMeterData(3, terminalAddr, mac, realBuff)) {
						log.debug("MeterAddr = [{}] <安全传输解密-密文> ERROR", meterAddr);

						ResponseItem responseItem = new ResponseItem();
						responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
						return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifyMeterData").append(ErrorCode.B_RuntimeErr).toString(), true, true);
					}

					// The decrypted payload must be read before SMOOPData is cleared further down;
					// a null payload returns null.
					String outData = shareGlobalObjVar.getTerminalPara(terminalAddr).getSmOOPData().getOutData();
					if (outData == null) {
						log.debug("电表地址:[{}] 获取解密报文为空", meterAddr);
						return null;
					}
					byte[] outBuff = ConvertUtils.transStrToBuff(outData, 0, outData.length());
					APDU realAPDU = new APDU(outBuff, 0);

					// 设置抄表标识
					for (int i = 0; i < realAPDU.getMsgDataList().size(); i++) {
						realAPDU.getMsgDataList().get(i).setMeterAddr(meterAddr);
						realAPDU.getMsgDataList().get(i).setMeterData(true);
					}
					AF af = exResult.getAf();
					ControlField ctrlFld = exResult.getControlField();
					Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
					oopObj.setMsgDataList(realAPDU.getMsgDataList());

					Response resPara1 = new Dl698OOPConvert().convertTrans(oopObj, taskObj.getTermTask().getTerminalAddr());
					switch (realAPDU.getApduTag()) {
						case 0x86://SET_Response
							SetResponse setRes = (SetResponse) realAPDU.getComponent();
							if (setRes.getChoice() == 1) {
								// 每帧都有一个错误信息，对无电表轮次计算处理
								SetResponseNormal actNor = (SetResponseNormal) setRes.getComponent();
								ResponseItem controlResItem = new ResponseItem();

								if (actNor.getDar().getDar() == 0) {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.OK.getId());
									controlResItem.setCode("设置成功");
									resPara1.getResponseItems().add(controlResItem);
								} else {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
									controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
									resPara1.getResponseItems().add(controlResItem);
								}
							}
							break;

						case 0x87:
							ActionResponse actRes = (ActionResponse) realAPDU.getComponent();
							if (actRes.getChoice() == 1) {
								// 每帧都有一个错误信息，对无电表轮次计算处理
								ActionResponseNormal actNor = (ActionResponseNormal) actRes.getComponent();
								ResponseItem controlResItem = new ResponseItem();

								if (actNor.getDar().getDar() == 0) {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.OK.getId());
									controlResItem.setCode("操作成功");
									resPara1.getResponseItems().add(controlResItem);
									if (actNor.getOmd().getClearCode().startsWith("8000")) {// 控制成功
										resPara1.setNote("控制成功");

									}
								} else {
									controlResItem.setStatus((short) 1);// 实例代表一个事件
									controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
									controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
									resPara1.getResponseItems().add(controlResItem);
								}
							}

							break;
					}
					ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
					ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).setSmOOPData(null);
					if (resPara1 != null) {

						return returnSuccessResponse(taskObj, oopObj, resPara1, 2);
					}
				}
				break;
			case 2:
				DAR dar = (DAR) sResponse.getComponent();
				int error = dar.getDar();
				log.error("SecurityResponse 报错误码:[{}]", error);
				ResponseItem responseItem = new ResponseItem();
				responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
				return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止").append(ErrorCode.NakAnswer).toString(), true, true);
		}

		return null;
	}

	/**
	 * Finishes a successful object-oriented reply: stamps task fields, re-addresses each data row,
	 * detects a follow-up block, chooses the result's frame marker, and when more blocks remain
	 * requests the next one, ciphered according to processType (1 uses mode 1, 2 uses mode 3, 0
	 * stays plain).
	 */
	private ArrayList<TaskResultObject> returnSuccessResponse(TaskQueueObject taskObj, Dl698Object exResult, Response resPara, int processType) {

		TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		int lastBlockSn = 0x01;
		boolean next = false;

		// Step 3.生成结果内容
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		// 设置DBData
		List<DbData> datas = resPara.getDbDatas();
		// Each row's terminal-address field holds the meter address on arrival, so it is copied to
		// metAddr before being overwritten with the terminal's address; reversing the two setters
		// would lose the meter address.
		for (int i = 0; i < datas.size(); i++) {
			DbData data = datas.get(i);
			data.setMetAddr(data.getTmnlAddr()); // 电能表地址
			data.setTmnlAddr(taskObj.getTermTask().getTerminalAddr());
			data.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
			data.setTerminalID(taskObj.getTermTask().getTmnlAssetNo());
		}

		TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
		if (taskInfo != null) {
			resPara.setPnFuncs(taskInfo.getPnFuncs());
		}

		resPara.setTaskStatus((short) 3);// 任务完成

		if (exResult.getApdu() instanceof APDU) {
			APDU apudApdu = (APDU) exResult.getApdu();
			if (apudApdu.getComponent() instanceof GetResponse) {
				GetResponse getResponse = (GetResponse) apudApdu.getComponent();
				// Only a choice-5 response is read as GetResponseNext; when its last flag is
				// false, the block number is kept for the next request.
				if (getResponse.getChoice() == 5) {
					// 获取后续帧
					GetResponseNext getResponseNext = (GetResponseNext) getResponse.getComponent();
					if (!getResponseNext.getLastFlag().getValue()) {
						// 还有后续帧 取最后一个
						resPara.setContinue(true);// 设置后续帧标识
						lastBlockSn = getResponseNext.getBlockSn().getValue();
						next = true;

					} else {
						resPara.setContinue(false);
					}
				}
			}
		}

		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		// The marker is 0x11 with more blocks and 0x03 otherwise, but a security exchange still in
		// use and not at END_PROCESS_OOP overrides it with 0xCC and restarts the task timer; a
		// finished exchange restores the saved OOP state instead.
		if (next) {
			resultObj.setFirfin((byte) 0x11);

		} else {
			resultObj.setFirfin((byte) 0x03);
		}
		if (tmpTermObj.stVariable.isUsed()) {
			if (tmpTermObj.stVariable.getStStep() != STPublicConstant.END_PROCESS_OOP) {
				resultObj.setFirfin((byte) 0xCC);
				taskObj.setStartTime(System.currentTimeMillis());
			} else {
				log.debug("Terminal = [{}] OOP Encryption Process end, therefore restore oopdata", taskObj.getTermTask().getTerminalAddr());
				tmpTermObj.stVariable.restoreOOP();
			}
		}
		// 判断主动还是被动上报
		boolean isCall = false;
		// A frame counts as a call reply when its direction is up and its PRM names the client.
		if ((exResult.getControlField().getDir() == E_DIR.UP.getDir()) && (exResult.getControlField().getPrm() == E_PRM.CLIENT.getPrm())) {
			isCall = true;

		}
		resultObj.setCall(isCall);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());

		if (retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);
		// 读取后续帧
		if (next) {

			// When a ciphered request is built it is returned alone, so the success result above
			// is not in that list; if ciphering fails or processType is 0, the plain next-block
			// request is appended after the result.
			ArrayList<TaskResultObject> tmpTaskResultObjs = new Dl698OOPSendPacket().sendGetNextData(taskObj, lastBlockSn, exResult.getAf());
			if (tmpTaskResultObjs != null && tmpTaskResultObjs.size() == 1) {
				TaskResultObject t = tmpTaskResultObjs.get(0);
				if (t != null) {
					if (processType == 1) {
						int result = smartTmnlOOP.getCipherData(1, terminalAddr, t.getOopObj().getApdu().build());
						if (result == 0) {
							return sendPacketOOP.sendSecurityRequest(taskObj, t.getOopObj().getApdu(), (short) 0, (short) 0);
						}
					}
					if (processType == 2) {
						int result = smartTmnlOOP.getCipherData(3, terminalAddr, t.getOopObj().getApdu().build());
						if (result == 0) {
							return sendPacketOOP.sendSecurityRequest(taskObj, t.getOopObj().getApdu(), (short) 1, (short) 0);
						}
					}

					retObjList.add(t);
				}
			}
		}
		return retObjList;
	}

	/**
	 * Checks a meter's connect reply during key setup: a nonzero connect result or a failed
	 * session verification fails the task; otherwise the step advances and the next forwarding
	 * order for the queue head is returned. Any exception becomes a failure result.
	 */
	private ArrayList<TaskResultObject> receiveMeterAppConnResponse(TaskQueueObject taskObj, Dl698Object exResult) {
		try {
			Dl698OOPTransParent transParent = new Dl698OOPTransParent();
			SmartMeterOOP smartMeter = new SmartMeterOOP();
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject task = queue.peek();
			taskObj.setStep(task.getStep());

			String meterAddr = exResult.getAf().getAddr();
			APDU aApdu = (APDU) exResult.getApdu();
			ConnectResponse connRes = (ConnectResponse) aApdu.getComponent();
			ConnectResponseInfo connResInfo = connRes.getConnectResponseInfo();
			// 其中一项错误都不通过
			int connResult = connResInfo.getConnectResult();
			if (connResult != 0) {
				log.error("电表地址:[{}]  建立应用连接(加密)失败::错误码:[{}]", meterAddr, connResult);
				return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("电表地址:").append(meterAddr).append(" 建立应用连接(加密)失败::错误码:").append(connResult).append(ErrorCode.Authentication_Err).toString(), true, true);
			}
			SecurityData secuData = connResInfo.getSecurityData();
			if (0 != smartMeter.getVerifySession(terminalAddr, secuData)) {
				log.debug("MeterAddr = [{}] <主站会话协商验证> ERROR", meterAddr);

				ResponseItem responseItem = new ResponseItem();
				responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
				return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifySession").append(ErrorCode.B_RuntimeErr).toString(), true, true);
			}

			log.info("电表地址:[{}] 建立应用连接(加密)成功", meterAddr);

			int changeResult = smartMeter.changeStep(taskObj, false);
			if (changeResult < 0)
				return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
			log.debug("转换后电表Step = [{}]", taskObj.getStep());
			task.setStep(taskObj.getStep());
			return new Dl698SendPacket_13().sendDataForwardingOrder(task);
		} catch (Exception e) {
			log.error("面向电表应用连接响应异常 ", e);
			return new Dl698OOPTransParent().assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象电表应用连接响应异常 ").append(ErrorCode.B_RuntimeErr).toString(), true, true);
		}
	}

	/**
	 * Handles a report notification relayed from a meter. Choices 1 and 2 are converted directly
	 * and returned with a report confirm; choice 3 carries meter frames as octet strings, each
	 * parsed separately, followed by one confirm. Other choices return an empty list, as does an
	 * unknown terminal.
	 */
	public ArrayList<TaskResultObject> receiveReportNotification(TaskQueueObject taskObj, Dl698Object oopObj) {
		ArrayList<TaskResultObject> resultObjList = new ArrayList<TaskResultObject>();
		TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (tmpTermObj == null) {
			log.error("terminalobject is null : [{}]", taskObj.getTermTask().getTerminalAddr());
			return resultObjList;
		}
		Dl698OOPTransParent transParent = new Dl698OOPTransParent();

		APDU apdu = (APDU) oopObj.getApdu();
		Response resPara = null;
		ReportNotification rn = (ReportNotification) apdu.getComponent();
		switch (rn.getChoice()) {
			case 1:
			case 2:
				resPara = convert.convert(oopObj);
				resultObjList = returnSuccessResponse(taskObj, oopObj, resPara, 0);
				resultObjList.addAll(sendPacketOOP.sendReportResponseConfirm(taskObj, rn));
				break;
			case 3:
				ReportNotificationTransData rntd = (ReportNotificationTransData) rn.getComponent();
				for (int i = 0; i < rntd.getDosList().size(); i++) {
					Data_OctetString dos = (Data_OctetString) rntd.getDosList().get(i);

					// 去除电表报文开头的FE
					String realInnerBuff = "";
					// Leading FE bytes are stripped by cutting at the first 68 in the hex text.
					// Example: FEFE68... starts at index 4.
					if (dos.getValue().startsWith("FE")) {
						int index = dos.getValue().indexOf("68");
						realInnerBuff = dos.getValue().substring(index, dos.getValue().length());
					} else
						realInnerBuff = dos.getValue();

					byte[] outBuff = ConvertUtils.transStrToBuff(realInnerBuff, 0, realInnerBuff.length());
					resultObjList.addAll(transParent.receiveMeterDataReport(taskObj, outBuff, 0));
				}
				resultObjList.addAll(sendPacketOOP.sendReportResponseConfirm(taskObj, rn));
				break;
		}
		return resultObjList;
	}
}
