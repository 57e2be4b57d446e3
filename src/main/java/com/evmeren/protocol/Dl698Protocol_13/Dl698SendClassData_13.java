/*
 * Builds the application-data part of outgoing request frames for four kinds of data request,
 * whose first bytes are 0x0C, 0x0D, 0x0E and 0x1E. Each sendRequest*Order method looks up the
 * terminal in the shared ShareGlobalObj registry and updates its flags and PFC counter. It then
 * writes the function byte and a sequence byte, appends data units and wraps the buffer in a
 * single TaskResultObject. Classes 1 and 2 take their points and functions from the next
 * TaskInfoSection removed from the task object, so every call consumes queue state; classes 3 and
 * 4 read the task's TaskInfo by id instead. The create* helpers append data units at a running
 * offset and return the new end offset.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.global.TaskInfoSection;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.util.HexDump;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698SendClassData_13 {

	private static final Logger log = LoggerFactory.getLogger(Dl698SendClassData_13.class);
	/**
	 * Process-wide singleton shared by all instances; it supplies terminal parameters by address
	 * and task definitions by task id, and the TerminalObject it returns is changed in place by
	 * the send methods.
	 */
	private static ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	/**
	 * Helper for deduplication, grouping of point and function numbers, data-unit lookup, time
	 * adjustment and the TransBinayToBcd conversion; each instance gets its own from the
	 * constructor.
	 */
	private  Dl698Functions_13 func = null;

	public Dl698SendClassData_13(){
		func=new  Dl698Functions_13();
	}
	/**
	 * Returns null if the terminal is not registered or askClassOneData yields null. Only the
	 * first chunk in the list from askClassOneData is copied into this frame.
	 */
	public ArrayList<TaskResultObject> sendRequestOneClassDataOrder(TaskQueueObject taskObj){
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();	
		// Oversized work buffer; the whole array is handed to the result, and retMsgLen marks how
		// much of its prefix is valid.
		byte[] sendBuff = new byte[16400];
		int frameIndexNo = 0;

		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;		
		
		TerminalObject tmpTermObj  = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if(tmpTermObj == null){
			return null;
		}
		
		byte terminalPFC = 0;
		short seqNum = 0;
		
		// These flags are written to the shared terminal object, not to sendBuff; class 1 and
		// class 4 clear TpV while classes 2 and 3 set it.
		tmpTermObj.setTerminalFIR(true);
		tmpTermObj.setTerminalFIN(true);
		tmpTermObj.setTerminalCON(false);
		tmpTermObj.setTerminalTpV(false);
		
		terminalPFC = tmpTermObj.getTerminalPFC();			
		// PFC advances by one on every request and wraps through the byte cast, so 0x7F becomes
		// 0x80 and 0xFF becomes 0x00.
		tmpTermObj.setTerminalPFC((byte)(terminalPFC+1));
		
		sendBuff[frameIndexNo++] = 0x0c;
		
		seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		// The full sequence value is truncated to one byte here, while the result keeps only its
		// low 4 bits, e.g. 0x1A goes out as 0x1A and is recorded as PSEQ 0x0A.
		sendBuff[frameIndexNo++] = (byte) seqNum;
		
		ArrayList<byte []> retStrList = askClassOneData(taskObj);
		if(retStrList == null){
			return null;
		}
		// An empty list still produces a frame, holding only the function and sequence bytes.
		if(retStrList.size() > 0){
			try {
				byte [] tmpBuff = retStrList.get(0);
				for (int m = 0; m < tmpBuff.length; m++) {
					sendBuff[frameIndexNo++] = tmpBuff[m];
				}
			} catch (Exception e) {
				log.error("", e);
				return null;
			}
		}
		log.debug("--Dl698Protocol 请求1类数据(AFN=0CH):: sendBuff length== [{}]",frameIndexNo);
		
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short) (seqNum & 0x000F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(frameIndexNo);
		resultObj.setRetMsgBuf(sendBuff);
		
		retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);
		return retObjList;
	}
	
	/**
	 * Same flow as class 1 with function byte 0x0D and TpV set, but askClassTwoData returns its
	 * payload joined into one array, so the single get(0) covers the whole payload.
	 */
	public ArrayList<TaskResultObject> sendRequestTwoClassDataOrder(TaskQueueObject taskObj){
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();		
		byte[] sendBuff = new byte[16400];
		int frameIndexNo = 0;

		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		
		TerminalObject tmpTermObj  = shareGlobalObjVar.getTerminalPara(terminalAddr);
		
		if((tmpTermObj==null)){
			return null;
		}
		byte terminalPFC = 0;
		short seqNum = 0;
		
		tmpTermObj.setTerminalFIR(true);
		tmpTermObj.setTerminalFIN(true);
		tmpTermObj.setTerminalCON(false);
		tmpTermObj.setTerminalTpV(true);
		
		terminalPFC = tmpTermObj.getTerminalPFC();		
		tmpTermObj.setTerminalPFC((byte)(terminalPFC+1));

		sendBuff[frameIndexNo++] = 0x0d;

		seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		sendBuff[frameIndexNo++] = (byte) seqNum;
		
		// The terminal object is passed down so createContent can adjust start times per terminal.
		ArrayList<byte []> retStrList = askClassTwoData(taskObj,tmpTermObj);
		if(retStrList == null){
			return null;
		}
		if(retStrList.size() > 0){
			try {
				byte [] tmpBuff = retStrList.get(0);
				for (int m = 0; m < tmpBuff.length; m++) {
					sendBuff[frameIndexNo++] = tmpBuff[m];
				}
			} catch (Exception e) {
				log.error("", e);
				return null;
			}
		}
		log.debug("--Dl698Protocol 请求2类数据(AFN=0DH):: sendBuff length==[{}]",frameIndexNo);
		
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short) (seqNum & 0x000F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(frameIndexNo);
		resultObj.setRetMsgBuf(sendBuff);
		
		retObjList = new ArrayList<TaskResultObject>();
		retObjList.add(resultObj);
		return retObjList;
	}
	
	/**
	 * eventType selects the payload: 0 builds units from the task's configured functions, 1 and 2
	 * emit one unit straight from the terminal's event counters, and any other value sends only
	 * the two header bytes. Unlike the other send methods, a copy failure is only logged and the
	 * frame is still returned.
	 */
	public ArrayList<TaskResultObject> sendRequestThreeClassDataOrder(TaskQueueObject taskObj ,int eventType){
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
	
		byte[] sendBuff = new byte[16400];
		int frameIndexNo = 0;

		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;	
		
		TerminalObject tmpTermObj  = shareGlobalObjVar.getTerminalPara(terminalAddr);
		
		if((tmpTermObj==null)){
			return null;
		}
		byte terminalPFC = 0;
		short seqNum = 0;
		
		tmpTermObj.setTerminalFIR(true);
		tmpTermObj.setTerminalFIN(true);
		tmpTermObj.setTerminalCON(false);
		tmpTermObj.setTerminalTpV(true);
		
		terminalPFC = tmpTermObj.getTerminalPFC();		
		tmpTermObj.setTerminalPFC((byte)(terminalPFC+1));
		
		
		sendBuff[frameIndexNo++] = 0x0e;

		seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		sendBuff[frameIndexNo++] = (byte) seqNum;

		if(eventType == 0){
			ArrayList<byte []> retStrList = askClassThreeData(taskObj.getTermTask().getTaskId(),tmpTermObj,eventType);
			if(retStrList == null){
				return null;
			}
			if(retStrList.size() > 0){
				try {
					byte [] tmpBuff = retStrList.get(0);
					for (int m = 0; m < tmpBuff.length; m++) {
						sendBuff[frameIndexNo++] = tmpBuff[m];
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}else if(eventType == 1){
			// Unit with DA 00 00 and DT 01 00, followed by a start and end pointer of EC1 and
			// EC1+1; e.g. EC1 0x05 gives 05 06, and EC1 0xFF gives FF 00 because the sum is cast
			// back to a byte.
			sendBuff[frameIndexNo++] = 0;
			sendBuff[frameIndexNo++] = 0;
			sendBuff[frameIndexNo++] = 0x01;
			sendBuff[frameIndexNo++] = 0x00;
			sendBuff[frameIndexNo++] = tmpTermObj.getTerminalEC1();
			sendBuff[frameIndexNo++] = (byte) ((0xFF & tmpTermObj.getTerminalEC1()) + 1);
		}else if(eventType == 2) {
			sendBuff[frameIndexNo++] = 0;
			sendBuff[frameIndexNo++] = 0;
			sendBuff[frameIndexNo++] = 0x02;
			sendBuff[frameIndexNo++] = 0x00;
			// With both counters at zero, the range 0 to 10 is requested; otherwise EC2 is sent
			// first and ReadEC2 second, the same order askClassThreeData uses.
			if (tmpTermObj.getTerminalEC2() == tmpTermObj.getTerminalReadEC2() && tmpTermObj.getTerminalEC2() == 0){
				sendBuff[frameIndexNo++] = 0;
				sendBuff[frameIndexNo++] = 10;
			} else {
				sendBuff[frameIndexNo++] = tmpTermObj.getTerminalEC2();
				sendBuff[frameIndexNo++] = tmpTermObj.getTerminalReadEC2();
			}
		}

		log.debug("--Dl698Protocol 请求3类数据(AFN=0EH):: sendBuff length==[{}]",frameIndexNo);
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short) (seqNum & 0x000F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(frameIndexNo);
		resultObj.setRetMsgBuf(sendBuff);
		// retObjList is still null at this point, so a fresh single-element list is always
		// created.
		if(retObjList==null){
			retObjList = new ArrayList<TaskResultObject>();
		}
		retObjList.add(resultObj);
		return retObjList;
	}
	
	/**
	 * Builds from the TaskInfo looked up by task id rather than from task sections. Each point
	 * yields one unit per configured function, each holding a count byte and that many 4-byte
	 * little-endian numbers.
	 */
	public ArrayList<TaskResultObject> sendRequestFourClassDataOrder(TaskQueueObject taskObj){
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		
		byte[] sendBuff = new byte[16400];
		int frameIndexNo = 0;

		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;	
		
		TerminalObject tmpTermObj  = shareGlobalObjVar.getTerminalPara(terminalAddr);
		
		if((tmpTermObj==null)){
			return null;
		}
		byte terminalPFC = 0;
		short seqNum = 0;
		
		tmpTermObj.setTerminalFIR(true);
		tmpTermObj.setTerminalFIN(true);
		tmpTermObj.setTerminalCON(false);
		tmpTermObj.setTerminalTpV(false);
		
		terminalPFC = tmpTermObj.getTerminalPFC();		
		tmpTermObj.setTerminalPFC((byte)(terminalPFC+1));
		
		sendBuff[frameIndexNo++] = 0x1e;

		seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		sendBuff[frameIndexNo++] = (byte) seqNum;
		
		short fnVal = 1;
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		taskInfo =  shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
		log.debug("taskInfo中getPnFuncs的Size为[{}]",taskInfo.getPnFuncs().size());
		for(short pn : taskInfo.getPnFuncs().keySet()){
			Map<Short, List<Item>> fnMap = taskInfo.getPnFuncs().get(pn);
			List<Long> snList = new ArrayList<Long>();;
			// A point with no functions contributes a fixed unit, DA 00 00, DT 01 00, count 1 and
			// number 0 as four zero bytes; the point number itself is not encoded.
			if(fnMap == null || fnMap.size() <= 0) {
				snList.add(0L);
				sendBuff[frameIndexNo++] = 0;
				sendBuff[frameIndexNo++] = 0;
				sendBuff[frameIndexNo++] = 0x01;
				sendBuff[frameIndexNo++] = 0x00;
				int cnt = snList.size();
				sendBuff[frameIndexNo++] = (byte)(cnt&0xFF);
				for(int i=0; i<cnt; i++){
					long sn =  snList.get(i);
					sendBuff[frameIndexNo++] = (byte)(( sn          & 0xFF));
					sendBuff[frameIndexNo++] = (byte)(((sn & 0xFF00 )>> 8 )& 0xFF);
					sendBuff[frameIndexNo++] = (byte)(((sn &0xFF0000 )>>16)& 0xFF);
					sendBuff[frameIndexNo++] = (byte)(((sn&0xFF000000)>>24)& 0xFF);
				} 
				continue ;
			}
			// DA1 is the bit of the point within its group of eight and DA2 the 1-based group
			// number: pn 1 gives 01 01, pn 9 gives 01 02, pn 16 gives 80 02.
			byte tmpda1 = 0;
			if(pn == 0) {
				tmpda1 = 0;
			} else if(pn%8 == 0) {
				tmpda1 = (byte) 0x80;
			} else {
				tmpda1 = (byte)(0x01<<(pn%8-1));
			}
			short da2 = 0;
			if(pn == 0) {
				da2 = 0;
			} else if((pn&0x07) == 0) {
				da2 = (short) (pn>>3);
			} else {
				da2 = (short) ((pn>>3)+1);
			}

			for(short fn : fnMap.keySet()) {
				fnVal = fn;
				snList.clear();
				
				sendBuff[frameIndexNo++] = tmpda1;
				sendBuff[frameIndexNo++] = (byte) da2;

				// Functions 1, 2 and 3 map to DT1 bits 0x01, 0x02 and 0x04 with DT2 0. Any other
				// function writes no DT bytes, so its unit runs straight from DA into the count.
				if(fnVal == 1) {
					sendBuff[frameIndexNo++] = 0x01;
					sendBuff[frameIndexNo++] = 0x00;
				} else if(fnVal == 2) {
					sendBuff[frameIndexNo++] = 0x02;
					sendBuff[frameIndexNo++] = 0x00;
				} else if(fnVal == 3) {
					sendBuff[frameIndexNo++] = 0x04;
					sendBuff[frameIndexNo++] = 0x00;
				}

				// Items coded "start" and "end", compared ignoring case, bound the range;
				// parseLong failures are not caught here and propagate to the caller.
				List<Item> items = fnMap.get(fnVal);
				long start = 0;
				long end = 0;
				for(int i=0; i<items.size(); i++){
					if(items.get(i).getCode().equalsIgnoreCase("start")){
						start = Long.parseLong(items.get(i).getValue());
					}
					if(items.get(i).getCode().equalsIgnoreCase("end")){
						end = Long.parseLong(items.get(i).getValue());
					}
				}
				// Start 0 becomes 1 before the swap, so start=end=0 turns into start 1, end 0, and
				// then after swapping into the pair 0 and 1.
				if(start == 0){
					start = start+1;
				}
				
				if(start > end){
					long tmp = end;
					end = start;
					start = tmp;
				}
				
				// The window is capped at 255 numbers by keeping the newest ones, so the count
				// fits one byte: start 1, end 1000 becomes 746 to 1000.
				if(end-start>=255){
					start = end -254;
				}
				
				for(long i=start;i<=end;i++){
					snList.add(i);
				}
				
				int cnt = snList.size();
				// Each number is written low byte first in four bytes, e.g. 0x01020304 becomes 04
				// 03 02 01.
				sendBuff[frameIndexNo++] = (byte)(cnt&0xFF);
				for(int i=0; i<cnt; i++){
					long sn =  snList.get(i);
					sendBuff[frameIndexNo++] = (byte)(( sn          & 0xFF));
					sendBuff[frameIndexNo++] = (byte)(((sn & 0xFF00 )>> 8 )& 0xFF);
					sendBuff[frameIndexNo++] = (byte)(((sn &0xFF0000 )>>16)& 0xFF);
					sendBuff[frameIndexNo++] = (byte)(((sn&0xFF000000)>>24)& 0xFF);
				}
			}
		}
		log.debug("--Dl698Protocol 请求4类数据(AFN=1EH):: sendBuff length==[{}]",frameIndexNo);
		
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short) (seqNum & 0x000F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(frameIndexNo);
		resultObj.setRetMsgBuf(sendBuff);
		
		if(retObjList==null){
			retObjList = new ArrayList<TaskResultObject>();
		}
		retObjList.add(resultObj);
		return retObjList;
	}
	
	/**
	 * Takes the next section off the task, or on a resend reuses the backed-up section once; a
	 * section whose resend count already reached 1 is replaced by the next one. Returns the data
	 * units split into chunks of a little over 4000 bytes, or null when there is no section, no
	 * groups, nothing built, or an exception.
	 */
	public ArrayList<byte[]> askClassOneData(TaskQueueObject taskObj) {
		
		try {
			ArrayList<byte[]> retStrList = new ArrayList<byte[]>();
			byte[] buff = new byte[4096];
			int frameIndexNo = 0;
			ArrayList<Short> pns = new ArrayList<Short>();
			ArrayList<Short> fns = new ArrayList<Short>();
			Short pointNo = 0;
			Short funNo = 0;
			TaskInfoSection taskInfoSection = null;
			
			// The resend flag is cleared before use, so each resend request applies to one call
			// only; the retry counter lives on the section object.
			if(taskObj.isResendFlag()){
				taskObj.setResendFlag(false);
				taskInfoSection = taskObj.getTaskInfoSectionBak();
				if (taskInfoSection.getResendCount()<1){
					taskInfoSection.setResendCount( taskInfoSection.getResendCount() + 1 );
				}else{
					taskInfoSection = taskObj.removeTaskInfoSections();
					taskObj.setTaskInfoSectionBak(taskInfoSection);
				}	
			}else{
				taskInfoSection = taskObj.removeTaskInfoSections();
				taskObj.setTaskInfoSectionBak(taskInfoSection);
			}
			if(taskInfoSection == null){
				return null;
			}
			
			
			log.debug("1类数据分段下发信息:[{}] ,剩[{}] 段 终端地址:[{}] 终端资产号:[{}]",taskInfoSection.toString(),
					taskObj.getTaskInfoSectionsNum(),taskObj.getTermTask().getTerminalAddr(),taskObj.getTermTask().getTmnlAssetNo());
			
			// paramMap is keyed by function number alone, so when two points carry the same
			// function with different items, the entry seen last in iteration wins.
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfoSection.getPointMap();
			Map<Short, List<Item>> paramMap = new HashMap<Short, List<Item>>();
			for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
				pointNo = pointEntry.getKey();
				Map<Short, List<Item>> funMap = pointEntry.getValue();
				// Points with no functions are left out of pns entirely.
				if(funMap == null || funMap.isEmpty()) {
					continue;
				}
				pns.add(pointNo);
				for(Map.Entry<Short, List<Item>> funEntry : funMap.entrySet()) {
					funNo = funEntry.getKey();
					paramMap.put(funNo, funEntry.getValue());
					fns.add(funNo);
				}
			}
			func.removeDuplicateWithOrder(pns);
			func.removeDuplicateWithOrder(fns);
			
				
			Map<Short, ArrayList<Short>> fnGrMap =  func.getClass1FnGroupMap(fns);
			Map<Short, ArrayList<Short>> pnGrMap =  func.getClass1PnGroupMap(pns);
			
			// Either grouping being null or empty means no unit can be formed, so the call yields
			// null even though the section has already been consumed.
			if(fnGrMap == null || fnGrMap.isEmpty()) {
				return null;
			}
				
			if(pnGrMap == null || pnGrMap.isEmpty()) {
				return null;
			}
				
			
			
				
				for(Map.Entry<Short, ArrayList<Short>> pnGrEntry : pnGrMap.entrySet()) {
					short pnGr = pnGrEntry.getKey();
					// The group number is written as a single byte, so groups outside 0 to 255 are
					// skipped.
					if(pnGr<0 || pnGr>255){
						continue;
					}
					ArrayList<Short> pnsTemp = pnGrEntry.getValue();
					for(Map.Entry<Short, ArrayList<Short>> fnGrEntry : fnGrMap.entrySet()){
						short fnGr = fnGrEntry.getKey();
						ArrayList<Short> fnsTemp = fnGrEntry.getValue();
						
						// Sorting happens in place on the lists held by the grouping maps, before
						// each unit batch is written.
						Collections.sort(pnsTemp);
						Collections.sort(fnsTemp);
						// createMutiC1Data returns 0 on any exception, which resets the offset, so
						// bytes accumulated in buff since the last flush are dropped and later
						// units start again at offset 0.
						frameIndexNo = createMutiC1Data(frameIndexNo, buff, pnsTemp, pnGr, fnsTemp, fnGr , paramMap);
						if(frameIndexNo ==0){
							continue;
						}else{
							// Accumulation continues until the offset passes 4000, then that
							// prefix is copied out as its own chunk and the buffer is reused from
							// 0.
							if(frameIndexNo <= 4000){
								continue;
							}else{
								byte[] tmpBuff = new byte[frameIndexNo];
								System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);
								frameIndexNo = 0;
								retStrList.add(tmpBuff);
							}
						}
					}
				}
				
				fnGrMap = null;
				pnGrMap = null;
				
				if(frameIndexNo == 0 && retStrList.size() == 0) {
					return null;
				}
				// Any remainder below the threshold becomes the final chunk.
				if(frameIndexNo>0){
					byte[] tmpBuff = new byte[frameIndexNo];
					System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);
					retStrList.add(tmpBuff);
				}
				return retStrList;
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
	}
	
	/**
	 * Always consumes the next section, with no resend handling, and needs its start time;
	 * interval and point count from the section feed the time fields of each unit. Returns one
	 * byte array holding every unit, or null.
	 */
	public ArrayList<byte[]> askClassTwoData(TaskQueueObject taskObj, TerminalObject tmpTermObj) {
		try {
			ArrayList<byte[]> retStrList = new ArrayList<byte[]>();
			byte[] buff = new byte[4096];
			int frameIndexNo = 0;
			ArrayList<Short> pns = new ArrayList<Short>();
			ArrayList<Short> fns = new ArrayList<Short>();
			Short pointNo = 0;
			Short funNo = 0;
			
			
			TaskInfoSection taskInfoSection = taskObj.removeTaskInfoSections();
			if(taskInfoSection == null){
				return null;
			}
			log.debug("2类数据分段下发信息:[{}]",taskInfoSection.toString());
			
			Date startTime = taskInfoSection.getStartTime();
			if(startTime == null){
				log.error("----------终端[{}]:[{}] 任务下发时间为空,任务ID＝[{}]" ,taskObj.getTermTask().getTmnlAssetNo(),taskObj.getTermTask().getTaskId());
				return null;
			}
			short interval = taskInfoSection.getInteval();
			short pointNum = taskInfoSection.getPointNum();
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfoSection.getPointMap();
			Map<Short, List<Item>> paramMap = new HashMap<Short, List<Item>>();
			
			for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
				pointNo = pointEntry.getKey();
				
				Map<Short, List<Item>> funMap = pointEntry.getValue();
				if(funMap == null || funMap.isEmpty()) {
					continue;
				}
				pns.add(pointNo);
				
				for(Map.Entry<Short, List<Item>> funEntry : funMap.entrySet()) {
					funNo = funEntry.getKey();
					paramMap.put(funNo, funEntry.getValue());
					fns.add(funNo);
				}
			}
			func.removeDuplicateWithOrder(pns);
			func.removeDuplicateWithOrder(fns);
			
				
			Map<Short, ArrayList<Short>> fnGrMap =  func.getClass2FnGroupMap(fns);
			Map<Short, ArrayList<Short>> pnGrMap =  func.getClass2PnGroupMap(pns);
			
			if(fnGrMap == null || fnGrMap.isEmpty()) {
				return null;
			}
				
			if(pnGrMap == null || pnGrMap.isEmpty()) {
				return null;
			}
				
			
			
				
				for(Map.Entry<Short, ArrayList<Short>> pnGrEntry : pnGrMap.entrySet()) {
					short pnGr = pnGrEntry.getKey();
					if(pnGr<0 || pnGr>255){
						continue;
					}
					ArrayList<Short> pnsTemp = pnGrEntry.getValue();
					for(Map.Entry<Short, ArrayList<Short>> fnGrEntry : fnGrMap.entrySet()){
						short fnGr = fnGrEntry.getKey();
						ArrayList<Short> fnsTemp = fnGrEntry.getValue();

						// Point group 0 is only combined with function group 7, group 28, or a
						// group whose first function is 0xF6 (246); non-zero point groups never
						// take function group 7.
						if ((pnGr == 0 && fnGr != 7 && fnGr != 28 && fnGrMap.get(fnGr).get(0) != 0xf6) || (pnGr != 0 && fnGr == 7)) {
							continue;
						}
						
						Collections.sort(pnsTemp);
						Collections.sort(fnsTemp);
						
						int tmpIndexNo = frameIndexNo;
						// No chunking here: every unit goes into the one 4096-byte buffer, and a 0
						// return from createMutiC2Data resets the offset.
						frameIndexNo = createMutiC2Data(frameIndexNo, buff, pnsTemp,pnGr, fnsTemp,fnGr, startTime, interval, pointNum, tmpTermObj,paramMap,taskObj);
					}
				}
				
				fnGrMap = null;
				pnGrMap = null;
				
				if(frameIndexNo == 0) {
					return null;
				}
				if(frameIndexNo>0){
					byte[] tmpBuff = new byte[frameIndexNo];
					System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);
					retStrList.add(tmpBuff);
				}
				byte[] bf =null;
				// Joins all chunks into one array so the caller, which copies only get(0), sees
				// the whole payload.
				if (retStrList!=null && retStrList.size()>1){
					int len=0;
					for(byte[] retStr1 : retStrList){
						len +=retStr1.length;
					}
					bf = new byte[len];
					int index=0;
					for (int i=0;i<retStrList.size();i++){
						byte[] retStr = retStrList.get(i);
						if (retStr!=null&&retStr.length>0){
							for(int j=0;j<retStr.length;j++){
								bf[index++]=retStr[j];
							}
						}
					}
					retStrList.clear();
					retStrList.add(bf);
				}
				return retStrList;
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
	}
	
	/**
	 * Flattens the functions of every point of the task into one map, so a function configured on
	 * several points appears once with the items from the point seen last. Any function other than
	 * 1, 2 or 3 aborts the whole request with null.
	 */
	public ArrayList<byte[]> askClassThreeData(long taskId, TerminalObject tmpTermObj,int eventType) {
		try {
			ArrayList<byte[]> retStrList = new ArrayList<byte[]>();
			byte[] buff = new byte[1024];
			HashMap<Short, List<Item>> fns = new HashMap<Short, List<Item>>();
			int frameIndexNo = 0;
			Short funNo = 0;
			TaskInfo taskInfo = null;
		
			try {
				taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
				if(taskInfo == null){
					return null;
				}
				log.debug("taskId:[{}]",taskId);
				
			} catch (Exception e) {
				log.error("", e);
			}
			
			Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();

			for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
				Map<Short, List<Item>>  funMap = pointEntry.getValue();
				if(funMap == null || funMap.isEmpty()) {
					continue;
				}
				for(Map.Entry<Short, List<Item>> funEntry : funMap.entrySet()) {
					funNo = funEntry.getKey();
					fns.put(funNo, funEntry.getValue());
				}
			}
			
			for(Short fn : fns.keySet()) {
				// Every unit uses DA 00 00; DT1 is the function number itself except that function
				// 3 is written as 0x04, and DT2 is 0.
				buff[frameIndexNo++] = 0;
				buff[frameIndexNo++] = 0;
				if(fn !=3){
					buff[frameIndexNo++] = fn.byteValue();
				}else{
					Short tempShort = 4;	
					buff[frameIndexNo++] = tempShort.byteValue();
				}
				buff[frameIndexNo++] = 0x00;
				// Function 3 appends two bytes from the first two items, taken as the event code
				// and count, e.g. values "14" and "5" give 0E 05.
				if (fn == 3) {
					int erc = 0;
					int num = 0;
					List<Item> eventF3Item = fns.get(fn);
					erc = Integer.parseInt(eventF3Item.get(0).getValue());
					num = Integer.parseInt(eventF3Item.get(1).getValue());

					buff[frameIndexNo++] = (byte) erc;
					buff[frameIndexNo++] = (byte) num;
					continue;
				}


				List<Item> PmPn = fns.get(fn);

				boolean isAssign = false;
				int Pm = 0;
				int Pn = 0;
				if(PmPn != null){
					isAssign = true;

					// The first two items give start and end pointers; when they are equal, for
					// example "5" and "5", the terminal's counters are used instead, so "3" and
					// "8" give 03 08.
					Pm = Integer.parseInt(PmPn.get(0).getValue());
					Pn = Integer.parseInt(PmPn.get(1).getValue());

					if (Pm == Pn){
						isAssign = false;
					}
				}
				if (fn.byteValue() == 1) {
					// Both counters at zero means nothing is known yet, so the range 0 to 10 is
					// requested.
					if (tmpTermObj.getTerminalEC1() == tmpTermObj.getTerminalReadEC1() && tmpTermObj.getTerminalEC1() == 0) {
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pm) : (0);
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pn) : (10);
					} else{
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pm) : tmpTermObj.getTerminalEC1();
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pn) : tmpTermObj.getTerminalReadEC1();
					}

				} else if (fn.byteValue() == 2) {
					if (tmpTermObj.getTerminalEC2() == tmpTermObj.getTerminalReadEC2() && tmpTermObj.getTerminalEC2() == 0) {
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pm) : (0);
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pn) : (10);
					} else{
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pm) : tmpTermObj.getTerminalEC2();
						buff[frameIndexNo++] = (isAssign) ? ((byte)Pn) : tmpTermObj.getTerminalReadEC2();
					}
				} else {
					log.debug("召唤事件Fn错误:[{}]",fn.byteValue());
					return null;
				}
			}
			// A task with no functions returns an empty list, not null.
			if(frameIndexNo>0){
				byte[] tmpBuff = new byte[frameIndexNo];
				System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);
				retStrList.add(tmpBuff);
			}
			return retStrList;
		} catch (Exception e) {
			log.error("召唤事件错误!", e);
			return null;
		}
	}
	
	/**
	 * For every point and function pair, writes DA1, the group byte, DT1 and DT2, plus the extra
	 * parameters some functions need, starting at count. Returns the new end offset, or 0 on any
	 * exception.
	 */
	public int createMutiC1Data(int count, byte[] buf, ArrayList<Short> pns, int pnGroup,
							   ArrayList<Short> fns, int fnGroup, Map<Short, List<Item>> paramMap) {
		byte tmpda1 = 0;
		try {
			for(int p=0; p<pns.size(); p++){
				short pn = pns.get(p);	
				
				// Point 0 leaves DA1 at 0 while still writing pnGroup as DA2.
				if(pn==0){
					tmpda1 = 0;
				}else{
					if(pn%8==0){
						tmpda1 = (byte)0x80;
					}else{
						tmpda1 = (byte)( 0x01<<(pn%8-1));
					}
				}
				for(int f=0;f<fns.size(); f++){
					short fn = fns.get(f);
					byte tmpdt1 = 0;
					// DT1 is the function's bit within its group of eight, e.g. 221 % 8 = 5 gives
					// 0x10, and 224 gives 0x80.
					if(fn%8==0){
						tmpdt1 = (byte)0x80;
					}else{
						tmpdt1 = (byte)(0x01<<(fn%8-1));
					}
					buf[count++] = tmpda1;
					buf[count++] = (byte)pnGroup;
					buf[count++] = tmpdt1;
					// fnGroup is taken as 1-based and written 0-based, so a group of 28 is sent as
					// 27 (0x1B), while pnGroup is written unchanged.
					buf[count++] = (byte)(fnGroup-1);
					
					// Function 221 appends a 2-byte little-endian number and a 1-byte count, both
					// defaulting to 1; e.g. number 300 and count 5 give 2C 01 05.
					if(fn == 221) {
						int no = 1;
						int num = 1;
						List<Item> items = paramMap.get(fn);
						
						if(items != null && items.size() > 0) {
							for(int i=0; i<items.size(); i++) {
								Item item = items.get(i);
								if(item != null) {
									String code = item.getCode();
									String value = item.getValue();
									if(code.equals("60C0DD001")) {
										log.debug("AFN0C-Fn221传入的序号为[{}]", value);
										if(value == null || value.isEmpty()) {
											no = 1;
										} else {
											no = Integer.parseInt(value);
										}
									}
									if(code.equals("60C0DD002")) {
										log.debug("AFN0C-Fn221传入的数目为[{}]", value);
										if(value == null || value.isEmpty()) {
											num = 1;
										} else {
											num = Integer.parseInt(value);
										}
									}
								}
							}
						}
						buf[count++] = (byte)(( no         & 0xFF));
						buf[count++] = (byte)(((no & 0xFF00 ) >> 8) & 0xFF);
						buf[count++] = (byte)(( num        & 0xFF));
					}
					
					// Function 223 follows the same layout as 221 but reads its own item codes.
					if(fn == 223) {
						int no = 1;
						int num = 1;
						List<Item> items = paramMap.get(fn);
						
						if(items != null && items.size() > 0) {
							for(int i=0; i<items.size(); i++) {
								Item item = items.get(i);
								if(item != null) {
									String code = item.getCode();
									String value = item.getValue();
									if(code.equals("60C0DF001")) {
										log.debug("AFN0C-Fn223传入的序号为[{}]", value);
										if(value == null || value.isEmpty()) {
											no = 1;
										} else {
											no = Integer.parseInt(value);
										}
									}
									if(code.equals("60C0DF002")) {
										log.debug("AFN0C-Fn223传入的数目为[{}]", value);
										if(value == null || value.isEmpty()) {
											num = 1;
										} else {
											num = Integer.parseInt(value);
										}
									}
								}
							}
						}
						buf[count++] = (byte)(( no         & 0xFF));
						buf[count++] = (byte)(((no & 0xFF00 ) >> 8) & 0xFF);
						buf[count++] = (byte)(( num        & 0xFF));
					}
					
					// Function 253 appends an address count and then each address as 2 bytes
					// little-endian; with no items it sends count 1 and address 0, and a null item
					// or empty value also becomes address 0.
					if(fn == 253) {
						int addr;
						List<Item> items = paramMap.get(fn);
						if(items == null || items.size() == 0) {
							log.error("AFN0C-Fn253传入的Item为空,将默认以总数1地址0召测");
							buf[count++] = (byte)1;
							buf[count++] = (byte)(0);
							buf[count++] = (byte)(0);
							continue;
						}

						// The count byte is the item count cast to a byte.
						buf[count++] = (byte)items.size();
						for(int i=0; i<items.size(); i++) {
							Item item = items.get(i);
							if(item == null) {
								log.error("AFN0C-Fn253传入的Item为空,将默认以地址0召测");
								addr = 0;
								buf[count++] = (byte)(addr        & 0xFF);
								buf[count++] = (byte)((addr & 0xFF00) >> 8);
								continue;
							}
							String value = item.getValue();
							log.debug("AFN0C-Fn253传入的地址为[{}]", value);
							if(value == null || value.isEmpty()) {
								addr = 0;
							} else {
								addr = Integer.parseInt(value);
							}
							buf[count++] = (byte)(addr        & 0xFF);
							buf[count++] = (byte)((addr & 0xFF00) >> 8);
						}
					}
					
					// Function 402 appends one type byte from the first item's value, 0 when
					// absent; Byte.parseByte accepts only -128 to 127, and anything else ends the
					// whole method with 0.
					if(fn == 402) {
						byte value = 0;
						List<Item> items = paramMap.get(fn);
						if(items != null && items.size() > 0) {
							Item item = items.get(0);
							if(item != null) {
								String type = item.getValue();
								log.debug("AFN0C-Fn402传入的类型为[{}]", type);
								if(type == null || type.isEmpty()) {
									type = "0";
								}
								value = Byte.parseByte(type);
							}
						}
						buf[count++] = value;
					}
				}
			}
		} catch (Exception ex) {
			log.error("askClassOneData,in createData error!", ex);
			return 0;
		}
		return count;
	}
	
	/**
	 * Writes the same 4-byte unit header as class 1, then either the function-306 parameters or
	 * the time fields chosen by the function's data-unit type. Returns the new end offset, or 0 on
	 * any exception after logging the buffer in hex.
	 */
	public int createMutiC2Data(int count, byte[] buf, ArrayList<Short> pns,short pnGroup,
				    ArrayList<Short> fns, short fnGroup, Date start, short interval, short pointNum, TerminalObject tmpTermObj,
							Map<Short, List<Item>> paramMap, TaskQueueObject taskObj) {
		byte tmpda1 = 0;
		try {
			for(int p=0;p<pns.size();p++){
				short pn = pns.get(p);				
				if(pn==0){
					tmpda1 = 0;
				}else{
					if(pn%8==0){
						tmpda1 = (byte)0x80;
					}else{
						tmpda1 = (byte)( 0x01<<(pn%8-1));
					}
				}
				for(int f=0;f<fns.size();f++){
					short fn = fns.get(f);
					byte tmpdt1 = 0;
					if(fn%8==0){
						tmpdt1 = (byte)0x80;
					}else{
						tmpdt1 = (byte)( 0x01<<(fn%8-1));
					}
					
					// The offset before the header is saved so a unit whose time fields could not
					// be written can be rolled back.
					int tmp_count = count;
					buf[count++] = tmpda1;
					buf[count++] = (byte)pnGroup;
					buf[count++] = tmpdt1;
					buf[count++] = (byte)(fnGroup-1);
					
					
					// Function 306 appends a 1-byte number and then a start and end time of 5
					// bytes each, through createDate type 15; an empty time value means the
					// current time.
					if(fn == 306) {
						int no = 1;
						Date startTime = null;
						Date endTime = null;
						List<Item> items = paramMap.get(fn);
						if(items != null && items.size() > 0) {
							for(int i=0; i<items.size(); i++) {
								Item item = items.get(i);
								if(item != null) {
									String code = item.getCode();
									String value = item.getValue();
									if(code.equals("60D132001")) {
										log.debug("AFN0D-Fn306传入的序号为[{}]", value);
										if(value == null || value.isEmpty()) {
											no = 1;
										} else {
											no = Integer.parseInt(value);
										}
									}
									if(code.equals("60D132002")) {
										log.debug("AFN0C-Fn306传入的开始时间为[{}]", value);
										if(value == null || value.isEmpty()) {
											startTime = new Date();
										} else {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											startTime = sdf.parse(value);
										}
									}
									if(code.equals("60D132003")) {
										log.debug("AFN0D-Fn306传入的结束时间为[{}]", value);
										if(value == null || value.isEmpty()) {
											endTime = new Date();
										} else {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											endTime = sdf.parse(value);
										}
									}
								}
							}
						}
						buf[count++] = (byte)(no         & 0xFF);
						count = createDate(count, buf, startTime, 15);
						count = createDate(count, buf, endTime, 15);
					} else {
						int tdType = func.getC2DataUnit(fn).getTdType();
						// The function number plus 500 is passed on; createContent uses it only
						// for the time adjustment call.
						count = createContent(count, buf, tdType, start,interval,pointNum,(short)(fn+500) ,tmpTermObj,taskObj);
						// If createContent wrote nothing past the 4-byte header, the header is
						// discarded and the unit is left out of the frame.
						if(count == tmp_count+4){
							count = tmp_count;
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("askClassTwoData,in createData error!", ex);
			log.error("组装报文:[{}]",HexDump.toHexString(buf));
			return 0;
		}
		return count;
	}

	/**
	 * Appends the time fields chosen by tdtype and returns the new offset; an unsupported tdtype,
	 * or tdtype 3 with an unknown interval, writes nothing, which lets the caller drop the unit.
	 */
	public int createContent(int count, byte[] sendbuf, int tdtype, Date start, short interval, short pointNum , short fn, TerminalObject tmpTermObj, TaskQueueObject taskObj){
		
		
		// Only types other than 2 and 3 have their start time adjusted by TimeBeforeProcess before
		// encoding.
		if(tdtype!=3 && tdtype!=2){
			start = func.TimeBeforeProcess(tmpTermObj,start,fn,taskObj);
		}

		LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(start);

		byte min = (byte) func.TransBinayToBcd((byte) (dateTime.getMinute()));
		byte hour = (byte) func.TransBinayToBcd((byte) (dateTime.getHour()));
		byte day = (byte) func.TransBinayToBcd((byte) (dateTime.getDayOfMonth()));
		byte month = (byte) func.TransBinayToBcd((byte) (dateTime.getMonthValue()));
		// The year is stored as an offset from 2000 in a single byte, so it covers 2000 to 2099 as
		// 0 to 99 before conversion.
		byte year = (byte) func.TransBinayToBcd((byte) (dateTime.getYear()-2000));

		byte dotInterval = 1;
		if(tdtype == 3){
			// Interval is in seconds: 60 and 300 give -1 and -2 (0xFF and 0xFE), while 900, 1800
			// and 3600 give 1, 2 and 3.
			switch(interval){
				case 60:
					dotInterval = -1 ;
					break;
				case 300:
					dotInterval = -2;
					break;
				case 900:
					dotInterval = 1;
					break;
				case 1800:
					dotInterval = 2;
					break;
				case 3600:
					dotInterval = 3;
					break;
				default:
					log.error("createContent,TD_C interval=[{}] error", interval);
					return count;
			}
			// The point count is capped at 255 to fit its byte.
			if(pointNum > 255){
				pointNum=255;
			}
			// Type 3 writes seven bytes: minute, hour, day, month, year, density and point count.
			sendbuf[count++] = min;
			sendbuf[count++] = hour;
			sendbuf[count++] = day;
			sendbuf[count++] = month;
			sendbuf[count++] = year;
			sendbuf[count++] = dotInterval;
			sendbuf[count++] = (byte)pointNum;

		}else if(tdtype == 1){
			sendbuf[count++] = day;
			sendbuf[count++] = month;
			sendbuf[count++] = year;
		}else if(tdtype == 2){
			sendbuf[count++] = month;
			sendbuf[count++] = year;
		}else if(tdtype == 4){
			// Type 4 ignores the start time and uses the previous hour of the current clock,
			// wrapping 0 to 23, so 00:30 gives hour 23, followed by density byte 1.
			dateTime = LocalDateTime.now();

			hour = (byte) dateTime.getHour();
			hour = (byte) (hour==0 ?23:hour-1);

			hour = (byte) func.TransBinayToBcd((byte) (hour));

			sendbuf[count++] = hour;
			sendbuf[count++] = dotInterval;
		}

		return count;
	}
	
	/**
	 * Only type 15 writes anything, five bytes for minute, hour, day, month and year; other types
	 * return count unchanged.
	 */
	private int createDate(int count, byte[] sendbuf, Date start, int type) {
		LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(start);
		byte min = (byte) func.TransBinayToBcd((byte) (dateTime.getMinute()));
		byte hour = (byte) func.TransBinayToBcd((byte) (dateTime.getHour()));
		byte day = (byte) func.TransBinayToBcd((byte) (dateTime.getDayOfMonth()));
		byte month = (byte) func.TransBinayToBcd((byte) (dateTime.getMonthValue()));
		byte year = (byte) func.TransBinayToBcd((byte) (dateTime.getYear()-2000));
	    
	    switch (type) {
	    case 15:
	    	sendbuf[count++] = min;
			sendbuf[count++] = hour;
			sendbuf[count++] = day;
			sendbuf[count++] = month;
			sendbuf[count++] = year;
			break;
		default:
			break;
		}

		return count;
	}

}
