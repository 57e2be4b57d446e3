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



	public ArrayList<TaskResultObject> sendDataForwarding(TaskQueueObject taskObj) {
		try {


			taskObj.setStartTime(System.currentTimeMillis()); //设置报文开始发送时间

			Dl698TransParent_13 dp = new Dl698TransParent_13();
			ArrayList<TaskResultObject> retObjList = null;
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			TaskResultObject resultObj = null;
			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
			if (tmpTermObj == null) return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
			long taskId = taskObj.getTermTask().getTaskId();
			TaskInfo taskInfo = null;

			try {
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);

				if(taskInfo == null){
					return null;
				}

				log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());


			} catch (Exception e) {
				log.error("", e);
			}

			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();

			if(meterInfos.size() <= 0){
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
			}


			MeterInfo meterInfo = meterInfos.get(0);


			int step = taskObj.getStep();



			if (step == 0 && tmpTermObj.isAskMeterNo()) { //读取电表信息


				String meterAddr = meterInfos.get(0).getMeterAddr();


				if (meterAddr == null)
					return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true, true);

				byte[] sendbuf = null;
				try {

					//组装读电表表号报文
					sendbuf = dp.assAmeterNoReport(meterAddr);

				} catch (Exception e1) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装读电表报文出错", true, true);
				}

				if (sendbuf == null || sendbuf.length <= 0) {
					return assFailTaskResultObject(taskObj, retObjList, null, "读电表报文长度零", true, true);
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

				if (oad == null && bandRate < 0) {
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
				}

				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);

				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr,ShareGlobalObj.getInstance().getMasterNo());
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

				taskObj.setStep(0);

				return retObjList;

			} else if (step == 1) //身份认证
			{
				String AmmeterAddr = meterInfo.getMeterAddr();
				String AmmeterNo = meterInfo.getBakString();

				int identityType = meterInfo.getIdentityType();

				log.debug("身份认证类型:[{}]", identityType);


				if (AmmeterAddr == null || AmmeterAddr.length() <= 0)
					return assFailTaskResultObject(taskObj, retObjList, null, "电表地址为空", true, true);

				byte[] AmmeterAddrbyte = null;

				if (identityType == 1) {

					if (AmmeterNo == null || AmmeterNo.length() <= 0) {
						return assFailTaskResultObject(taskObj, retObjList, null, "电表表号为空", true, true);
					}


					if (AmmeterNo.length()%2 != 0){
						AmmeterNo = "0"+AmmeterNo;
					}


					AmmeterAddrbyte = HexDump.hexStringToByteArray(AmmeterNo);

				} else {
					if (tmpTermObj.getMeterNo() != null) {

						AmmeterAddrbyte = tmpTermObj.getMeterNo();
					} else {

						AmmeterAddrbyte = HexDump.hexStringToByteArray(AmmeterAddr);
					}
				}

				int len = AmmeterAddrbyte.length;
				byte[] fsyz = new byte[8];
				for (int j = 7; j >= 0; j--) {
					fsyz[j] = 0x0;
				}
				System.arraycopy(AmmeterAddrbyte, 0, fsyz, 8 - len, len);

				log.debug("分散因子:[{}]",  HexDump.toHexString(fsyz).toString());

				String encryptVersion = "0";

				EDataMp eDataMp = null;
				try {
					eDataMp = ShareGlobalObj.getInstance().
							getMpByCommAddr(terminalAddr, AmmeterAddr);

					if (eDataMp.getMetPwd() != null && eDataMp.getMetPwd().equals("1")) {
						encryptVersion = "1";
						log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥",
								terminalAddr, AmmeterAddr);
					}

				} catch (Exception e) {
					log.error("", e);

				}

				byte[] randomAndPwdBuf = new byte[16];

				try {
					int ret = dp.getPwdFromPwdComputer("IdentityAuthentication", 1, fsyz, randomAndPwdBuf, encryptVersion);

					if (ret < 0) { //从加密机获取密码失败

						return assFailTaskResultObject(taskObj, retObjList, null, "加密机调用失败", true, true);
					}
				} catch (Exception e) { //加密机异常

					return assFailTaskResultObject(taskObj, retObjList, null, "加密机调用异常", true, true);
				}

				byte[] radom1 = new byte[8];
				byte[] pwdReport = new byte[8];

				System.arraycopy(randomAndPwdBuf, 0, radom1, 0, 8);
				System.arraycopy(randomAndPwdBuf, 8, pwdReport, 0, 8);
				log.debug("##########随机数1:[{}]", HexDump.toHexString(radom1).toString());
				log.debug("##########密文:[{}]", HexDump.toHexString(pwdReport).toString());


				//组装身份认证报文
				byte[] sendbuf = null;

				try {
					sendbuf = dp.assIdentityAuthenticationReport(AmmeterAddr, radom1, pwdReport, fsyz);
				} catch (Exception e) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文异常", true, true);
				}

				if (sendbuf == null || sendbuf.length <= 0) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文失败", true, true);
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

				if (oad == null && bandRate < 0) {
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
				}


				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);

				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);

				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr,ShareGlobalObj.getInstance().getMasterNo());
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

				taskObj.setStep(1);

				ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
						.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
				TaskQueueObject o = queue.peek();
				if(o!=null){
					o.setStep(taskObj.getStep());
				}

				return retObjList;



			} else if (step == 3) {
				return build645ControlOrSetReport(taskObj);
			}else if(step == 4 ){


				if(meterInfo.getCmdType() == 12 || meterInfo.getCmdType() == 5){
					return sendDataForward645Report(taskObj);

				}

				else if(meterInfo.getNote()!=null && meterInfo.getNote().length()>=2 &&
						meterInfo.getNote().substring(0, 2).equals("0A")){

					return sendDataForwardReading645Data(taskObj);

				}

			} else if(step == 6){

				String AmmeterAddr = meterInfo.getMeterAddr();

				String[] notes = meterInfo.getNote().split(":");
				String controlType = notes[0];

				int delay = 0;
				if(notes.length > 1){
					delay = Integer.parseInt(notes[1])/5;
				}

				byte[] sendbuf = null;

				try {
					//组装电表控制报文
					sendbuf = dp.assControlMeterByOpenKey(AmmeterAddr,controlType,delay);
				} catch (Exception e) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文异常", true, true);
				}

				if (sendbuf == null || sendbuf.length <= 0) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文失败", true, true);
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

				if (oad == null && bandRate < 0) {
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
				}


				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);

				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);

				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr,ShareGlobalObj.getInstance().getMasterNo());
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

				return retObjList;

			}
			else if(step == 9){

				String meterAddr = meterInfos.get(0).getMeterAddr();

				String note = meterInfo.getNote();

				byte baudWord = 0;
				switch (note){
					case "600":
						baudWord = 0x02;
						break;
					case "1200":
						baudWord = 0x04;
						break;
					case "2400":
						baudWord = 0x08;
						break;
					case "4800":
						baudWord = 0x10;
						break;
					case "9600":
						baudWord = 0x20;
						break;
					case "19200":
						baudWord = 0x40;
						break;
					default :
						baudWord = 0x08;
						break;
				}

				byte[] sendbuf = null;
				try {
					sendbuf = dp.assAmeterBaudRateReport(meterAddr, baudWord);
				} catch (Exception e1) {
					return dp.assFailTaskResultObject(taskObj,retObjList, null, "组装更改电表波特率报文出错", true);
				}

				if (sendbuf == null || sendbuf.length <= 0) {
					return dp.assFailTaskResultObject(taskObj,retObjList, null, "组装更改电表波特率报文长度零", true);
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

				if (oad == null && bandRate < 0) {
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
				}

				COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(sendbuf));
				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);

				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
				AF af = new AF(0, realTmnlAddr,ShareGlobalObj.getInstance().getMasterNo());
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



				return retObjList;
			}else {
				log.error("error!! step=[{}]", step);

			}
		}
		catch (Exception e){
			log.error("面向对象终端透传645任务失败:",e);
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645任务失败", true, true);
		}

		return null;


	}

}
