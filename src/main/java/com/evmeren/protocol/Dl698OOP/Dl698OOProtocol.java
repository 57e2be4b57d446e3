/*
 * Turns queued terminal tasks into outgoing 698.45 frames and turns received frames back into
 * Response results. taskInterpret dispatches on the task source type. Downward tasks go through
 * downTaskInterpret, which may first run the security step machine kept in
 * TerminalObject.stVariable, then builds a frame per function code and may wrap it in a security
 * request. Upward frames go through packetInterpret, which parses the bytes, lets the security
 * step machine filter them, and routes them by APDU tag. timeOutProcess builds timeout responses
 * and advances per-terminal meter lists and break points. All per-terminal state comes from the
 * ShareGlobalObj singleton, so every method reads and changes the same TerminalObject for an
 * address.
 */
package com.evmeren.protocol.Dl698OOP;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.encrypt.SmartTerminalOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.GetResponse;
import com.evmeren.protocol.dl698oop.apdu.GetResponseNext;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.tmnl.pricectrl.PriceCtrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能电表规约解释类
 */
public class Dl698OOProtocol extends ProtocolBaseClass {

    private static final Logger log = LoggerFactory.getLogger(Dl698OOProtocol.class);

    /**
     * 前置共享数据类对象, 采用单例模式实现
     */
    private ShareGlobalObj shareGlobalObjVar;

    /**
     * Helpers created once per protocol instance. sendPacket builds downward frames, recvPacket
     * and convert decode upward APDUs, and smartTmnlOOP drives the encryption step machine and the
     * cipher calls.
     */
    Dl698OOPSendPacket sendPacket;
    Dl698OOPReceivePacket recvPacket;
    Dl698OOPConvert convert;
    SmartTerminalOOP smartTmnlOOP;

    public Dl698OOProtocol(){
        super();
        shareGlobalObjVar = ShareGlobalObj.getInstance();
        sendPacket = new Dl698OOPSendPacket();
        recvPacket = new Dl698OOPReceivePacket();
        convert = new Dl698OOPConvert();
        smartTmnlOOP = new SmartTerminalOOP();
    }

    /**
     * The lifecycle hooks only log; nothing is opened or released here.
     */
    @Override
    public void initial() {
        log.debug("【插件】Dl698.45规约初始化");
    }

    @Override
    public void quit() {
        log.debug("【插件】Dl698.45规约退出处理");
    }

    /**
     * Handles a task that got no answer in time. It resets the terminal's encryption state and
     * counts the timeout, then takes one of two paths. For function code 4103 with pending meters,
     * it reports the head meter as failed and drops it from the list. Otherwise it advances the
     * broken point and returns a resend response. It returns null when the terminal address is not
     * registered.
     */
    @Override
    public ArrayList<TaskResultObject> timeOutProcess(TaskQueueObject taskObj) {
        // 超时
        log.debug("【插件】Dl698.45规约超时处理,任务ID:[{}]",taskObj.getTermTask().getTaskId());
        ArrayList<TaskResultObject> retObjList = null;
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (to == null) {
            log.debug("TerminalObject=null,terminalAddr=[{}]", terminalAddr);
            return null;
        }
        // Clears the encryption state first, so a retry does not resume a half-finished security
        // step.
        to.stVariable.clearOOP();
        to.getTimeOutNum().incrementAndGet();
        try {
            List<MeterInfo> meterInfos = to.getMeterInfos();
            // Only this branch returns early. The meter version then decides how the next attempt
            // is stepped.
            if(meterInfos != null && meterInfos.size() > 0 && taskObj.getTermTask().getFuncCode() == 4103) {
                to.setSmOOPData(null);
                int ver = meterInfos.get(0).getVersion();
                // Version 698, or a version listed as an OOP meter, sets step -1.
                // downTaskInterpret treats step < 0 as eligible for the encryption path. 645-type
                // versions either ask for the meter number again (property sm.askMeterNo true) or
                // move to step 1 with asking off. Any other version leaves the step unchanged.
                if (ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(ver)) || ver == 698) {
                    taskObj.setStep(-1);
                } else if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(ver)) || ver == 64507 || ver == 64513) {
                    if(Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
                        to.setAskMeterNo(true);
                    } else {
                        taskObj.setStep(1);
                        to.setAskMeterNo(false);
                    }
                }
                Response resPara = new Response();
                resPara.setTaskId(taskObj.getTermTask().getTaskId());
                resPara.setTerminalAddr(terminalAddr);
                resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
                resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
                resPara.setTaskStatus((short) 3); //结束
                resPara.setErrorCode(ErrorCode.TimeOut);
                resPara.setNote(new StringBuilder("任务").append(taskObj.getTermTask().getTaskId()).append("超时返回").toString());
                log.debug(resPara.getNote());
                String meterId = null;
                MeterInfo meterInfo = null;
                if (meterInfos.size() > 0) {
                    meterInfo = meterInfos.get(0);
                    meterId = String.valueOf(meterInfo.getMeterID());
                }
                // The continue flag is decided before the head meter is removed. For example, 3
                // pending meters give continue=true, and 1 meter gives false.
                if (meterInfos.size() > 1) {
                    resPara.setContinue(true);
                } else {
                    resPara.setContinue(false);
                }

