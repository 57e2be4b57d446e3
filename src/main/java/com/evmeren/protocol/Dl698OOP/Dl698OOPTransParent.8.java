package com.evmeren.protocol.Dl698OOP;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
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
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPTransParent {
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);

	public ArrayList<TaskResultObject> receiveMeterControl(TaskQueueObject taskObj, String meterAddr,
			byte[] esamSequence, byte[] random2, byte[] jmBeforeReport, byte[] dataFlag, String note, int version) {
		ArrayList<TaskResultObject> retObjList = null;
		Dl698TransParent_13 dp = new Dl698TransParent_13();

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TaskResultObject resultObj = null;
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
		}
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());
		} catch (Exception e) {
			log.error("", e);
		}
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos.size() <= 0) {
			return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
		}
		MeterInfo meterInfo = meterInfos.get(0);
		int identityType = meterInfo.getIdentityType();
		String meterNo = meterInfo.getBakString();
		byte[] fsyz = null;
		if (identityType == 1) {
			fsyz = dp.getfsyz(meterNo);
		} else if (tmpTermObj.getMeterNo() != null) {
			fsyz = getfsyz(tmpTermObj.getMeterNo());
		} else {
			fsyz = dp.getfsyz(meterAddr);
		}

		if (fsyz != null && fsyz.length > 0) {
			log.debug("分散因子 [{}]", HexDump.toHexString(fsyz).toString());
			// encryption input: random2 + diversification factor + ESAM sequence + plain frame
			int len = random2.length + fsyz.length + esamSequence.length + jmBeforeReport.length;
			byte[] div = new byte[len];
			int jmBeforeCount = 0;
			System.arraycopy(random2, 0, div, jmBeforeCount, random2.length);
			jmBeforeCount += random2.length;
			System.arraycopy(fsyz, 0, div, jmBeforeCount, fsyz.length);
			jmBeforeCount += fsyz.length;
			System.arraycopy(esamSequence, 0, div, jmBeforeCount, esamSequence.length);
			jmBeforeCount += esamSequence.length;
			System.arraycopy(jmBeforeReport, 0, div, jmBeforeCount, jmBeforeReport.length);
			jmBeforeCount += jmBeforeReport.length;
			byte[] jmAfterReport = new byte[20];
			String encryptVersion = "0";

			EDataMp eDataMp = null;
			try {
				eDataMp = ShareGlobalObj.getInstance().getMpByCommAddr(terminalAddr, meterAddr);
				if (eDataMp.getMetPwd() != null && eDataMp.getMetPwd().equals("1")) {
					encryptVersion = "1";
					log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥", terminalAddr, meterAddr);
				}
			} catch (Exception e) {
				log.error("", e);
			}
			log.debug("usercontrol : [{}] len : [{}]", HexDump.toHexString(div).toString(), div.length);
			int ret = dp.getPwdFromPwdComputer("UserControl", 1, div, jmAfterReport, encryptVersion);
			if (ret != 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "调用加密机接口失败", true, true);
			}
			log.debug("加密报文 : [{}] len:[{}]", HexDump.toHexString(jmAfterReport).toString(), jmAfterReport.length);
			byte[] controlReport = null;
			try {
				controlReport = dp.assControlReport(meterAddr, jmAfterReport, dataFlag, 0, note, version);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "组装透抄698报文出错", true, true);
			}

			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			if (o == null || o.getTermTask().getTaskId() <= 0) {
				o = taskObj;
			}

			short seqNum = 0;
			seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
			ProxyRequest request = null;
			PIID piid = new PIID(0, seqNum);
			OAD oad = null;
			int bandRate = 0;
			int reportoverTime = 0;
			int byteoverTime = 0;
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
			// only the first measuring point carries the forwarding parameters
			Iterator<Map.Entry<Short, Map<Short, List<Item>>>> iterator = pointMap.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<Short, Map<Short, List<Item>>> pointEntry = iterator.next();
				for (Iterator<Map.Entry<Short, List<Item>>> it = pointEntry.getValue().entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<Short, List<Item>> fnEntry = it.next();
					List<Item> items = fnEntry.getValue();
					for (Item item : items) {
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

			if (oad == null || bandRate < 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
			}
			COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
			Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
			Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
			Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(controlReport));
			ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb,
					reportOverTime, byteOverTime, transReport);

			request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);

			ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(),
					E_FuncCode.USERDATA.getFuncCode());
			String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
			AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

			APDU apdu = new APDU(ProxyRequest.getApduTag(), request);
			Dl698Object exResult = new Dl698Object(controlField, af, apdu);
			// 1.生产下行报文
			byte[] sendBuff = exResult.build();
			// 2.获取一个发送命令任务结果对象,包括下行buff
			resultObj = new TaskResultObject();
			resultObj.setFramePSEQ(seqNum);
			resultObj.setResultType(1);
			resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
			resultObj.setRetMsgLen(sendBuff.length);
			resultObj.setRetMsgBuf(sendBuff);
			resultObj.setOopObj(exResult);
			retObjList.add(resultObj);
			o.setStep(2);
			taskObj.setStep(2);
			return retObjList;

		} else {
			return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,加密前无分散因子", true, true);
		}

	}

	public ArrayList<TaskResultObject> buildControlReport(TaskQueueObject taskObj, String meterAddr,
			byte[] esamSequence, byte[] random2, byte[] jmBeforeReport, int controlType) {
		ArrayList<TaskResultObject> retObjList = null;
		Dl698TransParent_13 dp = new Dl698TransParent_13();

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TaskResultObject resultObj = null;
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
		}
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());
		} catch (Exception e) {
			log.error("", e);
		}
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos.size() <= 0) {
			return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
		}
		MeterInfo meterInfo = meterInfos.get(0);
		int identityType = meterInfo.getIdentityType();
		String meterNo = meterInfo.getBakString();
		byte[] fsyz = null;
		if (identityType == 1) {
			fsyz = dp.getfsyz(meterNo);
		} else if (tmpTermObj.getMeterNo() != null) {
			fsyz = getfsyz(tmpTermObj.getMeterNo());
		} else {
			fsyz = dp.getfsyz(meterAddr);
		}

		if (fsyz != null && fsyz.length > 0) {
			log.debug("分散因子 [{}]", HexDump.toHexString(fsyz).toString());
			int len = 0;
			if (controlType == 1) {
				len = random2.length + fsyz.length + jmBeforeReport.length;
			}
			byte[] div = new byte[len];
			int jmBeforeCount = 0;
			System.arraycopy(random2, 0, div, jmBeforeCount, random2.length);
			jmBeforeCount += random2.length;
			System.arraycopy(fsyz, 0, div, jmBeforeCount, fsyz.length);
			jmBeforeCount += fsyz.length;
			System.arraycopy(jmBeforeReport, 0, div, jmBeforeCount, jmBeforeReport.length);
			jmBeforeCount += jmBeforeReport.length;
			byte[] jmAfterReport = new byte[2048];
			log.debug("usercontrol : [{}] len : [{}]", HexDump.toHexString(div).toString(), div.length);

			String encryptVersion = "0";

			EDataMp eDataMp = null;

			try {
				eDataMp = ShareGlobalObj.getInstance().getMpByCommAddr(terminalAddr, meterAddr);
				if (eDataMp.getMetPwd() != null && eDataMp.getMetPwd().equals("1")) {
					encryptVersion = "1";
					log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥", terminalAddr, meterAddr);
				}
			} catch (Exception e) {
				log.error("", e);
			}

			Integer outLen = 0;
			ArrayList<Integer> out = new ArrayList<>();
			int ret = dp.getPwdFromPwdComputer("InCreasePurse", 1, div, null, jmAfterReport, out, encryptVersion);
			outLen = out.get(0);
			if (ret != 0 || outLen <= 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "调用加密机参数更新接口失败", true, true);
			}
			// trim the encryptor output to its reported length
			byte[] tmp = new byte[outLen];
			System.arraycopy(jmAfterReport, 0, tmp, 0, outLen);
			jmAfterReport = tmp;

			log.debug("加密报文 : [{}] len:[{}]", HexDump.toHexString(jmAfterReport).toString(), jmAfterReport.length);
			byte[] controlReport = null;
			try {
				controlReport = dp.buildControlBuffer(meterAddr, jmAfterReport, controlType);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e.toString());
				return assFailTaskResultObject(taskObj, retObjList, null, "组装透抄698报文出错", true, true);
			}

			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			if (o == null || o.getTermTask().getTaskId() <= 0) {
				o = taskObj;
			}

			short seqNum = 0;
			seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
			ProxyRequest request = null;
			PIID piid = new PIID(0, seqNum);
			OAD oad = null;
			int bandRate = 0;
			int reportoverTime = 0;
			int byteoverTime = 0;
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
			// only the first measuring point carries the forwarding parameters
			Iterator<Map.Entry<Short, Map<Short, List<Item>>>> iterator = pointMap.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<Short, Map<Short, List<Item>>> pointEntry = iterator.next();
				for (Iterator<Map.Entry<Short, List<Item>>> it = pointEntry.getValue().entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<Short, List<Item>> fnEntry = it.next();
					List<Item> items = fnEntry.getValue();
					for (Item item : items) {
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

			if (oad == null || bandRate < 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
			}
			COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
			Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
			Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
			Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(controlReport));
			ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb,
					reportOverTime, byteOverTime, transReport);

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
			o.setStep(2);
			taskObj.setStep(2);
			return retObjList;

		} else {
			return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,加密前无分散因子", true, true);
		}

	}
}
