/*
 * For each meter in the task, runs three stages in order. First the encryptor produces a random
 * value and a ciphertext. A single-meter authentication sub-task carrying them is then sent to the
 * terminal and its reply awaited. Finally the reply's second random value and ESAM serial number
 * go back to the encryptor with a plaintext control command, producing encrypted data and MAC.
 * That output is written into the meter entry, which is imaged into a front task and stored in the
 * shared global object. A failure at any stage publishes a failure response event through
 * makeResponse and moves on to the next meter.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.util.HexDump;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeeCtrlProcess implements Runnable{
	
	private static final Logger log = LoggerFactory.getLogger(FeeCtrlProcess.class);
	
	/**
	 * Set when the object is built; run reads it again so the encryptor current at execution time
	 * is used.
	 */
	private Encryptor encryptor=ShareGlobalObj.getInstance().getEncryptor();
	
	/**
	 * The incoming task: its key, asset number and function code are reused for every failure
	 * response, and its meter entries are rewritten in place.
	 */
	private TermTaskInfo chTask;
	
	/**
	 * Operator code placed both in the authentication note and in the final control note.
	 */
	private static final String OperatorCode = "12345678";
	
	/**
	 * Fixed value placed at the head of the final control note, before the operator code.
	 */
	private static final String Password = "00000098";
	
	private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
	
	public FeeCtrlProcess(TermTaskInfo chTask){
		this.chTask = chTask;
	}

	@Override
	public void run() {
		
		encryptor=ShareGlobalObj.getInstance().getEncryptor();
		
		List<MeterInfo> meterInfos = chTask.getMeterInfos();
		// Meters are handled independently: each failure ends with continue, so the remaining
		// meters are still processed.
		for(int i=0;i < meterInfos.size();i++){
			
			MeterInfo meterInfo = meterInfos.get(i);
			
			log.debug("收到终端为[{}]电表为[{}]的远程开户的任务",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
			boolean sendResult = false;
			
			//1-调用加密机获取随机数
			log.debug("准备身份认证,终端为[{}]电表为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
			StringBuffer rand1 = new StringBuffer();
			StringBuffer enData = new StringBuffer();
			String InEsamIdStr = "";
			// The result of StretchStringByLen with "0" and 16 serves as the dispersion factor for
			// both encryptor calls and is also appended to the authentication note.
			InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 16);
			log.debug("终端为[{}]电表为[{}]的分散因子为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),InEsamIdStr);
			int ret = 0;
			try {
				StringBuffer RandAndEndata = new StringBuffer();
				// The encryptor fills a single buffer: its first 16 characters are random 1 and
				// the rest is the ciphertext. A buffer shorter than 16 characters makes substring
				// throw, which the catch turns into a failure response.
				ret = encryptor.IdentityAuthentication(1,InEsamIdStr, RandAndEndata,"0");
				rand1.append(RandAndEndata.substring(0,16));
				enData.append(RandAndEndata.substring(16));
			} catch (Throwable e) {
				log.debug("调用加密机出错了,报错堆栈如下", e);
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"身份认证调用加密机失败");
				continue;
			}
			
			if(ret==0){
				log.debug("身份认证调用加密机成功,终端为[{}]电表为[{}]的随机数为[{}];密文为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),rand1.toString(),enData.toString());
			}else{
				log.error("身份认证调用加密机失败,终端为[{}]电表为[{}]RET=[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret);
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"身份认证调用加密机失败");
				
				continue;
			}
			
			//2-下发身份认证
			Map<String,String> identifyInfo = new HashMap<String,String>();
			// Note layout: "FF000007;" followed by operator code, ciphertext, random 1 and
			// dispersion factor, joined by ':'.
			String note = new StringBuilder("FF000007;").append(OperatorCode).append(":").append(enData.toString()).
					append(":").append(rand1.toString()).append(":").append(InEsamIdStr).toString();
			// Blocks for up to 120 seconds waiting for the terminal's reply. On success
			// identifyInfo holds random 2 under FF000007001 and the ESAM serial under FF000007002.
			sendResult = prepareIdentifyMsg(meterInfo.getMeterAddr(), meterInfo.getMeterID(), meterInfo.getBakString(), note, identifyInfo);
			
			String random2;
			String esamSn;
			if(sendResult){
				log.debug("终端为[{}]电表为[{}]收到身份认证返回",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
				
				//随机数2
				random2 = identifyInfo.get("FF000007001");
				//ESAM序列号
				esamSn = identifyInfo.get("FF000007002");
				log.debug("终端为[{}]电表为[{}]收到身份认证返回数据为:随机数2[{}],ESAM序列号为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),random2,esamSn);
			}else{
				//认证失败
				log.error("身份认证下发失败,终端为[{}]电表为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"身份认证下发失败");
				
				continue;
			}
			
			// The meter's note is expected to hold the control command number that formatData maps
			// to a command code.
			String ctrlNote = meterInfo.getNote();
			
			String PutData = "";
			try{
				// A note that is not an integer (or is null) throws during parsing and is reported
				// as a plaintext build failure.
				PutData = formatData(ctrlNote);
				log.debug("组装费控明文数据如下[{}]",PutData);
			}catch(Exception exp){
				log.error("组装费控明文数据报错",exp);
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"组装费控明文数据报错");
				
				continue;
			}
			
			//3-调用加密机组装费控数据
			StringBuffer OutData=new StringBuffer();
			
			try{
				// Combines random 2 and the ESAM serial from the authentication reply with the
				// dispersion factor and the plaintext; OutData receives the encrypted data and
				// MAC.
				ret = encryptor.NMeter_Formal_UserControl(1, random2, InEsamIdStr, esamSn, PutData,OutData);
			}catch(Throwable exp){
				log.error("调用加密机出错了,报错堆栈如下",exp);
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"费控调用加密机失败");
				
				continue;
			}
			
			if(ret==0){
				log.debug("费控调用加密机成功,终端为[{}]电表为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
			}else{
				log.error("费控调用加密机失败,终端为[{}]电表为[{}]RET为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret);
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"费控调用加密机失败");
				
				continue;
			}			
			
			String encDataAndMac = OutData.toString();
			
			log.debug("费控调用加密机成功,终端为[{}]电表为[{}]的加密数据和MAC为[{}]",this.chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),encDataAndMac);
			
			//生成终端任务，执行费控操作
			meterInfo.setCmdType(28);
			// The same meter entry is reused with command type 28. Its note is replaced by ';',
			// the fixed value, ':', the operator code, ':' and the encrypted data with MAC, so the
			// task imaged next carries the control command.
			meterInfo.setNote(new StringBuilder(";").append(Password).append(":").append(OperatorCode).append(":").append(encDataAndMac).toString());
			
			TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
			
			TaskInfo taskInfo = new TaskInfo();
			
			// Images the whole chTask, whose meter list now holds this meter's rewritten entry; a
			// null error message means the task was produced.
			TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask, termTaskInfo, taskInfo);
			
			// On success nothing is reported here; only a production failure publishes a response.
			if(chRet.getErrMsg()==null){
				log.debug("农排终端资产号:[{}]任务生产ID:[{}]",chTask.getTmnlAssetNo(),chRet.getTaskId());
				
				// 存储
				ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
				ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
			}else{
				log.error("农排终端资产号:[{}] 任务生产失败:[{}]",chTask.getTmnlAssetNo(),chRet.getErrMsg());
				
				makeResponse(this.chTask.getKey(),this.chTask.getTmnlAssetNo(),this.chTask.getFuncCode(),"任务生产失败");
			}
			
		}
	}

	// 费控明文：控制命令码 + 有效截止时间（当前时间后20分钟）
	private String formatData(String note) {
		StringBuffer result = new StringBuffer();
		
		// Values 1 to 7 each add a four-character command code. Any other integer adds nothing,
		// leaving only the timestamp.
		switch(Integer.parseInt(note)){
			case 1:
				result.append("2A00");
				break;
			case 2:
				result.append("2B00");
				break;
			case 3:
				result.append("1B00");
				break;
			case 4:
				result.append("1A00");
				break;
			case 5:
				result.append("3A00");
				break;
			case 6:
				result.append("3B00");
				break;
			case 7:
				result.append("1C00");
				break;
		}
		
		// Twelve digits, two per field. With command 1 the plaintext is 16 characters: "2A00"
		// followed by the timestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		
		LocalDateTime dateTime = LocalDateTime.now();
		
		dateTime = dateTime.plusMinutes(20);
		
		result.append(sdf.format(DateTimeUtil.LocalDateTime2Date(dateTime)));
		
		return result.toString();
	}

	/**
	 * Builds a single-meter sub-task for the same terminal with function code 16, command type 3
	 * and identity type 0, then sends it through getSendResult. The reply's hex under FF000007 is
	 * split as bytes 0–3 random 2 and bytes 4–11 ESAM serial. Returns false on timeout, a missing
	 * key or fewer than 12 bytes.
	 */
	private boolean prepareIdentifyMsg(String meterAddr,Long meterId,String bakString,String note,Map<String,String> resultInfo){
		
		TermTaskInfo termTaskInfo = new TermTaskInfo();
		termTaskInfo.setTmnlAssetNo(this.chTask.getTmnlAssetNo());
		
		long taskId=0;
		// Prefixes "1" to the decimal digits of the global counter, so counter 42 gives task id
		// 142; a counter long enough to exceed a long makes parseLong throw.
		taskId = Long.parseLong(String.format("%s%d","1",ShareGlobalObj.getInstance().getTaskId()));
		termTaskInfo.setKey(taskId);
		
		termTaskInfo.setFuncCode((short)16);
		
		List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setCmdType(3);
		meterInfo.setIdentityType(0);
		meterInfo.setMeterAddr(meterAddr);
		meterInfo.setMeterID(meterId);
		meterInfo.setBakString(bakString);
		
		meterInfo.setNote(note);
		
		meterInfos.add(meterInfo);
		
		termTaskInfo.setMeterInfos(meterInfos);
		
		// The object list is copied from the parent task so the sub-task addresses the same
		// objects.
		termTaskInfo.setObjList(this.chTask.getObjList());
		
		Map<String,String> mapInfo = new HashMap<String,String>();
		
		//下发并等待结果
		boolean result = getSendResult(termTaskInfo, mapInfo);
		
		if(result){
			String realNote = "FF000007";
			//随机数2(4字节) + ESAM序列号(8字节)
			String retDataStr = mapInfo.get(realNote);
			
			log.debug("收到农排电表安全认证的内容如下[{}]",retDataStr);
			
			if(retDataStr == null){
				return false;
			}
			
			byte[] retData = HexDump.hexStringToByteArray(retDataStr);
			
			// At least 12 bytes are needed for the two fields; bytes beyond the twelfth are
			// ignored.
			if(retData == null || retData.length < 12){
				return false;
			}
			
			byte[] random2 = new byte[4];
			
			System.arraycopy(retData, 0, random2, 0, 4);
			
			String random2Str = HexDump.toHexRString(random2).toString();
			
			resultInfo.put(new StringBuilder(realNote).append("001").toString(), random2Str);
			
			byte[] esamSn = new byte[8];
			
			System.arraycopy(retData, 4, esamSn, 0, 8);
			
			String esamSnStr = HexDump.toHexRString(esamSn).toString();
			
			resultInfo.put(new StringBuilder(realNote).append("002").toString(), esamSnStr);
		}
		
		return result;
	}
	
	/**
	 * Images the task with task type 6, registers an empty queue under its task id in the shared
	 * response map and stores the task. It then waits up to 120 seconds for one Response on that
	 * queue. Response item codes and data-code names are merged into resultInfo as string values;
	 * a later entry with the same key overwrites an earlier one. The queue entry is removed on
	 * timeout or after reading.
	 */
	private boolean getSendResult(TermTaskInfo task,Map<String,String> resultInfo) {
		
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		
		TaskInfo taskInfo = new TaskInfo();
		
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);
		
		termTaskInfo.setTaskType((short) 6);
		
		// The queue is keyed by the imaged task id; the poll below takes the first Response put
		// there.
		this.shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(),
				new LinkedBlockingQueue<Response>());
		
		if(chRet.getErrMsg()==null){
			log.debug("农排终端资产号:[{}]任务生产ID:[{}]",task.getTmnlAssetNo(),chRet.getTaskId());
			
			// 存储
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
		}else{
			log.error("农排终端资产号:[{}] 任务生产失败:[{}]",task.getTmnlAssetNo(),chRet.getErrMsg());
		}
		
		try {
			Response response = this.shareGlobalObj.getResponseMap().get(
					termTaskInfo.getTaskId()).poll(120, TimeUnit.SECONDS);

			if (response == null) {
				this.shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}
			
			// Each part has its own try, so a missing item list only skips that part and the db
			// data is still read.
			try{
				List<ResponseItem> responseItems = response.getResponseItems();
				for (int i = 0; i < responseItems.size(); i++) {
					log.debug("TASKID:[{}]取到ResponseItems",termTaskInfo.getTaskId());
					resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
				}
			}catch(Exception e){
				log.error("TASKID:[{}]中无ResponseItems",termTaskInfo.getTaskId());
			}
				
			try{
				List<DbData> dbDataItems = response.getDbDatas();
				for (int i = 0; i < dbDataItems.size(); i++) {
					ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
	
					for (int j = 0; j < dataCodes.size(); j++) {
						log.debug("TASKID:[{}]取到DbDatas",termTaskInfo.getTaskId());
						resultInfo.put(dataCodes.get(j).getName(), String.valueOf(dataCodes.get(j).getValue()));
					}
				}
			}catch(Exception e){
				log.error("TASKID:[{}]中无DbDatas",termTaskInfo.getTaskId());
			}
			
			this.shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Looks up the terminal by asset number, loading its parameters once if absent. If it is still
	 * absent, nothing is sent. Otherwise a Response with status 3 and the given note is wrapped in
	 * a result object of type 2 with no message buffer and published as a MSG_RESPONSE event.
	 */
	private void makeResponse(long taskId, String tmnlAssetNo, short funCode,String note) {
    	TerminalObject termObj = this.shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
    	
        if(termObj==null){
            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
        }
        termObj = this.shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
        
        if(termObj==null){
            log.error("终端资产号[{}]在加载完档案后仍然为空",tmnlAssetNo);
            return;
        }
    	
        Response resp = new Response();
        
        resp.setTaskId(taskId);
        resp.setTerminalAddr(termObj.getTerminalAllAddr());
        resp.setFuncCode(funCode);
        resp.setTmnlAssetNo(tmnlAssetNo);
        resp.setTaskStatus((short)3);
        
        resp.setNote(note);
        
        log.debug("准备发送到总线的响应Response为[{}]",resp.toString());
        
        TaskResultObject resultObj = new TaskResultObject();
        
        resultObj.setResultParaObj(resp);
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(taskId);
        
        EventSource es = null;
        
        es = new EventSource(EventType.MSG_RESPONSE);
        es.setAttribute("object", resultObj);
        
        EventLsnrManager.onEvent(es);
    }
}
