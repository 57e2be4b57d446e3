package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ConnectRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormalList;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_OctetString_NoLength;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectMechanismInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.NullSecurity;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.SymmetrySecurity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the task lists for proxy (transparent) transfer of DL/T 698
 * object-oriented frames to a meter, covering meter information reads and
 * connection setup.
 */
@SuppressWarnings("unchecked")
public class Dl698OOPTransParent {
	
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);
	
	public ArrayList<TaskResultObject> buildAskMeterInfoTask(TaskQueueObject taskObj){
		
		try {		
			
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			ArrayList<TaskResultObject> retObjList = null;
			TaskResultObject resultObj = null;
			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
			
			if(tmpTermObj == null)
			{
				return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空",true,true);
			}
			taskObj.setStartTime(System.currentTimeMillis());
			byte[] innerBuff = null;
			//获取任务信息
			long taskId = taskObj.getTermTask().getTaskId();	
			TaskInfo taskInfo = null;
			try {
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if(taskInfo == null){
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]",taskId,taskInfo.toString());
		} catch (Exception e1) {
			log.error("",e1);
		}		
		
			
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			taskObj.setStep(42);
			o.setStep(taskObj.getStep());
			
			int step = taskObj.getStep();
			log.debug("buildAskMeterInfoTask-taskObj-步骤:[{}]",step);
			log.debug("buildAskMeterInfoTask-o-步骤:[{}]",o.getStep());
			if(step != 41 &&
			   step != 42) 
			{
				return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传任务Step错误", true,true);
			}
			
			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if(meterInfos.size()<=0){
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表空", true,true);
			}
			
			String meterAddr = meterInfos.get(0).getMeterAddr();
			if(meterAddr == null){
				return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true,true);
			}
			
			try{
				//组帧读取电表信息
				short seqNum = 0;
				GetRequest request = null; //apdu读取请求
				List<OAD> oadList = new ArrayList<OAD>();
				
				switch (taskObj.getStep()) {
				case 41:
					oadList.add(new OAD("")); //读表号
					break;
				case 42:
					oadList.add(new OAD("F100010200FF"));
					oadList.add(new OAD("F100010400FF"));
					oadList.add(new OAD("F100010700FF"));
					break;
					
				default:
					return assFailTaskResultObject(taskObj, retObjList, null, "读取电表信息数据项不明",true,true);
				}
				
				PIID piid = new PIID(0,seqNum);
				
				//单项用普通读取，多项用列表读取
				if(!oadList.isEmpty() && oadList.size() == 1){
					GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
					request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
				}else{
					GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
					request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
				}
				
				//设置控制域（下行，客户机，用户数据）
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				AF af = new AF(0, meterAddr ,ShareGlobalObj.getInstance().getMasterNo());
				APDU apdu = new APDU(GetRequest.getApduTag(), request);
				//组帧为面向对象协议组件对象
				Dl698Object exResult2 = new Dl698Object(controlField, af, apdu);
				innerBuff = exResult2.build();
				log.debug("InnerBuff = [{}]",ConvertUtils.bytes2hex(innerBuff));

			}catch(Exception e){
				return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文错误",true,true);
			}

			if(innerBuff !=null && innerBuff.length>=0)
			{
				short seqNum = 0;
				//序列号处理
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);

				//发送扩展APDU请求（透传）
				ProxyRequest request = null;
				PIID piid = new PIID(0,seqNum);
				OAD oad = null;
				int bandRate = 0;
				/**上报回应超时时间*/
				int reportoverTime = 0;
				/**字符间超时时间*/
				int byteoverTime = 0;
				Map<Short,Map<Short,List<Item>>> pointMap = taskInfo.getPnFuncs();
				//只取第一个测量点的参数
				Iterator iterator = pointMap.entrySet().iterator();
				if (iterator.hasNext()) {
					Map.Entry<Short,Map<Short,List<Item>>> pointEntry = (Map.Entry<Short,Map<Short,List<Item>>>) iterator.next();
					for (Iterator iterator1 = pointEntry.getValue().entrySet().iterator(); iterator1.hasNext();) {
						Map.Entry<Short,List<Item>> fnEntry = (Map.Entry<Short,List<Item>>) iterator1.next();
						for (Iterator iterator2 = fnEntry.getValue().iterator(); iterator2.hasNext();) {
							Item item = (Item) iterator2.next();
							if (item.getCode().equals("241001001")) {
								oad = new OAD(item.getValue());
							}else if(item.getCode().equals("241001002")) {
								bandRate = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue());
							}
						}
						retObjList = new ArrayList<TaskResultObject>();
					}				
				}		
								
				if(oad == null || bandRate <0){
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败",true,true);
				}else{
					//按任务参数中的波特率设置端口参数
					COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
					Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime); //回应最大超时时间
					Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);			//透明字符间最大超时时间
					Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));		//数据透明传输内容
					ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
					request = new ProxyRequest(ProxyTransCommandRequest.getChoice(),proxyTransCommandReq);
					
					//设置控制域（下行，客户机，用户数据）
					ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
					AF af = new AF(0, terminalAddr ,ShareGlobalObj.getInstance().getMasterNo());
					APDU apdu = new APDU(ProxyRequest.getApduTag(), request);
					//组帧为面向对象协议组件对象
					Dl698Object exResult = new Dl698Object(controlField, af, apdu);
					
					byte[] sendBuff = exResult.build();
					
					resultObj = new TaskResultObject();			

					resultObj.setFramePSEQ(seqNum);
					resultObj.setResultType(1);
					resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());	
					resultObj.setRetMsgLen(sendBuff.length);
					resultObj.setRetMsgBuf(sendBuff);
					//面向对象协议组件对象
					resultObj.setOopObj(exResult);
					o.setStep(taskObj.getStep());
				}
				retObjList.add(resultObj);
				
			}else
			{	//错误记录
				return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文为空",true,true);
			}
			return retObjList;
			
		} catch (Exception e) {
			log.error("建立面向对象电表读表号任务失败",e);
		}
		return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表读表号任务失败",true,true);
	}
	
	public ArrayList<TaskResultObject> buildMeterInitConnTask(TaskQueueObject taskObj, int securityChoice) {
		try 
		{
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			
			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);  //根据终端地址从缓存中获取终端对象
			ArrayList<TaskResultObject> retObjList = null;
			TaskResultObject resultObj = null;
			
			if(tmpTermObj == null)
			{	
				log.error("终端地址:[{}]在内存无档案", taskObj.getTermTask().getTerminalAddr());
				return null;
			}
			
			int step = taskObj.getStep();
			if(43 != step) 
			{
				return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传任务Step错误", true,true);
			}
			
			byte[] innerBuff = null;
			taskObj.setStartTime(System.currentTimeMillis());	
			//获取任务信息
			long taskId = taskObj.getTermTask().getTaskId();	
			TaskInfo taskInfo = null;
			try {
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
				if(taskInfo == null){
					return null;
				}
				log.debug("taskId:[{}]任务信息:[{}]", taskId,taskInfo.toString());
			} catch (Exception e1) {
				log.error("",e1);
			}		
			
			
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			
			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if(meterInfos.size()<=0){
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表空", true,true);
			}
			
			String meterAddr = meterInfos.get(0).getMeterAddr();
			if(meterAddr == null){
				return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true,true);
			}
			
			short seqNum = 0;
			
			try{
				
				ConnectRequest connRequest = null; //apdu链接请求
				PIID piid = new PIID(0,seqNum);
				ConnectMechanismInfo connMechInfo = null;		
				//根据安全模式选择连接机制
				if(tmpTermObj.getSmOOPData()==null){
					log.error("从TerminalObject获取SMOOPData为空");
					return assFailTaskResultObject(taskObj, retObjList, null, "从TerminalObject获取SMOOPData为空", true,true);
				}	
				
				try
				{
					switch(securityChoice)
					{
						case 0: //nullSecurity
							NullSecurity nullSecurity = new NullSecurity();
							connMechInfo = new ConnectMechanismInfo(nullSecurity);
							break;
						case 1: //暂不支持
							return null;
						case 2: //symmSecurity 对称加密
							if(tmpTermObj.getSmOOPData().getSessionData1() !=null && tmpTermObj.getSmOOPData().getSign1()!=null
							&& !tmpTermObj.getSmOOPData().getSessionData1().equals("") && !tmpTermObj.getSmOOPData().getSign1().equals(""))
							{
								String cipherText = tmpTermObj.getSmOOPData().getSessionData1().toString();
								String clientSign = tmpTermObj.getSmOOPData().getSign1().toString();
								SymmetrySecurity symmSecurity = new SymmetrySecurity(cipherText, clientSign);
								log.debug("密文1:[{}]签名1:[{}]",cipherText,clientSign);
								connMechInfo = new ConnectMechanismInfo(symmSecurity);
							}
							else{
								log.error("密文1 或 客户机签名1 获取错误: 密文1:[{}] 签名1:[{}]",tmpTermObj.getSmOOPData().getSessionData1(), tmpTermObj.getSmOOPData().getSign1());
								return assFailTaskResultObject(taskObj, retObjList, null, "SMOOPData值为空", true,true);
							}
							break;
						case 3: //暂不支持
							return null;
						default:
							break;
					}
				}catch(Exception e){
					log.error("",e);
				}
				
				if(connMechInfo == null) { //不支持的连接机制
					return null;
				}

				//协议版本号
				Data_LongUnsigned protocolVer = new Data_LongUnsigned(22);
				//协议一致性块
				Data_OctetString_NoLength protocolConsistency = new Data_OctetString_NoLength("FFFFFFFFC0000000");
				//功能一致性块
				Data_OctetString_NoLength funcConsistency = new Data_OctetString_NoLength("0001FFFE000000000000000000000000");
				//客户机发送最大尺寸
				Data_LongUnsigned sendMax = new Data_LongUnsigned(2048);
				//客户机接收最大尺寸
				Data_LongUnsigned recMax = new Data_LongUnsigned(2048);
				//客户机接收最大窗口
				Data_Unsigned windowMax = new Data_Unsigned(1);
				//客户机可处理APDU尺寸
				Data_LongUnsigned apduMax = new Data_LongUnsigned(8000);
				//期望应用连接超时时间
				Data_DoubleLongUnsigned connectTimeOut = new Data_DoubleLongUnsigned(7200L);
				
				connRequest = new ConnectRequest(piid, protocolVer, protocolConsistency, funcConsistency, sendMax
						, recMax, windowMax, apduMax, connectTimeOut, connMechInfo);
				
				//设置控制域（下行，客户机，用户数据）
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				AF af = new AF(0,meterAddr,ShareGlobalObj.getInstance().getMasterNo());
				//建立应用连接请求
				APDU apdu = new APDU(ConnectRequest.getApduTag(), connRequest , false);				
				//组帧为面向对象协议组件对象
				Dl698Object exResult2 = new Dl698Object(controlField, af, apdu);
				innerBuff = exResult2.build();
				
				log.debug("InnerBuff = [{}]",ConvertUtils.bytes2hex(innerBuff));
				
			}catch(Exception e)
			{
				log.error("",e);
			}
			
			if(innerBuff !=null && innerBuff.length>=0){
				
				retObjList = new ArrayList<TaskResultObject>();
				byte newSeqNum = 0;
				//序列号处理
				newSeqNum = Dl698OOPFunction.getSeqNumber(terminalAddr); 
				//发送扩展APDU请求（透传）
				ProxyRequest request = null;
				PIID piid = new PIID(0,newSeqNum);
				OAD oad = null;
				int bandRate = 0;
				/**上报回应超时时间*/
				int reportoverTime = 0;
				/**字符间超时时间*/
				int byteoverTime = 0;
				Map<Short,Map<Short,List<Item>>> pointMap = taskInfo.getPnFuncs();
				//只取第一个测量点的参数
				Iterator iterator = pointMap.entrySet().iterator();
				if (iterator.hasNext()) {
					Map.Entry<Short,Map<Short,List<Item>>> pointEntry = (Map.Entry<Short,Map<Short,List<Item>>>) iterator.next();
					for (Iterator iterator1 = pointEntry.getValue().entrySet().iterator(); iterator1.hasNext();) {
						Map.Entry<Short,List<Item>> fnEntry = (Map.Entry<Short,List<Item>>) iterator1.next();
						for (Iterator iterator2 = fnEntry.getValue().iterator(); iterator2.hasNext();) {
							Item item = (Item) iterator2.next();
							if (item.getCode().equals("241001001")) {
								oad = new OAD(item.getValue());
							}else if(item.getCode().equals("241001002")) {
								bandRate = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue());
							}
						}
						retObjList = new ArrayList<TaskResultObject>();
					}				
				}		
								
				if(oad == null || bandRate <0){
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败",true,true);
				}else{
					//按任务参数中的波特率设置端口参数
					COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
					Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime); //回应最大超时时间
					Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);			//透明字符间最大超时时间
					Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));		//数据透明传输内容
					ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
					request = new ProxyRequest(ProxyTransCommandRequest.getChoice(),proxyTransCommandReq);
					
					//设置控制域（下行，客户机，用户数据）
					ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
					AF af = new AF(0, terminalAddr ,ShareGlobalObj.getInstance().getMasterNo());
					APDU apdu = new APDU(ProxyRequest.getApduTag(), request , false);
					//组帧为面向对象协议组件对象
					Dl698Object exResult = new Dl698Object(controlField, af, apdu);
					
					byte[] sendBuff = exResult.build();
					
					resultObj = new TaskResultObject();			
			
					resultObj.setFramePSEQ(newSeqNum);
					resultObj.setResultType(1);
					resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());	
					resultObj.setRetMsgLen(sendBuff.length);
					resultObj.setRetMsgBuf(sendBuff);
					//面向对象协议组件对象
					resultObj.setOopObj(exResult);
	
					retObjList.add(resultObj);
					o.setStep(taskObj.getStep());
				}
				return retObjList;
			}
			else
			{
				return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文为空",true,true);
			}			
			
		} catch (Exception e) 
		{
			return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表建立应用连接任务失败",true,true);
		}		
	}
	
}
