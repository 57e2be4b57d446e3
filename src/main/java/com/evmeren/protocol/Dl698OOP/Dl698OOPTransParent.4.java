package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionRequest;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.main.ConvertCodeValueToData;
import com.evmeren.tmnl.pricectrl.MeterInfoBatch;
import com.evmeren.util.HexDump;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transparent forwarding for the object-oriented 698 protocol.
 */
public class Dl698OOPTransParent {
    private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);

    /**
     * 面向对象构建电表操作(ACTION)下发报文
     */
    public Dl698Object buildActionRequestTaskBatch(MeterInfo meterInfo,String note,TerminalObject tmpTermObj) {
    	///设备id
		String meterAddr = meterInfo.getMeterAddr();
		short seqNum = 0;
		//名称
		String meterNo = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getMeterNo();
		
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
				if((omd.getClearCode().equalsIgnoreCase("F100020600FF")) ||
				  (omd.getClearCode().equalsIgnoreCase("F100020400FF"))) {
					
						
				}
				else {
					data = new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
				}
				if(omd.getClearCode().equalsIgnoreCase("F100020400FF")) {
				OMD omd1 = new OMD(itemList.remove(0).getCode());
				data = new ConvertCodeValueToData().parseItem(omd1.getClearCode(), itemList).get(0);
				StringBuffer dataStr = new StringBuffer();
				String inSessionKey = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionKey();
				String esamID = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getTESAMID();
				String rand = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getRandHost();
				dataStr = new StringBuffer();
				dataStr.append(omd.build());
				dataStr.append(String.format("%02X", data.build().length));
				dataStr.append(HexDump.toHexString(data.build()));
				
				StringBuffer outSID = new StringBuffer();
				StringBuffer outAttachData = new StringBuffer();
				StringBuffer outData = new StringBuffer();
				StringBuffer outMAC = new StringBuffer();	
				
				if(ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_SetESAMData(1, 0x03, esamID, inSessionKey, meterNo, rand, dataStr.toString(), outSID, outAttachData, outData, outMAC) != 0) {
					log.debug("MeterAddr = [{}]<设置ESAM参数> ERROR", meterAddr);
					return null;
				}			
					
				long sidDec = Long.parseLong(outSID.toString(),16);
				SID sid = new SID(sidDec,outAttachData.toString());
				MAC mac = new MAC(outMAC.toString());
				sid_mac = new SID_MAC(sid, mac);

				itemList = new ArrayList<Item>();
				itemList.add(new Item("F10002040001",new Data_OctetString(dataStr.toString()).toStringValue()));
				itemList.add(new Item("F10002040002",sid_mac.toStringValue()));
				data = new ConvertCodeValueToData().parseItem("F100020400FF",itemList).get(0);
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
				
				if(taskType <= 0 || topUpAmount.equalsIgnoreCase("") || topUpTime.equalsIgnoreCase("") || ConsNo.equalsIgnoreCase("")) {
					log.error("从meterInfo获取钱包操作信息失败,充值金额:[{}], 购电次数:[{}], 户号:[{}]",new Object[]{topUpAmount,topUpTime,ConsNo});
					return null;
				}
				
				String topUpInfo = topUpAmount + topUpTime + ConsNo; 
				
				StringBuffer outSID = new StringBuffer();
				StringBuffer outAttachData = new StringBuffer();
				StringBuffer outData = new StringBuffer();
				StringBuffer outMAC = new StringBuffer();
				
				if(ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_GetPurseData(1,meterNo,inSessionKey,taskType,topUpInfo,outSID,outAttachData,outData,outMAC) != 0) {
					log.debug("MeterAddr = [{}] <钱包操作> ERROR", meterAddr);
					return null;
				}
				
				long sidDec = Long.parseLong(outSID.toString(),16);
				SID sid = new SID(sidDec,outAttachData.toString());
				MAC mac = new MAC(outMAC.toString());
				sid_mac = new SID_MAC(sid, mac);

				List<Item> newList = new ArrayList<Item>();
				for (Item i : itemList) {
					newList.add(i);
				    if (i.getCode().equalsIgnoreCase("F10002060004")) {
				        newList.add(new Item("F10002060005",sid_mac.toStringValue()));
				    }		
				}		
				
				data = new ConvertCodeValueToData().parseItem("F100020600FF",newList).get(0);

			}

				
				
			
			if(omd.getOi() == 0x8000 || omd.getOi() == 0x8001) {
				isTimeTag = true;
			}
			
			ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
			
			request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
			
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
			
			if(meterInfo.getCmdType() > 0) {
				DataForward645Report report = new DataForward645Report();
				report.setCmdType(meterInfo.getCmdType());
				report.setDataMark(meterInfo.getNote());
				report.setMeterAddr(meterInfo.getMeterAddr());
				report.setMeterNo(meterInfo.getBakString());
				report.setCollector(meterInfo.getBelongCollector());
				report.setPassword(meterInfo.getBakString());
				report.setSeq(meterInfo.getSeq());
				report.setPointNum(meterInfo.getPointNum());
				report.setDataTime(meterInfo.getDataTime());

				report.setTimeDelay(meterInfo.getTimeDelay());	
				
				byte[] buffer = null;
				if (report.getCollector() == null)
					buffer = report.buildReport(null);
				else
					buffer = report.buildCollectorReport(null);
				
				log.debug(report.toString());
				if (buffer == null) {
					return assFailTaskResultObject(taskObj, retObjList, null, "组装读数据长度零", true, true);
				}
							
				short seqNum = 0;
				seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
				ProxyRequest request = null;
				PIID piid = new PIID(0,seqNum);
				OAD oad=null;
				int bandRate = 0;
				int reportoverTime = 0;
				int byteoverTime = 0;
				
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
				
				taskObj.setStep(4);
				
				/*命令类型为5且无数据标识时,直接返回校时成功结果*/
				if(meterInfo.getCmdType() == 5 && meterInfo.getNote() == null) {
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
				return sendDataForwardReading645Data(taskObj);
			}				
			
		} catch (Exception e) {
			log.error("面向对象终端透传645明文任务失败",e);
			return assFailTaskResultObject(taskObj, null, null, "面向对象终端透传645明文任务失败", true, true);
		}
	}
}
