package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698ReceivePacket_13;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.util.HexDump;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//transparent 
public class Dl698OOPTransParent {

	private final static Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);
	
	public ArrayList<TaskResultObject> build645ControlOrSetReport(TaskQueueObject taskObj){
		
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
		int version = meterInfos.get(0).getVersion()%64500;
		//由数据标识确定的控制类型，0：无
		int controlType = 0;
		
		String dataMark = null;
		//是否附带数据标识摘要组装设置参数
		boolean isModify = false;
		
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
				delayMin = Integer.parseInt((meterInfo.getNote()).split(":")[1])/5;
			}else if(note.startsWith("09:")){
				controlFlag = true;
				hezha_3= true;
				delayMin = Integer.parseInt((meterInfo.getNote()).split(":")[1])/5;
			}else if(-1 != note.indexOf(";")){  //参数设置
				setParamTypeFlag = true;
				String name[]  = note.split(";");
				if(-1 != name[0].indexOf("CLASS1") || name[0].equals("07") ||
						name[0].equals("08") || name[0].equals("09") ||
						name[0].equals("10") || name[0].equals("11") ||
						name[0].equals("12")||name[0].equals("FF010007")){
					CLASS_FLAG = 1;
				} else if(-1 != name[0].indexOf("CLASS2") || -1 != name[0].indexOf("20") || -1 != name[0].indexOf("21")||
						name[0].equals("01010004")||name[0].equals("02010004")||name[0].equals("05070004")){ 
					CLASS_FLAG = 2;
				}else if(name[0].equals("04110004") || name[0].equals("01150004")||name[0].equals("03150004")){
					CLASS_FLAG = 2;
					log.info("下发电表主动上报模式字等信息[{}]", note);
				} else {
					log.error("WEB端发的接口信息不对:[{}]", note);
					return assFailTaskResultObject(taskObj, retObjList, null, "WEB端发的接口信息不对", true, true);
				}
				if(version == 13 && name[0].equals("203")){
					CLASS_FLAG = 1;				
				}

			}else{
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
			if(updateCommand == null || startPos<0 || soLibName == null){
				return assFailTaskResultObject(taskObj, retObjList, null, "接受报文中判断异常,更新命令异常或起始位置为空 ", true, true);
			}
			
			int lc = dt.assLC(jmBeforeReport.length,CLASS_FLAG);
			
			ArrayList<TaskResultObject> retObj = receiveMeterParamSetData(
							taskObj,meterAddr, esamSequence, random2, 
							jmBeforeReport, updateCommand, startPos, lc, 
							soLibName, dataFlag, CLASS_FLAG,
							(meterInfos.get(0)).isBrakeFlag(),
							(meterInfos.get(0)).getNote(),
							meterInfos.get(0).getVersion());
			if(taskObj.getStep()!=3){
				new Dl698ReceivePacket_13().changeStep(taskObj, false);
			}
			return retObj;
		}else if(controlType==1){
			retObjList = buildControlReport(
							taskObj, meterAddr, esamSequence, 
							random2, jmBeforeReport,controlType);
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
}
