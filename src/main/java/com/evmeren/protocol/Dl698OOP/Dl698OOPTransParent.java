/*
 * Turns front-end tasks into downlink DL/T 698 frames that a terminal forwards to a meter, and
 * turns the meter's replies into task results. Each build method looks up the terminal in
 * ShareGlobalObj and takes its first MeterInfo. It builds an inner frame, either a 698
 * object-oriented APDU or a 645 frame, and wraps it in a ProxyTransCommandRequest whose port, baud
 * rate and timeouts come from the first measuring point of the task's PnFuncs; the outer frame
 * goes into a TaskResultObject of result type 1. Receive methods parse reply buffers into a
 * Response inside a result of type 2. Progress is kept in the task step, often copied onto the
 * head of the terminal's task queue, and the failure paths that return a result go through
 * assFailTaskResultObject, which also clears the terminal's OOP security state and may drop
 * meters.
 */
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
import com.evmeren.encrypt.SmartMeterOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.protocol.dl698oop.apdu.SecurityRequest;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.apdu.ActionRequest;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequestRecord;
import com.evmeren.protocol.dl698oop.apdu.SetRequest;
import com.evmeren.protocol.dl698oop.apdu.SetRequestItem;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormalList;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_Structure;
import com.evmeren.protocol.dl698oop.data.Data_VisibleString;
import com.evmeren.protocol.dl698oop.enumtype.E_DataType;
import com.evmeren.protocol.dl698oop.reportcomponent.CSD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector2;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector9;
import com.evmeren.protocol.dl698oop.reportcomponent.TI;
import com.evmeren.protocol.main.ConvertCodeValueToData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.tmnl.pricectrl.MeterInfoBatch;
import com.evmeren.util.HexDump;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.protocol.Dl698Protocol_13.Dl698ReceivePacket_13;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import java.util.Date;
import com.evmeren.qmy.util.DateTimeUtil;
import java.time.LocalDateTime;

/**
 * Builds the task lists for proxy (transparent) transfer of DL/T 698
 * object-oriented frames to a meter, covering meter information reads and
 * connection setup.
 */