                // One failed item with pn 0 and fn 1 carries the head meter's ID and the no-answer
                // code.
                ResponseItem responseItems = new ResponseItem();
                responseItems.setValue(meterId);
                responseItems.setErrorCode((short) ErrorCode.NoAnswer.getId());
                responseItems.setStatus((short) 1); //失败
                responseItems.setPn((short) 0);
                responseItems.setFn((short) 1);
                List<ResponseItem> itemList = new ArrayList<ResponseItem>();
                itemList.add(responseItems);
                resPara.setResponseItems(itemList);
                new Dl698TransParent_13().removeMeterInfoForFail(meterInfos);
                //抄645表失败时
                if (meterInfos.size() > 0) {
                    // Drops the timed-out head meter and stores the shorter list, so the next task
                    // targets the following meter. For example, 3 meters leave 2, and the log then
                    // shows the new head address.
                    MeterInfo tmpMeterInfo = meterInfos.remove(0);
                    to.setMeterInfos(meterInfos);
                    int size = meterInfos.size();
                    log.debug("超时移出电表:[{}] 剩:[{}] 个", tmpMeterInfo.getMeterAddr(), size);
                    if (size > 0) {
                        log.debug("地址:[{}]", meterInfos.get(0).getMeterAddr());
                    }
                }

