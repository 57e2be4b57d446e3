/*
 * Runs a remote account-opening task for each meter in a terminal task. For each meter it asks the
 * encryption machine for identity-authentication data, sends that to the meter as a separate task
 * and waits for a random number and ESAM serial number. It then asks the encryption machine for
 * parameter ciphertext and rewrites the meter's note with it. Once the last meter is done, it
 * submits the original task to the front task lists. run drives prepareIdentifyMsg, which calls
 * getSendResult; that method meets the reply through a per-task queue in the shared ShareGlobalObj
 * response map. Any failure publishes a failed Response through makeResponse and ends the whole
 * run.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles exactly one TermTaskInfo and is meant to be executed once as a Runnable.
 */
public class RemoteAccountOpenProcess implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(RemoteAccountOpenProcess.class);
    /**
     * Fetched again at the start of run, so the encryptor in use is the one current when the task
     * runs, not the one present at construction.
     */
    private Encryptor encryptor = ShareGlobalObj.getInstance().getEncryptor();
    private TermTaskInfo chTask;
    /**
     * Fixed operator code placed as the first field of both the authentication note and the
     * rewritten parameter note.
     */
    private static final String OperatorCode = "12345678";
    private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();

    public RemoteAccountOpenProcess(TermTaskInfo chTask) {
        this.chTask = chTask;
    }


    @Override
    public void run() {
        // Refresh the shared encryptor before any meter is processed.
        encryptor = ShareGlobalObj.getInstance().getEncryptor();
        //1.对参数进行解析
        List<MeterInfo> meterInfos = chTask.getMeterInfos();
        int ret = 0;

        // Meters are processed strictly in order, and a failure on any meter returns from run.
        // Later meters are then skipped and the final task submission never happens.
        for (int i = 0; i < meterInfos.size(); i++) {
            MeterInfo meterInfo = meterInfos.get(i);
            log.debug("收到终端为[{}]电表为[{}]的远程开户的任务", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
            boolean sendResult = false;
            //2.调用加密机
            //2.1身份认证
            log.debug("准备身份认证,终端为[{}]电表为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
            StringBuffer rand1 = new StringBuffer();
            StringBuffer enData = new StringBuffer();
            // Dispersion factor: the meter address stretched to 16 characters with "0". It is
            // passed both to the encryption machine and, at the end of the authentication note, to
            // the meter.
            String InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 16);
            log.debug("终端为[{}]电表为[{}]的分散因子为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), InEsamIdStr);
            try {
                StringBuffer RandAndEndata = new StringBuffer();
                // A non-zero return is turned into an exception so it reaches the same failure
                // response as a thrown error.
                ret = encryptor.IdentityAuthentication(1, InEsamIdStr, RandAndEndata, "0");
                if (ret != 0)
                    throw new Exception("ret=" + ret);
                // The output is split by position: the first 16 characters are random number 1 and
                // everything after them is the ciphertext.
                rand1.append(RandAndEndata.substring(0, 16));
                enData.append(RandAndEndata.substring(16));
            } catch (Throwable e) {
                log.debug("调用加密机出错了,报错堆栈如下", e);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
                return;
            }
            if (ret == 0) {
                log.debug("身份认证调用加密机成功,终端为[{}]电表为[{}]的随机数为[{}];密文为[{}]",
                        new Object[]{chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), rand1.toString(), enData.toString()});
            } else {
                log.error("身份认证调用加密机失败,终端为[{}]电表为[{}]RET=[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), ret);
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
                return;
            }
            //3.身份认证下发
            Map<String, String> identifyInfo = new HashMap<String, String>();
            // Note format is code;operator:ciphertext:random1:factor. prepareIdentifyMsg sends it
            // as the note of a one-meter task and looks up the reply under the code before the
            // semicolon.
            String note = "FF000007;" + OperatorCode + ":" + enData.toString() + ":" + rand1.toString() + ":" + InEsamIdStr;
            sendResult = prepareIdentifyMsg(meterInfo.getMeterAddr(), meterInfo.getMeterID(), meterInfo.getBakString(), note, identifyInfo);
            String random2 = "";
            String esamSn = "";
            if (sendResult == true) {
                log.debug("终端为[{}]电表为[{}]收到身份认证返回", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                // These keys are the reply code with suffixes 001 and 002 added by
                // prepareIdentifyMsg.
                random2 = identifyInfo.get("FF000007001");
                esamSn = identifyInfo.get("FF000007002");
                log.debug("终端为[{}]电表为[{}]收到身份认证返回数据为:随机数2[{}],ESAM序列号为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), random2, esamSn);
            } else {
                log.error("身份认证下发失败,终端为[{}]电表为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证下发失败");
                return;
            }
            //4.调用加密机生成一类参数密文
            String tmp[] = meterInfo.getNote().split(";");
            // The incoming note must contain at least one ";" so that a second segment exists;
            // otherwise the task is answered as a bad note.
            if (tmp.length > 1) {
                // The -1 limit keeps trailing empty fields, so "a:b:c:d:" counts as 5 fields and
                // passes, while "a:b:c:d" has 4 and is rejected. Only field index 3, used as
                // consNo, is read.
                String para[] = tmp[1].split(":", -1);
                if (para.length != 5) {
                    log.error("终端为[{}]电表为[{}]传入的note有误", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                    makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "传入的note有误");
                    return;
                } else {
                    String buyAmount = "00000000";
                    String buyCnt = "00000000";
                    String mac1 = "00000000";
                    String consNo = para[3];
                    StringBuffer OutData = new StringBuffer();
                    try {
                        // The parameter update uses random number 2 from the meter reply together
                        // with the same dispersion factor, so it depends on the authentication
                        // round trip above.
                        ret = encryptor.NMeter_Formal_ParameterUpdate(1, random2, InEsamIdStr, "835A81250A", consNo, OutData);
                    } catch (Throwable e) {
                        log.debug("调用加密机出错了,报错堆栈如下", e);
                        makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "一类参数调用加密机失败");
                        return;
                    }
                    if (ret == 0) {
                        log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                    } else {
                        log.error("一类参数调用加密机失败,终端为[{}]电表为[{}]RET为[{}]", 
                        		new Object[] { chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), ret});
                        makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "一类参数调用加密机失败");
                        return;
                    }
                    // The output is split from the end: the last 8 characters are MAC2 and
                    // everything before them is the encrypted data.
                    String encData = OutData.substring(0, OutData.length() - 8);
                    String mac2 = OutData.substring(OutData.length() - 8);

                    log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]的加密数据为[{}];MAC2为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), encData, mac2);
                    meterInfo.setCmdType(3);
                    // The meter's note is replaced in place with zero-filled amount, count and
                    // MAC1 fields plus the new ciphertext and MAC2. The final submission below
                    // images chTask, which carries these meters.
                    meterInfo.setNote("FF010107;" + OperatorCode + ":" + buyAmount + ":" + buyCnt + ":" + mac1 + ":" + encData + ":" + mac2);


                    // Only the last meter submits, so chTask is imaged once with every meter's
                    // rewritten note. With 3 meters, i = 0 and 1 continue and i = 2 submits.
                    if (i < meterInfos.size() - 1)
                        continue;
                    TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
                    TaskInfo taskInfo = new TaskInfo();
                    TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask()
                            .ImageTask(chTask, termTaskInfo, taskInfo);
                    // A failed submission is only logged; no failure Response is sent for it.
                    if (chRet.getErrMsg() == null) {
                        log.debug("农排终端资产号:[{}]任务生产ID:[{}]", chTask.getTmnlAssetNo(), chRet.getTaskId());
                        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
                        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
                    } else {
                        log.error("农排终端资产号:[{}]任务生产失败:[{}]", chTask.getTmnlAssetNo(), chRet.getErrMsg());
                    }
                }
            } else {
                log.error("终端为[{}]电表为[{}]传入的note有误", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "传入的note有误");
                return;
            }
        }
    }

    /**
     * Sends the identity-authentication note as its own task and, on success, decodes the reply
     * into resultInfo. It returns false when the send fails, when no reply code is present, or
     * when the reply holds fewer than 12 bytes.
     */
    private boolean prepareIdentifyMsg(String meterAddr, Long meterId, String bakString, String note, Map<String, String> resultInfo) {
        TermTaskInfo termTaskInfo = new TermTaskInfo();
        termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());
        long taskId = 0;
        // The new task id is the shared task id with a leading 1, so a shared id of 42 becomes
        // 142.
        taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
        termTaskInfo.setKey(taskId);
        termTaskInfo.setFuncCode((short) 0x0010);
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
        // Reuses chTask's object list so the sub-task is routed like the parent task.
        termTaskInfo.setObjList(chTask.getObjList());
        Map<String, String> mapInfo = new HashMap<String, String>();
        // Blocks for up to 120 seconds inside getSendResult.
        boolean result = getSendResult(termTaskInfo, mapInfo);
        if (result) {
            String realNote = "FF000007";
            String retDataStr = mapInfo.get(realNote);
            log.debug("收到农排电表安全认证的内容如下[{}]", retDataStr);
            if (retDataStr == null) {
                return false;
            }
            byte[] retData = HexDump.hexStringToByteArray(retDataStr);
            // Needs 4 bytes for random number 2 and 8 for the ESAM serial number, so 12 in all;
            // extra bytes are ignored.
            if (retData.length < 12) {
                return false;
            }
            byte[] random2 = new byte[4];
            System.arraycopy(retData, 0, random2, 0, 4);
            String random2Str = HexDump.toHexRString(random2).toString();
            resultInfo.put(realNote + "001", random2Str);

            byte[] esamSn = new byte[8];
            // Bytes 4 to 11 are the ESAM serial number; both values are rendered with
            // HexDump.toHexRString before being stored.
            System.arraycopy(retData, 4, esamSn, 0, 8);
            String esamSnStr = HexDump.toHexRString(esamSn).toString();
            resultInfo.put(realNote + "002", esamSnStr);
        }
        return result;
    }

    /**
     * Submits a task, then waits for its reply on a queue in the shared response map. All response
     * item codes and database data names are copied into resultInfo, and true is returned only
     * when a reply arrived.
     */
    private boolean getSendResult(TermTaskInfo task, Map<String, String> resultInfo) {
        TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
        TaskInfo taskInfo = new TaskInfo();
        TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask()
                .ImageTask(task, termTaskInfo, taskInfo);
        // The task type is set on the local copy after ImageTask has filled it, before it is
        // appended to the front lists.
        termTaskInfo.setTaskType((short) 0x0006);
        // The queue is registered before the task is appended, so a reply produced for this task
        // id finds its queue ready.
        shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<Response>());
        // Even when task production fails, the code still falls through to the wait below, which
        // then usually times out after 120 seconds.
        if (chRet.getErrMsg() == null) {
            log.debug("农排终端资产号:[{}]任务生产ID:[{}]", task.getTmnlAssetNo(), chRet.getTaskId());
            ShareGlobalObj.getInstance().appendFrontTaskInfo(
                    termTaskInfo.getTaskId(), taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
        } else {
            log.error("农排终端资产号:[{}]任务生产失败:[{}]", task.getTmnlAssetNo(), chRet.getErrMsg());
        }
        try {
            // poll returns null after 120 seconds with no reply, which is treated as a failed
            // send.
            Response response = shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId()).poll(120, TimeUnit.SECONDS);
            if (response == null) {
                shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
                return false;
            } else {
                try {
                    // Response items and database data are read in separate try blocks, so a
                    // missing or broken list in one does not stop the other from being copied.
                    List<ResponseItem> responseItems = response.getResponseItems();
                    for (int i = 0; i < responseItems.size(); i++) {
                        log.debug("TASKID:[{}]取到ResponseItems", termTaskInfo.getTaskId());
                        resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
                    }
                } catch (Exception e) {
                    log.error("TASKID:[{}]中无ResponseItems", termTaskInfo.getTaskId());
                }
                try {
                    List<DbData> dbDataItems = response.getDbDatas();
                    for (int i = 0; i < dbDataItems.size(); i++) {
                        ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
                        for (int j = 0; j < dataCodes.size(); j++) {
                            log.debug("TASKID:[{}]取到DbDatas", termTaskInfo.getTaskId());
                            // Database data entries are written after the response items, so a
                            // name equal to an item code overwrites that item's value.
                            resultInfo.put(dataCodes.get(j).getName(), dataCodes.get(j).getValue() + "");
                        }
                    }
                } catch (Exception e) {
                    log.error("TASKID:[{}]中无DbDatas", termTaskInfo.getTaskId());
                }
                // The queue is removed on both the timeout and the reply paths, so the map does
                // not keep entries for finished tasks.
                shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
                return true;
            }
        } catch (Exception e) {
            log.error("", e);
        }

        return false;
    }

    /**
     * Publishes a failed-task Response that carries the reason text for the original task. If the
     * terminal cannot be found even after reloading its parameters, nothing is published.
     */
    private void makeResponse(long taskId, String tmnlAssetNo, short funCode, String note) {
        TerminalObject termObj = this.shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);

        // When the terminal is not cached, its parameters are loaded and then looked up a second
        // time.
        if (termObj == null) {
            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
        }
        termObj = this.shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
        if (termObj == null) {
            log.error("终端资产号[{}]在加载完档案后仍然为空", tmnlAssetNo);
            return;
        }
        Response resp = new Response();
        resp.setTaskId(taskId);
        resp.setTerminalAddr(termObj.getTerminalAllAddr());
        resp.setFuncCode(funCode);
        resp.setTmnlAssetNo(tmnlAssetNo);
        // Every response built here uses status 3, together with the reason passed in as note.
        resp.setTaskStatus((short) 3);
        resp.setNote(note);
        log.debug("准备发送到总线的响应Response为[{}]", resp.toString());

        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resp);
        // Result type 2 with an empty message buffer: the Response object itself is the payload.
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(taskId);
        EventSource es = null;

        es = new EventSource(EventType.MSG_RESPONSE);

        es.setAttribute("object", resultObj);
        // The result object is delivered by firing a MSG_RESPONSE event through EventLsnrManager.
        EventLsnrManager.onEvent(es);
    }
}
