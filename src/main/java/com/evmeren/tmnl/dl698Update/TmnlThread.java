/*
 * Runs a terminal's file-upgrade task as a step machine whose state lives on a shared Tmnl object.
 * Each run() call acts only on the Tmnl's current step. An action step queues one front-end
 * request into ShareGlobalObj and then moves to a waiting step. The waiting steps 2, 31, 32 and 5
 * only log, so leaving them depends on the step being changed on the Tmnl before the next run.
 * Steps 10, -1, any unknown value and any exception record the result and end the task through
 * updateTmnl(-2).
 */
package com.evmeren.tmnl.dl698Update;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_Bit_String;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Enum;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_VisibleString;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the Tmnl, so running it again continues from whatever step and
 * write id the Tmnl now carries.
 */
public class TmnlThread implements Runnable{

	private static final Logger log = LoggerFactory
			.getLogger(TmnlThread.class);

	/**
	 * Shared task state read and changed here: current step, write id, received-block buffer and
	 * offset, file blocks and error message.
	 */
	private Tmnl tmnl;
	
	
	
	/**
	 * Building the thread already marks the task running with status 2 at step 1, and persists
	 * status 2 by task id, even before run() is ever called.
	 */
	public TmnlThread(Tmnl tmnl){
		this.tmnl = tmnl;
		tmnl.setRunning(true);
		tmnl.setTaskCurStatus(2);
		tmnl.setCurrentStep(1);
		TmnlOOPUpdate.updateTmnlStatus(tmnl.getTaskId(), 2);
	}
	
	
	
	@Override
	public void run() {
		
		try {
			log.info("终端[{}]任务执行第[{}]步", tmnl.getTmnlAssetNo(),tmnl.getCurrentStep());
		} catch (Exception e2) {
			log.error("",e2);
		}
		
		// A busy flag is not waited on: its exec-status entry is removed so this step goes ahead.
		if(ShareGlobalObj.getInstance().isTmnlBusy(tmnl.getTmnlAssetNo())){
			log.info("终端:[{}]当前有任务正在执行,清除",tmnl.getTmnlAssetNo());
			ShareGlobalObj.getInstance().getTmnlExecStatus().remove(tmnl.getTmnlAssetNo());
		}
		
		try {
			
			switch(tmnl.getCurrentStep()){
			// Loads the terminal's parameters first, then queues the start-upgrade request, and
			// then moves to step 2.
			case 1:
				GlobalResource.getInstance().loadRTmnlParam(tmnl.getTmnlAssetNo());
				fileReady();
				log.info("终端:[{}]下发启动终端升级文件",tmnl.getTmnlAssetNo());
				updateTmnl(2);
				break;
			case 2:
				log.info("终端:[{}]等待下发启动终端升级文件结果",tmnl.getTmnlAssetNo());
				break;
			case 3:
				// Block ids are 1-based, so the file is fully sent only when the id is past the
				// block count. For example, with 10 blocks an id of 11 takes this branch.
				if(tmnl.getCurrentWriteId() > tmnl.getFileBlockLength()){
					// File types 3, 8 and 9 go to the proxy send and wait in step 31. Other types
					// set step 4 and call run() at once, so the status query is queued in this
					// same call.
					if(tmnl.getHplcFileType() == 3||tmnl.getHplcFileType() == 8||tmnl.getHplcFileType() == 9){
						log.info("终端:[{}],HPLC通信模块升级,文件类型:[{}],将操作F100方法5代发文件到模块",tmnl.getTmnlAssetNo(),tmnl.getHplcFileType());
						proxySendHplcFile(tmnl.getHplcFileType());
						updateTmnl(31);
					}else{
						updateTmnl(4);
						run();
					}
				}else{
					// Sends the block at the current write id and waits in step 32. The id is not
					// advanced here.
					transportFile(tmnl.getCurrentWriteId());
					updateTmnl(32);
				}
				break;
			case 31:
				log.info("终端:[{}],HPLC通信模块升级,等待文件代发结果",tmnl.getTmnlAssetNo());
				break;
			case 32:
				log.info("终端:[{}]等待下发第[{}]块数据结果",tmnl.getTmnlAssetNo(),tmnl.getCurrentWriteId());
				break;
			case 4:
				queryTransportStatus();
				log.info("终端:[{}]读取文件传输状态字",tmnl.getTmnlAssetNo());
				updateTmnl(5);
				break;
			case 5:
				log.info("终端:[{}]等待读取文件传输状态字结果",tmnl.getTmnlAssetNo());
				break;
			// Each char of the received buffer stands for one block, and '0' at index i means
			// block i+1 is missing. Only the first gap from the saved offset is resent, and the
			// step stays 6. For example, buffer "1101" with offset 0 resends block 3 and sets the
			// write id to 3 and the offset to 2. With no '0' left, the task moves to step 10.
			case 6:
				//检索错误偏移
				StringBuffer stringBuffer = tmnl.getRecvedBuff();
				boolean isAllRecvd = true;
				int i = tmnl.getRecvedOffset();
				for(;i < stringBuffer.length() ; i++){
					if(stringBuffer.charAt(i) =='0'  ){
						isAllRecvd = false;
						log.info("终端:[{}]补发第[{}]帧",tmnl.getTmnlAssetNo(),i+1);
						transportFile(i+1);
						tmnl.setCurrentWriteId(i+1);
						tmnl.setRecvedOffset(i);
						break;
					}
				}
				if(isAllRecvd){//数据已经传输完毕,更新任务成功
					log.info("终端:[{}]全部文件传输完成",tmnl.getTmnlAssetNo());
					updateTmnl(10);
				}
				break;
			// Also reached inside updateTmnl(10), which calls run() directly, so success is
			// recorded in the same call that found the file complete.
			case 10:
				log.info("终端:[{}]更新任务成功",tmnl.getTmnlAssetNo());
				TmnlOOPUpdate.updateTaskStatus(1,tmnl.getTaskId(),null);
				updateTmnl(-2);
				break;
			case -1:
				log.info("终端:[{}]更新任务失败",tmnl.getTmnlAssetNo());
				TmnlOOPUpdate.updateTaskStatus(0,tmnl.getTaskId(),tmnl.getErrorMsg());
				updateTmnl(-2);
				break;
			// Any step value not listed, including -2 if run again, is recorded as a failure with
			// a fixed message.
			default:
				log.info("终端:[{}]更新任务未知失败",tmnl.getTmnlAssetNo());
				TmnlOOPUpdate.updateTaskStatus(0,tmnl.getTaskId(),"任务失败");
				updateTmnl(-2);
				break;
			}
		} catch (Exception e) {
			// The exception message becomes the task's error text before the failure is recorded
			// and the task is ended.
			tmnl.setErrorMsg(e.getMessage());
			log.info("终端:[{}]任务异常,更新任务失败,信息为:",tmnl.getTmnlAssetNo(),e);
			TmnlOOPUpdate.updateTaskStatus(0,tmnl.getTaskId(),tmnl.getErrorMsg());
			updateTmnl(-2);
		}
		
	}
	
	
	
