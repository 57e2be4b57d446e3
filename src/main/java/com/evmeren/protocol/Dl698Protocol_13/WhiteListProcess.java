/*
 * Runs whitelist-update tasks for each meter listed in one terminal task. For each meter it gets a
 * random value and ciphertext from the encryptor, then sends an identity-authentication task and
 * waits for the reply. It pulls random2 and the ESAM serial from that reply, builds plaintext from
 * the meter's note, and asks the encryptor to encrypt it and add a MAC. It then turns the result
 * into a front task for that single meter. Any failure sends an error response for the whole
 * terminal task and moves on to the next meter.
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that handles one TermTaskInfo. Its run method works through the meters one after
 * another, and each step blocks on the step before it.
 */
public class WhiteListProcess implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WhiteListProcess.class);
    /**
     * Fetched again at the start of run, so run always uses the encryptor the shared global object
     * holds at that moment.
     */
    private Encryptor encryptor = ShareGlobalObj.getInstance().getEncryptor();
    private TermTaskInfo chTask;
    /**
     * Written together with Password into the final meter note; see the setNote call in run.
     */
    private static final String OperatorCode = "12345678";
    private final static String Password = "00000098";
    private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
    /**
     * Keeps a reference to the caller's task. run swaps its meter list for a while, so the
     * caller's object is briefly changed during run.
     */
    public WhiteListProcess(TermTaskInfo chTask) {
        this.chTask = chTask;
    }

    @Override
    public void run() {
        encryptor = ShareGlobalObj.getInstance().getEncryptor();
        // Local copy of the original list. It keeps the loop stable while chTask's list is swapped
        // later in the loop body.
        List<MeterInfo> meterInfos = chTask.getMeterInfos();
        for(int i=0;i<meterInfos.size();i++) {
            MeterInfo meterInfo = meterInfos.get(i);
            log.debug("收到终端为[{}]电表为[{}]的白名单的任务",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
            boolean sendResult = false;
            log.debug("准备身份认证,终端为[{}]电表为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
            // rand1 and enData are filled from the single output buffer of IdentityAuthentication
            // once the call returns.
            StringBuffer rand1 = new StringBuffer();
            StringBuffer enData = new StringBuffer();
            // The same value is passed to both encryptor calls and also goes at the end of the
            // identification note.
            String InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getMeterAddr(),"0",16);
            log.debug("终端为[{}]电表为[{}]的分散因子为",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),InEsamIdStr);
            int ret = 0;
            try {
                StringBuffer RandAndEndata = new StringBuffer();
                ret = encryptor.IdentityAuthentication(1,InEsamIdStr,RandAndEndata,"0");
                // The first 16 characters of the output are the random value and the rest is the
                // ciphertext. For example, a 32-character output gives rand1 from characters 0–15
                // and enData from characters 16–31.
                rand1.append(RandAndEndata.substring(0,16));
                enData.append(RandAndEndata.substring(16));
            } catch (Exception e) {
                log.error("调用加密机的身份认证函数出错了,报错堆栈如下",e);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
                continue;
            }
            // A return code of 0 is the only success value. Any other code, like a thrown
            // exception, reports the failure and skips this meter.
            if (ret == 0) {
                //调用加密机成功
                log.debug("身份认证调用加密机成功,终端为[{}]电表为[{}]的随机数为[{}];密文为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),rand1.toString(),enData.toString());
            } else {
                log.error("身份认证调用加密机失败,终端为[{}]电表为[{}]RET=[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
                continue;
            }
            Map<String, String> identifyInfo = new HashMap<>();
            // Note format is the data mark, ';', then ':'-separated fields: a fixed code, enData,
            // rand1 and the InEsamIdStr.
            String note = "FF000007;12345678:" + enData.toString() + ":" + rand1.toString() + ":" +InEsamIdStr;
            // Blocks for up to 120 seconds inside getSendResult. On success, identifyInfo holds
            // the two values that prepareIdentifyMsg stores under the keys read just below.
            sendResult = prepareIdentifyMsg(meterInfo.getMeterAddr(),meterInfo.getMeterID(),meterInfo.getBakString(),
                    note,identifyInfo);
            if (sendResult) {
                log.debug("终端为[{}]电表为[{}]收到身份认证返回",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
            } else {
                log.error("身份认证下发失败,终端为[{}]电表为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr());
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证下发失败");
                continue;
            }

            String random2 = identifyInfo.get("FF000007001");
            String esamSn = identifyInfo.get("FF000007002");
            log.debug("终端为[{}]电表为[{}]收到身份认证返回数据为:随机数2[{}],ESAM序列号为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),random2,esamSn);

            StringBuffer OutData = new StringBuffer();
            String PutData ="";
            try {
                // Throws if the note is malformed or a parameter is too long. The catch below then
                // reports it and skips this meter.
                PutData = formatData(meterInfo.getNote());
                log.debug("终端为[{}]电表为[{}]从接口送来数据为[{}]即将送入加密机函数的明文数据为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),meterInfo.getNote(),PutData);
            } catch (Exception e) {
                log.error("接口送入的白名单NOTE数据有误",e);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "接口送入的白名单NOTE数据有误");
                continue;
            }
            try {
                // Encrypts PutData using random2 and the same InEsamIdStr. OutData gets the
                // ciphertext followed by an 8-character MAC.
                ret = encryptor.NMeter_Formal_ParameterElseUpdate(1,random2,InEsamIdStr,"",PutData,OutData);
            } catch (Exception e) {
                log.error("调用加密机的二类参数更新函数出错了,报错堆栈如下",e);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "二类参数调用加密机失败");
                continue;
            }
            if (ret == 0) {
                log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}];输出为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(), OutData.toString());
                // Splits off the last 8 characters as the MAC. For example, a 40-character output
                // gives encData from characters 0–31 and mac from characters 32–39.
                String encData = OutData.substring(0,OutData.length() - 8);
                log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}]密文数据为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(), encData);
                String mac = OutData.substring(OutData.length() - 8);
                log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}]MAC数据为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(), mac);
                // Keeps only the data mark of the original note. The parameters are replaced by
                // the encrypted form in the new note.
                String dataMark = meterInfo.getNote().split(";")[0];
                // Changes the MeterInfo object in place, so the entry in the original list now
                // carries command type 20 and the encrypted note.
                meterInfo.setCmdType(20);
                meterInfo.setNote(dataMark + ";" + Password + ":" + OperatorCode + ":" + encData + ":" + mac);
                TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
                TaskInfo taskInfo = new TaskInfo();
                List<MeterInfo> oneMeter = new ArrayList<MeterInfo>();
                oneMeter.add(meterInfo);
                // Swaps chTask's meter list to just this meter so that ImageTask builds a task for
                // one meter only. The next line puts the full list back whatever ImageTask
                // returns.
                chTask.setMeterInfos(oneMeter);
                TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask, termTaskInfo, taskInfo);
                chTask.setMeterInfos(meterInfos);
                // A null error message means the task was built. It is then registered in the
                // shared front task tables. Unlike identification, nothing waits here for a reply.
                if (chRet.getErrMsg() == null) {
                    //前置任务生成成功
                    log.debug("农排终端资产号:[{}]任务生产ID:[{}]", chTask.getTmnlAssetNo(), chRet.getTaskId());
                    ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
                    ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
                } else {
                    //前置任务生成失败
                    log.error("农排终端资产号:[{}]任务生产失败:[{}]", chTask.getTmnlAssetNo(), chRet.getErrMsg());
                    makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "任务生产失败");
                    continue;
                }

            } else {
                log.error("二类参数调用加密机失败,终端为[{}]电表为[{}]RET为[{}]",chTask.getTmnlAssetNo(),meterInfo.getMeterAddr(),ret);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "二类参数调用加密机失败");
                continue;
            }
        }
    }

    /**
     * 将接口传入的NOTE拼装成明文
     * @param noteStr
     */
    private String formatData(String noteStr) throws Exception {
        // Builds the plaintext as one hex string. Each field is left-padded with '0' to twice its
        // byte length.
        StringBuffer plaintext = new StringBuffer();
        // The note must look like "<dataMark>;<p0>:<p1>:...". Only the part after the first ';' is
        // used as parameters.
        String[] notes = noteStr.split(";");
        if (notes.length < 2) {
            throw new Exception("接口送入的白名单操作的NOTE有误,数据标识后必须有参数");
        }
        String dataMark = notes[0];//这里是数据标识,用于判断参数
        String[] params = notes[1].split(":");//这里是报文中对应的参数,用于生产明文

        // Marks ending in 10C004 take the block branch. "1410C004" needs 5 parameters (3 serials)
        // and any other such mark needs 15 (13 serials).
        if (dataMark.endsWith("10C004")) {
            if(dataMark.equals("1410C004")){
                //块操作,明文构成为04C010 块个数 版本号 数量 证书序列号1 证书序列号2 证书序列号3(各8字节)
                if (params.length < 5) {
                    throw new Exception("接口送入的白名单参数数目有误,块操作需要有15个" + notes[1]);
                }
                plaintext.append("04C010");
                // The first two characters of the mark become the block-count field. For
                // "1410C004" this is "14".
                plaintext.append(dataMark.substring(0,2));
                String verNo = checkDataLength(params[0],16);
                plaintext.append(verNo);
                // The decimal count is converted to hex and must fit in one byte. For example, 13
                // gives "d" and then "0d", while 300 gives "12c", which is over 2 characters and
                // throws.
                int num = Integer.parseInt(params[1]);
                String cnt = checkDataLength(Integer.toHexString(num),1);
                plaintext.append(cnt);
                String cardNo1 = checkDataLength(params[2],8);
                plaintext.append(cardNo1);
                String cardNo2 = checkDataLength(params[3],8);
                plaintext.append(cardNo2);
                String cardNo3 = checkDataLength(params[4],8);
                plaintext.append(cardNo3);
            }else{

                // Extra parameters beyond the 15th are ignored.
                if (params.length < 15) {
                    throw new Exception("接口送入的白名单参数数目有误,块操作需要有15个" + notes[1]);
                }
                //块操作,明文构成为04C010 块个数 版本号 数量 证书序列号1至13(各8字节)
                plaintext.append("04C010");
                plaintext.append(dataMark.substring(0,2));
                String verNo = checkDataLength(params[0],16);
                plaintext.append(verNo);
                int num = Integer.parseInt(params[1]);
                String cnt = checkDataLength(Integer.toHexString(num),1);
                plaintext.append(cnt);
                String cardNo1 = checkDataLength(params[2],8);
                plaintext.append(cardNo1);
                String cardNo2 = checkDataLength(params[3],8);
                plaintext.append(cardNo2);
                String cardNo3 = checkDataLength(params[4],8);
                plaintext.append(cardNo3);
                String cardNo4 = checkDataLength(params[5],8);
                plaintext.append(cardNo4);
                String cardNo5 = checkDataLength(params[6],8);
                plaintext.append(cardNo5);
                String cardNo6 = checkDataLength(params[7],8);
                plaintext.append(cardNo6);
                String cardNo7 = checkDataLength(params[8],8);
                plaintext.append(cardNo7);
                String cardNo8 = checkDataLength(params[9],8);
                plaintext.append(cardNo8);
                String cardNo9 = checkDataLength(params[10],8);
                plaintext.append(cardNo9);
                String cardNo10 = checkDataLength(params[11],8);
                plaintext.append(cardNo10);
                String cardNo11 = checkDataLength(params[12],8);
                plaintext.append(cardNo11);
                String cardNo12 = checkDataLength(params[13],8);
                plaintext.append(cardNo12);
                String cardNo13 = checkDataLength(params[14],8);
                plaintext.append(cardNo13);
            }

        } else if (dataMark.equals("0111C004")) {
            // Single-entry marks use only params[0]. For example, "0111C004;ABCD" gives "04C01101"
            // followed by "000000000000ABCD".
            String cardNo = checkDataLength(params[0],8);
            plaintext.append("04C01101").append(cardNo);
        } else if (dataMark.equals("0211C004")) {
            String cardNo = checkDataLength(params[0],8);
            plaintext.append("04C01102").append(cardNo);
        } else {
            throw new Exception("接口送入的白名单操作的数据标识有误,只能是0110C004或0111C004和0211C004");
        }
        return plaintext.toString();
    }

    /**
     * 校验数据长度,并在左边补0到指定长度
     * @param input 输入
     * @param length 长度(单位:字节,数据长度*2进行补位)
     */
    private String checkDataLength(String input, int length) throws Exception {
        // Length is counted in hex characters, so a byte length of 8 allows up to 16 characters. A
        // longer input throws instead of being cut short.
        if (input.length() > length * 2) {
            throw new Exception("接口送入的白名单参数有误," + input + "大于了" + length + "字节");
        }
        // For example, checkDataLength("3", 1) returns "03", and checkDataLength("1A", 8) returns
        // "1A" padded on the left to 16 characters.
        input = StringUtils.leftPad(input, length * 2, "0");
        return input;
    }

    /**
     * Builds an identification task with function code 0x10 and one meter, then sends it through
     * getSendResult. It parses the reply into resultInfo and returns true only when the reply
     * arrives and holds at least 12 bytes.
     */
    private boolean prepareIdentifyMsg(String meterAddr, Long meterId, String bakString, String note,
                                       Map<String, String> resultInfo) {
        TermTaskInfo termTaskInfo = new TermTaskInfo();
        termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());
        long taskId = 0L;
        // The task key is the global task id with "1" put in front of its digits. For example, 42
        // becomes 142.
        taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
        termTaskInfo.setKey(taskId);
        termTaskInfo.setFuncCode((short) 0x10);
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
        // Reuses the object list of the incoming task so the identification frame targets the same
        // terminal objects.
        termTaskInfo.setObjList(chTask.getObjList());
        Map<String, String> mapInfo = new HashMap<>();
        boolean result = getSendResult(termTaskInfo, mapInfo);
        if (result) {
            String realNote = "FF000007";
            // The reply value under this code holds the raw hex data. If it is missing, the method
            // returns false even though the send succeeded.
            String retDataStr = mapInfo.get(realNote);
            log.debug("收到农排电表安全认证的内容如下[{}]", retDataStr);
            if (retDataStr == null) {
                log.error("农排电表安全认证返回数据为空");
                return false;
            }
            byte[] retData = HexDump.hexStringToByteArray(retDataStr);
            // Needs 12 bytes: 4 for random2 followed by 8 for the ESAM serial. Any bytes beyond
            // that are ignored.
            if (retData == null || retData.length < 12) {
                log.error("农排电表安全认证返回数据长度有误[{}]", retDataStr);
                return false;
            }

            //随机数
            byte[] random2 = new byte[4];
            System.arraycopy(retData, 0, random2, 0, 4);
            String random2Str = HexDump.toHexRString(random2).toString();
            // These keys, the code plus "001" or "002", are exactly what run reads back.
            resultInfo.put(realNote + "001", random2Str);

            //esam序列号
            byte[] esamSn = new byte[8];
            System.arraycopy(retData, 4, esamSn, 0, 8);
            String esamSnStr = HexDump.toHexRString(esamSn).toString();
            resultInfo.put(realNote + "002", esamSnStr);
        }
        return result;
    }

    /**
     * Submits the task, then waits on a per-task queue in the shared response map for a Response.
     * It flattens the response items and database data codes into resultInfo.
     */
    private boolean getSendResult(TermTaskInfo task, Map<String, String> resultInfo) {
        TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
        TaskInfo taskInfo = new TaskInfo();
        TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);
        // The task type is set after ImageTask has already filled termTaskInfo.
        termTaskInfo.setTaskType((short) 6);
        // The queue is registered under the task id that ImageTask wrote into termTaskInfo. The
        // response side is expected to put the reply into this queue.
        shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<>());

        if (chRet.getErrMsg() == null) {
            //前置任务生成成功
            log.debug("农排终端资产号:[{}]任务生产ID:[{}]", task.getTmnlAssetNo(), chRet.getTaskId());
            ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
        } else {
            //前置任务生成失败
            log.error("农排终端资产号:[{}]任务生产失败:[{}]", task.getTmnlAssetNo(), chRet.getErrMsg());
        }

        try {
            // Waits at most 120 seconds. A timeout returns null and leads to the cleanup and false
            // result below.
            Response response = (Response) ((BlockingQueue) shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId())).poll(120, TimeUnit.SECONDS);
            if (response != null) {
                List<ResponseItem> responseItems = response.getResponseItems();
                for (int i = 0; i < responseItems.size(); i++) {
                    // If a code appears more than once, the later entry overwrites the earlier
                    // one. Data code values from the loop below also go through String.valueOf, so
                    // a null value becomes the text "null".
                    resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
                }
                List<DbData> dbDataItems = response.getDbDatas();
                for (int i = 0; i < dbDataItems.size(); i++) {
                    ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
                    for (int j = 0; j < dataCodes.size(); j++) {
                        resultInfo.put(dataCodes.get(j).getName(), String.valueOf((Object) dataCodes.get(j).getValue()));
                    }
                }
                //删除信息
                shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
                return true;
            }
        } catch (Exception e) {
            log.error("", e);
        }
        // Reached on timeout or on any exception. The queue entry is removed so the map does not
        // keep it, and false is returned.
        shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
        return false;
    }

    /**
     * Sends a failure response for the terminal task over the event bus. The note carries the
     * reason text.
     */
    private void makeResponse(long taskId, String tmnlAssetNo, short funCode, String note) {
        TerminalObject termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
        // If the terminal is not in memory, its parameters are loaded once and the lookup is
        // repeated. If it is still missing, nothing is sent.
        if (termObj == null) {
            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
        }
        termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
        if (termObj == null) {
            log.error("终端资产号[{}]在加载完档案后仍然为空", tmnlAssetNo);
            return;
        }
        Response resp = new Response();
        resp.setTaskId(taskId);
        resp.setTerminalAddr(termObj.getTerminalAllAddr());
        resp.setFuncCode(funCode);
        resp.setTmnlAssetNo(tmnlAssetNo);
        // Status 3 is used for every response built here, since this method is only called on
        // failure paths.
        resp.setTaskStatus((short) 3);
        resp.setNote(note);
        log.debug("准备发送到总线的响应Response为[{}]", resp.toString());
        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resp);
        // The Response travels as the result object of a TaskResultObject of type 2, with no raw
        // message buffer attached.
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(taskId);
        EventSource es = null;
        es = new EventSource(EventType.MSG_RESPONSE);
        es.setAttribute("object", resultObj);
        // Listeners registered for MSG_RESPONSE receive the result object through the "object"
        // attribute.
        EventLsnrManager.onEvent(es);
    }
}
