package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SmartMeterOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698ReceivePacket_13;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPTransParent {
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);
	
	
	/**
	 * 组装任务错误结果对象
	 */
	public ArrayList<TaskResultObject> assFailTaskResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList, ResponseItem resItem, String note, boolean removeMeters, boolean chgStep){
		TerminalObject tmpTermObj = null;
		MeterInfo meterInfo = null;
		TaskResultObject resultObj = null;
		int version = 0;
		String meterId = "";
		List<MeterInfo> meterInfos = null;
		log.error(note);
 		tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr());
 		tmpTermObj.stVariable.clearOOP();  // 清空已有参数
 		tmpTermObj.setSmOOPData(null);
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
		res.setErrorCode(ErrorCode.OK);
		res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		res.setNote(note);
		res.setTaskStatus((short) 3);
		
		meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			version = meterInfos.get(0).getVersion();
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
		resultObj.setFirfin((byte)3);
		if(retObjList == null)
			retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);
		return retObjList;
	}
	
	public void removeMeterInfoForFail(List<MeterInfo> meterInfoList) {
		if (meterInfoList == null || meterInfoList.size() <= 1) {
			return;
		}
		String currentAddr = meterInfoList.get(0).getMeterAddr().trim();
		log.debug("###removeMeterInfoForFail currentAddr :[{}]", currentAddr);
		String addr = null;  //地址
		boolean isFirst = true;  //判断对象是否为第一个对象
		for (Iterator<MeterInfo> it = meterInfoList.iterator(); it.hasNext();) {
			MeterInfo meterInfo = it.next();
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
				it.remove();
			} else {
				log.debug("###removeMeterInfoForFail 获取到地址 :[{}] 不匹配", addr);
			}
		}
		return;
	}
	
	public MeterInfo removeCurrentMeter(TerminalObject tmpTermObj){
		MeterInfo meter = null;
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
		System.arraycopy(ammeterAddr, 0, fsyz, 8 - ammeterAddr.length, ammeterAddr.length);
		return fsyz;
	}
	
	private SID_MAC esamDataUpdate(TerminalObject terminalObj, String meterNo, OAD oad, byte[] data,StringBuffer dataStr){
		String inSessionKey = terminalObj.getSmOOPData().getSessionKey();
		String esamID = terminalObj.getSmOOPData().getTESAMID();
		
		String rand = terminalObj.getSmOOPData().getRandHost();
		byte dest[];
		dataStr.append(ConvertUtils.BytesToHexString(oad.build()));
		boolean is4019 = ConvertUtils.BytesToHexString(oad.build()).equals("40190200");
		boolean is400A = ConvertUtils.BytesToHexString(oad.build()).equals("400A0200");
		byte b = data[0];
		//数组或结构体：逐个去掉元素的类型字节后拼接
		if (b == 0x01 || b == 0x02) {
			byte num = data[1];
			int length = (data.length-2)/num;
			dest = new byte[(length-1) * num];
			int destPos = 0;
			dataStr.append(String.format("%02X", dest.length));
			for (int i = 0; i < num; i++) {
				if (is4019) { 
					byte[] tmpdest = new byte[length-1];
					System.arraycopy(data, 2+i*length+1, tmpdest, 0, length-1);
					dataStr.append(String.format("%08d", ConvertUtils.byte2DoubleLong(tmpdest)));
				} else {
					System.arraycopy(data, 2+i*length+1, dest, destPos, length-1);
					destPos += length - 1;
				}
			}
			if (!is4019)
				dataStr.append(HexDump.toHexString(dest));
		} else {
			dest = new byte[data.length-1];
			if (is400A) {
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
		
		if (ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_SetESAMData(1, 1, esamID, inSessionKey, meterNo, rand, dataStr.toString(), outSID, outAttachData, outData, outMAC)!=0) {
			log.debug("MeterAddr = [{}] <设置ESAM参数> ERROR",terminalObj.getMeterInfos().get(0).getMeterAddr());
			return null;
		}
		long sidDec = Long.parseLong(outSID.toString(), 16);
		SID sid = new SID(sidDec, outAttachData.toString());
		MAC mac = new MAC(outMAC.toString());
		SID_MAC sidMac = new SID_MAC(sid, mac);
		return sidMac;
	}
	
	private SID_MAC esamPurseAction(TerminalObject terminalObj, String meterNo, List<Item> itemList) {
		String inSessionKey = terminalObj.getSmOOPData().getSessionKey();
		//从任务数据项获取钱包操作参数
		int taskType = 0;
		String topUpAmount = "";
		String topUpTime = "";
		String consNo = "";
		for (Item i : itemList) {
			if (i.getCode().equalsIgnoreCase("F10002060001")) {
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
		
		if (taskType <= 0 || topUpAmount.equalsIgnoreCase("") || topUpTime.equalsIgnoreCase("") || consNo.equalsIgnoreCase("")) {
			log.error("从meterInfo获取钱包操作信息失败,充值金额:[{}], 购电次数:[{}], 户号:[{}]", topUpAmount, topUpTime, consNo);
			return null;
		}
		String topUpInfo = topUpAmount + topUpTime + consNo.substring(2);
		StringBuffer outSID = new StringBuffer();
		StringBuffer outAttachData = new StringBuffer();
		StringBuffer outData = new StringBuffer();
		StringBuffer outMAC = new StringBuffer();
		
		if (ShareGlobalObj.getInstance().getEncryptor().Obj_Meter_Formal_GetPurseData(1, meterNo, inSessionKey, taskType, topUpInfo, outSID, outAttachData, outData, outMAC)!=0) {
			log.debug("MeterAddr = [{}]<钱包操作> ERROR",terminalObj.getMeterInfos().get(0).getMeterAddr());
			return null;
		}
		
		long sidDec = Long.parseLong(outSID.toString(), 16);
		SID sid = new SID(sidDec, outAttachData.toString());
		MAC mac = new MAC(outMAC.toString());
		SID_MAC sidMac = new SID_MAC(sid, mac);
		return sidMac;
	}
}