	/**
	 * -2 ends the task: running is false, status is 3, and the Tmnl persists itself, while the
	 * step field is left unchanged. Any other value is stored as the step, and only 10 triggers an
	 * immediate run().
	 */
	private void updateTmnl(int step){
		// Status 3 here is the same for success and failure; the outcome itself is stored earlier
		// through updateTaskStatus.
		if(step == -2){
			tmnl.setRunning(false);
			tmnl.setTaskCurStatus(3);
			tmnl.updateTmnl();
		}else{
			tmnl.setCurrentStep(step);
			
			if(10 == step){
				run();
			}
			
		}
	}

	
	
	private void fileReady(){
		
		// Builds the start request: a header item that repeats the code plus "FF", then sub-items
		// 01 to 09 from the Tmnl's file fields. Each value is encoded by its Data type's
		// toStringValue.
		TaskInfo taskInfo = new TaskInfo();
		String clearCode = "F001020700";
		
		List<Item> items = new ArrayList<Item>();
		int fileType = 0;//  启动终端升级
		if(tmnl.getHplcFileType() == 3 || tmnl.getHplcFileType() == 8||tmnl.getHplcFileType() == 9){
			fileType  = 1;//启动HPLC升级
		}
		
		items.add(new Item(clearCode+"FF", clearCode+"FF"));
		items.add(new Item(clearCode+"01", new Data_VisibleString(tmnl.getOriginFilePath()).toStringValue()));
		items.add(new Item(clearCode+"02", new Data_VisibleString(tmnl.getTargetFilePath()).toStringValue()));
		items.add(new Item(clearCode+"03", new Data_DoubleLongUnsigned(tmnl.getFileSize()).toStringValue()));
		items.add(new Item(clearCode+"04", new Data_Bit_String(tmnl.getFileAttribute()).toStringValue()));
		items.add(new Item(clearCode+"05", new Data_VisibleString(tmnl.getFileVersion()).toStringValue()));
		items.add(new Item(clearCode+"06", new Data_Enum(fileType).toStringValue()));
		items.add(new Item(clearCode+"07", new Data_LongUnsigned(tmnl.getFileBlockSize()).toStringValue()));
		items.add(new Item(clearCode+"08", new Data_Enum(tmnl.getCheckType()).toStringValue()));
		items.add(new Item(clearCode+"09", new Data_OctetString(tmnl.getCheckValue()).toStringValue()));

		// Items sit under key 0 at both map levels.
		Map<Short,Map<Short,List<Item>>> pnFuncs= new HashMap<Short,Map<Short,List<Item>>>();
		Map<Short,List<Item>> fnInfoEntry = new HashMap<Short,List<Item>>();
		fnInfoEntry.put((short)0, items);
		pnFuncs.put((short)0, fnInfoEntry);
		taskInfo.setPnFuncs(pnFuncs);
		
		
		TerminalObject to;
		try {
			to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnl.getTmnlAssetNo());
			// If the terminal, its coll mode, its real-time record, the gate IP or a positive gate
			// port is missing, the method returns without queuing and without an error. The caller
			// still advances the step. The other three senders follow the same rule.
			if(to == null){
				return;
			}
			String collMode = to.getCollMode();
			if(collMode == null)
				return;
			
			String protocolCode = to.getProtocolCode();
			
			ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
			if(tstatus == null)
				return;
			
			TermTaskInfoLocal info = new TermTaskInfoLocal();
			// One id from getTaskId keys both the TaskInfo and the TermTaskInfoLocal, which pairs
			// the two queued entries.
			long key = ShareGlobalObj.getInstance().getTaskId();
			info.setTaskId(key);
			info.setTaskType((short)5);
			info.setTmnlAssetNo(tmnl.getTmnlAssetNo());
			info.setTerminalAddr(to.getSrcTerminalAddr());
			info.setProtocol(protocolCode);
			info.setTaskStartTimeForApp(new Date());
			info.setCollMode(collMode);
		
			if(tstatus.getGateIp()==null)
				return;
			
			if(tstatus.getGatePort()==null || tstatus.getGatePort().shortValue() <=0)
				return;
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			
			info.setFuncCode(30);
			ShareGlobalObj.getInstance().appendFrontTaskInfo(key, taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

		} catch (Exception e) {
			log.error("", e);
		}

	}


