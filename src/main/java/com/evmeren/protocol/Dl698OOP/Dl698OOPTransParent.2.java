package com.evmeren.protocol.Dl698OOP;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SmartMeterOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.apdu.SecurityRequest;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.COMDCB;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Builds transparent-proxy task results for the object-oriented DL/T 698 protocol:
// turns a meter request task into an outgoing proxy frame, optionally wrapping it in
// a security layer, and falls back to failure results when any step cannot be built.
public class Dl698OOPTransParent {

    private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);

    /**
     * buildMeterReqTask ： 组装面向对象电表命令任务 。
     *
     * @param taskObj    任务命令队列中的任务对象
     * @param isSecurity 安全认证标识
     * @return ArrayList[TaskResultObject], 每一大项任务返回一个对象
     */
    public ArrayList<TaskResultObject> buildMeterReqTask(TaskQueueObject taskObj, boolean isSecurity) {
        try {
            String terminalAddr = taskObj.getTermTask().getTerminalAddr();
            ArrayList<TaskResultObject> retObjList = null;
            TaskResultObject resultObj = null;                 //每一大项任务的抄表结果
            TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            if (tmpTermObj == null) {
                return assFailTaskResultObject(taskObj, retObjList, null, "终端对象为空", true, true);
            }

            taskObj.setStartTime(System.currentTimeMillis());  //当前绝对来源时间
            byte[] innerBuff = null;
            long taskId = taskObj.getTermTask().getTaskId();
            TaskInfo taskInfo = null;
            try {
                //获取前置任务信息
                taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
                if (taskInfo == null) {
                    return null;
                }
                log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());
            } catch (Exception ex) {
                log.error("", ex);
            }

            //取终端任务队列的队首任务
            ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
            TaskQueueObject o = queue.peek();
            //只处理透传组帧步骤
            int step = taskObj.getStep();
            switch (step) {
                case 0x2C: //44
                    break;
                default:
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传任务Step错误", true, true);
            }
            Dl698Object innerObj = null;
            List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
            if (meterInfos.size() <= 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "MeterInfos列表空", true, true);
            }
            String meterAddr = meterInfos.get(0).getMeterAddr();
            if (meterAddr == null) {
                return assFailTaskResultObject(taskObj, retObjList, null, "电表地址空", true, true);
            }

            MeterInfo meterInfo = meterInfos.get(0);
            // 面向对象电表抄表GetRequest
            if (meterInfo.getCmdType() == 0x0A) {
                String note = meterInfo.getNote();
                if (note.length() < 12) {
                    log.error("面向对象电表GetRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表GetRequest信息错误, note:" + note, true, true);
                }
                try {
                    innerObj = buildGetRequestTask(meterInfo, note);
                } catch (Exception e) {
                    log.error("组装面向对象GetRequest明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象GetRequest明文错误" + note, true, true);
                }
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象GetRequest明文为空" + note, true, true);
                }
                // 面向对象电表费控命令
            } else if (meterInfo.getCmdType() == 0x00) {
                String note = meterInfo.getNote();
                if (note.length() != 2 && note.indexOf(":") != 2) {
                    log.error("面向对象电表费控命令信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表费控命令信息错误, note:" + note, true, true);
                }
                try {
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
                if (note.length() < 12) {
                    log.error("面向对象电表SetRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表SetRequest信息错误, note:" + note, true, true);
                }
                try {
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
                if (note.length() < 12) {
                    log.error("面向对象电表ActionRequest信息错误, note:[{}]", note);
                    return assFailTaskResultObject(taskObj, retObjList, null, "面向对象电表ActionRequest信息错误, note:" + note, true, true);
                }
                try {
                    innerObj = buildActionRequestTask(meterInfo, note, tmpTermObj);
                } catch (Exception e) {
                    log.error("组装面向对象ActionRequest明文错误", e);
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象ActionRequest明文错误" + note, true, true);
                }
                if (innerObj == null) {
                    return assFailTaskResultObject(taskObj, retObjList, null, "组装面向对象ActionRequest明文为空" + note, true, true);
                }
            }
            APDU apdu = (APDU) innerObj.getApdu();
            byte[] sendBuff = apdu.build(); //明文APDU
            if (sendBuff != null && sendBuff.length > 0) {
                log.debug("面向对象透传明文APDU: [{}]", ConvertUtils.bytes2hex(sendBuff));
            }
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
                if (new SmartMeterOOP().getCipherData(optMode, taskType, terminalAddr, sendBuff) != 0) {
                    log.debug("MeterAddr = [{}]<安全传输加密> ERROR", meterAddr);
                    //加密失败，返回身份认证错误
                    ResponseItem responseItem = new ResponseItem();
                    responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
                    return assFailTaskResultObject(taskObj, null, responseItem, "身份认证失败-GetSessionData" + ErrorCode.B_RuntimeErr, true, true);
                }
                encryptBuff = tmpTermObj.getSmOOPData().getData();
                if (encryptBuff == null || encryptBuff.length() <= 0) {
                    return assFailTaskResultObject(taskObj, null,null, "从SMOOPData获取Data失败" + ErrorCode.B_RuntimeErr, true, true);
                }
                Data_OctetString apduOct = new Data_OctetString(encryptBuff);

                long sidDec = Long.parseLong(tmpTermObj.getSmOOPData().getSID(), 16);
                SID sid = new SID(sidDec, tmpTermObj.getSmOOPData().getAttachData());
                MAC mac = new MAC(tmpTermObj.getSmOOPData().getMAC());
                SID_MAC sidMac = new SID_MAC(sid, mac);
                SecurityRequest sRequest = new SecurityRequest(choiceSec, apduOct, 0, sidMac);
                ControlField controlFieldd = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(),
                        E_FuncCode.USERDATA.getFuncCode());
                AF aff = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
                APDU aApdu = new APDU(SecurityRequest.getApduTag(), sRequest);
                Dl698Object innerSecBuff = new Dl698Object(controlFieldd, aff, aApdu);
                innerBuff = innerSecBuff.build();
            } else {
                innerBuff = innerObj.build();
            }
            if (innerBuff == null || innerBuff.length < 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "组件面向对象透传内部报文为空", true, true);
            }
            short seqNum = 0;
            seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
            ProxyRequest request = null;
            PIID piid = new PIID(0, seqNum);
            OAD oad = null;
            int bandRate = 0;
            int reportoverTime = 0;
            int byteoverTime = 0;
            Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
            //只取第一个测量点的参数
            for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
                Map<Short, List<Item>> fnMap = pointEntry.getValue();
                for (Map.Entry<Short, List<Item>> fnEntry : fnMap.entrySet()) {
                    List<Item> itemLst = fnEntry.getValue();
                    for (Item item : itemLst) {
                        //获取转发端口
                        if (item.getCode().equals("241001001")) {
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
                    retObjList = new ArrayList<>();
                }
                break;
            }
            if (oad == null || bandRate < 0) {
                return assFailTaskResultObject(taskObj, retObjList, null, "面向对象透传获取转发端口信息或波特率失败", true, true);
            }
            COMDCB comdcb = new COMDCB(bandRate, 2, 8, 1, 0);
            Data_LongUnsigned reportOverTime = new Data_LongUnsigned(reportoverTime);
            Data_LongUnsigned byteOverTime = new Data_LongUnsigned(byteoverTime);
            Data_OctetString transReport = new Data_OctetString(ConvertUtils.bytes2hex(innerBuff));
            ProxyTransCommandRequest proxyTransCommandReq = new ProxyTransCommandRequest(piid, oad,
                    comdcb, reportOverTime, byteOverTime, transReport);
            request = new ProxyRequest(ProxyTransCommandRequest.getChoice(), proxyTransCommandReq);
            ControlField controlField = new ControlField(E_DIR.DOWN.getDir(),
                    E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
            AF af = new AF(0, terminalAddr, ShareGlobalObj.getInstance().getMasterNo());
            APDU realapdu = new APDU(ProxyRequest.getApduTag(), request);
            Dl698Object exResult = new Dl698Object(controlField, af, realapdu);
            sendBuff = exResult.build();
            resultObj = new TaskResultObject();
            resultObj.setFramePSEQ(seqNum);
            resultObj.setResultType(1);
            resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
            resultObj.setRetMsgLen(sendBuff.length);
            resultObj.setRetMsgBuf(sendBuff);
            resultObj.setOopObj(exResult);
            retObjList.add(resultObj);
            o.setStep(taskObj.getStep());
            return retObjList;
        } catch (Exception ex) {
            return assFailTaskResultObject(taskObj, null, null, "建立面向对象电表下发命令任务失败", true, true);
        }
    }
}