@SuppressWarnings("unchecked")
public class Dl698OOPTransParent {
	
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);
	
	/**
	 * Builds the proxied request that reads meter information from the first meter of the
	 * terminal. The inner GetRequest is addressed to the meter, serialized, and carried as hex
	 * inside a proxy request whose own frame is addressed to the terminal. Returns a one-entry
	 * list on success, null when the task info is missing, and a failure list from
	 * assFailTaskResultObject otherwise.
	 */
	public ArrayList<TaskResultObject> buildAskMeterInfoTask(TaskQueueObject taskObj){
		
		try {		
			
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			ArrayList<TaskResultObject> retObjList = null;
			TaskResultObject resultObj = null;
			// Terminal parameters come from the shared in-memory cache keyed by terminal address;
			// without them no meter list or forwarding data exists, so the task fails at once.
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
				// A null task info returns null without a failure result. An exception here is
				// only logged, taskInfo stays null, and the later getPnFuncs call throws into the
				// outer catch, which returns the generic failure.
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if(taskInfo == null){
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]",taskId,taskInfo.toString());
		} catch (Exception e1) {
			log.error("",e1);
		}		
		
			
			// The terminal's task queue must hold at least one task: peek on an empty queue
			// returns null and the setStep call below would throw into the outer catch.
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			// The step is set to 42 on the task and copied onto the queue head, so both objects
			// carry the same step when the check below runs and when the reply is handled.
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
			
			// Only the first MeterInfo is used; the list itself must be non-null because size() is
			// called on it directly.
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
				
				// At step 42 three attributes are requested together, which leads to the list form
				// of GetRequest below.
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
				
				// The inner request uses sequence 0; the terminal-level sequence number is drawn
				// later and goes only on the outer proxy request.
				PIID piid = new PIID(0,seqNum);
				
				//单项用普通读取，多项用列表读取
				if(!oadList.isEmpty() && oadList.size() == 1){
					// One OAD gives a GetRequestNormal; two or more give a GetRequestNormalList
					// carrying the whole list in one request.
					GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
					request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
				}else{
					GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
					request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
				}
				
				//设置控制域（下行，客户机，用户数据）
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				// The inner frame is addressed to the meter with the master number from shared
				// configuration; the outer frame built later is addressed to the terminal instead.
				AF af = new AF(0, meterAddr ,ShareGlobalObj.getInstance().getMasterNo());
				APDU apdu = new APDU(GetRequest.getApduTag(), request);
				//组帧为面向对象协议组件对象
				Dl698Object exResult2 = new Dl698Object(controlField, af, apdu);
				// The serialized inner frame is what the terminal will forward unchanged to the
				// meter port.
				innerBuff = exResult2.build();
				log.debug("InnerBuff = [{}]",ConvertUtils.bytes2hex(innerBuff));

			}catch(Exception e){
				return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文错误",true,true);
			}

			if(innerBuff !=null && innerBuff.length>=0)
			{
				// A new sequence number is taken per terminal only once the inner frame exists;
				// the same value is used for the outer PIID and for the result's FramePSEQ.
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
				// Forwarding parameters are read from the first measuring point only: items
				// 241001001 to 241001004 give the port OAD, baud rate, response timeout and
				// inter-byte timeout. A code that appears twice keeps its last value, and missing
				// timeouts stay 0.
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
								// Integer.parseInt throws on a non-numeric value; the exception
								// reaches the outer catch and becomes the generic failure result.
								bandRate = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue());
							}else if(item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue());
							}
						}
						// The result list is created once per function entry of the first point.
						// If that point has no function entries, oad stays null and the failure
						// path below builds its own list.
						retObjList = new ArrayList<TaskResultObject>();
					}				
				}		
								
				// A missing port OAD or a negative baud rate means the terminal cannot be told
				// where to forward, so the task fails.
				if(oad == null || bandRate <0){
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败",true,true);
				}else{
					//按任务参数中的波特率设置端口参数
					COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
					// The two timeouts are sent as long-unsigned values exactly as configured; a
					// missing setting goes out as 0.
					Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime); //回应最大超时时间
					Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);			//透明字符间最大超时时间
					// The inner frame travels as an octet string built from its hex text, so the
					// terminal receives the same bytes that build() produced above.
					Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));		//数据透明传输内容
					ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
					request = new ProxyRequest(ProxyTransCommandRequest.getChoice(),proxyTransCommandReq);
					
					//设置控制域（下行，客户机，用户数据）
					ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
					// The outer frame is addressed to the terminal itself; only the terminal sees
					// this header.
					AF af = new AF(0, terminalAddr ,ShareGlobalObj.getInstance().getMasterNo());
					APDU apdu = new APDU(ProxyRequest.getApduTag(), request);
					//组帧为面向对象协议组件对象
					Dl698Object exResult = new Dl698Object(controlField, af, apdu);
					
					// These bytes are what gets sent on the terminal link.
					byte[] sendBuff = exResult.build();
					
					resultObj = new TaskResultObject();			

					// Recording the sequence on the result ties it to the PIID inside the frame,
					// since both use seqNum.
					resultObj.setFramePSEQ(seqNum);
					// Result type 1 marks a result carrying a frame to send; the response results
					// built elsewhere in this class use type 2.
					resultObj.setResultType(1);
					resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());	
					resultObj.setRetMsgLen(sendBuff.length);
					resultObj.setRetMsgBuf(sendBuff);
					//面向对象协议组件对象
					resultObj.setOopObj(exResult);
					// The queue head is given the task's step again after framing.
					o.setStep(taskObj.getStep());
				}
				// The list holds exactly one frame result on this path.
				retObjList.add(resultObj);
				
			}else
			{	//错误记录
				return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文为空",true,true);
			}
			return retObjList;
			
		} catch (Exception e) {
			// Any unexpected exception is logged and the method falls through to the generic
			// failure below.
			log.error("建立面向对象电表读表号任务失败",e);
		}
		// A null list is passed, so assFailTaskResultObject creates a fresh one with only the
		// failure result.
		return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表读表号任务失败",true,true);
	}
	
	/**
	 * Builds the proxied ConnectRequest that opens an application connection with the first meter.
	 * securityChoice selects the connection mechanism: 0 for null security and 2 for symmetric
	 * security from the terminal's SmOOPData. Only step 43 is accepted; success returns one frame
	 * result, while missing data and unsupported mechanisms return either null or a failure list.
	 */
	public ArrayList<TaskResultObject> buildMeterInitConnTask(TaskQueueObject taskObj, int securityChoice) {
		try 
		{
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			
			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);  //根据终端地址从缓存中获取终端对象
			ArrayList<TaskResultObject> retObjList = null;
			TaskResultObject resultObj = null;
			
			if(tmpTermObj == null)
			{	
				// Unlike most builders here, a terminal missing from the cache returns null
				// instead of a failure result.
				log.error("终端地址:[{}]在内存无档案", taskObj.getTermTask().getTerminalAddr());
				return null;
			}
			
			int step = taskObj.getStep();
			// The task must already be at step 43; any other step fails without building a frame.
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
				// A null task info returns null; an exception is only logged, and the later
				// getPnFuncs call on the null value throws into the outer catch.
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
				if(taskInfo == null){
					return null;
				}
				log.debug("taskId:[{}]任务信息:[{}]", taskId,taskInfo.toString());
			} catch (Exception e1) {
				log.error("",e1);
			}		
			
			
			// The queue head receives the task's step after framing; the queue must not be empty
			// or that call throws.
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			
			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if(meterInfos.size()<=0){
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表空", true,true);
			}
			
			// Only the first meter's address is used as the inner frame's destination.
			String meterAddr = meterInfos.get(0).getMeterAddr();
			if(meterAddr == null){
				return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true,true);
			}
			
			short seqNum = 0;
			
			try{
				
				ConnectRequest connRequest = null; //apdu链接请求
				// Sequence 0 is used inside the connect request; the terminal sequence goes on the
				// outer proxy request.
				PIID piid = new PIID(0,seqNum);
				ConnectMechanismInfo connMechInfo = null;		
				//根据安全模式选择连接机制
				if(tmpTermObj.getSmOOPData()==null){
					// SmOOPData must exist for every security choice, including null security,
					// before any mechanism is chosen.
					log.error("从TerminalObject获取SMOOPData为空");
					return assFailTaskResultObject(taskObj, retObjList, null, "从TerminalObject获取SMOOPData为空", true,true);
				}	
				
				try
				{
					// Choices 1 and 3 return null with no failure result; any other unknown value
					// leaves connMechInfo null and also ends in a null return below.
					switch(securityChoice)
					{
						case 0: //nullSecurity
							NullSecurity nullSecurity = new NullSecurity();
							connMechInfo = new ConnectMechanismInfo(nullSecurity);
							break;
						case 1: //暂不支持
							return null;
						case 2: //symmSecurity 对称加密
							// Symmetric security needs both the session data and the signature to
							// be non-null and non-empty; they are passed on as the cipher text and
							// client signature of the mechanism.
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
					// An exception while choosing the mechanism is only logged; connMechInfo then
					// stays null and the method returns null.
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
				
				// The connect request carries the fixed protocol parameters set above together
				// with the chosen mechanism.
				connRequest = new ConnectRequest(piid, protocolVer, protocolConsistency, funcConsistency, sendMax
						, recMax, windowMax, apduMax, connectTimeOut, connMechInfo);
				
				//设置控制域（下行，客户机，用户数据）
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				// The connect frame goes to the meter address; the APDU is built with false as its
				// third argument, the time-tag flag that other builders in this class set from
				// isTimeTag.
				AF af = new AF(0,meterAddr,ShareGlobalObj.getInstance().getMasterNo());
				//建立应用连接请求
				APDU apdu = new APDU(ConnectRequest.getApduTag(), connRequest , false);				
				//组帧为面向对象协议组件对象
				Dl698Object exResult2 = new Dl698Object(controlField, af, apdu);
				// If this build or anything above it throws, the exception is only logged and
				// innerBuff stays null, so the else branch below returns a failure.
				innerBuff = exResult2.build();
				
				log.debug("InnerBuff = [{}]",ConvertUtils.bytes2hex(innerBuff));
				
			}catch(Exception e)
			{
				log.error("",e);
			}
			
			// innerBuff is non-null only when the whole inner connect frame was built.
			if(innerBuff !=null && innerBuff.length>=0){
				
				// The list is created before the forwarding loop as well, so it exists even when
				// the first point has no function entries.
				retObjList = new ArrayList<TaskResultObject>();
				// The terminal sequence is held in a byte here and used for both the PIID and
				// FramePSEQ.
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
				// Same forwarding lookup as the other builders: only the first measuring point is
				// read, and codes 241001001 to 241001004 fill port, baud rate and both timeouts.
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
								
				// A missing port OAD or negative baud rate fails the task, returning the list
				// built above with the failure added.
				if(oad == null || bandRate <0){
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败",true,true);
				}else{
					//按任务参数中的波特率设置端口参数
					COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
					Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime); //回应最大超时时间
					Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);			//透明字符间最大超时时间
					// The whole inner connect frame is forwarded as hex in the octet string.
					Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));		//数据透明传输内容
					ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad, comdcb, reportOverTime, byteOverTime, transReport);
					request = new ProxyRequest(ProxyTransCommandRequest.getChoice(),proxyTransCommandReq);
					
					//设置控制域（下行，客户机，用户数据）
					ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
					// The outer frame is addressed to the terminal; the inner connect frame keeps
					// the meter address.
					AF af = new AF(0, terminalAddr ,ShareGlobalObj.getInstance().getMasterNo());
					// The proxy APDU is also built with the time-tag flag off.
					APDU apdu = new APDU(ProxyRequest.getApduTag(), request , false);
					//组帧为面向对象协议组件对象
					Dl698Object exResult = new Dl698Object(controlField, af, apdu);
					
					byte[] sendBuff = exResult.build();
					
					resultObj = new TaskResultObject();			
			
					// The same sequence value is stored on the result so the reply can be paired
					// with this PIID.
					resultObj.setFramePSEQ(newSeqNum);
					resultObj.setResultType(1);
					resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());	
					resultObj.setRetMsgLen(sendBuff.length);
					resultObj.setRetMsgBuf(sendBuff);
					//面向对象协议组件对象
					resultObj.setOopObj(exResult);
	
					retObjList.add(resultObj);
					// The queue head takes the task's step after a frame is produced.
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
			// Any exception escaping the steps above ends the task with the connection-failure
			// result and a fresh list.
			return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表建立应用连接任务失败",true,true);
		}		
	}

	// Builds transparent-proxy task results for the object-oriented DL/T 698 protocol:
	// turns a meter request task into an outgoing proxy frame, optionally wrapping it in
	// a security layer, and falls back to failure results when any step cannot be built.


    /**
     * buildMeterReqTask ： 组装面向对象电表命令任务 。
     *
     * @param taskObj    任务命令队列中的任务对象
     * @param isSecurity 安全认证标识
     * @return ArrayList[TaskResultObject], 每一大项任务返回一个对象
     */
    public ArrayList<TaskResultObject> buildMeterReqTask(TaskQueueObject taskObj, boolean isSecurity) {
        // The method picks one of four inner request builders from the first meter's cmdType,
        // optionally wraps the plain APDU in a SecurityRequest, then proxies the result through
        // the terminal.
        try {
            String terminalAddr = taskObj.getTermTask().getTerminalAddr();
            ArrayList<TaskResultObject> retObjList = null;
            TaskResultObject resultObj = null;                 //每一大项任务的抄表结果
            // Missing terminal parameters fail the task at once.
            TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            if (tmpTermObj == null) {
                return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
            }

            taskObj.setStartTime(System.currentTimeMillis());  //当前绝对来源时间
            byte[] innerBuff = null;
            // The task id links this queue entry to its front-end task info, which holds the
            // forwarding parameters.
            long taskId = taskObj.getTermTask().getTaskId();
            TaskInfo taskInfo = null;
            try {
                //获取前置任务信息
                taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
                // A null task info returns null; an exception is logged and leaves taskInfo null,
                // so getPnFuncs later throws into the outer catch.
                if (taskInfo == null) {
                    return null;
                }
                log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());
            } catch (Exception ex) {
                log.error("", ex);
            }

            //取终端任务队列的队首任务
            ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
            // The queue must be non-empty because the head's step is set at the end of the method.
            TaskQueueObject o = queue.peek();
            //只处理透传组帧步骤
            int step = taskObj.getStep();
            // Only step 0x2C passes; every other step ends in a failure result.
            switch (step) {
                case 0x2C: //44
                    break;
                default:
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传任务Step错误", true, true);
            }
            Dl698Object innerObj = null;
            // The meter list must be non-null and non-empty, and the first entry must carry an
            // address.
            List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
            if (meterInfos.size() <= 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表空", true, true);
            }
            String meterAddr = meterInfos.get(0).getMeterAddr();
            if (meterAddr == null) {
                return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true, true);
            }

            // cmdType selects the inner request: 0x0A GetRequest, 0x00 clear-control ACTION, 0x04
            // SetRequest, 0x1E ActionRequest. Any other value leaves innerObj null, so the getApdu
            // call below throws and the outer catch returns the generic failure.
            MeterInfo meterInfo = meterInfos.get(0);
            // 面向对象电表抄表GetRequest
            if (meterInfo.getCmdType() == 0x0A) {
                String note = meterInfo.getNote();
                // Notes shorter than 12 characters are rejected; 12 is the length of one OAD text
                // such as those used in this class.
                if (note.length() < 12) {
                    log.error("面向对象电表GetRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表GetRequest信息错误, note:" + note, true, true);
                }
                try {
                    // Builder exceptions, for example from a malformed note, are turned into a
                    // failure result that carries the note text.
                    innerObj = buildGetRequestTask(meterInfo, note);
                } catch (Exception e) {
                    log.error("组装面向对象GetRequest明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象GetRequest明文错误" + note, true, true);
                }
                // A null from the builder means the note named an unsupported form.
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象GetRequest明文为空" + note, true, true);
                }
                // 面向对象电表费控命令
            } else if (meterInfo.getCmdType() == 0x00) {
                String note = meterInfo.getNote();
                // The note is rejected only when it is neither two characters long nor has a colon
                // at index 2, so "03" and "08:30" both pass.
                if (note.length() != 2 && note.indexOf(":") != 2) {
                    log.error("面向对象电表费控命令信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表费控命令信息错误, note:" + note, true, true);
                }
                try {
                    // The clear-control builder maps the two-digit code, plus minutes after a
                    // colon for some codes, to an ACTION request.
                    innerObj = buildClearControlTask(meterInfo, note);
                } catch (Exception e) {
                    log.error("组装面向对象费控明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象费控明文错误" + note, true, true);
                }
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象费控明文为空" + note, true, true);
                }
                //面向对象电表SetRequest命令
            } else if (meterInfo.getCmdType() == 0x04) {
                String note = meterInfo.getNote();
                // SetRequest notes also need at least one 12-character OAD.
                if (note.length() < 12) {
                    log.error("面向对象电表SetRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表SetRequest信息错误, note:" + note, true, true);
                }
                try {
                    // The terminal object is passed along so the builder can reach terminal data
                    // if it needs it.
                    innerObj = buildSetRequestTask(meterInfo, note, tmpTermObj);
                } catch (Exception e) {
                    log.error("组装面向对象SetRequest明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象SetRequest明文错误" + note, true, true);
                }
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象SetRequest明文为空" + note, true, true);
                }
                //面向对象电表ActionRequest命令
            } else if (meterInfo.getCmdType() == 0x1E) {
                String note = meterInfo.getNote();
                // ActionRequest notes need at least one 12-character OMD.
                if (note.length() < 12) {
                    log.error("面向对象电表ActionRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表ActionRequest信息错误, note:" + note, true, true);
                }
                try {
                    // The action builder may call the encryptor for ESAM and purse methods and
                    // returns null when that fails.
                    innerObj = buildActionRequestTask(meterInfo, note, tmpTermObj);
                } catch (Exception e) {
                    log.error("组装面向对象ActionRequest明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象ActionRequest明文错误" + note, true, true);
                }
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象ActionRequest明文为空" + note, true, true);
                }
            }
            // Only the APDU part of the inner object is taken here; its control field and address
            // are used only on the non-secure path below.
            APDU apdu = (APDU) innerObj.getApdu();
            // The plain APDU is what gets encrypted when security is on.
            byte[] sendBuff = apdu.build(); //明文APDU
            if (sendBuff != null && sendBuff.length > 0) {
                log.debug("面向对象透传明文APDU: [{}]", ConvertUtils.bytes2hex(sendBuff));
            }
            // The encryptor arguments depend on the command: clear control uses taskType 8 and
            // optMode 3; GetRequest uses 3 and 1 with security choice 0; SetRequest and
            // ActionRequest use 3 and 3. Every other case keeps the defaults 3, 1 and choice 1.
            if (isSecurity) {
                int taskType = 3;
                int optMode = 1;
                int choiceSec = 1;
                if (meterInfo.getCmdType() == 0x00) {
                    taskType = 8;
                    optMode = 3;
                } else if (meterInfo.getCmdType() == 0x0A) {
                    taskType = 3;
                    optMode = 1;
                    choiceSec = 0;
                } else if (meterInfo.getCmdType() == 0x04 || meterInfo.getCmdType() == 0x1E) {
                    taskType = 3;
                    optMode = 3;
                }
                String encryptBuff = null;
                // getCipherData returns non-zero on failure. On success its output is read back
                // from the terminal's SmOOPData on the next lines, so the call must come first and
                // the same terminal object must be read.
                if (new SmartMeterOOP().getCipherData(optMode, taskType, terminalAddr, sendBuff) != 0) {
                    log.debug("MeterAddr = [{}]<安全传输加密> ERROR", meterAddr);
                    //加密失败，返回身份认证错误
                    ResponseItem responseItem = new ResponseItem();
                    // Encryption failure is reported with the authentication error code in the
                    // response item rather than the default runtime error.
                    responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
                    return assFailTaskResultObject(taskObj, null, responseItem, "身份认证失败-GetSessionData" + ErrorCode.B_RuntimeErr, true, true);
                }
                // A null or empty encrypted payload from SmOOPData fails the task even when
                // getCipherData returned 0.
                encryptBuff = tmpTermObj.getSmOOPData().getData();
                if (encryptBuff == null || encryptBuff.length() <= 0) {
                    return assFailTaskResultObject(taskObj, null,null, "从SMOOPData获取Data失败" + ErrorCode.B_RuntimeErr, true, true);
                }
                Data_OctetString apduOct = new Data_OctetString(encryptBuff);

                // The SID is stored as hex text and parsed base 16, so "1A" becomes 26.
                long sidDec = Long.parseLong(tmpTermObj.getSmOOPData().getSID(), 16);
                SID sid = new SID(sidDec, tmpTermObj.getSmOOPData().getAttachData());
                MAC mac = new MAC(tmpTermObj.getSmOOPData().getMAC());
                SID_MAC sidMac = new SID_MAC(sid, mac);
                // The encrypted APDU, the security choice and the SID_MAC form the secured request
                // that replaces the plain APDU.
                SecurityRequest sRequest = new SecurityRequest(choiceSec, apduOct, 0, sidMac);
                ControlField controlFieldd = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(),
                        E_FuncCode.USERDATA.getFuncCode());
                // The secured frame is still addressed to the meter, like the plain frame it
                // replaces.
                AF aff = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
                APDU aApdu = new APDU(SecurityRequest.getApduTag(), sRequest);
                Dl698Object innerSecBuff = new Dl698Object(controlFieldd, aff, aApdu);
                innerBuff = innerSecBuff.build();
            } else {
                // Without security the whole inner frame, header included, is forwarded as built
                // by the request builder.
                innerBuff = innerObj.build();
            }
            // Guards against a missing inner frame before the forwarding parameters are read.
            if (innerBuff == null || innerBuff.length < 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文为空", true, true);
            }
            short seqNum = 0;
            // One terminal sequence number serves both the PIID and the result's FramePSEQ.
            seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
            ProxyRequest request = null;
            PIID piid = new PIID(0, seqNum);
            OAD oad = null;
            int bandRate = 0;
            int reportoverTime = 0;
            int byteoverTime = 0;
            // Forwarding parameters come from the task's point map; codes 241001001 to 241001004
            // hold port, baud rate and the two timeouts, and a repeated code keeps its last value.
            Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
            //只取第一个测量点的参数
            for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
                // Every function entry of the first point is scanned, so a parameter may sit under
                // any function number.
                Map<Short, List<Item>> fnMap = pointEntry.getValue();
                for (Map.Entry<Short, List<Item>> fnEntry : fnMap.entrySet()) {
                    List<Item> itemLst = fnEntry.getValue();
                    for (Item item : itemLst) {
                        //获取转发端口
                        if (item.getCode().equals("241001001")) {
                            // The OAD text names the terminal port that forwards the inner frame.
                            oad = new OAD(item.getValue());
                        } else if (item.getCode().equals("241001002")) {
                            //波特率
                            bandRate = Integer.parseInt(item.getValue());
                        } else if (item.getCode().equals("241001003")) {
                            //响应超时
                            reportoverTime = Integer.parseInt(item.getValue());
                        } else if (item.getCode().equals("241001004")) {
                            //字节间超时
                            byteoverTime = Integer.parseInt(item.getValue());
                        }
                    }
                    // The result list is created once per function entry; with no entries it stays
                    // null and the failure path below makes its own.
                    retObjList = new ArrayList<>();
                }
                // Breaking after the first entry limits the scan to the first measuring point,
                // matching the iterator-based builders above.
                break;
            }
            // A missing port or negative baud rate fails the task, since no forwarding port can be
            // described.
            if (oad == null || bandRate < 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
            }
            // Only the baud rate comes from the task; the other four COMDCB arguments are fixed.
            COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
            Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
            Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
            Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));
            ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad,
                    comdcb, reportOverTime, byteOverTime, transReport);
            request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);
            ControlField controlField = new ControlField(E_DIR.DOWN.getDir(),
                    E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
            // The outer frame goes to the terminal, while the inner or secured frame keeps the
            // meter address.
            AF af = new AF(0, terminalAddr, ShareGlobalObj.getInstance().getMasterNo());
            APDU realapdu = new APDU(ProxyRequest.getApduTag(), request);
            Dl698Object exResult = new Dl698Object(controlField, af, realapdu);
            // sendBuff is reused, now holding the full outer frame instead of the plain APDU.
            sendBuff = exResult.build();
            resultObj = new TaskResultObject();
            resultObj.setFramePSEQ(seqNum);
            resultObj.setResultType(1);
            resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
            resultObj.setRetMsgLen(sendBuff.length);
            resultObj.setRetMsgBuf(sendBuff);
            resultObj.setOopObj(exResult);
            retObjList.add(resultObj);
            // The queue head takes the task's step; the queue must not be empty here.
            o.setStep(taskObj.getStep());
            return retObjList;
        } catch (Exception ex) {
            // Any exception, including a null innerObj or a parse failure, ends with the generic
            // command failure result.
            return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表下发命令任务失败", true, true);
        }
    }


	/**
	 * Maps a two-character clear-control note to one ACTION method and its parameter items,
	 * converts the items into a Data value, and frames an ActionRequest to the meter. Returns null
	 * for an unknown note.
	 */
	public Dl698Object buildClearControlTask(MeterInfo meterInfo, String note)
	{
		String meterAddr = meterInfo.getMeterAddr();
		short seqNum = 0;
		OMD omd =null;
		Data data = null;
		
		List<Item> itemList = new ArrayList<>();
		// "03" and "07" share one OMD and differ only in the second item, 0 or 1. "04", "08:n" and
		// "09:n" share another OMD, with the third item 0 or the number after the colon and the
		// fourth item True or False.
		if (note.equalsIgnoreCase("03"))
		{
			omd = new OMD("8000028200FF");
			itemList.add(new Item("800002820001", "F205010200FF,1"));
			itemList.add(new Item("800002820002", "0"));
		}
		else if (note.equalsIgnoreCase("04"))
		{
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", "0"));
			itemList.add(new Item("800002810004", "True"));
		}
		else if (note.startsWith("09"))
		{
			// A bare "09" or "08" has no second field after split, so this index throws and the
			// caller reports a framing error.
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", note.split(":")[1]));
			itemList.add(new Item("800002810004", "False"));
		}
		else if (note.startsWith("08"))
		{
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", note.split(":")[1]));
			itemList.add(new Item("800002810004", "True"));
		}
		else if (note.equalsIgnoreCase("07"))
		{
			omd = new OMD("8000028200FF");
			itemList.add(new Item("800002820001", "F205010200FF,1"));
			itemList.add(new Item("800002820002", "1"));
		}
		else if(note.equalsIgnoreCase("05"))
		{
			// "05" and "06" send a null parameter to two different methods.
			omd = new OMD("8001027F00FF");
			itemList.add(new Item("8001027F0001", new Data_Null().toStringValue()));
		}
		else if(note.equalsIgnoreCase("06"))
		{
			omd = new OMD("8001028000FF");
			itemList.add(new Item("800102800001", new Data_Null().toStringValue()));
		}
		else if(note.equalsIgnoreCase("01"))
		{
			// "01" sends a structure of an octet string and a visible string; "02" sends a null
			// parameter.
			omd = new OMD("8002027F00FF");
			List<Data> tmpDataList = new ArrayList<>();
			tmpDataList.add(new Data(E_DataType.OCTETSTRING.getDataType(), new Data_OctetString("FFFFFF")));
			tmpDataList.add(new Data(E_DataType.VISIABLESTRING.getDataType(), new Data_VisibleString("告警")));
			itemList.add(new Item("8002027F0001", new Data_Structure(tmpDataList).toStringValue()));
		}
		else if(note.equalsIgnoreCase("02"))
		{
			omd = new OMD("8002028000FF");
			itemList.add(new Item("800202800001", new Data_Null().toStringValue()));
		} else
		{
			return null;
		}
		// parseItem converts the item list against the OMD's clear code; only its first Data value
		// is used as the method parameter.
		data = (Data) new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
		
	
		ActionRequest request = null;
	
		// Sequence 0 is used inside; the caller puts the terminal sequence on the outer request.
		PIID piid = new PIID(0, seqNum);
		boolean isTimeTag=false;
		// Every OMD chosen above has OI 0x8000, 0x8001 or 0x8002, so this APDU is always built
		// with a time tag.
		if (omd.getOi()==0x8000 || omd.getOi()==0x8001 || omd.getOi()==0x8002)
		{
			isTimeTag=true;
		}
		
		ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
		request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
		
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ActionRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		// The frame is built here only for the debug log; the caller builds again from the
		// returned object.
		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	
	
	/**
	 * Frames a GetRequest to the meter from a note. A note not starting with "0503" is a
	 * ";"-separated list of OADs; a "0503" note describes a record read with selector 9 or 2.
	 * Returns null for any other selector.
	 */
	public Dl698Object buildGetRequestTask(MeterInfo meterInfo, String note)
	{
		String meterAddr = meterInfo.getMeterAddr();
		
		short seqNum = 0;
		
		boolean isTimeTag = false;
		List<OAD> oadList = new ArrayList<>();
		GetRequest request = null;
		// Plain notes give normal or list reads; "0503" notes give a GetRequestRecord.
		if (!note.startsWith("0503"))
		{
			// For example, "OAD1;OAD2" gives two OADs and therefore a list read.
			String[] oads = note.split(";");
			for (String oad : oads)
			{
				OAD oad1 = new OAD(oad);
				// Reading an attribute of OI 0x8000 or 0x8001 turns on the APDU time tag.
				if (oad1.getOi() == 0x8000 || oad1.getOi() == 0x8001)
				{
					isTimeTag = true;
				}
				oadList.add(new OAD(oad));
			}

			PIID piid = new PIID(0, seqNum);

			// One OAD uses the normal form; any other count uses the list form.
			if (oadList.isEmpty() || oadList.size() != 1)
			{
				GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
				request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
			}
			else
			{
				GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
				request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
			}
		}
		else
		{
			// Record notes are "0503;OAD;selector:arg[;...]": notes[1] is the record OAD and
			// notes[2] holds the selector number and its argument.
			String[] notes = note.split(";");
			OAD oad = new OAD(notes[1]);
			String[] selectStr = notes[2].split(":");
			if(selectStr[0].equals("9"))
			{
				// Selector 9 takes one integer; for example "9:1" gives RSD_Selector9(1).
				RSD_Selector9 selector9 = new RSD_Selector9(Integer.parseInt(selectStr[1]));
				
				RSD rsd = new RSD(RSD_Selector9.getChoice(), selector9);
				List<CSD> csdList = new ArrayList<>();
				// With exactly four fields, the columns are the fixed OAD 2021010200FF followed by
				// the OAD in notes[3]; any other count sends an empty column list.
				if(notes.length == 4)
				{
					csdList.add(new CSD(new OAD("2021010200FF")));
					csdList.add(new CSD(new OAD(notes[3])));
				}
				RCSD rcsd = new RCSD(csdList);
				
				PIID piid = new PIID(0, seqNum);
				
				GetRequestRecord requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
				request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);
			}
			else if(selectStr[0].equals("2"))
			{
				// Selector 2 filters on the fixed OAD 2021010200FF, from the start time in
				// notes[3] to the end time in notes[4], stepping by the interval in notes[5].
				OAD timeOad = new OAD("2021010200FF");
				
				Data_DateTime_S dateTime_S = new Data_DateTime_S(notes[3]);
				Data_DateTime_S endTime = new Data_DateTime_S(notes[4]);
				
				// The interval is "a:b", parsed into the two integers of TI; "1:15" gives TI(1,
				// 15).
				String[] tiStrings = notes[5].split(":");
				
				TI ti = new TI(Integer.parseInt(tiStrings[0]), Integer.parseInt(tiStrings[1]));

				Data stTimeData = new Data(28, dateTime_S);
				Data endTimeData = new Data(28, endTime);
				Data tiData = new Data(84, ti);
				
				RSD_Selector2 selector2 = new RSD_Selector2(timeOad, stTimeData, endTimeData, tiData);
				
				RSD rsd = new RSD(RSD_Selector2.getChoice(), selector2);
		
				List<CSD> csdList = new ArrayList<>();
				// Seven fields add the two columns, the fixed OAD first and notes[6] second.
				if(notes.length == 7)
				{
					csdList.add(new CSD(new OAD("2021010200FF")));
					csdList.add(new CSD(new OAD(notes[6])));
				}
				RCSD rcsd = new RCSD(csdList);
				
				PIID piid = new PIID(0, seqNum);
				
				GetRequestRecord requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
				request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);
			}
			else
			{
				// Selectors other than 9 and 2 are logged and return null, which the caller
				// reports as an empty frame.
				log.error("不支持的Selector类型:[{}]", selectStr[0]);
				return null;
			}
		}

		// The control field and address are the same for every request form above.
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(GetRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	
	/**
	 * Frames a SetRequest from a note where "#" separates attributes and each attribute is
	 * "OAD:...;key:value;key:value". One attribute gives a SetRequestNormal and several give a
	 * SetRequestNormalList. For example "A:;k1:v1;k2:v2#B:;k3:v3" gives two SetRequestItems.
	 */
	public Dl698Object buildSetRequestTask(MeterInfo meterInfo, String note, TerminalObject tmpTermObj)
	{
		String meterAddr=meterInfo.getMeterAddr();
		short seqNum = 0;
		
		String[] fnList = note.split("#");
		List<Item> itemList = new ArrayList<>();
		OAD oad = null;
		// Starts from a null Data and is replaced by each attribute's converted value.
		Data data = new Data(0,new Data_Null());
		String[] itemArray;
		
		SetRequest request = null;
		PIID piid = new PIID(0, seqNum);
		boolean isTimeTag=false;
		if (fnList.length > 1)
		{
			List<SetRequestItem> setItemList = new ArrayList<>();
			for (String fn : fnList)
			{
				itemList = new ArrayList<>();
				itemArray = fn.split(";");
				// The OAD is the text before the first colon of the first field; a field without a
				// colon makes indexOf return -1 and substring throw.
				oad = new OAD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
				// Setting an attribute of OI 0x8000 or 0x8001 turns on the time tag for the whole
				// request.
				if(oad.getOi()==0x8000 || oad.getOi()==0x8001)
				{
					isTimeTag=true;
				}
				for (int k = 1; k < itemArray.length; k++)
				{
					String key = itemArray[k].substring(0, itemArray[k].indexOf(":"));
					// The value keeps everything after the first colon, so values may themselves
					// contain colons.
					String value = itemArray[k].substring(itemArray[k].indexOf(":") + 1, itemArray[k].length());
					itemList.add(new Item(key, value));
				}
	
				// Each attribute's items are converted against its OAD and the first resulting
				// Data is sent.
				data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), itemList).get(0);
				SetRequestItem setItem = new SetRequestItem(oad, data);
				setItemList.add(setItem);
			}
	
			SetRequestNormalList setRequestNormallist = new SetRequestNormalList(piid, setItemList);
			request = new SetRequest(SetRequestNormalList.getChoice(), setRequestNormallist);
		} else if (fnList.length == 1)
		{
			// The single-attribute form follows the same field grammar as the loop above.
			itemArray = fnList[0].split(";");
			oad = new OAD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
			if(oad.getOi()==0x8000 || oad.getOi()==0x8001)
			{
				isTimeTag=true;
			}
			for (int i = 1; i < itemArray.length; i++)
			{
				String key = itemArray[i].substring(0, itemArray[i].indexOf(":"));
				String value = itemArray[i].substring(itemArray[i].indexOf(":") + 1, itemArray[i].length());
				itemList.add(new Item(key, value));
			}
				
			data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), itemList).get(0);
			SetRequestNormal setRequestNormal = new SetRequestNormal(piid, oad, data);
			request = new SetRequest(SetRequestNormal.getChoice(), setRequestNormal);
		} else
		{
			// Reached only when the split returns no element.
			return null;
		}
		
		// The set request is framed to the meter with the time tag decided above.
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(SetRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	/**
	 * Frames an ActionRequest for a single OMD note "OMD:...;key:value...". Two OMDs get ESAM
	 * handling first: F100020400FF wraps an attribute update with a SID_MAC from esamDataUpdate,
	 * and F100020600FF adds a purse SID_MAC from esamPurseAction. Returns null on a note with
	 * several OMDs or on an encryptor failure.
	 */
	public Dl698Object buildActionRequestTask(MeterInfo meterInfo, String note, TerminalObject tmpTermObj)
	{
		String meterAddr=meterInfo.getMeterAddr();
		short seqNum = 0;
		// The meter number is parsed as a decimal long and left-padded to 16 digits, so "123456"
		// becomes "0000000000123456"; non-numeric text throws.
		String meterNo = tmpTermObj.getSmOOPData().getMeterNo();
		String completerMeterNo = String.format("%016d", Long.parseLong(meterNo));
		
		String[] fnList = note.split("#");
		List<Item> itemList = new ArrayList<>();
		OMD omd = null;
		Data data = new Data(0,new Data_Null());
		String[] itemArray;
		boolean isTimeTag=false;
		ActionRequest request = null;
		PIID piid = new PIID(0, seqNum);
		SID_MAC sid_mac = null;
		
		// Only one OMD is accepted; a "#" in the note leads to the error branch.
		if (fnList.length == 1)
		{
			itemArray = fnList[0].split(";");
			omd = new OMD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
			for (int i = 1; i < itemArray.length; i++)
			{
				String key = itemArray[i].substring(0, itemArray[i].indexOf(":"));
				String value = itemArray[i].substring(itemArray[i].indexOf(":") + 1, itemArray[i].length());
				itemList.add(new Item(key, value));
			}
	
			// The two ESAM methods skip the generic conversion, because their Data is rebuilt
			// below from encryptor output.
			if (!omd.getClearCode().equalsIgnoreCase("F100020600FF") && !omd.getClearCode().equalsIgnoreCase("F100020400FF"))
			{
				data = (Data)new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
			}
			if (omd.getClearCode().equalsIgnoreCase("F100020400FF"))
			{
				// For the ESAM update, the first item's code is the target OAD and the remaining
				// items describe its value; remove(0) drops it so only value items are converted.
				OAD oad = new OAD(itemList.remove(0).getCode());
				data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCode(), itemList).get(0);
	
				StringBuffer dataStr = new StringBuffer();
				// dataStr is filled by esamDataUpdate with the text that was signed, and that same
				// text is sent to the meter below.
				sid_mac = esamDataUpdate(tmpTermObj, completerMeterNo, oad, data.build(), dataStr);
				if (sid_mac == null)
				{
					return null;
				}
	
				// The method parameter is rebuilt from two items: the signed data as an octet
				// string and the SID_MAC.
				itemList=new ArrayList<>();
				itemList.add(new Item("F10002040001", new Data_OctetString(dataStr.toString()).toStringValue()));
				itemList.add(new Item("F10002040002", sid_mac.toStringValue()));
				data = (Data)new ConvertCodeValueToData().parseItem("F100020400FF",itemList).get(0);
					
				omd= new OMD("F100020400FF");
	
			} else if (omd.getClearCode().equalsIgnoreCase("F100020600FF"))
			{
				// The purse path signs the amount, count and customer number taken from the items.
				sid_mac = esamPurseAction(tmpTermObj, completerMeterNo, itemList);
				if(sid_mac==null)
				{
					return null;
				}
				List<Item> newList = new ArrayList<>();
				// The SID_MAC item is inserted right after item F10002060004; if that item is
				// absent, no SID_MAC is added.
				for (Item i : itemList)
				{
					newList.add(i);
	
					if (i.getCode().equalsIgnoreCase("F10002060004"))
					{
						newList.add(new Item("F10002060005", sid_mac.toStringValue()));
					}
				}
				data = (Data)new ConvertCodeValueToData().parseItem("F100020600FF", newList).get(0);
			}
			
			// OI 0x8000 or 0x8001 turns on the time tag; the ESAM OMDs do not.
			if (omd.getOi()==0x8000 || omd.getOi()==0x8001)
			{
				isTimeTag=true;
			}
			ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
			request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
		} else
		{
			log.error("面向对象电表操作下发报文格式错误,fn数量为[{}]", fnList.length);
			return null;
		}

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ActionRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}

	/**
	 * Transparent forwarding for the object-oriented 698 protocol.
	 */

    /**
     * 面向对象构建电表操作(ACTION)下发报文
     */
    public Dl698Object buildActionRequestTaskBatch(MeterInfo meterInfo,String note,TerminalObject tmpTermObj) {
    	///设备id
		String meterAddr = meterInfo.getMeterAddr();
		short seqNum = 0;
		//名称
		String meterNo = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getMeterNo();
		
		// Works like buildActionRequestTask, except that the meter number, session key, ESAM id
		// and host random come from the terminal's current-meter download entry for this meter
		// address, and the meter number is used unpadded. That entry must exist, or the lookups
		// throw.
		String[] fnList = note.split("#");
		
		List<Item> itemList = new ArrayList<Item>();
		
		OMD omd = null;
		Data data = new Data(0, new Data_Null());
		boolean isTimeTag = false;

		ActionRequest request = null;
		PIID piid = new PIID(0,seqNum);
		SID_MAC sid_mac = null;
		//只处理1个OMD
		if(fnList.length == 1) {
			String[] itemArray = fnList[0].split(";");
			omd = new OMD(itemArray[0].substring(0,itemArray[0].indexOf(":")));
			for(int i=1;i< itemArray.length;i++) {
				String key = itemArray[i].substring(0,itemArray[i].indexOf(":"));
				String value = itemArray[i].substring(itemArray[i].indexOf(":")+1,itemArray[i].length());					
				itemList.add(new Item(key,value));
			}
				// The ESAM update and purse methods skip generic conversion; all other OMDs
				// convert their items directly.
				if((omd.getClearCode().equalsIgnoreCase("F100020600FF")) ||
				  (omd.getClearCode().equalsIgnoreCase("F100020400FF"))) {
					
						
				}
				else {
					data = new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
				}
				if(omd.getClearCode().equalsIgnoreCase("F100020400FF")) {
				// Here the first item's code is parsed as an OMD, and the remaining items are
				// converted against it.
				OMD omd1 = new OMD(itemList.remove(0).getCode());
				data = new ConvertCodeValueToData().parseItem(omd1.getClearCode(), itemList).get(0);
				StringBuffer dataStr = new StringBuffer();
				String inSessionKey = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionKey();
				String esamID = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getTESAMID();
				String rand = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getRandHost();
				// The signed text is the target's encoded bytes in hex, a two-digit hex length,
				// then the value bytes; a 3-byte value contributes "03" followed by six hex
				// digits.
				dataStr = new StringBuffer();
				dataStr.append(ConvertUtils.BytesToHexString(omd1.build()));
				dataStr.append(String.format("%02X", data.build().length));
				dataStr.append(HexDump.toHexString(data.build()));
				
				StringBuffer outSID = new StringBuffer();
				StringBuffer outAttachData = new StringBuffer();
				StringBuffer outData = new StringBuffer();
				StringBuffer outMAC = new StringBuffer();	
				
				// SetESAMData is called with 0x03 as its second argument (esamDataUpdate passes
				// 1); a non-zero return aborts with null.
				if(ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_SetESAMData(1, 0x03, esamID, inSessionKey, meterNo, rand, dataStr.toString(), outSID, outAttachData, outData, outMAC) != 0) {
					log.debug("MeterAddr = [{}]<设置ESAM参数> ERROR", meterAddr);
					return null;
				}			
					
				// The SID comes back as hex text and is parsed base 16 into the SID value, with
				// the attach data kept beside it.
				long sidDec = Long.parseLong(outSID.toString(),16);
				SID sid = new SID(sidDec,outAttachData.toString());
				MAC mac = new MAC(outMAC.toString());
				sid_mac = new SID_MAC(sid, mac);

				itemList = new ArrayList<Item>();
				itemList.add(new Item("F10002040001",new Data_OctetString(dataStr.toString()).toStringValue()));
				itemList.add(new Item("F10002040002",sid_mac.toStringValue()));
				data = new ConvertCodeValueToData().parseItem("F100020400FF",itemList).get(0);
				// The method sent becomes F100020400FF itself, carrying the signed data and
				// SID_MAC.
				omd = new OMD("F100020400FF");		
			}
			
			else if(omd.getClearCode().equalsIgnoreCase("F100020600FF")) {
				String inSessionKey = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionKey();
				
				int taskType = 0;
				String topUpAmount = "";
				String topUpTime = "";
				String ConsNo = "";
				
				for (Item i : itemList) {
					
				    if (i.getCode().equalsIgnoreCase("F10002060001")) {
				    	// The operation type item maps 1 to 0x0A and 2 to 0x0B; any other value
				    	// gives 0, which the check below rejects.
				    	switch(Integer.parseInt(i.getValue())) {
				    		case 1:
				    			taskType = 0x0A;
				    			break;
				    		case 2:
				    			taskType = 0x0B;
				    			break;
				    		default:
				    			taskType = 0x00;
				    			break;
				    	}
				    }
				    else if (i.getCode().equalsIgnoreCase("F10002060002")) {
				    	// Amount and count are encoded as double-long-unsigned Data and sent to
				    	// the encryptor as hex.
				    	byte[] topUpBuff = new Data_DoubleLongUnsigned(i.getValue()).build();
				        topUpAmount = ConvertUtils.BytesToHexString(topUpBuff);
				    }
				    
				    else if (i.getCode().equalsIgnoreCase("F10002060003")) {
				    	byte[] topUpTimeBuff = new Data_DoubleLongUnsigned(i.getValue()).build();
				        topUpTime = ConvertUtils.BytesToHexString(topUpTimeBuff);
				    }
				    
				    else if (i.getCode().equalsIgnoreCase("F10002060004")) {
				    	byte[] consNoBuff = new Data_OctetString(i.getValue()).build();
				        ConsNo = ConvertUtils.BytesToHexString(consNoBuff);
				    }
				}
				
				// All four purse fields must be present and the type valid, or no purse request is
				// built.
				if(taskType <= 0 || topUpAmount.equalsIgnoreCase("") || topUpTime.equalsIgnoreCase("") || ConsNo.equalsIgnoreCase("")) {
					log.error("从meterInfo获取钱包操作信息失败,充值金额:[{}], 购电次数:[{}], 户号:[{}]",new Object[]{topUpAmount,topUpTime,ConsNo});
					return null;
				}
				
				// The encryptor input is amount, count and customer number in that order.
				String topUpInfo = topUpAmount + topUpTime + ConsNo; 
				
				StringBuffer outSID = new StringBuffer();
				StringBuffer outAttachData = new StringBuffer();
				StringBuffer outData = new StringBuffer();
				StringBuffer outMAC = new StringBuffer();
				
				// A non-zero return from GetPurseData aborts the request with null.
				if(ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_GetPurseData(1,meterNo,inSessionKey,taskType,topUpInfo,outSID,outAttachData,outData,outMAC) != 0) {
					log.debug("MeterAddr = [{}] <钱包操作> ERROR", meterAddr);
					return null;
				}
				
				long sidDec = Long.parseLong(outSID.toString(),16);
				SID sid = new SID(sidDec,outAttachData.toString());
				MAC mac = new MAC(outMAC.toString());
				sid_mac = new SID_MAC(sid, mac);

				// The SID_MAC item goes right after F10002060004 in the rebuilt item list.
				List<Item> newList = new ArrayList<Item>();
				for (Item i : itemList) {
					newList.add(i);
				    if (i.getCode().equalsIgnoreCase("F10002060004")) {
				        newList.add(new Item("F10002060005",sid_mac.toStringValue()));
				    }		
				}		
				
				data = new ConvertCodeValueToData().parseItem("F100020600FF",newList).get(0);

			}

				
				
			
			// Only OI 0x8000 and 0x8001 turn on the time tag.
			if(omd.getOi() == 0x8000 || omd.getOi() == 0x8001) {
				isTimeTag = true;
			}
			
			ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
			
			request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
			
			// The action is framed to the meter; the caller supplies the outer wrapping.
			ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
			
			AF af = new AF(0, meterAddr,ShareGlobalObj.getInstance().getMasterNo());
			
			APDU apdu = new APDU(ActionRequest.getApduTag(), request,isTimeTag);
			
			Dl698Object exResult = new Dl698Object(controlField, af, apdu);
			
			byte[] sendBuff = exResult.build(); 
			
			log.debug("InnerBuff = [{}]",ConvertUtils.bytes2hex(sendBuff));
	  		return exResult;
		}
		else {
			log.error("面向对象电表操作下发报文格式错误,fn数量为[{}]",fnList.length);
			return null;
		}
    }
    
	/**
	 * 面向对象透传645上报任务下发
	 * 
	 * @param taskObj  下发的任务对象
	 */
	public ArrayList<TaskResultObject> sendDataForward645Report(TaskQueueObject taskObj) {		
		// For cmdType above 0 the first meter's fields are copied into a DataForward645Report and
		// its 645 frame is proxied; otherwise the work goes to sendDataForwardReading645Data.
		try {			
			ArrayList<TaskResultObject> retObjList = null;
			String terminalAddr = taskObj.getTermTask().getTerminalAddr();
			TaskResultObject resultObj = null;
			TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
			if (tmpTermObj == null) {
				return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
			}
			/// 任务ID号
			long taskId = taskObj.getTermTask().getTaskId();

			/// 任务信息
			TaskInfo taskInfo = null;
			try {
				// A null task info returns null; an exception is only logged, leaving taskInfo
				// null for the later getPnFuncs call.
				taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
				if(taskInfo == null)
					return null;
				String oopTaskInfo = taskInfo.toString();
				log.debug("taskId:[{}] 任务信息:[{}]", taskId, oopTaskInfo);			
			} catch (Exception e) {
				log.error("", e);
			}
			
			List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
			if (meterInfos.size() <= 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
			}
			
			MeterInfo meterInfo = meterInfos.get(0);
			
			// Positive cmdTypes are report commands; zero or negative ones are read requests.
			if(meterInfo.getCmdType() > 0) {
				DataForward645Report report = new DataForward645Report();
				report.setCmdType(meterInfo.getCmdType());
				report.setDataMark(meterInfo.getNote());
				report.setMeterAddr(meterInfo.getMeterAddr());
				// Both the meter number and the password are taken from the meter's bakString
				// field.
				report.setMeterNo(meterInfo.getBakString());
				report.setCollector(meterInfo.getBelongCollector());
				report.setPassword(meterInfo.getBakString());
				report.setSeq(meterInfo.getSeq());
				report.setPointNum(meterInfo.getPointNum());
				report.setDataTime(meterInfo.getDataTime());

				report.setTimeDelay(meterInfo.getTimeDelay());	
				
				byte[] buffer = null;
				// A meter with a collector is framed through the collector variant of the report.
				if (report.getCollector() == null)
					buffer = report.buildReport(null);
				else
					buffer = report.buildCollectorReport(null);
				
				log.debug(report.toString());
				// A null frame means the report could not be assembled from the meter fields.
				if (buffer == null) {
					return assFailTaskResultObject(taskObj, retObjList, null, "组装读数据长度零", true, true);
				}
							
				short seqNum = 0;
				// The terminal sequence number serves both PIID and FramePSEQ.
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0,seqNum);
				OAD oad=null;
				int bandRate = 0;
				int reportoverTime = 0;
				int byteoverTime = 0;
				
				// Forwarding parameters are read from the first measuring point only, using codes
				// 241001001 to 241001004.
				Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
				Iterator iterator = pointMap.entrySet().iterator();
				// 只取第一个测量点
				if(iterator.hasNext()) {
					Map.Entry<Short, Map<Short, List<Item>>> pointEntry = (Map.Entry)iterator.next();
					for(Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
						//遍历功能号
						for(Item item : fnEntry.getValue()) {
							if(item.getCode().equals("241001001")) {
								oad=new OAD(item.getValue());
								
							}
							else if(item.getCode().equals("241001002")) {
								bandRate = Integer.parseInt(item.getValue()); 
							}
							else if(item.getCode().equals("241001003")) {
								reportoverTime = Integer.parseInt(item.getValue()); 
							}
							else if(item.getCode().equals("241001004")) {
								byteoverTime = Integer.parseInt(item.getValue()); 
							}
						}
						retObjList = new ArrayList<TaskResultObject>();
					}
				}
				
				if(oad == null && bandRate < 0)
					return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
				
				COMDCB comdcb = new COMDCB(bandRate,2,8,1,0);

				Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
				Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
				Data_OctetString transReport  = new Data_OctetString(ConvertUtils.bytes2hex(buffer));

				ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid,oad,comdcb,reportOverTime,byteOverTime,transReport);
				request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);
				
				ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
				
				// The outer address is the real terminal address looked up from the task's
				// address; the OOP meter builders above address the task's terminal address
				// directly.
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
				
				// Step 4 is set on the task only, not on the queue head.
				taskObj.setStep(4);
				
				/*命令类型为5且无数据标识时,直接返回校时成功结果*/
				if(meterInfo.getCmdType() == 5 && meterInfo.getNote() == null) {
					// With cmdType 5 and no note, the meter list is cleared and a second, type-2
					// success result is appended after the frame, so the caller gets both the
					// frame to send and a finished response.
					tmpTermObj.setMeterInfos(null);
					
					Response res = new Response();
					res.setTaskId(taskObj.getTermTask().getTaskId());
					res.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
					res.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
					res.setDbDatas(null);
					res.setContinue(false);
					res.setErrorCode(ErrorCode.OK);
					res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
					res.setNote("校时成功");
					res.setTaskStatus((short) 3);

					ResponseItem item = new ResponseItem();
					item.setErrorCode((short) ErrorCode.OK.getId());
					item.setFn((short) 1);
					item.setPn((short) 0);
					item.setStatus((short) 1);
					item.setValue(null);
					item.setCode("校时成功");

					List<ResponseItem> itemList = new ArrayList<ResponseItem>();
					itemList.add(item);
					res.setResponseItems(itemList);
					
					TaskResultObject resultObj1 = new TaskResultObject();
					resultObj1.setResultParaObj(res);
					resultObj1.setResultType(2); /// 返回
					resultObj1.setRetMsgLen(0); /// 缓冲区
					resultObj1.setRetMsgBuf(null);
					resultObj1.setTaskID(taskObj.getTermTask().getTaskId());
					resultObj1.setCall(true);
					resultObj1.setFirfin((byte) ((byte) (Integer.parseInt("BB", 16) & 0xff)));
					retObjList.add(resultObj1); /// 返回
				}
				return retObjList;				
			}		
			else {
				// Zero or negative cmdType goes through the 645 read path instead.
				return sendDataForwardReading645Data(taskObj);
			}				
			
		} catch (Exception e) {
			log.error("面向对象终端透传645明文任务失败",e);
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645明文任务失败", true, true);
		}
	}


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
			// The note must be "0A;item": tmp[0] must equal "0A" and tmp[1] is the data item
			// passed on, so "0A;00010000" reads "00010000".
			String[] tmp = note.split(";");
			if (tmp.length < 2 || !tmp[0].equals("0A")) {
				log.error("note格式错误:[{}]", note);
				return assFailTaskResultObject(taskObj, retObjList, null, "下发note格式错误", true, true);
			}

			byte[] sendbuf = null;
			try {
				// The 645 read frame is built by the 2013 helper class and forwarded unchanged.
				sendbuf = new Dl698TransParent_13().ass645ReadingDataReport(meterAddr, tmp[1]);
			} catch (Exception e) {
				return assFailTaskResultObject(taskObj, retObjList, null, "组装读数据报文异常", true, true);
			}

			if (sendbuf != null && sendbuf.length > 0) {
				short seqNum = 0;
				// The sequence number is drawn only when a frame exists.
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0, seqNum);
				OAD oad = null;
				int bandRate = 0x00000000;
				int reportoverTime = 0;
				int byteoverTime = 0;
				// Port, baud rate and timeouts come from the first measuring point, as in the
				// other forwarding builders.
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
				// The outer frame uses the real terminal address resolved from the task address.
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

				// Step 4 is set on the task after the frame is built.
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
		// Builds a raw 645 frame from the note "dataMark;data" using the meter's cmdType as
		// control code, and proxies it through the terminal. On success the task moves to step 8.
		try {
			taskObj.setStartTime(System.currentTimeMillis());
			// Some failure results here use the four-argument helper of Dl698TransParent_13; the
			// rest use this class's helper, which also clears the terminal's OOP state.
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
				// A null task info returns null; an exception only logs and leaves taskInfo null.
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
				// The limit -1 keeps trailing empty fields, so "0A0B;" splits into "0A0B" and ""
				// rather than one field.
				String[] notes = note.split(";", -1);
				if (notes.length <= 1)
					return dp.assFailTaskResultObject(taskObj, retObjList, null, "NOTE传入的值;后没有值", true);
				byte[] dataMark = null;
				String dataMarkStr = notes[0];
				// An empty data mark leaves dataMark null, so only the data bytes follow the
				// length byte.
				if (!dataMarkStr.isEmpty()) {
					dataMark = HexDump.hexStringToByteArray(dataMarkStr);
				}
				byte[] datas = null;
				if (!notes[1].isEmpty()) {
					// The data size is the hex digit count without colons divided by two;
					// "11:2233" gives "112233", three bytes, filled chunk by chunk in order.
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
				// makeSendBuff pads the address, adds 0x33 to the data area and appends the
				// checksum.
				sendbuf = makeSendBuff(AmmeterAddr, meterInfo.getCmdType(), dataMark, datas);
			} catch (Exception e) {
				log.error("", e);
				return dp.assFailTaskResultObject(taskObj, retObjList, null, "组装报文异常", true);
			}

			if (sendbuf != null && sendbuf.length > 0) {
				short seqNum = 0;
				// One sequence number is shared by the outer PIID and FramePSEQ.
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0, seqNum);
				OAD oad = null;
				int bandRate = 0x00000000;
				int reportoverTime = 0;
				int byteoverTime = 0;
				// Forwarding parameters come from the first measuring point's items.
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
				// The outer frame uses the real terminal address.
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

				// Step 8 is set on the task before returning.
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
		// A fixed 512-byte scratch buffer is used, so address, mark and data together must fit; a
		// longer frame throws ArrayIndexOutOfBoundsException, which the caller's try turns into a
		// failure.
		byte[] sendBuff = new byte[512];
		int frameIndex = 0;
		sendBuff[frameIndex++] = 104;

		// The address is left-padded to 12 hex digits: "123456" becomes "000000123456".
		while (meterAddr.length() < 12) {
			meterAddr = '0' + meterAddr;
		}
		byte[] tmpMeterAddr = HexDump.hexStringToByteArray(meterAddr);
		// The six address bytes are written last byte first: 00 00 00 12 34 56 goes out as 56 34
		// 12 00 00 00 at indexes 1 to 6.
		for (int i = 5; i >= 0; i--) {
			sendBuff[frameIndex++] = (byte) (tmpMeterAddr[i]);
		}
		sendBuff[frameIndex++] = 104;
		sendBuff[frameIndex++] = (byte) (cmdType);

		// Three layouts: data only, data mark followed by data, or data mark alone with length 4.
		// When datas is null, dataMark must be non-null.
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

		// Index 10 is the first data byte after 0x68, six address bytes, 0x68, control and length.
		// The loop adds 0x33 to bytes 10 through frameIndex; the extra slot at frameIndex is then
		// overwritten by the checksum.
		for (int i = 10; i <= frameIndex; i++) {
			sendBuff[i] = (byte) (sendBuff[i] + 0x33);
		}

		// The checksum sums every byte from the first 0x68 to the last data byte; the bytes are
		// signed, but the low eight bits of the sum, which is all that is kept, are the same as an
		// unsigned sum.
		int cs = 0;
		for (int i = 0; i < frameIndex; i++) {
			cs += sendBuff[i];
		}

		sendBuff[frameIndex++] = (byte) cs;
		sendBuff[frameIndex++] = 0x16;
		// Only the used part of the scratch buffer is returned.
		byte[] retBuff = new byte[frameIndex];
		System.arraycopy(sendBuff, 0, retBuff, 0, frameIndex);
		return retBuff;
	}






	public ArrayList<TaskResultObject> sendDataForwarding(TaskQueueObject taskObj) {
		// Entry point for forwarding 645 meter operations, chosen by step: step 0 reads the meter
		// number when the terminal asks for it, 1 sends identity authentication, 3 goes to
		// build645ControlOrSetReport, 4 to the 645 report or read builders, 6 sends an open-key
		// control and 9 changes the meter baud rate. Other steps, and step 4 with neither cmdType
		// 12 or 5 nor an "0A" note, end in a null return.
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
				// A null task info returns null; an exception is only logged, leaving taskInfo
				// null for the later getPnFuncs call.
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



			// Step 0 builds a frame only when the terminal is flagged to ask for the meter number;
			// otherwise it falls to the error branch at the end.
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

				// Port, baud rate and timeouts come from the first measuring point.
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

				// The step stays 0, so the reply is handled at the meter-number stage.
				taskObj.setStep(0);

				return retObjList;

			} else if (step == 1) //身份认证
			{
				String AmmeterAddr = meterInfo.getMeterAddr();
				String AmmeterNo = meterInfo.getBakString();

				// Identity type 1 takes the diversification factor from the meter number in
				// bakString; other types use the terminal's stored meter number or, without one,
				// the meter address.
				int identityType = meterInfo.getIdentityType();

				log.debug("身份认证类型:[{}]", identityType);


				if (AmmeterAddr == null || AmmeterAddr.length() <= 0)
					return assFailTaskResultObject(taskObj, retObjList, null, "电表地址为空", true, true);

				byte[] AmmeterAddrbyte = null;

				if (identityType == 1) {

					if (AmmeterNo == null || AmmeterNo.length() <= 0) {
						return assFailTaskResultObject(taskObj, retObjList, null, "电表表号为空", true, true);
					}


					// An odd digit count gets a leading zero so the hex text converts to whole
					// bytes: "12345" becomes "012345".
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

				// The factor is right-aligned in 8 zero bytes; a 6-byte number fills indexes 2 to
				// 7. More than 8 bytes makes the copy throw.
				int len = AmmeterAddrbyte.length;
				byte[] fsyz = new byte[8];
				for (int j = 7; j >= 0; j--) {
					fsyz[j] = 0x0;
				}
				System.arraycopy(AmmeterAddrbyte, 0, fsyz, 8 - len, len);

				log.debug("分散因子:[{}]",  HexDump.toHexString(fsyz).toString());

				// Key set "0" is the default; set "1" is chosen when the measuring point's MetPwd
				// equals "1". A failed lookup keeps "0".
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
					// The encryptor fills 16 bytes; a negative return or an exception ends the
					// task with a failure result.
					int ret = dp.getPwdFromPwdComputer("IdentityAuthentication", 1, fsyz, randomAndPwdBuf, encryptVersion);

					if (ret < 0) { //从加密机获取密码失败

						return assFailTaskResultObject(taskObj, retObjList, null, "加密机调用失败", true, true);
					}
				} catch (Exception e) { //加密机异常

					return assFailTaskResultObject(taskObj, retObjList, null, "加密机调用异常", true, true);
				}

				byte[] radom1 = new byte[8];
				byte[] pwdReport = new byte[8];

				// The first 8 bytes are random number 1 and the last 8 the cipher text, both
				// placed in the authentication frame.
				System.arraycopy(randomAndPwdBuf, 0, radom1, 0, 8);
				System.arraycopy(randomAndPwdBuf, 8, pwdReport, 0, 8);
				log.debug("##########随机数1:[{}]", HexDump.toHexString(radom1).toString());
				log.debug("##########密文:[{}]", HexDump.toHexString(pwdReport).toString());


				//组装身份认证报文
				byte[] sendbuf = null;

				try {
					// The authentication frame carries the meter address, random number, cipher
					// and factor.
					sendbuf = dp.assIdentityAuthenticationReport(AmmeterAddr, radom1, pwdReport, fsyz);
				} catch (Exception e) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文异常", true, true);
				}

				if (sendbuf == null || sendbuf.length <= 0) {

					return assFailTaskResultObject(taskObj, retObjList, null, "组装身份认证报文失败", true, true);
				}
				short seqNum = 0;
				// The sequence number is drawn only after the frame has been built.
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);

				ProxyRequest request = null;
				PIID piid = new PIID(0, seqNum);
				OAD oad = null;

				int bandRate = 0;
				int reportoverTime = 0;
				int byteoverTime = 0;

				// Port, baud rate and timeouts come from the first measuring point, as in step 0.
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

				// Step 1 is kept and copied onto the queue head when the queue is not empty.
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

				// The note is "type[:minutes]"; only the first field is the control type, and
				// getNote must not be null.
				String[] notes = meterInfo.getNote().split(":");
				String controlType = notes[0];

				int delay = 0;
				if(notes.length > 1){
					// Minutes are converted to units of five by integer division: "30" gives 6 and
					// "7" gives 1.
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

				// Port, baud rate and timeouts come from the first measuring point.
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

				// The step is not changed after a control frame.
				return retObjList;

			}
			else if(step == 9){

				String meterAddr = meterInfos.get(0).getMeterAddr();

				String note = meterInfo.getNote();

				// The requested rate text maps to a one-byte rate code; unknown text gets 0x08,
				// the same code as "2400". receiveChgBaudRateData checks the reply against the
				// same table, so the two must stay in step.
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
					// The baud-change frame is built for the first meter's address.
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

				// Port, baud rate and timeouts come from the first measuring point.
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
				// An unhandled step is only logged; the method then returns null.
				log.error("error!! step=[{}]", step);

			}
		}
		catch (Exception e){
			log.error("面向对象终端透传645任务失败:",e);
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645任务失败", true, true);
		}

		return null;


	}

	//transparent 

	
	public ArrayList<TaskResultObject> build645ControlOrSetReport(TaskQueueObject taskObj){
		
		// Classifies the first meter's note as a control command, a parameter setting or a
		// data-mark operation, builds the plain 645 data area with Dl698TransParent_13, then hands
		// it to receiveMeterControl, receiveMeterParamSetData or buildControlReport for encryption
		// and forwarding. The task info must already hold random2 and the ESAM sequence.
		ArrayList<TaskResultObject> retObjList = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		// 取终端参数
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if(null == tmpTermObj){
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
		}
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		// 取随机数
		try {
			// A null task info returns null; an exception only logs and leaves taskInfo null, so
			// getRandom2 below throws to the caller.
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);	
			if(null == taskInfo){
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());
		} catch (Exception e) {
			log.error("",e);
		}
		// 取电表列表
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if(meterInfos.size() <= 0){
			return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表为空", true, true);
		}

		// 只取第一块电表
		MeterInfo meterInfo = meterInfos.get(0);
		
		Dl698TransParent_13 dt = new Dl698TransParent_13();
		// random2 and the ESAM sequence are inputs to every encryptor call in the three handlers;
		// without them the task fails.
		byte[] random2 = taskInfo.getRandom2();
		byte[] esamSequence = taskInfo.getEsamSequence();
		String meterAddr = meterInfos.get(0).getMeterAddr();
		if(random2 == null || esamSequence == null || meterInfos == null || meterInfos.size()<=0){
			return assFailTaskResultObject(taskObj, retObjList, null, "运行错误", true, true);
		}
		// 根据note确定好CLASS标识
		boolean cfFlag = false;
		boolean cfjcFlag = false;
		boolean bdFlag = false;
		boolean bdjcFlag = false;
		boolean heZaiFlag = false;
		boolean fenZaiFlag = false;
		boolean hezha_1 = false;
		boolean hezha_2 = false;
		boolean hezha_3 = false;
		//是否控制类的数据
		boolean controlFlag = false;
		//是否参数设置
		boolean setParamTypeFlag = false;
		String note = meterInfos.get(0).getNote();
		// The version is reduced modulo 64500, so 64513 becomes 13 and versions below 64500 stay
		// as they are.
		int version = meterInfos.get(0).getVersion()%64500;
		//由数据标识确定的控制类型，0：无
		int controlType = 0;
		
		String dataMark = null;
		//是否附带数据标识摘要组装设置参数
		boolean isModify = false;
		
		// The first eight characters are read as a data mark: two marks give controlType 1, and
		// two others give 2 and 3. "01010004" and "02010004" get ";00" appended, and the new note
		// is written back to the MeterInfo so later readers see it.
		if(note.length() >= 8){
			dataMark = note.substring(0,8);
			if(dataMark.equalsIgnoreCase("FF020107")||
					dataMark.equalsIgnoreCase("FF010107")){
				controlType = 1;
			}
			else if(dataMark.equalsIgnoreCase("040F0004")){
				controlType = 2;
			}
			else if(dataMark.equalsIgnoreCase("03100004")){
				controlType = 3;
			}
			//补上后缀
			else if(dataMark.equals("01010004") ||
					dataMark.equals("02010004")){
				note += ";00";
				meterInfos.get(0).setNote(note);
			}
		}
		
		int delayMin = 0;
		int CLASS_FLAG = 0;
		// Without a data-mark type, two-character notes choose a control flag, "08:n" and "09:n"
		// choose switch-on variants with a delay, and notes containing ";" are parameter settings.
		if(controlType <= 0){
			if(note.equalsIgnoreCase("01")){
				cfFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("02")){
				cfjcFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("03")){
				heZaiFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("04")){
				fenZaiFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("05")){
				//保电
				bdFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("06")){
				//保电解除
				bdjcFlag = true;
				controlFlag = true;
			}else if(note.equalsIgnoreCase("07")){
				controlFlag = true;
				hezha_1 = true;
			}else if(note.startsWith("08:")){
				//冒号后为分钟数，按5分钟折算
				controlFlag = true;
				hezha_2 = true;			
				// The delay is minutes divided by five: "08:30" gives 6.
				delayMin = Integer.parseInt((meterInfo.getNote()).split(":")[1])/5;
			}else if(note.startsWith("09:")){
				controlFlag = true;
				hezha_3= true;
				delayMin = Integer.parseInt((meterInfo.getNote()).split(":")[1])/5;
			}else if(-1 != note.indexOf(";")){  //参数设置
				// The class of a parameter setting is chosen from the first field of the note.
				setParamTypeFlag = true;
				String name[]  = note.split(";");
				// Class 1 covers fields containing "CLASS1" and the listed codes; the next branch
				// matches "20" or "21" anywhere in the field, so "04000201;..." becomes class 2
				// unless it matched the class 1 list first.
				if(-1 != name[0].indexOf("CLASS1") || name[0].equals("07") ||
						name[0].equals("08") || name[0].equals("09") ||
						name[0].equals("10") || name[0].equals("11") ||
						name[0].equals("12")||name[0].equals("FF010007")){
					CLASS_FLAG = 1;
				} else if(-1 != name[0].indexOf("CLASS2") || -1 != name[0].indexOf("20") || -1 != name[0].indexOf("21")||
						name[0].equals("01010004")||name[0].equals("02010004")||name[0].equals("05070004")){ 
					// These fields are also class 2, and their notes are logged at info level.
					CLASS_FLAG = 2;
				}else if(name[0].equals("04110004") || name[0].equals("01150004")||name[0].equals("03150004")){
					CLASS_FLAG = 2;
					log.info("下发电表主动上报模式字等信息[{}]", note);
				} else {
					log.error("WEB端发的接口信息不对:[{}]", note);
					return assFailTaskResultObject(taskObj, retObjList, null, "WEB端发的接口信息不对", true, true);
				}
				// For version 13 a first field of "203" is forced to class 1 after the checks
				// above.
				if(version == 13 && name[0].equals("203")){
					CLASS_FLAG = 1;				
				}

			}else{
				// A note without ";" is accepted only for version 13 and four listed marks; those
				// set class 1 and use the data-flag summary when building.
				if(version == 13){
					if(note.equals("FF010504") || note.equals("FF020504") ||
							note.equals("FF040604") || note.equals("FF050604") ){ 
						setParamTypeFlag = true;
						CLASS_FLAG = 1;
						isModify = true;
					}
				}else{
					return assFailTaskResultObject(taskObj, retObjList, null, "WEB端发的接口信息不对", true, true);
				}
			}
		}

		log.debug("controlFlag=[{}] setParamFlag=[{}]", controlFlag, setParamTypeFlag);
		
		byte[] jmBeforeReport = null;

		try{
			// Control, parameter and data-mark notes each build their data area through a
			// different Dl698TransParent_13 method.
			if(controlFlag){//控制类的数据
				jmBeforeReport = dt.assControlData_JmBeforeReport(
									cfFlag, cfjcFlag, heZaiFlag, fenZaiFlag, 
									bdFlag, bdjcFlag,
									hezha_1, hezha_2, hezha_3, delayMin);
			
			}else if(setParamTypeFlag){//设置参数
				if(isModify){
					jmBeforeReport = dt.assSetParamData_JmBeforeReport(
							(meterInfos.get(0)).getNote(),
							meterInfos.get(0).getDataFlagSummary());
				}else{
					jmBeforeReport = dt.assSetParamData_JmBeforeReport((meterInfos.get(0)).getNote());
				}
			}else{ //透传 
				// The data-mark path drops the first nine characters, the eight-character mark and
				// its separator: "04000101;1234" leaves "1234".
				String tt = (meterInfo.getNote()).substring(9);
				log.debug("数据:[{}]", tt);
				jmBeforeReport = dt.buildControlData(controlType, tt, 0);	
				
			}
		}catch(Exception e){
			log.error("组装加密报文失败", e);
			return assFailTaskResultObject(taskObj, retObjList, null, "组装加密报文失败", true, true);
		}

		if(jmBeforeReport == null || jmBeforeReport.length<=0){
			return assFailTaskResultObject(taskObj, retObjList, null, "组织加密报文数据区失败", true, true);
		}
		
		StringBuilder sJmBeforeReport = HexDump.toHexString(jmBeforeReport);
		log.debug("加密前报文:[{}]", sJmBeforeReport.toString());

		
		//数据标识
		byte[] dataFlag = null;
		// Parameter notes try Init_DataFlag first and fall back to hex of the first field;
		// data-mark notes use hex of the first field directly.
		if(setParamTypeFlag || controlType>0){
			if(setParamTypeFlag){
				dataFlag = new Dl698ReceivePacket_13().Init_DataFlag(note);
				//默认解析失败时按十六进制解析数据标识
				if(dataFlag == null){
					dataFlag = HexDump.hexStringToByteArray(note.split(";")[0]);
				}
			}else if(controlType > 0){
				try{
					String Str_tmp[] = note.split(";");
					dataFlag = HexDump.hexStringToByteArray(Str_tmp[0]);
				}catch(Exception e){
					log.error("ERROR:", e);
					// 解析错误
					return assFailTaskResultObject(taskObj, retObjList, null, "NOTE中的数据标识解析错误", true, true);
				}
			}
			// 数据标识解析错误
			if(null == dataFlag){
				return assFailTaskResultObject(taskObj, retObjList, null, "NOTE中的数据标识解析错误", true, true);
			}
		}
			
		// For control commands the step is changed before receiveMeterControl builds the encrypted
		// frame.
		if(controlFlag){
			new Dl698ReceivePacket_13().changeStep(taskObj, false);
			return receiveMeterControl(taskObj,meterAddr, esamSequence, random2, jmBeforeReport,dataFlag,
					meterInfos.get(0).getNote(),meterInfos.get(0).getVersion());
		}else if(setParamTypeFlag || (controlType>=2&&controlType<=3)){
			//获取更新命令码、起始位置和动态库名
			byte[] updateCommand = null;
			int startPos = -1;
			String soLibName = null;
			try{
				// dataFlag[2] is read here, so the data flag must be at least three bytes long; an
				// 8-digit hex mark gives four.
				updateCommand = dt.assUpdateCommand(note,
						dataFlag[2],controlType,version);
				startPos = dt.assStartPos(note,
										controlType,version);				
				soLibName = dt.assSoLibName(note,
						controlType,version);
			}catch(Exception e){
				log.error("动态库参数解析错误!", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "动态库参数解析错误", true, true);
			}
			// All three encryptor inputs must be present before the parameter update is attempted.
			if(updateCommand == null || startPos<0 || soLibName == null){
				return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,更新命令异常或起始位置为空 ", true, true);
			}
			
			// The LC value is derived from the plain data length and the class flag.
			int lc = dt.assLC(jmBeforeReport.length,CLASS_FLAG);
			
			ArrayList<TaskResultObject> retObj = receiveMeterParamSetData(
							taskObj,meterAddr, esamSequence, random2, 
							jmBeforeReport, updateCommand, startPos, lc, 
							soLibName, dataFlag, CLASS_FLAG,
							(meterInfos.get(0)).isBrakeFlag(),
							(meterInfos.get(0)).getNote(),
							meterInfos.get(0).getVersion());
			// The step is changed only when the handler did not leave it at 3, the step its
			// success path sets.
			if(taskObj.getStep()!=3){
				new Dl698ReceivePacket_13().changeStep(taskObj, false);
			}
			return retObj;
		}else if(controlType==1){
			// controlType 1 goes through buildControlReport, which uses a different encryptor
			// function.
			retObjList = buildControlReport(
							taskObj, meterAddr, esamSequence, 
							random2, jmBeforeReport,controlType);
			// For the "FF010107" mark the built frame is only logged; the list is returned
			// unchanged.
			if(null!=dataMark&&dataMark.length()>=8&&dataMark.equalsIgnoreCase("FF010107")){
				TaskResultObject taskResultObj = retObjList.get(0);
				byte[] msgBuf  = taskResultObj.getRetMsgBuf();
				log.debug("msgBuff=[{}]",HexDump.toHexString(msgBuf));				
			}			
			return retObjList;
		}else{
			return assFailTaskResultObject(taskObj, retObjList, null, "无效报文 ", true, true);
		}
	}


	/**
	 * Encrypts a control data area through the encryptor's UserControl function and forwards the
	 * resulting 645 frame. On success both the task and the queue head move to step 2.
	 */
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
		// The factor comes from the meter number in bakString for identity type 1, from the
		// terminal's stored meter number when one exists, and otherwise from the meter address.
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
			// The encryptor writes exactly 20 bytes of cipher here; any non-zero return fails the
			// task.
			byte[] jmAfterReport = new byte[20];
			String encryptVersion = "0";

			EDataMp eDataMp = null;
			try {
				eDataMp = ShareGlobalObj.getInstance().getMpByCommAddr(terminalAddr, meterAddr);
				// Key set "1" is used only when the measuring point's MetPwd equals "1";
				// otherwise, or on a lookup error, set "0" stays.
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
				// The control frame is assembled with class 0 together with the note and version.
				controlReport = dp.assControlReport(meterAddr, jmAfterReport, dataFlag, 0, note, version);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "组装透抄698报文出错", true, true);
			}

			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			// With an empty queue, or a head whose task id is not positive, the step is written to
			// taskObj itself.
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
			// Port, baud rate and timeouts come from the first measuring point.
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
		// Builds the controlType 1 frame: random2, the factor and the plain data go through the
		// encryptor's InCreasePurse function, and the trimmed output becomes a control buffer
		// forwarded to the meter.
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
		// The factor is chosen as in receiveMeterControl: meter number for identity type 1, then
		// the terminal meter number, then the meter address.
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
			// Only controlType 1 sets a length; with any other value div is empty and the copies
			// below throw, so callers must pass 1.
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
			// The encryptor may write up to 2048 bytes; the real length comes back as the first
			// element of out.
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
			// Both a non-zero return and a non-positive length fail; for example outLen 24 keeps
			// the first 24 bytes.
			int ret = dp.getPwdFromPwdComputer("InCreasePurse", 1, div, null, jmAfterReport, out, encryptVersion);
			outLen = out.get(0);
			if (ret != 0 || outLen <= 0) {
				return assFailTaskResultObject(taskObj, retObjList, null, "调用加密机参数更新接口失败", true, true);
			}
			// trim the encryptor output to its reported length
			byte[] tmp = new byte[outLen];
			// The copy keeps only the bytes the encryptor reported.
			System.arraycopy(jmAfterReport, 0, tmp, 0, outLen);
			jmAfterReport = tmp;

			log.debug("加密报文 : [{}] len:[{}]", HexDump.toHexString(jmAfterReport).toString(), jmAfterReport.length);
			byte[] controlReport = null;
			try {
				// The control buffer wraps the cipher with the meter address for controlType 1.
				controlReport = dp.buildControlBuffer(meterAddr, jmAfterReport, controlType);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e.toString());
				return assFailTaskResultObject(taskObj, retObjList, null, "组装透抄698报文出错", true, true);
			}

			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			// An empty queue, or a head with no positive task id, falls back to taskObj for the
			// step update.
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
			// Port, baud rate and timeouts come from the first measuring point.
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
			// Step 2 is set on the queue head and the task, as in receiveMeterControl.
			o.setStep(2);
			taskObj.setStep(2);
			return retObjList;

		} else {
			return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,加密前无分散因子", true, true);
		}

	}


	
	/**
	 * Runs the encryptor's parameter-update function named by soLibName over random2, the factor,
	 * the update command, start position, LC, the data flag for non-class-1 writes and the plain
	 * data, then forwards the result. On success both the task and the queue head move to step 3.
	 */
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
		// The factor is chosen from the meter number, the terminal's stored meter number or the
		// meter address, in that order of preference.
		if (identityType == 1) {
			fsyz = dp.getfsyz(meterNo);
		}else{
			if(tmpTermObj.getMeterNo() != null){
				fsyz = getfsyz(tmpTermObj.getMeterNo());
			}else{
				fsyz = dp.getfsyz(meterAddr);
			}
		}
		// Without a factor no encryptor input can be formed, so the task fails.
		if (null == fsyz || 0 >= fsyz.length) {
			return assFailTaskResultObject(taskObj, retObjList, null, "加密前无分散因子", true, true);
		}
		log.debug("分散因子:[{}]", HexDump.toHexString(fsyz).toString());
		// 加密机参数更新
		int len = 0;
		// Class 1 leaves out four bytes of space that the data flag takes for other classes; the
		// buffer is filled in the order copied below.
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

		// Start position and LC are each stored as a single byte, so only their low eight bits are
		// kept.
		div[jmBeforeCount++] = (byte) startPos;
		div[jmBeforeCount++] = (byte) lc;
		if (CLASS_FLAG != 1) {
			// For non-class-1 writes the data flag is copied reversed: 04 00 01 02 becomes 02 01
			// 00 04.
			for (int i = dataFlag.length - 1; i >= 0; i--) {
				div[jmBeforeCount++] = dataFlag[i];
			}
		}

		System.arraycopy(jmBeforeReport, 0, div, jmBeforeCount, jmBeforeReport.length);
		jmBeforeCount += jmBeforeReport.length;
		// The output buffer is 1024 bytes larger than the input; its used length comes back as the
		// first element of out.
		byte[] jmAfterReport = new byte[div.length + 1024];
		log.debug("参数更新输入 ,div=[{}] esam=[{}]", HexDump.toHexString(div).toString(),
				HexDump.toHexString(esam).toString());
		log.debug("调用函数名:[{}]", soLibName);
		Integer outLen = 0;
		String encryptVersion = "0";
		EDataMp eDataMp = null;
		try{
			 // Key set "1" is chosen when the point's MetPwd is "1"; otherwise, or if the lookup
			 // throws, set "0" stays.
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
		// soLibName picks which encryptor function runs; the ESAM sequence is passed alongside the
		// assembled input.
		int ret = dp.getPwdFromPwdComputer(soLibName, 1, div, esam, jmAfterReport, out,encryptVersion);
		outLen = out.get(0);
		if (0 == ret && outLen > 0) {
			byte[] tmp = new byte[outLen];
			System.arraycopy(jmAfterReport, 0, tmp, 0, outLen);
			jmAfterReport = tmp;
			log.debug("参数更新输出 密文 : [{}]", HexDump.toHexString(jmAfterReport).toString());
			byte[] controlReport;
			// When isSpec is true the plain data replaces the cipher in the frame, though the
			// encryptor call above still has to succeed.
			if (isSpec)
				jmAfterReport = jmBeforeReport;
			try {
				// The frame carries the class flag, note and version together with the data flag.
				controlReport = dp.assControlReport(meterAddr, jmAfterReport, dataFlag, CLASS_FLAG, note,version);
			} catch (Exception e) {
				log.error("组装透抄698报文出错", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,组装透抄698报文出错", true, true);
			}
			// 透抄控制封控制帧
			ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance()
					.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue.peek();
			// A missing queue head, or one without a positive task id, is replaced by taskObj.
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
			// Step 3 on both objects is the value build645ControlOrSetReport checks before
			// changing the step itself.
			o.setStep(3);
			taskObj.setStep(3);
		} else {
			// 调用加密机返回报文
			return dp.assFailTaskResultObject(taskObj, retObjList, null, "调用加密机参数更新接口失败", true);
		}

		return retObjList;
	}

	/**
	 * Parses a 645 control reply into a Response and returns it as a finished type-2 result, or a
	 * failure result when parsing fails or the reply is negative.
	 */
	public ArrayList<TaskResultObject> receiveControlResponse(TaskQueueObject taskObj, MeterInfo meterInfo,
			String terminalAddr, byte[] buff645, int buffSize) {
		int ret = 0;
		ArrayList<TaskResultObject> retObjList = null;
		Response resPara = new Response();
		try {
			Dl698TransParent_13 dp = new Dl698TransParent_13();
			// The parser is given the task message length rather than buffSize.
			ret = dp.recControlReport(meterInfo, terminalAddr, buff645, taskObj.getTaskMessage().length, resPara);
		} catch (Exception e) {
			log.error("解析控制报文异常", e.toString());
			return assFailTaskResultObject(taskObj, retObjList, null, "解析控制报文失败", true, false);
		}

		// A non-positive return is a negative reply; the first parsed item, when there is one, is
		// passed on so its error code reaches the front end.
		if (ret <= 0) {
			ResponseItem item = null;
			if (resPara.getResponseItems() != null && resPara.getResponseItems().size() > 0) {
				item = resPara.getResponseItems().get(0);
			}

			return assFailTaskResultObject(taskObj, retObjList, item, "否定报文", true, false);
		}

		// 判断一下身份认证类型,加上前缀
		if (meterInfo.getIdentityType() == 0) {
			// For identity type 0 the block SN is "1;" plus the meter number when the terminal
			// holds a meter number, or "-1;" plus the meter address otherwise; other identity
			// types get "-1;" plus the meter number.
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

		// The response is stamped with the task's ids and function code before it is wrapped.
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		// Status 3 is the value every final Response in this class carries.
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
	
	/**
	 * Parses a 645 parameter-write reply. On success it returns a type-2 result, changes the step
	 * and removes the current meter from the terminal; a missing terminal returns null.
	 */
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
			// Without meters nothing can be matched, so a failure result is returned.
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "无电表信息", true, true);
			return retObjList;
		}

		int ret = 0;
		try {
			Dl698TransParent_13 dp = new Dl698TransParent_13();
			// The parser also receives the task message length rather than len_645.
			ret = dp.recSetOneTypeReport(meterInfos.get(0), terminalAddr, buff645,
					taskObj.getTaskMessage().length, resPara);
		} catch (Exception e) {
			log.error("接受控制命令失败,recControlReport in Dl698RecivePacket Error #1", e);
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "解析报文异常", true, true);
			return retObjList;
		}

		// A non-positive return means the meter refused the write.
		if (ret <= 0) {
			retObjList = assFailTaskResultObject(taskObj, retObjList, null, "否认报文", true, true);
			return retObjList;
		}

		// The block SN uses the same identity-type rule as receiveControlResponse.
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
		
		// The step change and meter removal happen only after a positive reply; the failure paths
		// above leave that to assFailTaskResultObject.
		Dl698ReceivePacket_13 recv = new Dl698ReceivePacket_13();
		recv.changeStep(taskObj, false);
		recv.removeCurrentMeter(tmpTermObj);

		return retObjList;
		
	}




	/**
	 * 接受透传命令的645数据(抄表数据的数据应答.读取的是nBuff645中前面的" 68 八个地址 68 C D1 D2 Dn CS 16");
	 * 
	 * @param taskObj
	 *            任务对象
	 * @param buff645
	 *            报文的起始
	 * @param len_645
	 *            报文的长度
	 * @return 
	 */
	public ArrayList<TaskResultObject> receiveReadMeterDataResponse(TaskQueueObject taskObj, byte[] buff645, int len_645) throws InterruptedException {
		// Parses a 645 read reply for the first meter and returns a type-2 read result. A
		// continuation control code hands the response to read_next645; otherwise the task is
		// marked finished.
		ArrayList<TaskResultObject> retObjList = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true,
					false);
		}
		
		Response resPara = new Response();
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			MeterInfo meterInfo = meterInfos.get(0);
			// For meters that are not 645, the version is reduced modulo 64500 for parsing and
			// 64500 is added back afterwards; if parsing throws, the version stays reduced.
			if (!ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfo.getVersion()))) {
				meterInfo.setVersion(meterInfo.getVersion() % 64500);
			}
			int ret = 0;
			try {
				ret = new Dl698TransParent_13().recSetOneTypeReport(meterInfo, terminalAddr, buff645, taskObj.getTaskMessage().length, resPara);
				if (!ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfo.getVersion()))) {
					meterInfo.setVersion(meterInfo.getVersion() + 64500);
				}
			} catch (Exception e) {
				log.error("接受控制命令失败,recControlReport in Dl698RecivePacket Error #1", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "解析报文异常", true,false);
			}
			// A non-positive parse result means a negative reply.
			if (ret <= 0) {

				return assFailTaskResultObject(taskObj, retObjList, null, "否认报文", true,false);
			}


		TaskResultObject resultObj = null;
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());

		// Byte 8 is the reply's control code; for 0xB1 and 0xB2 the status is left to
		// read_next645, and any other code sets status 3.
		if (buff645.length > 8 && ((buff645[8] & 0xff) == 0xb1 || (buff645[8] & 0xff) == 0xb2)) {
			new Dl698TransParent_13().read_next645(taskObj, terminalAddr, null, buff645, resPara);
		} else {
			resPara.setTaskStatus((short) 3);
		}

		resPara.setNote("读数据成功");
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
		// No stored meter means the reply cannot be matched to a request.
		return assFailTaskResultObject(taskObj, retObjList, null, "无存储电表信息", true,false);
	}

	
	

	

	/**
	 * 接收抄表上行报文
	 * 
	 * @param taskObj
	 * @param buff645
	 * @param len_645
	 *            <没有粘包处理>
	 */
	public ArrayList<TaskResultObject> receiveMeterDataReport(TaskQueueObject taskObj, byte[] buff645, int len_645) {

		// Parses a multi-item meter data report into DbData records for the measuring point that
		// owns the reporting meter, and returns a type-2 result. The continue flag comes from bits
		// of byte 13. Returns null when the terminal or the measuring point cannot be found or the
		// buffer is shorter than 14 bytes.
		ArrayList<TaskResultObject> retObjList = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		
		TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr);
		if (to == null) {
			log.error("terminalobject is null : [{}]", tmnlAddr);
			return retObjList;
		}
		// Fourteen bytes is the least this method reads, since byte 13 holds the continue bits.
		if (buff645.length < 14) {
			return retObjList;
		}
		int index = 1;
		// The address bytes at indexes 1 to 6 are printed last byte first: 56 34 12 00 00 00 gives
		// "000000123456".
		String meterAddr = String.format("%02X%02X%02X%02X%02X%02X", buff645[index + 5], buff645[index + 4], buff645[index + 3],
				buff645[index + 2], buff645[index + 1], buff645[index]);
		log.debug("表地址:[{}]", meterAddr);
		// The fallback address keeps the wire order and skips zero bytes, so the same bytes give
		// "563412"; it is tried only when the full address finds no point.
		StringBuilder meterAddr1 = new StringBuilder("");
		for (int i = 0; i < 6; i++) {
			if ((buff645[index + i] & 0xff) != 0) {
				meterAddr1.append(String.format("%02X", (buff645[index + i] & 0xff)));
			}
		}
		index += 6;
		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
		EDataMp eDataMp = null;
		try {
			eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr);
			if (eDataMp == null) {
				eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr1.toString());
			}
		} catch (Exception e) {
			log.error("获取EdataMp 终端地址:[{}]中的表地址:[{}]错误", new Object[] { tmnlAddr, meterAddr, e });
		}

		if (eDataMp == null) {
			log.error("EdataMp ==null, tmnlAddr:[{}],MeterAddr:[{}]", tmnlAddr, meterAddr);
			return retObjList;
		}

		// This DbData is a template passed to the parser for every record; the parser returns the
		// records that are kept.
		DbData db = new DbData();
		List<DbData> dbDatas = new ArrayList<DbData>();
		String orgNo = eDataMp.getOrgNo();

		db.setTmnlAssetNo(eDataMp.getMpId().getTmnlAssetNo());
		db.setTmnlAddr(tmnlAddr);
		OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
		if (oorg != null) {
			db.setAreaCode(oorg.getAreaCode());
		}
		db.setOrgNo(orgNo);
		Integer ct = eDataMp.getCt();
		Integer pt = eDataMp.getPt();
		// A missing CT or PT defaults to 1.
		db.setCT(ct == null ? 1 : ct);
		db.setPT(pt == null ? 1 : pt);
		db.setPn(eDataMp.getMpId().getMpSn().shortValue());
		db.setDataId(eDataMp.getId());

		db.setTime(new Date());
		db.setMark(0);
		db.setDataType(5);
		db.setEventFromType(1);
		db.setEventIsStart((short) 1);
		db.setDataSource(1);
		if (eDataMp.getMeterId() == null) {
			db.setMeterID(0L);
		} else {
			db.setMeterID(eDataMp.getMeterId());
		}
		db.setOrigiMessage(HexDump.toHexString(buff645).toString());

		// Byte 7 is a result flag and byte 8 the number of data records that follow.
		int resultFlag = buff645[index++] & 0xff;
		int n = buff645[index++] & 0xff;

		for (int i = 0; i < n; i++) {
			log.debug("数据标识个数n:[{}]", n);
			if (index >= buff645.length) {
				log.error("报文长度有误");
				break;
			}
			// Each record starts with a length covering a 4-byte data flag plus its value; length
			// 8 gives four flag bytes and four value bytes. A length below 4, or one that runs
			// past the buffer, stops the loop.
			int length = buff645[index++] & 0xff;
			
			if (length < 4 || buff645.length < index + length){
				log.error("报文长度有误");
				break;
			}
			byte[] dataFlag = new byte[4];
			byte[] dataValue = new byte[length - 4];
			try {
				System.arraycopy(buff645, index, dataFlag, 0, 4);
				index += 4;
				System.arraycopy(buff645, index, dataValue, 0, length - 4);
				index += length - 4;
			} catch (Exception e) {
				log.error("", e);
				break;
			}
			// Each record is parsed as a version-13 645 item against the shared template.
			Dl645AsduDataParser dl645Parser = new Dl645AsduDataParser();
			MeterInfo meterInfo = new MeterInfo();
			meterInfo.setVersion(13);
			List<DbData> tmpDbDatas = dl645Parser.asduParse(meterInfo, dataFlag, dataValue, db);
			// Records the parser cannot turn into data are skipped.
			if (tmpDbDatas == null) continue;
			for (DbData tmpdb : tmpDbDatas) {
				dbDatas.add(tmpdb);
				log.debug(tmpdb.toString());
			}
		}
	
		Response resPara = new Response();
		resPara.setErrorCode(ErrorCode.OK);

		resPara.setFuncCode((short) 0x10);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		// Bits 5 and 6 of byte 13 form fi: 0x20 gives 1 and continue false, while 0x40 gives 2 and
		// continue true, because only bit 0 of fi is tested.
		byte fi = (byte) ((buff645[13] >> 5) & 0x3);

		if ((fi & 0x01) != 0x01) {
			resPara.setContinue(true);
		}else{
			resPara.setContinue(false);
		}
		
		// Every record collected above travels in one Response.
		resPara.setDbDatas(dbDatas);

		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		

		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);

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
	
	/**
	 * 接收透传命令得645数据(修改波特率的应答)
	 * 
	 * @param taskObj
	 *            任务对象
	 * @param buf645
	 *            报文的起始
	 * @param len_645
	 *            报文的长度
	 * @return
	 */
	public ArrayList<TaskResultObject> receiveChgBaudRateData(TaskQueueObject taskObj, byte[] buf645, int len_645) throws InterruptedException {
		// Checks a 645 reply to a baud-rate change against the requested rate and returns a type-2
		// result whose error code says whether the rate matched.
		ArrayList<TaskResultObject> retObjList = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true,
					false);
		}
		
		Response resPara = new Response();
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			// checkReport returns the checked frame or null; the length test below handles the
			// null case.
			buf645 = DataForward645Report.checkReport(buf645);
			// The frame needs ten header bytes plus the count in its length byte.
			if (buf645 == null || buf645.length < 10 || buf645.length < 10 + (buf645[9] & 0xff)) {
				return assFailTaskResultObject(taskObj, retObjList, null, "报文长度有误", true, false);
			}
			log.debug("××××××××××接收645写数据返回:[{}]", HexDump.toHexString(buf645).toString());
			byte controlFlag;
			controlFlag = (byte) (buf645[8] & 0xff);
			boolean isSameAddr = true;
			{
				DataForward645Report report = new DataForward645Report();
				// The reversed address is cut down to the length of the task's address:
				// "000000123456" becomes "123456" for a six-digit task address.
				String meterAddr = report.reverseData(buf645, 1, 6);
				meterAddr = meterAddr.substring(12 - meterInfos.get(0).getMeterAddr().length());
				if (!meterAddr.equals(meterInfos.get(0).getMeterAddr())) {
					log.error("上行报文中表地址和下行任务中表地址不一致:任务中表地址:[{}] 上行报文地址 :[{}]", meterInfos.get(0).getMeterAddr(), meterAddr);
					isSameAddr = false;
				}
				// The data area starts at byte 10 and has the length given in byte 9.
				int len = buf645[9] & 0xff;
				byte[] datas = new byte[len];
				System.arraycopy(buf645, 10, datas, 0, datas.length);

				// 数据域减0x33
				datas = report.dataAddNumber(datas, 0, datas.length, -0x33);

				if (isSameAddr) {
					// The cases follow the control code: 0x97 is handled as the normal reply and
					// 0xd7 as a refusal.
					switch ((byte)(controlFlag&0xff)) {
					case (byte) 0x97:
						// 正确回复
						if (len > 0) {
							byte[] realDatas = new byte[datas.length];
							System.arraycopy(datas, 0, realDatas, 0, realDatas.length);
							// The first data byte is the rate code the meter reports; it must
							// equal the code mapped from the requested rate in the note, using the
							// same table as step 9 of sendDataForwarding.
							int realBaudRate = realDatas[0] & 0xff;
							byte baudWord = 8;
							
								switch (meterInfos.get(0).getNote())
								{
								case "600":
									baudWord = 0x02;
									break;
								case "1200":
									baudWord =  0x04;
									break;
								case "2400":
									baudWord =  0x08;
									break;
								case "4800":
									baudWord = 0x10;
									break;
								case "9600":
									baudWord = 0x20;
									break;
								case "19200":
									baudWord =  0x40;
									break;
								default:
									baudWord = 0x08;
									break;
								}
							
							if ((baudWord & 0xff) == (realBaudRate & 0xff)) {
								resPara.setErrorCode(ErrorCode.OK);
							} else {
								resPara.setErrorCode(ErrorCode.CommSpeedCantChange_Err);
							}
						}
						break;
					// The second assignment overrides the first, so a refusal ends with
					// B_UP_REPORT_ERROR.
					case (byte) 0xd7:
						// 无法执行
						resPara.setErrorCode(ErrorCode.NakAnswer);
						resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
						break;
					default:
						resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
						break;
					}
				} else {
					// An address mismatch reports an upload error whatever the control code was.
					resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
				}

			}
			resPara.setTaskId(taskObj.getTermTask().getTaskId());
			resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
			resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
			resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
			resPara.setTaskStatus((short) 3);

			TaskResultObject resultObj = null;
			resultObj = new TaskResultObject();
			resultObj.setResultParaObj(resPara);
			resultObj.setResultType(2);
			resultObj.setRetMsgLen(0);
			resultObj.setRetMsgBuf(null);
			resultObj.setTaskID(taskObj.getTermTask().getTaskId());
			if (retObjList == null) {
				retObjList = new ArrayList<TaskResultObject>();
			}
			// Adding at index size() appends the result to the end of the list.
			retObjList.add(retObjList.size(), resultObj);
			return retObjList;
		}
		return assFailTaskResultObject(taskObj, retObjList, null, "无存储电表信息", true, false);
	}

	/**
	 * 处理远程控制后的返回，进行预处理
	 * 
	 * @param retObjList
	 * @param order
	 * @param mi
	 * @param meterNo
	 * @return
	 */
	public ArrayList<TaskResultObject> parseRelayStatus(ArrayList<TaskResultObject> retObjList, int order, MeterInfo mi, byte[] meterNo) {

		// Reads the relay state from the first response item's code, whose text must look like
		// "label:alarm;switch", and sets the item's error code by comparing that state with the
		// command order. The list and its first Response must already hold that item.
		TaskResultObject retObj = retObjList.get(0);
		Response response = (Response) retObj.getResultParaObj();
		
		ResponseItem item = (ResponseItem) response.getResponseItems().get(0);
		String val = item.getCode();
		response.setContinue(false);
		response.setErrorCode(ErrorCode.OK);
		ResponseItem responseItems = new ResponseItem();
		responseItems.setStatus((short) 1);
		responseItems.setPn((short) 0);
		responseItems.setFn((short) 1);
		responseItems.setBlockDef(item.getBlockDef());
		responseItems.setBlockSN(item.getBlockSN());
		responseItems.setCode(item.getCode());
		responseItems.setValue(item.getValue());
		log.debug("返回:[{}]", val);
		// For a value "...:已告警;合闸", tmp1[0] is "已告警" and tmp1[1] is "合闸"; order 1 then succeeds,
		// while order 4 gets HeZha_Err.
		String[] tmp = val.split(":");
		String[] tmp1 = tmp[1].split(";");
		// Order 1 and 2 check the alarm field, while 3 and 4 check the switch field.
		if (order == 1 && "已告警".equals(tmp1[0])) {
			// 告警命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 3 && "合闸".equals(tmp1[1])) {
			// 合闸命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 2 && "未告警".equals(tmp1[0])) {
			// 解除告警命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 4 && "断闸".equals(tmp1[1])) {
			// 分闸命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else {
			responseItems.setErrorCode((short) ErrorCode.HeZha_Err.getId());
		}
		List<ResponseItem> itemList = new ArrayList<ResponseItem>();
		itemList.add(responseItems);
		response.setResponseItems(itemList);
		response.setTaskStatus((short) 3);
		// The block SN follows the same identity rule as the receive methods, with meterNo
		// standing for the terminal's stored number.
		if(mi.getIdentityType() == 0){
			if(meterNo != null){
				((ResponseItem) response.getResponseItems().get(0)).setBlockSN("1;"+mi.getBakString());
			}else{
				((ResponseItem) response.getResponseItems().get(0)).setBlockSN("-1;"+mi.getMeterAddr());
			}
			log.debug("返回身份认证类型及表号:[{}]", ((ResponseItem) response.getResponseItems().get(0)).getBlockSN());
		}else{
			((ResponseItem) response.getResponseItems().get(0)).setBlockSN("-1;"+mi.getBakString());
		}

		return retObjList;
	}

	
	
	/**
	 * 组装任务错误结果对象
	 */
	public ArrayList<TaskResultObject> assFailTaskResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList, ResponseItem resItem, String note, boolean removeMeters, boolean chgStep){
		// Builds the type-2 failure result for a task and resets the terminal's OOP security
		// state. Depending on the note and flags, it also drops meters: removeMeters removes later
		// entries sharing the first meter's address, and chgStep moves the step on and removes the
		// current meter.
		TerminalObject tmpTermObj = null;
		MeterInfo meterInfo = null;
		TaskResultObject resultObj = null;
		int version = 0;
		String meterId = "";
		List<MeterInfo> meterInfos = null;
		log.error(note);
 		// The OOP variables and SmOOPData are cleared on every failure, so a later task must set
 		// up security again.
 		tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr());
 		if (tmpTermObj != null) {
 			tmpTermObj.stVariable.clearOOP();  // 清空已有参数
 			tmpTermObj.setSmOOPData(null);
 		}
 		Response res = new Response();
		res.setTaskId(taskObj.getTermTask().getTaskId());
		res.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		res.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
		if (taskInfo != null) {
			res.setPnFuncs(taskInfo.getPnFuncs());
		}
		res.setDbDatas(null);
		res.setContinue(false);
		// The top-level error code stays OK; the failure itself travels in the item's error code,
		// B_RuntimeErr unless the caller supplies an item, and in the note.
		res.setErrorCode(ErrorCode.OK);
		res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		res.setNote(note);
		res.setTaskStatus((short) 3);
		
		meterInfos = tmpTermObj == null ? null : tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			version = meterInfos.get(0).getVersion();
			// A two-digit note from 01 to 09 keeps same-address meters even when removeMeters is
			// true: "05" keeps them and "10" removes them. A two-character note that is not a
			// number, such as "0A", throws in parseInt, which is logged, and nothing is removed.
			meterInfo = meterInfos.get(0);
			//note为两位数字时，仅在1-9之外才清除同地址的表
			if (meterInfo.getNote() != null && meterInfo.getNote().length() == 2) {
				int cmd = 0;
	    		try {
	    			cmd = Integer.parseInt(meterInfo.getNote());
	    			if ((cmd < 1 || cmd > 9) && removeMeters) {
	    				removeMeterInfoForFail(meterInfos);
	    			} else {
	    				//不删除meters
	    			}
	    		} catch (Exception e) {
	    			log.error("转换异常:", e);
	    		}
	    	} else {
	    		if (removeMeters) {
	    			removeMeterInfoForFail(meterInfos);
	    		} else {
	    			//不删除meters
	    		}
	    	}
			meterId = String.valueOf(meterInfo.getMeterID());
			if (resItem == null) {
				resItem = new ResponseItem();
				resItem.setErrorCode((short) ErrorCode.B_RuntimeErr.getId());
			}
			resItem.setValue(meterId);
			resItem.setPn((short) 0);
			resItem.setFn((short) 1);
			resItem.setStatus((short) 1);
			resItem.setCode(note);
			resItem.setBlockDef(meterInfo.getNote());
			// When stepping on, meters of a 645 version, 64507 or 64513 use the 2013 packet class,
			// while OOP versions and 698 use SmartMeterOOP; the current meter is then removed.
			if(chgStep && tmpTermObj.getMeterInfos().size() > 0){
				if(ShareGlobalObj.getInstance().is645Meter(String.valueOf(version)) || version == 64507 || version == 64513){
					//645
					Dl698ReceivePacket_13 recPacket = new Dl698ReceivePacket_13();
					recPacket.changeStep(taskObj, true);
				}else if(ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(version)) || version == 698){
					//OOP
					SmartMeterOOP smartMeterOOP = new SmartMeterOOP();
					smartMeterOOP.changeStep(taskObj, true);
				}
				this.removeCurrentMeter(tmpTermObj);
			}
		}else{
			log.error("终端已无表信息");
		}
		// With no meters left, the item is whatever the caller passed, possibly null, and it is
		// still added.
		List<ResponseItem> itemList = new ArrayList<ResponseItem>();
		itemList.add(resItem);
		res.setResponseItems(itemList);
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(res);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		resultObj.setCall(true);
		// Call is set to true and firfin to 3 on every failure result.
		resultObj.setFirfin((byte)3);
		if(retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);
		return retObjList;
	}
	
	public void removeMeterInfoForFail(List<MeterInfo> meterInfoList) {
		// With one meter or none there is nothing to compare, so the list is left unchanged.
		if (meterInfoList == null || meterInfoList.size() <= 1) {
			return;
		}
		// The first meter's address must be non-null, since trim is called on it.
		String currentAddr = meterInfoList.get(0).getMeterAddr().trim();
		log.debug("###removeMeterInfoForFail currentAddr :[{}]", currentAddr);
		String addr = null;  //地址
		boolean isFirst = true;  //判断对象是否为第一个对象
		for (Iterator<MeterInfo> it = meterInfoList.iterator(); it.hasNext();) {
			MeterInfo meterInfo = it.next();
			// The first entry is the current meter and is always kept; [A, B, A] becomes [A, B].
			if (isFirst) {
				isFirst = false;
				continue;
			}
			addr = meterInfo.getMeterAddr();
			if (addr == null) {
				continue;
			}
			addr = addr.trim();
			if (addr.equalsIgnoreCase(currentAddr)) {
				log.debug("###removeMeterInfoForFail 获取到地址:[{}] 清除MeterInfo ", addr);
				// Removing through the iterator allows deletion while iterating the same list.
				it.remove();
			} else {
				log.debug("###removeMeterInfoForFail 获取到地址 :[{}] 不匹配", addr);
			}
		}
		return;
	}
	
	public MeterInfo removeCurrentMeter(TerminalObject tmpTermObj){
		MeterInfo meter = null;
		// The current meter is always at index 0; removing it shifts the next meter into place,
		// and null is returned when the list is empty or absent.
		if(tmpTermObj.getMeterInfos() != null && !tmpTermObj.getMeterInfos().isEmpty()){
			meter = tmpTermObj.getMeterInfos().remove(0);
			log.debug("删出电表:[{}]", meter.getMeterAddr());
		}else{
			return null;
		}
		return meter;
	}
	
	/*
	 * 给需要8字节扩充地址设置8字节地址信息
	 */
	private byte[] getfsyz(byte[] ammeterAddr) {
		byte[] fsyz = new byte[8];
		// The address is right-aligned in 8 zero bytes: 12 34 56 78 90 12 becomes 00 00 12 34 56
		// 78 90 12. More than eight bytes makes the copy throw.
		System.arraycopy(ammeterAddr, 0, fsyz, 8 - ammeterAddr.length, ammeterAddr.length);
		return fsyz;
	}
	
	/**
	 * Builds the text the encryptor signs for an ESAM attribute write, returns the resulting
	 * SID_MAC, and appends the signed text to dataStr for the caller. Returns null when the
	 * encryptor fails.
	 */
	private SID_MAC esamDataUpdate(TerminalObject terminalObj, String meterNo, OAD oad, byte[] data,StringBuffer dataStr){
		String inSessionKey = terminalObj.getSmOOPData().getSessionKey();
		String esamID = terminalObj.getSmOOPData().getTESAMID();
		
		String rand = terminalObj.getSmOOPData().getRandHost();
		byte dest[];
		// The signed text starts with the hex of the encoded OAD.
		dataStr.append(ConvertUtils.BytesToHexString(oad.build()));
		boolean is4019 = ConvertUtils.BytesToHexString(oad.build()).equals("40190200");
		boolean is400A = ConvertUtils.BytesToHexString(oad.build()).equals("400A0200");
		byte b = data[0];
		//数组或结构体：逐个去掉元素的类型字节后拼接
		if (b == 0x01 || b == 0x02) {
			// Arrays and structures are assumed to hold equal-sized elements with one type byte
			// each. For 01 02 06 00 00 00 01 06 00 00 00 02, num is 2, each element takes 5 bytes,
			// and the 8-byte dest holds 00000001 00000002.
			byte num = data[1];
			int length = (data.length-2)/num;
			// The declared length counts the value bytes without the per-element type bytes.
			dest = new byte[(length-1) * num];
			int destPos = 0;
			dataStr.append(String.format("%02X", dest.length));
			for (int i = 0; i < num; i++) {
				if (is4019) { 
					byte[] tmpdest = new byte[length-1];
					System.arraycopy(data, 2+i*length+1, tmpdest, 0, length-1);
					// For OAD 40190200 each element is written as an eight-digit decimal number
					// instead of hex.
					dataStr.append(String.format("%08d", ConvertUtils.byte2DoubleLong(tmpdest)));
				} else {
					System.arraycopy(data, 2+i*length+1, dest, destPos, length-1);
					destPos += length - 1;
				}
			}
			if (!is4019)
				dataStr.append(HexDump.toHexString(dest));
		} else {
			// A single value drops its leading type byte and is written as length then hex: 12 00
			// 0A gives "02000A".
			dest = new byte[data.length-1];
			if (is400A) {
				// For OAD 400A0200 the date is written as "05" followed by year modulo 1000,
				// month, day, hour and minute, two digits each: 2024-03-05 14:07 gives
				// "052403051407".
				Date date = ((Data_DateTime_S) new Data(data, 0).getValue()).getDateTime();
				LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(date);
				dataStr.append("05");
				dataStr.append(String.format("%02d%02d%02d%02d%02d", (dateTime.getYear()%1000), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute()));
			} else {
				System.arraycopy(data, 1, dest, 0, dest.length);
				dataStr.append(String.format("%02X", dest.length));
				dataStr.append(HexDump.toHexString(dest));
			}
		}
		StringBuffer outSID = new StringBuffer();
		StringBuffer outAttachData = new StringBuffer();
		StringBuffer outData = new StringBuffer();
		StringBuffer outMAC = new StringBuffer();
		
		// A non-zero return from SetESAMData logs the first meter's address and returns null.
		if (ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_SetESAMData(1, 1, esamID, inSessionKey, meterNo, rand, dataStr.toString(), outSID, outAttachData, outData, outMAC)!=0) {
			log.debug("MeterAddr = [{}] <设置ESAM参数> ERROR",terminalObj.getMeterInfos().get(0).getMeterAddr());
			return null;
		}
		// The SID is returned as hex text and parsed base 16.
		long sidDec = Long.parseLong(outSID.toString(), 16);
		SID sid = new SID(sidDec, outAttachData.toString());
		MAC mac = new MAC(outMAC.toString());
		SID_MAC sidMac = new SID_MAC(sid, mac);
		return sidMac;
	}
	
	/**
	 * Gathers purse operation fields from the items, asks the encryptor for purse data, and
	 * returns its SID_MAC, or null when a field is missing or the encryptor fails.
	 */
	private SID_MAC esamPurseAction(TerminalObject terminalObj, String meterNo, List<Item> itemList) {
		String inSessionKey = terminalObj.getSmOOPData().getSessionKey();
		//从任务数据项获取钱包操作参数
		int taskType = 0;
		String topUpAmount = "";
		String topUpTime = "";
		String consNo = "";
		for (Item i : itemList) {
			if (i.getCode().equalsIgnoreCase("F10002060001")) {
				// Operation type 1 maps to 10 and 2 to 11; any other value gives 0, which the
				// check below rejects.
				switch (Integer.parseInt(i.getValue())) {
				case 1:
					taskType = 10;
					break;
				case 2:
					taskType = 11;
					break;
				default:
					taskType = 0;
					break;
				}
			} else if (i.getCode().equalsIgnoreCase("F10002060002")) {
				// Amount and count are encoded as double-long-unsigned Data and kept as hex.
				byte[] topUpBuff = new Data_DoubleLongUnsigned(i.getValue()).build();
				topUpAmount = ConvertUtils.BytesToHexString(topUpBuff);
			} else if (i.getCode().equalsIgnoreCase("F10002060003")) {
				byte[] topUpTimeBuff = new Data_DoubleLongUnsigned(i.getValue()).build();
				topUpTime = ConvertUtils.BytesToHexString(topUpTimeBuff);
			} else if (i.getCode().equalsIgnoreCase("F10002060004")) {
				byte[] consNoBuff = new Data_OctetString(i.getValue()).build();
				consNo = ConvertUtils.BytesToHexString(consNoBuff);
			}
		}
		
		// All four fields must be present and the type valid before the encryptor is called.
		if (taskType <= 0 || topUpAmount.equalsIgnoreCase("") || topUpTime.equalsIgnoreCase("") || consNo.equalsIgnoreCase("")) {
			log.error("从meterInfo获取钱包操作信息失败,充值金额:[{}], 购电次数:[{}], 户号:[{}]", topUpAmount, topUpTime, consNo);
			return null;
		}
		// The first two hex digits of the customer number's encoding are dropped; amount and count
		// are used in full.
		String topUpInfo = topUpAmount + topUpTime + consNo.substring(2);
		StringBuffer outSID = new StringBuffer();
		StringBuffer outAttachData = new StringBuffer();
		StringBuffer outData = new StringBuffer();
		StringBuffer outMAC = new StringBuffer();
		
		// A non-zero return logs the first meter's address and yields null, which makes the caller
		// return null.
		if (ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_GetPurseData(1, meterNo, inSessionKey, taskType, topUpInfo, outSID, outAttachData, outData, outMAC)!=0) {
			log.debug("MeterAddr = [{}]<钱包操作> ERROR",terminalObj.getMeterInfos().get(0).getMeterAddr());
			return null;
		}
		
		// The returned SID text is parsed base 16 and paired with the attach data and MAC.
		long sidDec = Long.parseLong(outSID.toString(), 16);
		SID sid = new SID(sidDec, outAttachData.toString());
		MAC mac = new MAC(outMAC.toString());
		SID_MAC sidMac = new SID_MAC(sid, mac);
		return sidMac;
	}
}