	private void transportFile(int writeID){
		
		TaskInfo taskInfo = new TaskInfo();
		String clearCode = "F001020800";
		
		List<Item> items = new ArrayList<Item>();
		items.add(new Item(clearCode+"FF", clearCode+"FF"));
		//分块写ID
		items.add(new Item(clearCode+"01", new Data_LongUnsigned(writeID-1).toStringValue()));
		// get(writeID) throws if the id is past the list's end. In run() that exception ends the
		// task as a failure.
		String hexFileData = tmnl.getFileStrList().get(writeID);
		log.info("软件升级正在向终端[{}],传输第[{}]块文件数据:[{}]",tmnl.getTmnlAssetNo(),writeID,hexFileData);
		items.add(new Item(clearCode+"02", new Data_OctetString(hexFileData).toStringValue()));
	

		Map<Short,Map<Short,List<Item>>> pnFuncs= new HashMap<Short,Map<Short,List<Item>>>();
		Map<Short,List<Item>> fnInfoEntry = new HashMap<Short,List<Item>>();
		fnInfoEntry.put((short)0, items);
		pnFuncs.put((short)0, fnInfoEntry);
		taskInfo.setPnFuncs(pnFuncs);
		
		
		TerminalObject to;
		try {
			to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnl.getTmnlAssetNo());
			if(to == null){
				return;
			}
			String collMode = to.getCollMode();
			if(collMode == null)
				return;
			
			String protocolCode = to.getProtocolCode();
			
			ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
			if(tstatus == null)
				return;
			
			TermTaskInfoLocal info = new TermTaskInfoLocal();
			long key = ShareGlobalObj.getInstance().getTaskId();
			info.setTaskId(key);
			info.setTaskType((short)5);
			info.setTmnlAssetNo(tmnl.getTmnlAssetNo());
			info.setTerminalAddr(to.getSrcTerminalAddr());
			info.setProtocol(protocolCode);
			info.setTaskStartTimeForApp(new Date());
			info.setCollMode(collMode);
		
			if(tstatus.getGateIp()==null)
				return;
			
			if(tstatus.getGatePort()==null || tstatus.getGatePort().shortValue() <=0)
				return;
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			// Sends use function code 30, the same as fileReady and proxySendHplcFile; the status
			// query uses 10.
			info.setFuncCode(30);
			
			ShareGlobalObj.getInstance().appendFrontTaskInfo(key, taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);
	

		} catch (Exception e) {
			log.error("", e);
		}
		
	}
	
	//代发HPLC通信模块文件
	private void proxySendHplcFile(int hplcFileType){
		
		// Type 3 fills key 0 with the Data 81 item, type 8 fills key 1 with the Data 82 item, and
		// type 9 fills both. Any other type leaves the inner map empty, but run() only calls this
		// method for these three types.
		TaskInfo taskInfo = new TaskInfo();

		Map<Short,Map<Short,List<Item>>> pnFuncs= new HashMap<Short,Map<Short,List<Item>>>();
		Map<Short,List<Item>> fnInfoEntry = new HashMap<Short,List<Item>>();

		String clearCode = "F001020500";
		if(hplcFileType == 3 || hplcFileType == 9){
			List<Item> items = new ArrayList<Item>();
			items.add(new Item(clearCode+"FF", clearCode+"FF"));
			items.add(new Item(clearCode+"01",ConvertUtils.bytes2hex(new Data(81, "F209010200FF,1").build())));
			fnInfoEntry.put((short)0, items);
		}
		if(hplcFileType == 8 || hplcFileType == 9){
			List<Item> items = new ArrayList<Item>();
			items.add(new Item(clearCode+"FF", clearCode+"FF"));
			items.add(new Item(clearCode+"01",ConvertUtils.bytes2hex(new Data(82, "{oad:\"F209010200FF,1\",oads:[\"F210010200FF\"]}").build())));
			fnInfoEntry.put((short)1, items);
		}

		// Both possible entries hang under the single outer key 0.
		pnFuncs.put((short)0, fnInfoEntry);
		taskInfo.setPnFuncs(pnFuncs);
		
		
		TerminalObject to;
		try {
			to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnl.getTmnlAssetNo());
			if(to == null){
				return;
			}
			String collMode = to.getCollMode();
			if(collMode == null)
				return;
			
			String protocolCode = to.getProtocolCode();
			
			ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
			if(tstatus == null)
				return;
			
			TermTaskInfoLocal info = new TermTaskInfoLocal();
			long key = ShareGlobalObj.getInstance().getTaskId();
			info.setTaskId(key);
			info.setTaskType((short)5);
			info.setTmnlAssetNo(tmnl.getTmnlAssetNo());
			info.setTerminalAddr(to.getSrcTerminalAddr());
			info.setProtocol(protocolCode);
			info.setTaskStartTimeForApp(new Date());
			info.setCollMode(collMode);
		
			if(tstatus.getGateIp()==null)
				return;
			
			if(tstatus.getGatePort()==null || tstatus.getGatePort().shortValue() <=0)
				return;
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			
			info.setFuncCode(30);
			ShareGlobalObj.getInstance().appendFrontTaskInfo(key, taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

		} catch (Exception e) {
			log.error("", e);
		}

		
	}
	
	private void queryTransportStatus(){

		TaskInfo taskInfo = new TaskInfo();
		// The query carries only the header item, with no parameter sub-items.
		String clearCode = "F001010400";
		
		List<Item> items = new ArrayList<Item>();
		items.add(new Item(clearCode+"FF", clearCode+"FF"));
	

		Map<Short,Map<Short,List<Item>>> pnFuncs= new HashMap<Short,Map<Short,List<Item>>>();
		Map<Short,List<Item>> fnInfoEntry = new HashMap<Short,List<Item>>();
		fnInfoEntry.put((short)0, items);
		pnFuncs.put((short)0, fnInfoEntry);
		taskInfo.setPnFuncs(pnFuncs);
		
		
		TerminalObject to;
		try {
			to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnl.getTmnlAssetNo());
			if(to == null){
				return;
			}
			String collMode = to.getCollMode();
			if(collMode == null)
				return;
			
			String protocolCode = to.getProtocolCode();
			
			ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnl.getTmnlAssetNo());
			if(tstatus == null)
				return;
			
			TermTaskInfoLocal info = new TermTaskInfoLocal();
			long key = ShareGlobalObj.getInstance().getTaskId();
			info.setTaskId(key);
			info.setTaskType((short)5);
			info.setTmnlAssetNo(tmnl.getTmnlAssetNo());
			info.setTerminalAddr(to.getSrcTerminalAddr());
			info.setProtocol(protocolCode);
			info.setTaskStartTimeForApp(new Date());
			info.setCollMode(collMode);
		
			if(tstatus.getGateIp()==null)
				return;
			
			if(tstatus.getGatePort()==null || tstatus.getGatePort().shortValue() <=0)
				return;
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			// Code 10 separates this read from the code-30 requests the other three methods queue.
			info.setFuncCode(10);
			
			ShareGlobalObj.getInstance().appendFrontTaskInfo(key, taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

		} catch (Exception e) {
			log.error("", e);
		}

		
	}
	
	/**
	 * Unlike the constructor, this swaps the Tmnl without touching its running flag, status or
	 * step.
	 */
	public void setTmnl(Tmnl tmnl){
		this.tmnl = tmnl;
	}
}
