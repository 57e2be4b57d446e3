/*
 * Changes the CT/PT ratio parameter on each meter of a terminal task through a two-step secure
 * exchange, handling one meter at a time. For each meter, the encryptor produces a random number
 * and ciphertext. These are sent to the meter as a separate identity-authentication task, and the
 * thread blocks on a shared response queue for the meter's random number and ESAM serial. Those
 * values and the formatted value from the meter's note go back into the encryptor, which returns
 * ciphertext plus MAC. That output replaces the meter's note, and the whole task is imaged into
 * the shared front-end task lists. Each failure sends a MSG_RESPONSE event with task status 3 and
 * a note naming the failed step.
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
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CTPT变比修改任务
 */
public class CtPtChgProcess implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(CtPtChgProcess.class);
	private Encryptor  encryptor = ShareGlobalObj.getInstance().getEncryptor() ;
	/**
	 * Incoming task; run rewrites the command type and note of its MeterInfo objects in place
	 * before imaging it.
	 */
	private TermTaskInfo chTask;
	/**
	 * Placed in both the authentication note and the update note; OneClassPassword appears only in
	 * the update note.
	 */
	private static final String OperatorCode = "12345678";
	private static final String OneClassPassword = "00000099";
	private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
	public CtPtChgProcess(TermTaskInfo chTask){
		this.chTask = chTask;
	}
	@Override
	public void run() {
		// Fetched again at the start of run, so the thread uses the encryptor held by
		// ShareGlobalObj when it starts, not the one at construction.
		encryptor = ShareGlobalObj.getInstance().getEncryptor() ;
		List<MeterInfo> meterInfos = chTask.getMeterInfos();
		// Meters are handled independently; every failure path either uses continue or falls
		// through to the next meter. Every failure response carries chTask's key, not a per-meter
		// id.
		for(int i =0 ;i < meterInfos.size();i++){
			MeterInfo meterInfo = meterInfos.get(i);
			log.debug("收到终端为[{}]电表为[{}]的CTPT变更的任务",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
			//1调用身份认证
			boolean sendResult = false;
			log.debug("准备身份认证,终端为[{}]电表为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
			StringBuffer rand1 = new StringBuffer();//随机数
			StringBuffer enData = new StringBuffer();//密文
			// Used as the diversification factor for both encryptor calls and as the last field of
			// the authentication note.
			String InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 16);
			log.debug("终端为[{}]电表为[{}]的分散因子为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),InEsamIdStr});
			int ret = 0;
			try{
				StringBuffer RandAndEndata = new StringBuffer();
				// Writes random number and ciphertext into one buffer. If the buffer is shorter
				// than 16 characters, the substring below throws and the catch reports the
				// failure.
				ret = encryptor.IdentityAuthentication(1, InEsamIdStr, RandAndEndata,"0");
				rand1.append(RandAndEndata.substring(0, 16));
				enData.append(RandAndEndata.substring(16));
			}catch(Exception e){
				log.error("调用加密机的身份认证函数出错了,报错堆栈如下",e);
				makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"调用加密机的身份认证函数出错");
				continue;
			}
			if(ret == 0){
				//身份认证调用加密机成功
				log.debug("身份认证调用加密机成功,终端为[{}]电表为[{}]的随机数为[{}];密文为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),rand1.toString(),enData.toString()});
				//拼装报文
				Map<String ,String> identifyInfo = new HashMap<String, String>();
				// Authentication note layout is "FF000007;" followed by operator code, ciphertext,
				// random number and diversification factor, separated by colons.
				String note  = new StringBuilder("FF000007;").append(OperatorCode).append(":").append(enData.toString()).append(":").append(rand1.toString()).append(":").append(InEsamIdStr).toString();
				// Blocks for up to 120 seconds in getSendResult while waiting for the meter's
				// reply; on success identifyInfo is filled.
				sendResult = prepareIdentifyMsg(meterInfo.getMeterAddr(),meterInfo.getMeterID(),meterInfo.getBakString(),note,identifyInfo);
				if(sendResult){
					log.debug("终端为[{}]电表为[{}]收到身份认证返回",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
					// Keys are built in prepareIdentifyMsg by appending "001" and "002" to the
					// reply tag.
					String random2 = identifyInfo.get("FF000007001");
					String esamSn = identifyInfo.get("FF000007002");
					log.debug("终端为[{}]电表为[{}]收到身份认证返回数据为:随机数2[{}],ESAM序列号为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),random2,esamSn});
					try{
						// The caller's note is expected as "dataMark;value"; only the first two
						// parts are used.
						String[] notes = meterInfo.getNote().split(";");
						String dataMark = notes[0];
						log.debug("终端为[{}]电表为[{}]计算出来的数据标识为:[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),dataMark});
						String PutData = "";
						if(notes.length < 2){
							log.error("接口送入的CTPT变更操作的NOTE无分隔,NOTE为[{}]",meterInfo.getNote());
						}else{
							try{
								// Produces six digits with no decimals, e.g. "40" becomes
								// "000040". A value that fails checkNumber yields null rather than
								// an exception.
								PutData = formatData(notes[1]);	
								log.debug("终端为[{}]电表为[{}]从接口送来数据为[{}]即将送入加密机函数的明文数据为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),meterInfo.getNote(),PutData});
							}catch(Exception e1){
								log.error("接口送入的CTPT变更NOTE数据有误",e1);
								makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"接口送入的CTPT变更NOTE数据有误");
								continue;
							}
							//根据数据标识选择APDU
							String apdu = ""; 
							// Only this exact data mark selects the first APDU header; every other
							// mark selects the second.
							if(dataMark.equals("06030004")){
								apdu = "835A811207";  
							}else {				
								apdu = "835A811507";
							}
							StringBuffer OutData = new StringBuffer();
							String encData = "";
							String mac = "";
							//调用变更
							try{
 
								// Combines the meter's random number, the diversification factor,
								// the chosen APDU and the six-digit value; the result is written
								// into OutData.
								ret = encryptor.NMeter_Formal_ParameterUpdate(1, random2, InEsamIdStr, apdu, PutData, OutData);
                                 
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}];输出为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),OutData.toString()});
								//输出的最后8位为MAC,前面为密文数据
								encData = OutData.substring(0, OutData.length()-8);
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]密文数据为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),encData});
								mac = OutData.substring(OutData.length()-8);
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]MAC数据为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),mac});
							}catch(Exception e){
								log.error("调用加密机的一类参数更新函数出错了,报错堆栈如下",e);
								makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"调用加密机的一类参数更新函数出错");
								continue;
							}
							//拼装报文
							note = new StringBuilder().append(dataMark).append(";").append(OneClassPassword).append(":").append(OperatorCode).append(":").append(encData).append(":").append(mac).toString();
							if(ret==0){
								log.debug("终端为[{}] 电表为[{}] 最终NOTE为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),note});
								// The whole chTask, now carrying this meter's rewritten note and
								// command type 20, is imaged and appended. Success is judged only
								// by a null error message, and on success no response event is
								// sent from here.
								meterInfo.setCmdType(20);
								meterInfo.setNote(note);
								TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
								TaskInfo taskInfo = new TaskInfo();
								TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask, termTaskInfo, taskInfo);
								if (chRet.getErrMsg() == null) { //镜像成功
									log.debug("农排终端资产号:[{}] 任务生产ID:[{}]",chTask.getTmnlAssetNo(),chRet.getTaskId());
									ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
									ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
								}else{
									log.error("农排终端资产号:[{}] 任务生产失败:[{}]", chTask.getTmnlAssetNo(), chRet.getErrMsg());
									makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"任务生产失败");
								}
							}else{
								log.error("参数调用加密机失败,终端为[{}]电表为[{}]RET为[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret});
								makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"参数调用加密机失败");
							}
						}
					}catch(Exception e){
						log.error("终端为[{}]的CTPT下发流程出错",chTask.getTmnlAssetNo(), e);
						makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"CTPT下发流程出错");
					}
				}else{
					log.error("身份认证下发失败,终端为[{}]电表为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
					makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"身份认证下发失败");
				}
			}else{
				log.error("身份认证调用加密机失败,终端为[{}]电表为[{}]RET=[{}]",new Object[]{chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret});
				makeResponse(chTask.getKey(),chTask.getTmnlAssetNo(),chTask.getFuncCode(),"身份认证调用加密机失败");
			}
		}
	}
	/**
	 * 将NOTE中取出的数据进行处理,前面补零满规定长度
	 */
	private String formatData(String noteStr)throws Exception{
		// Three bytes gives six characters, and pointNum 0 means no fractional digits are
		// reserved.
		return formatVal(3,noteStr,0);
	}
	/** 
    * 通过格式化处理的字符串来满足加密的需要
    *  
    * @param len数据长度即所要求的字节长度; 
    * @param val原始需要转换的数字字符串( 中间可能有小数点 ,123.23,1233,12.2） 
    * @param pointNum小数位数 ( 123.223 则为3 , 2513.233 则也为3 ）
    *            
    * @return转换后的数据 
    */
	 private String formatVal(int len, String val, int pointNum) {

        // Byte length becomes a character count, two characters per byte.
        len *= 2;
        if (!this.checkNumber(val)) {
                return null;
        }
        String tmpVal[] = val.split("\\.");

        StringBuffer strBuff = new StringBuffer();
        // Left-pads so the integer part ends pointNum characters before the end. Example:
        // formatVal(3,"12.5",2) pads to "00", then appends "12" giving "0012" and "5" giving
        // "00125".
        while (strBuff.length() < len - pointNum - tmpVal[0].length()) {
                strBuff.append("0");
        }
        strBuff.append(tmpVal[0]);
        if (tmpVal.length > 1)
                strBuff.append(tmpVal[1]);

        // Right-pads the fraction with zeros. In the example above "00125" becomes "001250".
        while (len - strBuff.length() > 0) {
                strBuff.append("0");
        }
        // A value with more digits than fit, such as "1234567" for three bytes, is longer than len
        // and yields null.
        if ((strBuff.length() >= 0) && (strBuff.length() <= len)) {
                return strBuff.toString();
        }
        return null;
	 }
	 private boolean checkNumber(String check) {

		 // Requires one or more digits, optionally followed by any single character and more
		 // digits. Empty, signed or spaced strings fail.
		 String pattern = "[0-9]+(.[0-9]+)?";
		 Pattern p = Pattern.compile(pattern);
		 Matcher m = p.matcher(check);
		 return m.matches();
	 }
	//发送身份认证报文
	private boolean prepareIdentifyMsg(String meterAddr,Long meterId,String bakString,String note,Map<String ,String> resultInfo) {
		// Builds a one-meter authentication task for the same terminal, carrying chTask's object
		// list.
		TermTaskInfo termTaskInfo = new TermTaskInfo();
		termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());
		//生成任务id taskId不能与主任务冲突 所以前面加上1
		long taskId = 0;
		// Prefixes "1" to the shared counter to keep the key apart from main task keys, e.g.
		// counter 42 gives key 142.
		taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
		//设置任务
		termTaskInfo.setKey(taskId);
		termTaskInfo.setFuncCode((short) 16);
		List<MeterInfo>  meterInfos = new ArrayList<MeterInfo>();
		
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setCmdType(3);
		meterInfo.setIdentityType(0);
		meterInfo.setMeterAddr(meterAddr);
		meterInfo.setMeterID(meterId);
		meterInfo.setBakString(bakString);
		meterInfo.setNote(note);
		meterInfos.add(meterInfo);
		
		termTaskInfo.setMeterInfos(meterInfos);
		termTaskInfo.setObjList(chTask.getObjList());
		Map<String ,String> mapInfo = new HashMap<String, String>(); 		
		boolean result =  getSendResult(termTaskInfo,mapInfo);
		if(result){
			String realNote = "FF000007";
			// The reply under tag FF000007 is hex text; at least 12 bytes are needed, 4 for the
			// random number and 8 for the ESAM serial.
			String retDataStr = mapInfo.get(realNote);
			log.debug("收到农排电表安全认证的内容如下[{}]",retDataStr);
			if(retDataStr == null){
				return false;
			}
			byte[] retData = HexDump.hexStringToByteArray(retDataStr);
			if(retData == null || retData.length < 12){
				return false;
			}
			byte[] random2 = new byte[4];
			System.arraycopy(retData, 0, random2, 0, 4);
			String random2Str = HexDump.toHexRString(random2).toString();
			// Results go into the caller's map under "FF000007001" and "FF000007002"; on failure
			// the map is left without them.
			resultInfo.put(new StringBuilder(realNote).append("001").toString(), random2Str);
			//加入esam序列号
			byte[] esamSn = new byte[8];
			System.arraycopy(retData, 4, esamSn, 0, 8);
			String esamSnStr = HexDump.toHexRString(esamSn).toString();
			resultInfo.put(new StringBuilder(realNote).append("002").toString(), esamSnStr);
		}
		return result;
	}
	private boolean getSendResult(TermTaskInfo task,Map<String ,String> resultInfo ){
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);
		// Task type is set after imaging, on the local task that is appended below.
		termTaskInfo.setTaskType((short) 6);
		//为这个队列放一个等待
		shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(), 
		        (new LinkedBlockingQueue<Response>()));

		if (chRet.getErrMsg() == null) { //镜像成功
			log.debug("农排终端资产号:[{}] 任务生产ID:[{}]",task.getTmnlAssetNo(),chRet.getTaskId());
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
		}else{

			log.error("农排终端资产号:[{}] 任务生产失败:[{}]", task.getTmnlAssetNo(), chRet.getErrMsg());
		}
		//等待完成
		Response response = null;
		try{
	        // Waits up to 120 seconds; null means timeout. The queue entry is removed on both the
	        // timeout and success paths.
	        response = shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId())
	                .poll(120L,
	                TimeUnit.SECONDS);
			if(response == null){
				shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}else{
				//等待用户端的回来的响应
				List<ResponseItem> responseItems = response.getResponseItems();
				if(responseItems != null){
					for(int i = 0 ;i < responseItems.size();i++){
						resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
					}
				}
				List<DbData> dbDataItems = response.getDbDatas();
				if(dbDataItems != null){
					for(int i = 0 ;i < dbDataItems.size();i++){
						ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
						for(int j = 0 ;j < dataCodes.size();j++){
							resultInfo.put(dataCodes.get(j).getName(),String.valueOf(dataCodes.get(j).getValue()));
						}
					}
				}
				shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return true;
			}
		}catch(Exception e){
			// Any exception while waiting or copying is logged and reported as a failed send.
			log.error("",e);
			return false;
		}
	}
	
	/**
	 * 接口的返回包
	 */
	private void makeResponse(long taskId,String tmnlAssetNo,short funCode,String note){
		//根据数据构造返回
		TerminalObject termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
		if (termObj == null) {
		    GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
		}
		termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
		if(termObj == null){
			log.error("终端资产号[{}]在加载完档案后仍然为空",tmnlAssetNo);
			return;
		}
		Response resp = new Response();
        resp.setTaskId(taskId);
        resp.setTerminalAddr(termObj.getTerminalAllAddr());
        resp.setFuncCode(funCode);
        resp.setTmnlAssetNo(tmnlAssetNo);
        // Status 3 and result type 2 are fixed for every response built here.
        resp.setTaskStatus((short)3);
        resp.setNote(note);
        log.debug("准备发送到总线的响应Response为[{}]",resp.toString());
        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resp); 
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0); 
        resultObj.setRetMsgBuf(null);
        // 设置任务编号
        resultObj.setTaskID(taskId);
        
        EventSource es = null; 
        // The result object travels under the attribute "object" of a MSG_RESPONSE event
        // dispatched through EventLsnrManager.
        es = new EventSource(EventType.MSG_RESPONSE);
        es.setAttribute("object", resultObj);
        // 向总线发送数据
        EventLsnrManager.onEvent(es);
       
	}
}
