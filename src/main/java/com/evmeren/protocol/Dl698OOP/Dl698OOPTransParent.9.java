package com.evmeren.protocol.Dl698OOP;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698ReceivePacket_13;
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

public class Dl698OOPTransParent{

	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);
	
	public ArrayList<TaskResultObject> receiveMeterParamSetData(TaskQueueObject taskObj, String meterAddr,
			byte[] esam, byte[] random2, byte[] jmBeforeReport, byte[] updateCommand, int startPos, int lc,
			String soLibName, byte[] dataFlag, int CLASS_FLAG, boolean isSpec, String note,int version) {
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
			if (taskInfo == null)
				return null;
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());
		} catch (Exception e) {
			log.error("", e);
		}
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos.size() <= 0) {
			return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
		}

		MeterInfo meterInfo = meterInfos.get(0);
		// 不管是6215直抄还是控制，只会抄一个或者控制一个表
		int identityType = meterInfo.getIdentityType();
		// 电表号
		String meterNo = meterInfo.getBakString();
		// 获取对应电表的分散因子
		// 分散因子
		byte[] fsyz = null;
		if (identityType == 1) {
			fsyz = dp.getfsyz(meterNo);
		}else{
			if(tmpTermObj.getMeterNo() != null){
				fsyz = getfsyz(tmpTermObj.getMeterNo());
			}else{
				fsyz = dp.getfsyz(meterAddr);
			}
		}
		if (null == fsyz || 0 >= fsyz.length) {
			return assFailTaskResultObject(taskObj, retObjList, null, "加密前无分散因子", true, true);
		}
		log.debug("分散因子:[{}]", HexDump.toHexString(fsyz).toString());
		// 加密机参数更新
		int len = 0;
		if (CLASS_FLAG == 1)
			len = 8 + 8 + 1 + jmBeforeReport.length;
		else
			len = 8 + 8 + 1 + jmBeforeReport.length + 4;
		byte[] div = new byte[len];
		int jmBeforeCount = 0;

		log.debug("random2=[{}]", HexDump.toHexString(random2).toString());
		System.arraycopy(random2, 0, div, jmBeforeCount, random2.length);
		jmBeforeCount += random2.length;

		log.debug("fsyz=[{}]", HexDump.toHexString(fsyz).toString());
		System.arraycopy(fsyz, 0, div, jmBeforeCount, fsyz.length);
		jmBeforeCount += fsyz.length;

		log.debug("updateCommand=[{}]", HexDump.toHexString(updateCommand).toString());
		System.arraycopy(updateCommand, 0, div, jmBeforeCount, updateCommand.length);
		jmBeforeCount += updateCommand.length;

		div[jmBeforeCount++] = (byte) startPos;
		div[jmBeforeCount++] = (byte) lc;
		if (CLASS_FLAG != 1) {
			for (int i = dataFlag.length - 1; i >= 0; i--) {
				div[jmBeforeCount++] = dataFlag[i];
			}
		}

		System.arraycopy(jmBeforeReport, 0, div, jmBeforeCount, jmBeforeReport.length);
		jmBeforeCount += jmBeforeReport.length;
		byte[] jmAfterReport = new byte[div.length + 1024];
		log.debug("参数更新输入 ,div=[{}] esam=[{}]", HexDump.toHexString(div).toString(),
				HexDump.toHexString(esam).toString());
		log.debug("调用函数名:[{}]", soLibName);
		Integer outLen = 0;
		String encryptVersion = "0";
		EDataMp eDataMp = null;
		try{
			 eDataMp = ShareGlobalObj.getInstance().getMpByCommAddr(terminalAddr,meterAddr);
			if(null != eDataMp.getMetPwd() && eDataMp.getMetPwd().equals("1")){
				// 1 使用第2套密钥，0 使用第一套密钥
				encryptVersion = "1";
				log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥",terminalAddr,meterAddr);
			}
		}catch (Exception e){
			log.error("",e);
		}
		ArrayList<Integer> out = new ArrayList<Integer>();
		int ret = dp.getPwdFromPwdComputer(soLibName, 1, div, esam, jmAfterReport, out,encryptVersion);
		outLen = out.get(0);
		if (0 == ret && outLen > 0) {
			byte[] tmp = new byte[outLen];
			System.arraycopy(jmAfterReport, 0, tmp, 0, outLen);
			jmAfterReport = tmp;
			log.debug("参数更新输出 密文 : [{}]", HexDump.toHexString(jmAfterReport).toString());
			byte[] controlReport;
			if (isSpec)
				jmAfterReport = jmBeforeReport;
			try {
				controlReport = dp.assControlReport(meterAddr, jmAfterReport, dataFlag, CLASS_FLAG, note,version);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,组装透抄698报文出错", true, true);
			}
			// 透抄控制封控制帧
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			if (null == o || o.getTermTask().getTaskId() <= 0) {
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
			// 获取转发端口信息（只取第一个测量点）
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
			Iterator iterator = pointMap.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<Short, Map<Short, List<Item>>> pointEntry = (Map.Entry<Short, Map<Short, List<Item>>>) iterator
						.next();
				for (Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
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
			o.setStep(3);
			taskObj.setStep(3);
		} else {
			// 调用加密机返回报文
			return dp.assFailTaskResultObject(taskObj, retObjList, null, "调用加密机参数更新接口失败", true);
		}

		return retObjList;
	}

	public ArrayList<TaskResultObject> receiveControlResponse(TaskQueueObject taskObj, MeterInfo meterInfo,
			String terminalAddr, byte[] buff645, int buffSize) {
		int ret = 0;
		ArrayList<TaskResultObject> retObjList = null;
		Response resPara = new Response();
		try {
			Dl698TransParent_13 dp = new Dl698TransParent_13();
			ret = dp.recControlReport(meterInfo, terminalAddr, buff645, taskObj.getTaskMessage().length, resPara);
		} catch (Exception e) {
			log.error("解析控制报文异常", e.toString());
			return assFailTaskResultObject(taskObj, retObjList, null, "解析控制报文失败", true, false);
		}

		if (ret <= 0) {
			ResponseItem item = null;
			if (resPara.getResponseItems() != null && resPara.getResponseItems().size() > 0) {
				item = resPara.getResponseItems().get(0);
			}

			return assFailTaskResultObject(taskObj, retObjList, item, "否定报文", true, false);
		}

		// 判断一下身份认证类型,加上前缀
		if (meterInfo.getIdentityType() == 0) {
			if (resPara.getResponseItems() != null && !resPara.getResponseItems().isEmpty()) {
				if (ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getMeterNo() != null) {
					resPara.getResponseItems().get(0).setBlockSN("1;" + meterInfo.getBakString());
				} else {
					resPara.getResponseItems().get(0).setBlockSN("-1;" + meterInfo.getMeterAddr());
				}
			}
			log.debug("返回身份认证类型及表号[{}]", resPara.getResponseItems().get(0).getBlockSN());
		} else {
			resPara.getResponseItems().get(0).setBlockSN("-1;" + meterInfo.getBakString());
		}

		TaskResultObject resultObj = null;

		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);

		resPara.setNote("控制成功");
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null) {
			retObjList = new ArrayList<TaskResultObject>();
		}

		retObjList.add(resultObj);

		return retObjList;
	}
	
	public ArrayList<TaskResultObject> receiveParamSetResponse(TaskQueueObject taskObj, byte[] buff645, int len_645) {
		ArrayList<TaskResultObject> retObjList = null;

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return null;
		}

		Response resPara = new Response();
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos == null || meterInfos.size() <= 0) {
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "无电表信息", true, true);
			return retObjList;
		}

		int ret = 0;
		try {
			Dl698TransParent_13 dp = new Dl698TransParent_13();
			ret = dp.recSetOneTypeReport(meterInfos.get(0), terminalAddr, buff645,
					taskObj.getTaskMessage().length, resPara);
		} catch (Exception e) {
			log.error("接受控制命令失败,recControlReport in Dl698RecivePacket Error #1", e);
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "解析报文异常", true, true);
			return retObjList;
		}

		if (ret <= 0) {
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "否认报文", true, true);
			return retObjList;
		}

		if (meterInfos.get(0).getIdentityType() == 0) {

			if (tmpTermObj.getMeterNo() != null) {
				resPara.getResponseItems().get(0).setBlockSN("1;" + meterInfos.get(0).getBakString());
			} else {
				resPara.getResponseItems().get(0).setBlockSN("-1;" + meterInfos.get(0).getMeterAddr());
			}
			log.debug("返回身份认证类型及表号:[{}]", resPara.getResponseItems().get(0).getBlockSN());
		} else {
			resPara.getResponseItems().get(0).setBlockSN("-1;" + meterInfos.get(0).getBakString());
		}

		TaskResultObject resultObj = null;

		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);

		resPara.setNote("写数据成功");
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null) {
			retObjList = new ArrayList<TaskResultObject>();
		}

		retObjList.add(resultObj);
		
		Dl698ReceivePacket_13 recv = new Dl698ReceivePacket_13();
		recv.changeStep(taskObj, false);
		recv.removeCurrentMeter(tmpTermObj);

		return retObjList;
		
	}

}