                TaskResultObject resultObj = new TaskResultObject();
                resultObj.setResultParaObj(resPara);
                resultObj.setResultType(2);
                resultObj.setRetMsgLen(0);
                resultObj.setRetMsgBuf(null);
                resultObj.setTaskID(taskObj.getTermTask().getTaskId());
                if (retObjList == null) {
                    retObjList = new ArrayList<TaskResultObject>();
                }
                retObjList.add(resultObj);
                // Each Response result is marked as a call with PSEQ 1. Firfin is chosen from the
                // list as re-read after the removal.
                if (retObjList != null && retObjList.size() > 0) {
                    for (TaskResultObject ro : retObjList) {
                        if (ro.getResultType() == 2 && ro.getResultParaObj() instanceof Response) {
                            ro.setCall(true);
                            ro.setFramePSEQ((short) 1);
                            //抄645表失败时
                            meterInfos = to.getMeterInfos();
                            if (meterInfos.size() > 0) {
                                ro.setFirfin((byte) 0xAA); //返回后，按发送前1秒
                            } else {
                                ro.setFirfin((byte) 0xBB); //返回后，按发送前1秒+重传
                            }
                            log.debug("ro.getResultParaObj() addr : [{}]", ((Response) ro.getResultParaObj()).getTerminalAddr());
                        }
                    }
                    return retObjList;
                }
                return retObjList;
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // Generic path. The broken point moves up by one, and continuation is allowed only when
        // the task step is positive and the broken point is still below the number of file
        // sections. For example, step 2, broken point 3 and 5 sections give continue=true. With no
        // file item or no sections, continuation stays false.
        to.setBrokenPoint(to.getBrokenPoint()+1);
        boolean isContinue = false;
        if(to.getFileItem()!=null && to.getFileItem().getSections() != null){
            isContinue = taskObj.getStep()>0 && to.getBrokenPoint()<to.getFileItem().getSections().size();
        }
        Response resPara = new Response();
        resPara.setTaskId(taskObj.getTermTask().getTaskId());
        resPara.setTerminalAddr(terminalAddr);
        resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
        resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
        resPara.setTaskStatus((short) 4); //重发
        resPara.setErrorCode(ErrorCode.TimeOut);
        resPara.setNote("超时处理,重发,请继续等待返回");
        resPara.setContinue(true);
        if(!isContinue){
            resPara.setContinue(false);
        }
        resPara.setWaitCounter(0);
        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resPara);
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setCall(true);
        // Firfin is set to 0x33 only when continuation is off. Otherwise it keeps the
        // TaskResultObject's own value.
        if(!isContinue){
            resultObj.setFirfin((byte) 0x33); //返回
        }else if(!isContinue){
            resultObj.setFirfin((byte) 0x11); //按发送前20秒
        }
        resultObj.setTaskID(taskObj.getTermTask().getTaskId());
        if (retObjList == null) {
            retObjList = new ArrayList<TaskResultObject>();
        }
        retObjList.add(resultObj);
        return retObjList;
    }

    /**
     * Entry point that dispatches on task source type: 0 is a downward task to encode, 1 is a
     * received frame to decode, and any other value yields null. Every returned result gets the
     * task's type copied in. Results of type 1 (frames to send) copy their PSEQ back onto the
     * task. Exceptions are logged and give null.
     */
    @Override
    public ArrayList<TaskResultObject> taskInterpret(TaskQueueObject taskObj) {
        //任务解释
        ArrayList<TaskResultObject> retObjList = null;
        try {
            if (taskObj == null) {
                return retObjList;
            }
            TaskResultObject taskResultObject = null;
            if (taskObj.getTaskSrcType() == 0) {
                //下行
                retObjList = downTaskInterpret(taskObj);
                if (retObjList != null) {
                    //01-覆盖任务类型
                    for (int k = 0; k < retObjList.size(); k++) {
                        taskResultObject = (TaskResultObject) retObjList.get(k);
                        taskResultObject.setTaskType(taskObj.getTermTask().getTaskType());
                        if (taskResultObject.getResultType() == 1) {
                            taskObj.setFramePSEQ((byte) taskResultObject.getFramePSEQ());
                            taskObj.setStartTime(System.currentTimeMillis());
                            // For 4103 downward frames, the timeout is overwritten with the global
                            // front overtime ratio setting.
                            if(taskObj.getTermTask().getFuncCode() == 4103){
                                taskObj.setTimeOutTime(ShareGlobalObj.getInstance().getRatioFrontOvertime());
                            }
                        }
                    }
                } else {
                    return retObjList;
                }
            } else if (taskObj.getTaskSrcType() == 1) {
                //上行
                retObjList = packetInterpret(taskObj);
                // The first result's Response is also offered to the queue registered under its
                // task ID in the shared response map. offer never blocks, and nothing is queued
                // when no queue is registered.
                Response resPara = new Response();
                //接收队列
                if (retObjList != null && retObjList.size() > 0) {
                    resPara = (Response) retObjList.get(0).getResultParaObj();
                    if (resPara != null) {
                        BlockingQueue<Response> queueResponse = (BlockingQueue<Response>) shareGlobalObjVar.getResponseMap().get(resPara.getTaskId());
                        if (queueResponse != null) {
                            queueResponse.offer(resPara);
                        }
                    }
                }
                if (retObjList != null) {
                    //01-覆盖任务类型
                    for (int k = 0; k < retObjList.size(); k++) {
                        taskResultObject = (TaskResultObject) retObjList.get(k);
                        taskResultObject.setTaskType(taskObj.getTermTask().getTaskType());
                        // Unlike the downward branch, start time and timeout are not touched for
                        // received frames.
                        if (taskResultObject.getResultType() == 1) {
                            taskObj.setFramePSEQ((byte) taskResultObject.getFramePSEQ());
                        }
                    }
                } else {
                    return retObjList;
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
        return retObjList;
    }

    /**
     * Builds the downward frames for a task, and the order of steps matters. First the encryption
     * type is decided and stored, and stale encryption state is cleared for plain tasks. Then an
     * encryption step may return its own frames early. Only after that is the plain frame built
     * per function code, and it may finally be wrapped in a security request. The terminal address
     * must be registered, because tmpTermObj is used directly.
     */
    @Override
    public ArrayList<TaskResultObject> downTaskInterpret(TaskQueueObject taskObj) {
        ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
        int funcCode = taskObj.getTermTask().getFuncCode();
        TerminalObject tmpTermObj = (TerminalObject) shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        // The AFN type is the low byte of the function code. For example, 4103 % 256 = 7 and 20480
        // % 256 = 0.
        taskObj.setTaskAfnType((byte) (funcCode % 256));
        log.debug("--Dl698OOProtocol任务命令解析.处理-----TaskID=[{}]--FuncCode=[{}]--TaskStep=[{}]",taskObj.getTermTask().getTaskId(),funcCode,taskObj.getStep());

        /** 进行安全传输处理 */
        /** 判断是否是加密任务         */
        int encryptedType = smartTmnlOOP.getEncryptedTaskType(taskObj);
        // Stored on the terminal so that the checks below and the upward path see the same type.
        tmpTermObj.stVariable.setEncryptedType(encryptedType);
        log.debug("TaskID=[{}]判断加密类型(0.明文;1.明文+SID_MAC;2.明文+RN;3.密文+SID;4.密文+SID_MAC):[{}]",taskObj.getTermTask().getTaskId(),tmpTermObj.stVariable.getEncryptedType());

        //处于加密流程中，但任务为普通任务，重置异常加密状态
        if (tmpTermObj.stVariable.getEncryptedType() == 0 && tmpTermObj.stVariable.getStStep() != STPublicConstant.NOT_USED) {
            log.debug("TaskID=[{}],明文任务但处在加密流程中,clearOOP重置异常加密状态",taskObj.getTermTask().getTaskId());
            tmpTermObj.stVariable.clearOOP();
        }
        log.debug("TaskID=[{}]加密配置:[{}]",taskObj.getTermTask().getTaskId(), tmpTermObj.stVariable.getStStep().getDesc());
        /** 加密任务 */
        if (taskObj.getStep() < 0 && encryptedType != 0) {
            // Frames produced by buildSmartTmnlTaskOOP are sent as they are. Otherwise the current
            // step decides: the early negotiation steps return an encrypted setup task, key
            // negotiation sends a connect request with argument 3, and the SID_MAC step clears the
            // ask-password flag and falls through to normal frame building.
            if(smartTmnlOOP.buildSmartTmnlTaskOOP(taskObj, tmpTermObj, retObjList)){
                if(retObjList.size() > 0){
                    return retObjList;
                }

                switch (tmpTermObj.stVariable.getStStep()) {
                    case START_USED:                    //启动加密流程
                    case QUERY_TMNL_PW_INFO_OOP:        //查询口令信息
                    case GET_SEA_CERTIFICATE_OOP:       //获取测试证书
                    case GET_TMNL_CERTIFICATE_OOP:      //获取终端证书
                        return smartTmnlOOP.buildEncryptTask(taskObj);

                    case INIT_APP_CONNECTION_OOP:       //密钥协商
                        return sendPacket.sendConnectRequest(taskObj, 3);

                    case ENCRYPT_DATA_SIDMAC_OOP:       //单参数，明文+SID_MAC
                        tmpTermObj.setAskNeedPwdOOP(false);
                        break;
                    default:
                        log.debug("加密流程错误: [{}]", tmpTermObj.stVariable.getStStep());
                }
            }
        }
        // 按功能码生成下行报文
        switch (funcCode) {
            case 4:
                retObjList = sendPacket.sendSetData(taskObj);
                break;
            case 10:
                retObjList = sendPacket.sendGetData(taskObj);
                break;
            case 12:
                retObjList = sendPacket.sendGetRecordData(taskObj, 12);
                break;
            case 13:
                retObjList = sendPacket.sendGetRecordData(taskObj, 13);
                break;
            case 14:
                retObjList = sendPacket.sendGetEventData(taskObj);
                break;
            case 30:
                retObjList = sendPacket.sendActionData(taskObj);
                break;
            case 4097:
                retObjList = sendPacket.sendProxyGetList(taskObj);
                break;
            case 4101:
                retObjList = sendPacket.sendProxyActionList(taskObj);
                break;
            case 4103:
                retObjList = sendPacket.sendProxyTransCommand(taskObj);
                break;
            case 8216:
                retObjList = new PriceCtrl().getMeterESAM(taskObj);
                break;
            case 8472:
                retObjList = new PriceCtrl().getMeterConnect(taskObj);
                break;
            case 8728:
                retObjList = new PriceCtrl().downMeterPrice(taskObj);
                break;
            case 20480:
            case 20482:
            case 20483:
            case 20485:
                retObjList = sendPacket.sendGetRecordData(taskObj, funcCode);
                break;
            default:
                log.error("没有定义的funcCode=[{}]", funcCode);
                break;
        }
        // A result of type 2 is a finished response rather than a frame to send, so it goes back
        // without any security wrapping.
        if (retObjList.size() > 0 && retObjList.get(0).getResultType() == 2) {
            return retObjList;
        }
        if(tmpTermObj.getOOPVersion()!=null) {
			log.debug("安全传输测试:[{}][{}][{}][{}][{}][{}][{}]",
					tmpTermObj.getOOPVersion(),
					tmpTermObj.getNeedPwdOOP(),
					tmpTermObj.stVariable.getStStep(),
					tmpTermObj.stVariable.isUsed(),
					taskObj.getTermTask().getFuncCode(),
					tmpTermObj.stVariable.getIsOpenEncrypte(),
					retObjList.get(0).getOopObj().getEncryptFlow());
		}
        // Wrapping happens only when the terminal is an OOP version that needs a password,
        // encryption is open (value 1), the step machine is in use, and the current step is
        // ENCRYPT_DATA_SIDMAC_OOP. Only codes 4103, 4, 10, 14 and 30 are wrapped. All other codes
        // return their plain frames.
        if(tmpTermObj.getOOPVersion()!=null && tmpTermObj.getOOPVersion()==true && (tmpTermObj.getNeedPwdOOP() == true) && (tmpTermObj.stVariable.getIsOpenEncrypte() == 1) && (tmpTermObj.stVariable.isUsed())
               &&(tmpTermObj.stVariable.getStStep() == STPublicConstant.ENCRYPT_DATA_SIDMAC_OOP)){

            if(taskObj.getTermTask().getFuncCode() == 4103){
                // getCipherData works on the serialized APDU of the first frame. The returned
                // security request replaces the whole list, and a non-zero cipher result gives
                // null.
                int ret = smartTmnlOOP.getCipherData(1, terminalAddr, retObjList.get(0).getOopObj().getApdu().build());
                if(ret == 0){
                    return sendPacket.sendSecurityRequest(taskObj,retObjList.get(0).getOopObj().getApdu(),(short)0,(short)0);
                }else{
                    return null;
                }
            }else if(taskObj.getTermTask().getFuncCode() == 4 || taskObj.getTermTask().getFuncCode() == 10 || taskObj.getTermTask().getFuncCode() == 14 || taskObj.getTermTask().getFuncCode() == 30){

                // 按加密流程选择安全传输方式
                if (Arrays.equals(retObjList.get(0).getOopObj().getEncryptFlow(), new int[]{1,0})) {
                    int ret = smartTmnlOOP.getCipherData(1, terminalAddr, retObjList.get(0).getOopObj().getApdu().build());
                    if(ret == 0){
                        return sendPacket.sendSecurityRequest(taskObj,retObjList.get(0).getOopObj().getApdu(),(short)0,(short)0);
                    }else{
                        return null;
                    }
                } else if (Arrays.equals(retObjList.get(0).getOopObj().getEncryptFlow(), new int[]{1,1})) {
                    int ret = smartTmnlOOP.getCipherData(1, terminalAddr, retObjList.get(0).getOopObj().getApdu().build());
                    if(ret == 0){
                        return sendPacket.sendSecurityRequest(taskObj,retObjList.get(0).getOopObj().getApdu(),(short)0,(short)1);
                    }else{
                        return null;
                    }
                } else if (Arrays.equals(retObjList.get(0).getOopObj().getEncryptFlow(), new int[]{2,3})) {
                    int ret = smartTmnlOOP.getCipherData(2, terminalAddr, retObjList.get(0).getOopObj().getApdu().build(), 8);
                    if(ret == 0){
                        return sendPacket.sendSecurityRequest(taskObj,retObjList.get(0).getOopObj().getApdu(),(short)1,(short)3);
                    }else{
                        return null;
                    }
                } else if (Arrays.equals(retObjList.get(0).getOopObj().getEncryptFlow(), new int[]{3,0})) {
                    int ret = smartTmnlOOP.getCipherData(3, terminalAddr, retObjList.get(0).getOopObj().getApdu().build());
                    if(ret == 0){
                        return sendPacket.sendSecurityRequest(taskObj,retObjList.get(0).getOopObj().getApdu(),(short)1,(short)0);
                    }else{
                        return null;
                    }
                }
            }
        }
        return retObjList;
    }

    /**
     * Decodes one received frame. The bytes are parsed into a Dl698Object and its real address is
     * swapped for the virtual one, and the security step machine may consume the frame first. The
     * APDU tag then routes security, connection, report and proxy frames to dedicated receivers.
     * Everything else becomes a finished Response, followed by a get-next request when the
     * terminal answered with a block that is not the last.
     */
    @Override
    public ArrayList<TaskResultObject> packetInterpret(TaskQueueObject taskObj) {
        //上行报文解析
        ArrayList<TaskResultObject> retObjList = null;
        TerminalObject tmpTermObj = (TerminalObject) shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
        TaskResultObject resultObj=null;
        byte[] packetBuff = (byte[]) taskObj.getTaskMessage();
        // These two are set only by a GetResponse choice 5 that is not the last block.
        int lastBlockSn = 1;
        boolean next = false;
        log.debug("上行FuncCode:[{}]",taskObj.getTermTask().getFuncCode());

        Dl698Object exResult = new Dl698Object(packetBuff, 0);
        ShareGlobalObj.getInstance().convertRealAddr2VirtualAddr(exResult, taskObj.getTermTask().getTerminalAddr());
        log.debug(exResult.toString());

        int apduTag = 0;
        // An upward frame with PRM set to server is a terminal-initiated report. Its task ID
        // becomes -1, so the results are not tied to a pending task.
        if (exResult.getControlField().getDir() == E_DIR.UP.getDir() && exResult.getControlField().getPrm() == E_PRM.SERVER.getPrm()) {
            //上报事件，置任务ID为-1
            taskObj.getTermTask().setTaskId(-1L);
        }
        if (exResult.getApdu() instanceof APDU) {
            apduTag = ((APDU) exResult.getApdu()).getApduTag();

            /** 进行加密计算SID_MAC、MAC、RDATA校验等 */
            log.debug("安全传输状态StStep[{}]",tmpTermObj.stVariable.getStStep());
            // During the negotiation steps or SID_MAC, encryptDataFilter decides the frame's fate.
            // -1 restores the saved OOP state and drops the frame. A positive value is a report
            // handled by receiveKeyNegotiation. Zero continues to the tag switch.
            switch (tmpTermObj.stVariable.getStStep()){
                case START_USED:                  //启动加密流程
                case QUERY_TMNL_PW_INFO_OOP: 	  //查询口令信息
                case GET_SEA_CERTIFICATE_OOP:     //获取测试证书
                case GET_TMNL_CERTIFICATE_OOP:    //获取终端证书
                case INIT_APP_CONNECTION_OOP:     //密钥协商
                case ENCRYPT_DATA_SIDMAC_OOP:     //单参数，明文+SID_MAC
                    short filterResult = smartTmnlOOP.encryptDataFilter(exResult, tmpTermObj.stVariable.getStStep());
                    log.debug("密钥数据过滤结果filterResult[{}]",filterResult);
                    if (filterResult == -1){
                        tmpTermObj.stVariable.restoreOOP();
                        return null;
                    } else if (filterResult > 0) { //大于零是上报
                        retObjList = recvPacket.receiveKeyNegotiation(taskObj, exResult, filterResult);
                        return retObjList;
                    }
                    break;
                // In GET_TESAMID_REPORT, only filter result 120 is acted on. The upward job saved
                // earlier is replayed through packetInterpret after the step is reset to NOT_USED,
                // so the recursive call reaches plain parsing instead of this case. Every other
                // result drops the frame.
                case GET_TESAMID_REPORT:
                    int tmp_filterResult = smartTmnlOOP.encryptDataFilter(exResult, tmpTermObj.stVariable.getStStep());
                    if (tmp_filterResult == 120){
                        // 终端明文上报后，重新解析之前保存的上行任务
                        TaskQueueObject tmp = tmpTermObj.stVariable.getPreviousUpJob();
                        if(tmp == null){
                            return null;
                        }
                        tmpTermObj.stVariable.setStStep(STPublicConstant.NOT_USED);   //重置称无加密状态，使之进入明文解析逻辑
                        return packetInterpret(tmp);
                    }
                    return null;
                default:
            }

            if(tmpTermObj.stVariable.getIsOpenEncrypte() == 0)  //非安全传输状态---关闭--跳到---ON状态
                smartTmnlOOP.changeStep(taskObj.getTermTask().getTerminalAddr());
        }

        //处理上报逻辑
        switch (apduTag) {
            case 16:
                return recvPacket.receiveSecurityRequest(taskObj,exResult);
            case 130:
                // A connection response stops processing only when it cannot be decoded. Otherwise
                // the frame still goes through the plain conversion below.
                Response resPara = recvPacket.receiveAppConnection(exResult);
                if (resPara == null)
                    return null;
                break;
            case 136:
                return recvPacket.receiveReportNotification(taskObj,exResult);
            case 137:
                // A proxy response for a 4103 task that has no items gets one synthesized item. It
                // is NakAnswer when the item list was null and there is no first DbData with data
                // codes, and OK otherwise. For example, an empty (non-null) item list with no
                // DbDatas gives OK, because the Nak check needs the list to be null. Tag 137 for
                // other codes falls through to plain conversion.
                if (taskObj.getTermTask().getFuncCode() == 4103) {
                    retObjList = recvPacket.receiveProxyTransCommandResponse(taskObj, exResult);
                    try{
                        if(retObjList == null || retObjList.isEmpty()
                                || retObjList.get(0) == null
                                || retObjList.get(0).getResultParaObj() == null){
                            return retObjList;
                        }
                        Response resParaTrans = (Response) retObjList.get(0).getResultParaObj();
                        if(resParaTrans.getResponseItems() == null || resParaTrans.getResponseItems().isEmpty()) {
                            List<ResponseItem> responseItems = new ArrayList<ResponseItem>();
                            ResponseItem responseItem = new ResponseItem();
                            if (resParaTrans.getResponseItems() == null && (resParaTrans.getDbDatas() == null || resParaTrans.getDbDatas().isEmpty() ||
                                    ((DbData) resParaTrans.getDbDatas().get(0)).getDataCodes() == null || ((DbData) resParaTrans.getDbDatas().get(0)).getDataCodes().isEmpty())) {
                                responseItem.setErrorCode((short) ErrorCode.NakAnswer.getId());
                            } else {
                                responseItem.setErrorCode((short) ErrorCode.OK.getId());
                            }
                            responseItems.add(responseItem);
                            resParaTrans.setResponseItems(responseItems);
                            retObjList.get(0).setResultParaObj(resParaTrans);
                        }
                    } catch (Exception e){
                        log.error("添加透抄responseItem出错!",e);
                    }

                    return retObjList;
                }
                break;
            case 144:
                return recvPacket.receiveSecurityResponse(taskObj, exResult);
            default:
                break;
        }
        log.debug("上行:非安全传输:[{}]",tmpTermObj.stVariable.getIsOpenEncrypte());
        // Plain path: the decoded Response gets the task's identifiers and, when a matching front
        // task is registered, its point functions.
        Response resPara = convert.convert(exResult);
        resPara.setTaskId(taskObj.getTermTask().getTaskId());
        resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
        resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
        resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
        TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
        if(taskInfo != null) {
            resPara.setPnFuncs(taskInfo.getPnFuncs());
        }
        resPara.setTaskStatus((short) 3); //结束
        if (exResult.getApdu() instanceof APDU) {
            APDU apudApdu = (APDU) exResult.getApdu();
            if (apudApdu.getComponent() instanceof GetResponse) {
                GetResponse getResponse = (GetResponse) apudApdu.getComponent();
                // Choice 5 is a block transfer. A block without the last flag sets continue and
                // keeps its block number for the get-next request. For example, block 2 not last
                // gives next=true and lastBlockSn=2.
                if (getResponse.getChoice() == 5) {
                    GetResponseNext getResponseNext = (GetResponseNext) getResponse.getComponent();
                    if (!getResponseNext.getLastFlag().getValue()) {
                        resPara.setContinue(true);
                        lastBlockSn = getResponseNext.getBlockSn().getValue();
                        next = true;
                    } else {
                        resPara.setContinue(false);
                    }
                }
            }
        }
        resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resPara);
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        // Firfin is 0x11 when more blocks follow and 0x03 otherwise. The encryption check below
        // may override both.
        if(next)
            resultObj.setFirfin((byte) 0x11);
        else {
            resultObj.setFirfin((byte) 0x03);
        }

        //判断是否处于加密流程
        if(tmpTermObj.stVariable.isUsed()){
            if(!(tmpTermObj.stVariable.getStStep() == STPublicConstant.END_PROCESS_OOP)){//若不是结束状态，按发送前20秒
                resultObj.setFirfin((byte) 0xCC);
                taskObj.setStartTime(System.currentTimeMillis());
            }else{  //加密结束，恢复OOP数据
                log.debug("Terminal =[{}] OOP Encryption Process end, therefore restore oopdata",taskObj.getTermTask().getTerminalAddr());
                tmpTermObj.stVariable.restoreOOP();  //恢复OOP

            }
        }

        boolean isCall = false;
        // Only an upward frame with PRM client is marked as a call.
        if (exResult.getControlField().getDir() == E_DIR.UP.getDir()
                && exResult.getControlField().getPrm() == E_PRM.CLIENT.getPrm()) {
            isCall = true;
        }
        resultObj.setCall(isCall);
        resultObj.setTaskID(taskObj.getTermTask().getTaskId());
        if (retObjList == null) {
            retObjList = new ArrayList<TaskResultObject>();
        }
        retObjList.add(resultObj);
        //需要继续读取后续帧
        if (next) {
            // The get-next request uses the received block number and the frame's address field.
            // It is appended only when exactly one non-null result comes back, so the list then
            // holds the response followed by the next frame to send.
            ArrayList<TaskResultObject> tmpTaskResultObjs = sendPacket.sendGetNextData(taskObj, lastBlockSn, exResult.getAf());
            if (tmpTaskResultObjs != null && tmpTaskResultObjs.size() == 1) {
                TaskResultObject t = tmpTaskResultObjs.get(0);
                if (t != null) {
                    retObjList.add(t);

                }
            }
        }
        return retObjList;
    }

    /**
     * Marks a result that carries a message as a frame to send (type 1) and resets its length from
     * the buffer. Results with a length of zero or less, and results for unregistered terminals,
     * are left unchanged.
     */
    @Override
    public void linkDataPackage(String terminalAddr, TaskResultObject resultObj) {
        //拆包解释，不需要处理，直接退出
        if (resultObj.getRetMsgLen() <= 0) {
            return;
        }
        TerminalObject tmpTermObj = (TerminalObject) shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (tmpTermObj == null) {
            return;
        }
        resultObj.setResultType(1);
        resultObj.setRetMsgLen(resultObj.getRetMsgBuf().length);
        resultObj.setRetMsgBuf(resultObj.getRetMsgBuf());
    }

}
