package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.util.HexDump;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPTransParent {
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);

	/**
	 * Forwards a 645 read request (meter note "0A;&lt;data item&gt;") to the meter through the terminal.
	 */
	public ArrayList<TaskResultObject> sendDataForwardReading645Data(TaskQueueObject taskObj) {
		try {
			ArrayList<TaskResultObject> retObjList = null;
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			TaskResultObject resultObj = null;

			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
			if (tmpTermObj == null)
				return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);

			long taskId = taskObj.getTermTask().getTaskId();
			TaskInfo taskInfo = null;
			try {
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
				if (taskInfo == null)
					return null;
				log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());
			} catch (Exception e) {
				log.error("", e);
			}

			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if (meterInfos.size() <= 0)
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);

			String meterAddr = meterInfos.get(0).getMeterAddr();
			if (meterAddr == null)
				return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true, true);

			String note = meterInfos.get(0).getNote();
			String[] tmp = note.split(";");
			if (tmp.length < 2 || !tmp[0].equals("0A")) {
				log.error("note格式错误:[{}]", note);
				return assFailTaskResultObject(taskObj, retObjList, null, "下发note格式错误", true, true);
			}

			byte[] sendbuf = null;
			try {
				sendbuf = new Dl698TransParent_13().ass645ReadingDataReport(meterAddr, tmp[1]);
			} catch (Exception e) {
				return assFailTaskResultObject(taskObj, retObjList, null, "组装读数据报文异常", true, true);
			}

			if (sendbuf != null && sendbuf.length > 0) {
				short seqNum = 0;
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0, seqNum);
				OAD oad = null;
				int bandRate = 0x00000000;
				int reportoverTime = 0;
				int byteoverTime = 0;
				Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
				// only the first measuring point carries the forwarding parameters
				Iterator iterator = pointMap.entrySet().iterator();
				if (iterator.hasNext()) {
					Map.Entry<Short, Map<Short, List<Item>>> pointEntry = (Map.Entry) iterator.next();
					for (Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
						for (Item item : fnEntry.getValue()) {
							if (item.getCode().equals("241001001")) {
								oad = new OAD(item.getValue());
							} else if (item.getCode().equals("241001002")) {
								bandRate = Integer.parseInt(item.getValue());
							} else if (item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue());
							} else if (item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue());
							}
						}
						retObjList = new ArrayList<TaskResultObject>();
					}
				}

				if (oad == null && bandRate < 0)
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);

				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime,
						byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(),
						E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
				APDU apdu = new APDU(ProxyRequest.getApduTag(), request);

				Dl698Object exResult = new Dl698Object(controlField, af, apdu);
				byte[] sendBuff = exResult.build();

				resultObj = new TaskResultObject();
				resultObj.setFramePSEQ(seqNum);
				resultObj.setResultType(1);
				resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
				resultObj.setRetMsgLen(sendBuff.length);
				resultObj.setRetMsgBuf(sendBuff);
				resultObj.setOopObj(exResult);
				retObjList.add(resultObj);

				taskObj.setStep(4);
			} else {
				return assFailTaskResultObject(taskObj, retObjList, null, "组装读数据报文长度零", true, true);
			}
			return retObjList;
		} catch (Exception e) {
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645-0A任务失败", true, true);
		}
	}

	/**
	 * Forwards a raw 645 frame built from the meter note ("dataMark;data1:data2:...") through the terminal.
	 */
	public ArrayList<TaskResultObject> sendPenetrateData(TaskQueueObject taskObj) {
		try {
			taskObj.setStartTime(System.currentTimeMillis());
			Dl698TransParent_13 dp = new Dl698TransParent_13();
			ArrayList<TaskResultObject> retObjList = null;
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			TaskResultObject resultObj = null;

			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
			if (tmpTermObj == null)
				return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);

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

			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if (meterInfos.size() <= 0)
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);

			MeterInfo meterInfo = meterInfos.get(0);
			if (meterInfo.getNote() == null) {
				return dp.assFailTaskResultObject(taskObj, retObjList, null, "透传电表数据note为空", true);
			}

			String AmmeterAddr = meterInfo.getMeterAddr();
			String note = meterInfo.getNote();
			byte[] sendbuf = null;
			try {
				String[] notes = note.split(";", -1);
				if (notes.length <= 1)
					return dp.assFailTaskResultObject(taskObj, retObjList, null, "NOTE传入的值;后没有值", true);
				byte[] dataMark = null;
				String dataMarkStr = notes[0];
				if (!dataMarkStr.isEmpty()) {
					dataMark = HexDump.hexStringToByteArray(dataMarkStr);
				}
				byte[] datas = null;
				if (!notes[1].isEmpty()) {
					int dataLength = notes[1].replace(":", "").length() / 2;
					datas = new byte[dataLength];
					String[] dataStrs = notes[1].split(":");
					int index = 0;
					for (int i = 0; i < dataStrs.length; i++) {
						byte[] data = HexDump.hexStringToBByteArray(dataStrs[i]);
						System.arraycopy(data, 0, datas, index, data.length);
						index += data.length;
					}
				}
				sendbuf = makeSendBuff(AmmeterAddr, meterInfo.getCmdType(), dataMark, datas);
			} catch (Exception e) {
				log.error("", e);
				return dp.assFailTaskResultObject(taskObj, retObjList, null, "组装报文异常", true);
			}

			if (sendbuf != null && sendbuf.length > 0) {
				short seqNum = 0;
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0, seqNum);
				OAD oad = null;
				int bandRate = 0x00000000;
				int reportoverTime = 0;
				int byteoverTime = 0;
				Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
				// only the first measuring point carries the forwarding parameters
				Iterator iterator = pointMap.entrySet().iterator();
				if (iterator.hasNext()) {
					Map.Entry<Short, Map<Short, List<Item>>> pointEntry = (Map.Entry) iterator.next();
					for (Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
						for (Item item : fnEntry.getValue()) {
							if (item.getCode().equals("241001001")) {
								oad = new OAD(item.getValue());
							} else if (item.getCode().equals("241001002")) {
								bandRate = Integer.parseInt(item.getValue());
							} else if (item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue());
							} else if (item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue());
							}
						}
						retObjList = new ArrayList<TaskResultObject>();
					}
				}

				if (oad == null && bandRate < 0)
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);

				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime,
						byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(),
						E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
				APDU apdu = new APDU(ProxyRequest.getApduTag(), request);

				Dl698Object exResult = new Dl698Object(controlField, af, apdu);
				byte[] sendBuff = exResult.build();

				resultObj = new TaskResultObject();
				resultObj.setFramePSEQ(seqNum);
				resultObj.setResultType(1);
				resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
				resultObj.setRetMsgLen(sendBuff.length);
				resultObj.setRetMsgBuf(sendBuff);
				resultObj.setOopObj(exResult);
				retObjList.add(resultObj);

				taskObj.setStep(8);
				return retObjList;
			} else {
				return dp.assFailTaskResultObject(taskObj, retObjList, null, "组装报文失败", true);
			}
		} catch (Exception e) {
			log.error("面向对象终端透传645任务失败:", e);
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645任务失败", true, true);
		}
	}

	/**
	 * Builds a 645 frame: 0x68, reversed address, 0x68, control code, length,
	 * data (each byte plus 0x33), checksum, 0x16.
	 */
	private byte[] makeSendBuff(String meterAddr, int cmdType, byte[] dataMark, byte[] datas) {
		byte[] sendBuff = new byte[512];
		int frameIndex = 0;
		sendBuff[frameIndex++] = 104;

		while (meterAddr.length() < 12) {
			meterAddr = '0' + meterAddr;
		}
		byte[] tmpMeterAddr = HexDump.hexStringToByteArray(meterAddr);
		for (int i = 5; i >= 0; i--) {
			sendBuff[frameIndex++] = (byte) (tmpMeterAddr[i]);
		}
		sendBuff[frameIndex++] = 104;
		sendBuff[frameIndex++] = (byte) (cmdType);

		if (datas != null) {
			if (dataMark == null) {
				sendBuff[frameIndex++] = (byte) datas.length;
				for (int i = 0; i < datas.length; i++) {
					sendBuff[frameIndex++] = (byte) (datas[i]);
				}
			} else {
				sendBuff[frameIndex++] = (byte) (datas.length + dataMark.length);
				for (int i = 0; i < dataMark.length; i++) {
					sendBuff[frameIndex++] = (byte) (dataMark[i]);
				}
				for (int i = 0; i < datas.length; i++) {
					sendBuff[frameIndex++] = (byte) (datas[i]);
				}
			}
		} else {
			sendBuff[frameIndex++] = 0x04;
			for (int i = 0; i < dataMark.length; i++) {
				sendBuff[frameIndex++] = (byte) (dataMark[i]);
			}
		}

		for (int i = 10; i <= frameIndex; i++) {
			sendBuff[i] = (byte) (sendBuff[i] + 0x33);
		}

		int cs = 0;
		for (int i = 0; i < frameIndex; i++) {
			cs += sendBuff[i];
		}

		sendBuff[frameIndex++] = (byte) cs;
		sendBuff[frameIndex++] = 0x16;
		byte[] retBuff = new byte[frameIndex];
		System.arraycopy(sendBuff, 0, retBuff, 0, frameIndex);
		return retBuff;
	}

}
