/*
 * Turns queued master-station tasks into downlink frames for one terminal protocol, interprets
 * uplink frames from the gateway into task results, rebuilds results after a timeout, and wraps
 * application payloads into complete link frames. Downlink tasks go through taskInterpret to
 * downTaskInterpret, which dispatches on the function code to the send, class-data, file-transfer
 * or security helpers; uplink frames go through packetInterpret, which dispatches on the frame's
 * AFN byte. Per-terminal state lives in the TerminalObject kept by the ShareGlobalObj singleton:
 * the pending meter list, the file-transfer broken point and retry count, the security-session
 * variables and the control-field flags. Results of type 2 carry a Response plus a Firfin marker
 * byte that varies with the next step; linkDataPackage turns a result into type 1 holding the raw
 * frame bytes.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.encrypt.SmartTerminal;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.fe.dl645.Dl645ProtocolItem;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one instance of each helper and keeps no per-terminal data itself; every terminal-specific
 * value is read from and written to the shared TerminalObject records.
 */
public class Dl698Protocol_13 extends ProtocolBaseClass {
    private static final Logger log = LoggerFactory.getLogger(Dl698Protocol_13.class);

    private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
    private Dl698SendPacket_13 sendPacket;		// 下行报文发送对象
    private Dl698ReceivePacket_13 recvPacket;	// 上行报文处理对象
    private Dl698SendClassData_13 sendClassData;//各类数据处理
    private Dl698FileTrans_13 fileTrans;      // 文件传输
    /**
     * Security helper: checkTime1213 selects the time-forwarding variant of a task, and
     * buildSmartTmnlTask may prepare the security exchange for protocol-code "6" terminals before
     * the business frame.
     */
    private SmartTerminal st;

    /**
     * Each helper is created once per protocol instance and reused for every task handled by it.
     */
    public Dl698Protocol_13() {
        sendPacket = new Dl698SendPacket_13();
        recvPacket = new Dl698ReceivePacket_13();
        sendClassData = new Dl698SendClassData_13();
        fileTrans = new Dl698FileTrans_13();
        st = new SmartTerminal();
    }

    /**
     * 初始化
     */
    public void initial() {
        log.debug("【插件】Dl376.1-13规约初始化");
    }

    /**
     * 退出处理
     */
    public void quit() {
        log.debug("【插件】Dl376.1-13规约退出处理");
    }

    /**
     * 任务超时处理
     */
    public ArrayList<TaskResultObject> timeOutProcess(TaskQueueObject taskObj) {
        // Runs when a queued task gets no answer in time and has two paths. For function code 16
        // with meters still queued, it reports the head meter as failed and drops it from the
        // list. Otherwise it treats the task as file transfer: the broken point is advanced, and
        // the current section is either resent or the transfer stops. Returns null only when the
        // terminal has no record in memory.
        log.debug("【插件】Dl376.1-13规约,任务ID:[{}]", taskObj.getTermTask().getTaskId());
        ArrayList<TaskResultObject> retObjList = null;
        TaskResultObject resultObj = null;

        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (to == null) {  //根据终端地址取内存终端档案配置数据
            return null;
        }
        // Any security-session progress for this terminal is discarded before either path runs, so
        // a timed-out exchange never resumes mid-session.
        to.stVariable.clear();

        // The counter is bumped on every timeout, including those that later return early through
        // the meter path.
        to.getTimeOutNum().incrementAndGet();    //更新终端超时计数器，请勿动
        try {
            List<MeterInfo> meterInfos = to.getMeterInfos();
            if (meterInfos != null && meterInfos.size() > 0 && taskObj.getTermTask().getFuncCode() == 16) {
                int tmpStep = taskObj.getStep();
                // tmpStep is captured before the reset, so the note reports the step at which the
                // timeout happened. With sm.askMeterNo true the step is kept and the terminal is
                // flagged to ask for the meter number; otherwise the step goes back to 1.
                if (Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
                    to.setAskMeterNo(true);
                } else {
                    taskObj.setStep(1);
                    to.setAskMeterNo(false);
                }
                Response resPara = new Response();
                resPara.setTaskId(taskObj.getTermTask().getTaskId());
                resPara.setTerminalAddr(terminalAddr);
                resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
                resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
                // Status 3 with TimeOut marks this meter's read as finished without data, not as a
                // retry.
                resPara.setTaskStatus((short) 3);
                resPara.setErrorCode(ErrorCode.TimeOut);
                resPara.setNote("step:" + tmpStep + ";任务" + taskObj.getTermTask().getTaskId() + "超时返回");

                MeterInfo meterInfo = null;
                String meterId = null;
                if (meterInfos.size() > 0) {
                    meterInfo = meterInfos.get(0);
                    meterId = String.valueOf(meterInfo.getMeterID());
                }
                // Continue is true when more than one meter is queued, because the head is removed
                // below. Example: 3 meters queued gives continue true, and 2 remain afterwards.
                if (meterInfos.size() > 1) {
                    resPara.setContinue(true);
                } else {
                    resPara.setContinue(false);
                }
                // One item reports the head meter's ID as unanswered with status 1 (read failed),
                // Pn 0 and Fn 1; meterId stays null only if the list were empty, which the outer
                // check rules out.
                ResponseItem responseItems = new ResponseItem();
                responseItems.setValue(meterId);
                responseItems.setErrorCode((short) ErrorCode.NoAnswer.getId());
                responseItems.setStatus((short) 1); //抄表失败
                responseItems.setPn((short) 0);
                responseItems.setFn((short) 1);
                List<ResponseItem> itemList = new ArrayList<ResponseItem>();
                itemList.add(responseItems);
                resPara.setResponseItems(itemList);

                //移除失败电表
                new Dl698TransParent_13().removeMeterInfoForFail(meterInfos);

                //移除超时返回数据
                if (meterInfos.size() > 0) {
                    // The size is checked again because removeMeterInfoForFail above is given the
                    // same list object; the head meter is then dropped and the list stored back on
                    // the terminal.
                    meterInfos.remove(0);
                    to.setMeterInfos(meterInfos);
                }

                // 超时后需构建任务结果返回对象
                resultObj = new TaskResultObject();
                resultObj.setResultParaObj(resPara);
                resultObj.setResultType(2);                //回传任务结果
                resultObj.setRetMsgLen(0);
                resultObj.setRetMsgBuf(null);
                resultObj.setTaskID(taskObj.getTermTask().getTaskId());

                if (retObjList == null)
                    retObjList = new ArrayList<TaskResultObject>();
                retObjList.add(resultObj);

                if (retObjList != null && retObjList.size() > 0) {
                    //根据是否有下一序号电表，判断结束帧结束还是请求后续帧
                    for (TaskResultObject ro : retObjList) {
                        // Only Response results are marked. Firfin 0xAA when meters remain after
                        // the removal, so reading continues; 0xBB when the list is now empty.
                        // Example: 1 meter queued, removed, 0 left, giving 0xBB. PSEQ is fixed at
                        // 1 and the call flag set.
                        if (ro.getResultType() == 2 && ro.getResultParaObj() instanceof Response) {
                            ro.setCall(true);
                            ro.setFramePSEQ((short) 1);
                            meterInfos = to.getMeterInfos();
                            if (meterInfos.size() > 0) {
                                ro.setFirfin((byte) 0xAA);
                            } else {
                                ro.setFirfin((byte) 0xBB);
                            }
                        }
                    }
                    return retObjList;
                } else {
                    return retObjList;
                }
            }
        } catch (Exception e) {
            // An exception in the meter path is only logged; control then falls through to the
            // file-transfer handling below instead of returning.
            log.error("", e);
        }

        // The broken point is advanced first, then compared with the section count; isContinue
        // needs a positive step as well. Example: 5 sections and broken point 3 becomes 4, 4 < 5,
        // so continue; from 4 it becomes 5 and stops. Without a file item, isContinue stays false.
        to.setBrokenPoint(to.getBrokenPoint() + 1);
        boolean isContinue = false;
        if (to.getFileItem() != null && to.getFileItem().getSections() != null) {
            isContinue = taskObj.getStep() > 0 && to.getBrokenPoint() < to.getFileItem().getSections().size();
        }
        Response resPara = new Response();
        resPara.setTaskId(taskObj.getTermTask().getTaskId());
        resPara.setTerminalAddr(terminalAddr);
        resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
        resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
        // Status 4 with continue set only while isContinue holds; the wait counter is reset to 0.
        resPara.setTaskStatus((short) 4);
        resPara.setErrorCode(ErrorCode.TimeOut);
        resPara.setNote("超时处理,重发,请继续等待返回");
        resPara.setContinue(true);
        if (!isContinue) {
            resPara.setContinue(false);
        }
        resPara.setWaitCounter(0);

        // 超时后需构建任务结果返回对象
        resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resPara);
        resultObj.setResultType(2);                //回传任务结果
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setCall(true);
        // 0x33 marks the end when no section follows; when isContinue is true, Firfin is not set
        // here.
        if (!isContinue) {
            resultObj.setFirfin((byte) 0x33);
        } else {
            if (!isContinue) {
                resultObj.setFirfin((byte) 0x11);
            }
        }

        resultObj.setTaskID(taskObj.getTermTask().getTaskId());

        if (retObjList == null)
            retObjList = new ArrayList<TaskResultObject>();
        retObjList.add(resultObj);
        //文件传输升级重试机制
        if (to.getFileItem() != null && to.getFileItem().getSections() != null && to.getFileItem().isSendType()) {
            to.setFileTransCount(to.getFileTransCount() + 1);
            //报文重发
            if (to.getFileTransCount() > shareGlobalObjVar.getInstance().getUpdateCnt()) {
                log.error("文件检验错误或超时超次数停止后续报文下发[{}]:[{}]", to.getSrcTerminalAddr(), to.getFileTransCount());
                to.setBrokenPoint(to.getFileItem().getSections().size() + 1);
                return retObjList;
            }
            log.error("文件检验错误或超时重发该帧报文[{}]:[{}]", to.getSrcTerminalAddr(), to.getFileTransCount());
            // Stepping the broken point back undoes the advance made at the top, so
            // fileTransBuilder rebuilds the same section rather than the next one.
            to.setBrokenPoint(to.getBrokenPoint() - 1);
            retObjList.add(fileTrans.fileTransBuilder(taskObj).get(0));
            //刷新任务中的网关地址与端口
            try {
                // The gateway address and port on the task are refreshed from the real-time cache
                // for the resend; a failure here is logged and the resend is still returned.
                TermTaskInfoLocal info = taskObj.getTermTask();
                shareGlobalObjVar.queryRealTime(to.getTmnlAssetNo());
                ATmnlRealTime tstatus = (ATmnlRealTime) shareGlobalObjVar.getInstance().getAtmnlrealtimeMap().get(to.getTmnlAssetNo());
                info.setGateIp(tstatus.getGateIp());
                info.setGatePort(tstatus.getGatePort());
            } catch (Exception e) {
                log.error("", e);
            }
            return retObjList;
        }
        // Outside send mode there is no retry counter: the next section is appended only while
        // isContinue holds.
        if (isContinue) {
            retObjList.add(fileTrans.fileTransBuilder(taskObj).get(0));
        }
        return retObjList;
    }

    /**
     * 通信任务解释
     */
    public ArrayList<TaskResultObject> taskInterpret(TaskQueueObject taskObj) {
        // Entry point: source type 0 is a downlink request and 1 an uplink message; any other
        // value returns null. Each result gets the task's task type. For frame results (type 1)
        // the frame's PSEQ is copied onto the task, and on the downlink path the start time is
        // stamped to begin the timeout clock.
        ArrayList<TaskResultObject> retObjList = null;

        try {
            if (taskObj == null) {
                return retObjList;
            }

            TaskResultObject taskResultObject = null;

            int taskSrcType = taskObj.getTaskSrcType();
            if (taskSrcType == 0) { //来自下行业务主站的任务请求
                retObjList = downTaskInterpret(taskObj);
                if (retObjList != null) {
                    for (int k = 0; k < retObjList.size(); k++) {
                        taskResultObject = (TaskResultObject) retObjList.get(k);
                        taskResultObject.setTaskType(taskObj.getTermTask().getTaskType());    // 设置任务类型

                        if (taskResultObject.getResultType() == 1) {
                            taskObj.setFramePSEQ((byte) taskResultObject.getFramePSEQ());
                            taskObj.setStartTime(System.currentTimeMillis());
                            if (taskObj.getTaskAfnType() == 16) {
                                // Forwarding tasks (AFN 16) use the forwarding timeout instead of
                                // whatever timeout the task already had.
                                taskObj.setTimeOutTime(shareGlobalObjVar.getInstance().getRatioFrontOvertime());
                            }
                        }
                    }

                    return retObjList;
                }
            } else if (taskSrcType == 1) { //来自上行报文
                retObjList = packetInterpret(taskObj);
                if (retObjList != null) {
                    for (int k = 0; k < retObjList.size(); k++) {
                        taskResultObject = (TaskResultObject) retObjList.get(k);
                        taskResultObject.setTaskType(taskObj.getTermTask().getTaskType());    // 设置任务类型

                        if (taskResultObject.getResultType() == 1) {
                            taskObj.setFramePSEQ((byte) taskResultObject.getFramePSEQ());
                        }
                    }

                    return retObjList;
                }
            }
        } catch (Exception e) {
            log.error("", e);
            // Any exception from either path yields null rather than a partial list.
            return null;
        }

        return retObjList;
    }

    /**
     * 下行业务请求报文解析并封装任务结果
     */
    public ArrayList<TaskResultObject> downTaskInterpret(TaskQueueObject taskObj) {
        ArrayList<TaskResultObject> retObjList = null;
        // The function code is narrowed to a byte and used as the AFN; codes 0, 2, 3 and 7 build
        // nothing and return an empty list, and unknown codes are logged and also return the empty
        // list.
        byte afnNo = (byte) taskObj.getTermTask().getFuncCode();

        taskObj.setTaskAfnType(afnNo);
        // 转发698智能化终端时区差与时间数据
        if (st.checkTime1213(taskObj) == 1) {
            taskObj.setTaskFnType((byte) 12);
        } else {
            taskObj.setTaskFnType((byte) 0);
        }

        TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
        if (to == null) {
            log.error("终端地址:[{}]在内存无档案", taskObj.getTermTask().getTerminalAddr());
            return null;
        }

        retObjList = new ArrayList<>();
        // For protocol code "6" and AFN 1, 4, 5, 15 or 16, the security helper runs first. If it
        // returns true with results, those are sent instead of the business frame; true with
        // nothing added sends the encryption order; false falls through to the normal dispatch.
        if (to.getProtocolCode().equals("6") && (taskObj.getTaskAfnType() == 4 || taskObj.getTaskAfnType() == 5 || taskObj.getTaskAfnType() == 1 || taskObj.getTaskAfnType() == 16 || taskObj.getTaskAfnType() == 15)) {
            // 国网安全防护
            if (st.buildSmartTmnlTask(taskObj, to, retObjList)) {
                if (retObjList.size() > 0) {
                    return retObjList;
                }
                return sendPacket.sendEncryptionOrder(taskObj);
            }
        }
        switch (afnNo) {
            case 0:
            case 2:
            case 3:
            case 7:
                break;
            case 1:
                retObjList = sendPacket.sendResetOrder(taskObj);
                break;
            case 4: //终端参数设置
                retObjList = sendPacket.sendSetParaOrder(taskObj);
                break;
            case 5://终端控制命令
                retObjList = sendPacket.sendControlOrder(taskObj);
                break;
            case 6:
                retObjList = sendPacket.sendEncryptionOrder(taskObj);
                break;
            case 8: //请求级联终端信息
                retObjList = sendPacket.sendRequestCascadedTerminalOrder(taskObj);
                break;
            case 16:
                // checkTime1213 is asked again here: 1 selects the F12 forward, 2 the F13 forward,
                // and any other value the plain data-forwarding order.
                int i = st.checkTime1213(taskObj);
                switch (i) {
                    case 1:
                        retObjList = sendPacket.sendDataForwardF12(taskObj);
                        break;
                    case 2:
                        retObjList = sendPacket.sendDataForwardF13(taskObj);
                        break;
                    default:
                        retObjList = sendPacket.sendDataForwardingOrder(taskObj);
                }
                break;
            case 9://请求终端配置
                retObjList = sendPacket.sendRequestTerminalConfigurationOrder(taskObj);
                break;
            case 10: //查询参数
                retObjList = sendPacket.sendQueryParametersOrder(taskObj);
                break;
            case 11: //请求任务数据
                retObjList = sendPacket.sendRequestTaskDataOrder(taskObj);
                break;
            case 12: //请求实时数据
                retObjList = sendClassData.sendRequestOneClassDataOrder(taskObj);
                break;
            case 13:  //请求历史数据
                retObjList = sendClassData.sendRequestTwoClassDataOrder(taskObj);
                break;
            case 14: // 主站请求三类数据
                // The flag 0 distinguishes this direct class-3 request from the one
                // packetInterpret adds after an important event, which passes 1.
                retObjList = sendClassData.sendRequestThreeClassDataOrder(taskObj, 0);
                break;
            case 30: // 主站请求四类数据
                retObjList = sendClassData.sendRequestFourClassDataOrder(taskObj);
                break;
            case 15: //文件传输
                retObjList = fileTrans.fileTransBuilder(taskObj);
                break;
            default:
                log.error("没有定义的AFN_No=[{}] TaskId=[{}]", afnNo, taskObj.getTermTask().getTaskId());
                break;
        }

        return retObjList;
    }

    /**
     * 上行报文解析并封装任务结果
     */
    public ArrayList<TaskResultObject> packetInterpret(TaskQueueObject taskObj) {
        // Decodes one uplink frame. Layout as indexed here: byte 0 start, bytes 1–2 length, byte 6
        // control, bytes 7–11 address, byte 12 AFN, byte 13 SEQ, data from 14. After the
        // AFN-specific parse it offers the Response to a waiting queue, sets Firfin per task kind,
        // and may append a class-3 request when the terminal flags an event.
        ArrayList<TaskResultObject> retObjList = null;

        if (taskObj.getTaskMessage() == null) {
            return retObjList;
        }

        byte[] packetBuff = null;
        try {
            packetBuff = (byte[]) taskObj.getTaskMessage();
            // At least 14 bytes are required so that indexes up to the SEQ byte exist.
            if (packetBuff == null || packetBuff.length < 14) {
                log.error("--Dl698Protocol Error:: 网关上送报文错误! 任务ID:[{}]", taskObj.getTermTask().getTaskId());
                return retObjList;
            }
        } catch (Exception ex) {
            log.error("报文解析错误 任务ID:[{}]", taskObj.getTermTask().getTaskId(), ex);
        }

        int frameLength = taskObj.getBuflen();
        // The length field is little-endian in bytes 1–2 with two flag bits at the bottom, so (L -
        // 1) / 4 recovers the user-data length. Example: 20 data bytes are written as 82, and (82
        // - 1) / 4 = 20. A full frame is 6 header bytes + data + checksum + end code, hence len +
        // 8.
        int len = (int) (packetBuff[1] & 0XFF);
        len = len + (int) ((packetBuff[2] & 0XFF) << 8);
        len = (len - 1) / 4;
        if (frameLength < (len + 8) || packetBuff.length < (len + 8)) {
            log.error("--Dl698Protocol Error:: 网关上送报文帧长度不够! 任务ID:[{}]", taskObj.getTermTask().getTaskId());
            return null;
        }

        // 获取服务器应答帧序列域SEQ
        int rseq = (int) (packetBuff[13] & 0xff & 0x0f);    //链接帧服务序号

        String terminalStr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalStr);

        long tmpTaskId = -1;
        boolean isCall = false;

        //重置终端地址及任务ID
        if ((packetBuff[6] & 0XC0) == 0xC0)//访问地址域，重置终端地址域
        {
            taskObj.getTermTask().setTaskId(tmpTaskId);
            if (tmpTermObj != null) {
                taskObj.getTermTask().setTerminalAddr(terminalStr);
                taskObj.getTermTask().setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
            }
        } else {
            isCall = true;
        }

        // The head of this terminal's task queue is looked up. If the queue is empty the frame is
        // not treated as a call reply; otherwise its start time is refreshed while this frame is
        // processed.
        ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
        TaskQueueObject o = queue.peek();
        if (o == null) {
            isCall = false;
        } else {
            o.setStartTime(System.currentTimeMillis());
        }

        log.debug("Dl698Protocol 网关上送报文解析 AfnNo=[{}]任务ID:[{}]帧长度:[{}] 总长度:[{}] 长度:[{}]", packetBuff[12] & 0XFF, taskObj.getTermTask().getTaskId(), frameLength, packetBuff.length, taskObj.getTaskMessage().length);
        // AFN values not listed leave retObjList null; the event check at the end can still add a
        // result.
        switch (packetBuff[12]) {
            case 0x00:
                retObjList = recvPacket.receiveConfirmData(taskObj, packetBuff); //收到确认
                break;
            case 0x02: //链路接口检测
                retObjList = recvPacket.receiveLinkInterfaceDetectionCommand(taskObj, packetBuff);
                break;
            case 0x06: //国网安全防护-密钥协商
                retObjList = recvPacket.receiveKeyNegotiation(taskObj, packetBuff);
                break;
            case 0x08: //级联终端数据
                retObjList = recvPacket.receiveCascadedTerminalData(taskObj, packetBuff);
                break;
            case 0x09:
                retObjList = recvPacket.receiveTerminalConfigurationData(taskObj, packetBuff);//终端配置数据返回
                break;
            case 0x0A:
                retObjList = recvPacket.receiveQueryparametersData(taskObj, packetBuff);//查询参数数据返回
                break;
            case 0x0C: //一类数据
                retObjList = recvPacket.receiveAClassData(taskObj, packetBuff);
                break;
            case 0x0D: //二类数据
                retObjList = recvPacket.receiveBClassData(taskObj, packetBuff);
                break;
            case 0x03: //中继站命令
                retObjList = recvPacket.receiveRelayStationCommand(taskObj, packetBuff);
                break;
            case 0x0E: //三类数据
                retObjList = recvPacket.receiveCClassData(taskObj, packetBuff, isCall);
                break;
            case 0x0F: //文件传输
                retObjList = fileTrans.fileTransParse(taskObj, packetBuff);
                break;
            case 0x10:
                //数据转发，抄读透明数据单独部分处理
                if (taskObj.getTaskFnType() == 13) {//698智能表终端时区差、时钟转发置入任务集合中，告知服务层
                    retObjList = recvPacket.receiveDataForwardF13(taskObj, packetBuff);
                } else if (taskObj.getTaskFnType() == 10) {//698智能化终端透明传输，上行对接处理
                    retObjList = recvPacket.receiveDataForwardF10(taskObj, packetBuff);
                } else {
                    retObjList = recvPacket.receiveDataForwardingData(taskObj, packetBuff);
                    if (packetBuff.length > 20) {
                        int len_645 = (int) ((packetBuff[20] & 0xFF) * 256);
                        len_645 = len_645 + (int) (packetBuff[19] & 0XFF);
                        if (len_645 > 0 && len_645 <= packetBuff.length - 21) {
                            byte[] buf645 = new byte[len_645];
                            System.arraycopy(packetBuff, 21, buf645, 0, len_645);
                            buf645 = DataForward645Report.removeReportFE(buf645);
                            if (buf645 != null && buf645.length > 7) {
                                int testLen = (int) ((buf645[2] & 0xFF) * 256);
                                testLen = testLen + (int) (buf645[1] & 0XFF);
                                // When the inner length field plus 2 equals the cleaned buffer
                                // length and byte 7 is not 0x68, the parsed list is returned at
                                // once, skipping the response queue, the Firfin marking and the
                                // event check below.
                                if (testLen + 2 == buf645.length) {
                                    if (buf645[7] == 0x68) {
                                    } else {
                                        return retObjList;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 0x1E:
                retObjList = recvPacket.receiveDClassData(taskObj, packetBuff);
                break;
            default:
                break;
        }

        Response resPara = new Response();
        // Only the first result's Response is offered, and only when a queue was registered under
        // its task ID; offer does not wait if the queue is full.
        if (retObjList != null && retObjList.size() > 0) {
            resPara = (Response) retObjList.get(0).getResultParaObj();
            if (resPara != null) {
                BlockingQueue<Response> queueResponse = (BlockingQueue<Response>) shareGlobalObjVar.getResponseMap().get(resPara.getTaskId());
                if (queueResponse != null) {
                    queueResponse.offer(resPara);
                }
            }
        }

        // fi takes bits 5–6 of the SEQ byte. Example: SEQ 0x60 gives fi 3, the value used as the
        // initial Firfin of each Response result.
        byte fi = (byte) (packetBuff[13] >> 5 & 0x03);
        if (retObjList != null && retObjList.size() > 0) {
            for (TaskResultObject ro : retObjList) {
                if (ro.getResultType() == 2 && ro.getResultParaObj() instanceof Response) {
                    ro.setCall(isCall);
                    ro.setFramePSEQ((short) rseq);
                    ro.setFirfin(fi);
                    log.debug("stVariable.Used=[{}] taskFNType:[{}]", tmpTermObj.stVariable.isUsed(), taskObj.getTaskFnType());
                    //鉴权完成后，自主完成下步操作
                    if ((taskObj.getTermTask().getFuncCode() == 1 || taskObj.getTermTask().getFuncCode() == 4 ||
                            taskObj.getTermTask().getFuncCode() == 5 || taskObj.getTermTask().getFuncCode() == 6 ||
                            taskObj.getTermTask().getFuncCode() == 15 || taskObj.getTermTask().getFuncCode() == 16) && tmpTermObj.stVariable.isUsed() && tmpTermObj.getNeedPwd() && !(packetBuff[12] == 0x0F && tmpTermObj.stVariable.getStStep() == STPublicConstant.MAC_VERIFY)) {//过滤文件传输的多帧
                        if (tmpTermObj.stVariable.getStStep() == STPublicConstant.END_TMNL_13VER) {
                            if (taskObj.getTaskFnType() != 1) {
                                ro.setFirfin((byte) 0xDD);
                                tmpTermObj.stVariable.clear();
                                continue;
                            }
                        } else {
                            ro.setFirfin((byte) 0xCC);
                            taskObj.setStartTime(System.currentTimeMillis());
                            continue;
                        }
                    }
                    // Forwarding replies refresh both this task's and the queue head's start time.
                    // Firfin is 0xAA while meters remain, raised to 0xEE when the head meter's
                    // note names a curve item in the 645 item table 13. With no meters left it is
                    // 0xBB and the session is cleared.
                    if (taskObj.getTermTask().getFuncCode() == 16) {
                        //	首先更新queue任务的发送时间,以防超时
                        taskObj.setStartTime(System.currentTimeMillis());
                        if (o != null) {
                            o.setStartTime(System.currentTimeMillis());
                        }
                        List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
                        if (meterInfos != null && meterInfos.size() > 0) {
                            ro.setFirfin((byte) 0xAA); //抄表任务
                            if (meterInfos.get(0).getNote() != null && !meterInfos.get(0).getNote().equals("")) {
                                Dl645ProtocolItem dl645ProtocolItem = (Dl645ProtocolItem) Dl645Global.getInstance().getDl645ItemMap(13).get(meterInfos.get(0).getNote());
                                if (dl645ProtocolItem != null && dl645ProtocolItem.getIsCurve()) {
                                    ro.setFirfin((byte) 0XEE); //698透明数据抄表任务，负荷曲线需要后续帧请求
                                }
                            }
                        } else {
                            ro.setFirfin((byte) 0xBB);
                            tmpTermObj.stVariable.clear();
                        }
                        //设置抄表返回数据的metConsNo
                        if (ro.getResultParaObj() != null) {
                            Response resp = (Response) ro.getResultParaObj();
                            if (resp.getDbDatas() != null && !resp.getDbDatas().isEmpty()) {
                                for (DbData db : resp.getDbDatas()) {
                                    db.setMetConsNo("transdata");
                                }
                            }
                        }
                    } else if (taskObj.getTermTask().getFuncCode() == 15) {
                        if (tmpTermObj.getBrokenPoint() < tmpTermObj.getFileItem().getSections().size()) {
                            ro.setFirfin((byte) 0x11);
                        } else {
                            ro.setFirfin((byte) 0x33);
                            if (tmpTermObj.stVariable.isUsed()) {
                                tmpTermObj.stVariable.clear();
                            }
                        }
                    }
                }
            }
        }

        //获取主响应域FIR(后续帧)
        if ((fi & 0x01) != 0x01) {
            log.debug("有后继帧---------[{}] 终端地址:[{}]", fi, taskObj.getTermTask().getTerminalAddr());
        } else {
            log.debug("结束帧清除任务--------- 终端地址:[{}]", taskObj.getTermTask().getTerminalAddr());
        }

        //是否有重要事件
        byte controlByte = packetBuff[6];
        // Bit 0x20 of the control byte makes the event counters get read. EC1 and EC2 are the last
        // two bytes of user data, at len + 4 and len + 5 since data starts at 6. When SEQ bit 0x80
        // is set, a 6-byte trailer follows them, so they sit 6 bytes earlier. Example: len 30
        // gives 34, or 28 with the trailer.
        if ((controlByte & 0x20) == 0x20) {
            log.debug("终端地址[{}] 有重要事件上送", taskObj.getTermTask().getTerminalAddr());
            byte EC1, EC2;        //二级ec1,ec2
            ArrayList<TaskResultObject> tmpRetObjList = null;
            if (tmpTermObj != null) {
                int ecPos;
                if ((packetBuff[13] & 0x80) == 0x80) {//三级ec1,ec2
                    ecPos = len - 2;
                } else {
                    ecPos = len + 4;
                }
                if (ecPos >= 0 && ecPos + 1 < packetBuff.length) {
                    EC1 = packetBuff[ecPos];
                    EC2 = packetBuff[ecPos + 1];
                    tmpTermObj.setTerminalReadEC1(EC1);
                    tmpTermObj.setTerminalReadEC2(EC2);
                }

                //省份代码非6时，请求一类、二类数据且无后续分段，则补发三类数据请求
                if (!shareGlobalObjVar.getSysProvince().equals("6") && (packetBuff[12] & 0XFF) != 0x0E && (taskObj.getTermTask().getFuncCode() == 12 || taskObj.getTermTask().getFuncCode() == 13)) {
                    if (o != null && (!o.isSplitMulti() || (o.isSplitMulti() && !o.hasNextSection()))) {
                        shareGlobalObjVar.resetTimeOutTime(taskObj.getTermTask());
                        tmpRetObjList = sendClassData.sendRequestThreeClassDataOrder(taskObj, 1);
                        tmpTermObj.setTerminalEC1((byte) (((tmpTermObj.getTerminalEC1() & 0XFF) + 1) % 256));
                    }
                }
                if (tmpRetObjList != null) {
                    if (retObjList == null) {
                        retObjList = new ArrayList<TaskResultObject>();
                    }
                    retObjList.add(tmpRetObjList.get(0));
                }
            }
        }
        return retObjList;
    }

    /**
     * Wraps an application payload whose first byte is the AFN into a full frame: 0x68, four
     * length bytes, 0x68, control, five address bytes, payload, an optional 16-byte password/MAC
     * field, an optional 6-byte time label, checksum and 0x16. The result then holds type 1, the
     * frame length and the 16400-byte buffer; the buffer is not trimmed, so RetMsgLen gives the
     * real size. It returns without changes on an empty payload, an unknown terminal or a failed
     * MAC computation.
     */
    public void linkDataPackage(String terminalAddr, TaskResultObject resultObj) {
        byte[] sendBuff = new byte[16400];
        int i = 0;
        int frameIndexNo = 0;

        if (resultObj.getRetMsgLen() <= 0) {
            return;
        }

        byte afnNo = resultObj.getRetMsgBuf()[0];    //原始报文的应用报文功能码内容

        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (tmpTermObj == null) {
            log.error("封装应用报文的链路数据与报文尾,TerminalObject==null!");
            //该业务暂停
            return;
        }

        // FCV is set before the AFN switch, so the reset command below can clear it together with
        // FCB before its control field is computed.
        tmpTermObj.setTerminalFCV(true);    //无论是主动上报还是通讯响应报文,FCV都要置1

        sendBuff[frameIndexNo++] = 0x68;
        //生成帧数据域长度
        sendBuff[frameIndexNo++] = 0;
        sendBuff[frameIndexNo++] = 0;
        sendBuff[frameIndexNo++] = 0;
        sendBuff[frameIndexNo++] = 0;
        //生成控制域
        sendBuff[frameIndexNo++] = 0x68;
        sendBuff[frameIndexNo++] = 0;    //下行控制域，后面处理

        //生成终端地址
        String realTmnlAddr = shareGlobalObjVar.getRealTmnlAddr(terminalAddr);
        // The address string is read as hex: characters 2–4 then 0–2 form the first two bytes
        // (swapped), and characters 4–8 form a 16-bit value written low byte first. Example:
        // "12345678" gives 34 12 78 56. At least 8 hex characters are required.
        int tempaddr1 = (int) Integer.parseInt(realTmnlAddr.substring(2, 4), 16);
        int tempaddr2 = (int) Integer.parseInt(realTmnlAddr.substring(0, 2), 16);
        int tmpAddr2 = (int) Integer.parseInt(realTmnlAddr.substring(4, 8), 16);

        sendBuff[frameIndexNo++] = (byte) (tempaddr1);
        sendBuff[frameIndexNo++] = (byte) (tempaddr2);
        sendBuff[frameIndexNo++] = (byte) (tmpAddr2 % 256);
        sendBuff[frameIndexNo++] = (byte) (tmpAddr2 >> 8);

        if (afnNo == 0x00) {
            // Byte 11 is 0 for AFN 0; otherwise it holds the master number shifted left one,
            // leaving the low bit 0. Example: master 3 gives 0x06.
            sendBuff[frameIndexNo++] = 0x00;    //低位使用SEQ域
        } else {
            sendBuff[frameIndexNo++] = (byte) (shareGlobalObjVar.getMasterNo()<<1);    //链路用户数据的最低位都为0
        }
        for (i = 0; i < resultObj.getRetMsgLen(); i++) {
            sendBuff[frameIndexNo++] = resultObj.getRetMsgBuf()[i];
        }

        byte[] addMac = null;
        //封装MAC字段
        if (Boolean.TRUE.equals(tmpTermObj.getNeedPwd()) && tmpTermObj.stVariable.getStStep() != null &&
                tmpTermObj.stVariable.getStStep().equals(STPublicConstant.MAC_VERIFY) &&
                (afnNo == 1 || afnNo == 4 || afnNo == 5 || afnNo == 15 || afnNo == 16)) {
            int pos = 12;
            byte[] whiteData = new byte[frameIndexNo - pos];
            System.arraycopy(sendBuff, pos, whiteData, 0, whiteData.length);
            byte[] chipSerialNo = tmpTermObj.stVariable.getStData().getChipSerialNo();
            String tck = tmpTermObj.stVariable.getStData().getTCK();
            String sessionR3 = tmpTermObj.stVariable.getStData().getSessionR3();
            if (tck == null || tck.isEmpty() || sessionR3 == null || sessionR3.isEmpty()) {
                tmpTermObj.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO);
                //MAC字段为零
            } else {
                StringBuffer OutMac = new StringBuffer();
                if (shareGlobalObjVar.getEncryptor().Terminal_Formal_MACVerify("01", HexDump.toHexRString(chipSerialNo).toString(), String.format("%02X", afnNo), tck, sessionR3, HexDump.toHexString(whiteData).toString(), OutMac) != 0) {
                    log.error("13版本密钥系统MAC校验失败");
                    return;
                }
                addMac = HexDump.hexStringToByteArray(OutMac.toString());
            }
        }

        // The control field is chosen per AFN; AFN 0 uses function 4 when the result answers a
        // call and 0 otherwise. For 1, 4, 5, 15 and 16, the 16-byte field holds the MAC bytes in
        // reverse order, zero-padded. Example: a 4-byte MAC gives those 4 bytes reversed plus 12
        // zeros. AFN 6 always gets 16 zeros.
        switch (afnNo) {
            case 0x00:     //确认否认
            case 0x09:    //请求终端配置
            case 0x0A:  //查询参数
            case 0x0B:  //请求从动站状态信息
            case 0x0E:
                if (afnNo == 0x00) {
                    if (!resultObj.isCall()) {
                        sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, false, (byte) 0);    // 通讯帧控制域
                    } else {
                        sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 4);    // 通讯帧控制域
                    }
                } else {
                    sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 11);    // 通讯帧控制域
                }
                break;
            case 0x06:    //国网安全密钥协商
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 11);    // 通讯帧控制域
                for (i = 0; i < 16; i++) {
                    sendBuff[frameIndexNo++] = 0x00;
                }
                break;
            case 0x01:    //复位命令
                tmpTermObj.setTerminalFCV(false);
                tmpTermObj.setTerminalFCB(false);
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 1);    // 通讯帧控制域
                int len = 16;
                if (addMac != null) {
                    for (int j = addMac.length - 1; j >= 0; j--) {
                        sendBuff[frameIndexNo++] = addMac[j];
                    }
                    for (int k = 0; k < len - addMac.length; k++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                } else {
                    for (i = 0; i < len; i++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                }
                break;
            case 0x08:    //取级联终端信息
            case 0x03:    //中继站命令
                // Clearing TpV here, and for AFN 2 below, means no time label is appended to these
                // frames.
                tmpTermObj.setTerminalTpV(false);
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 4);    // 通讯帧控制域
                break;
            case 0x02:    //请求链路状态
                tmpTermObj.setTerminalTpV(false);
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 9);    // 通讯帧控制域
                break;
            case 0x04:    //参数设置
            case 0x05:    //控制命令
            case 0x0F://文件传输
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 10);    // 通讯帧控制域
                len = 16;
                if (addMac != null) {
                    for (int j = addMac.length - 1; j >= 0; j--) {
                        sendBuff[frameIndexNo++] = addMac[j];
                    }
                    for (int k = 0; k < len - addMac.length; k++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                } else {
                    for (i = 0; i < len; i++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                }
                break;
            case 0x0C: //更新一类数据
            case 0x0D: //更新二类数据
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 11);    // 通讯帧控制域
                break;
            case 0x10://数据转发
                sendBuff[6] = Dl698commFunction_13.getControlField(terminalAddr, true, (byte) 11);    // 通讯帧控制域
                len = 16;
                if (addMac != null) {
                    for (int j = addMac.length - 1; j >= 0; j--) {
                        sendBuff[frameIndexNo++] = addMac[j];
                    }
                    for (int k = 0; k < len - addMac.length; k++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                } else {
                    for (i = 0; i < len; i++) {
                        sendBuff[frameIndexNo++] = 0x00;
                    }
                }
                break;
            default:
                break;
        }

        //设置PFC域,如果有任务请求帧，需要设置控制字
        if (tmpTermObj.isTerminalTpV()) { //如果需要回复PFC域，则立即回送
            // The 6-byte time label is the terminal's PFC, then second, minute, hour and day in
            // BCD, then a 0 delay byte; it is written only while TpV is set.
            sendBuff[frameIndexNo++] = tmpTermObj.getTerminalPFC();
            LocalDateTime dateTime = LocalDateTime.now();
            sendBuff[frameIndexNo++] = ConvertByteToDataFormatType((byte) (dateTime.getSecond()));
            sendBuff[frameIndexNo++] = ConvertByteToDataFormatType((byte) (dateTime.getMinute()));
            sendBuff[frameIndexNo++] = ConvertByteToDataFormatType((byte) (dateTime.getHour()));
            sendBuff[frameIndexNo++] = ConvertByteToDataFormatType((byte) (dateTime.getDayOfMonth()));
            sendBuff[frameIndexNo++] = 0x00;
        }


        //重置报文长度
        int dlen = ((frameIndexNo - 6) << 2) | 2;
        sendBuff[1] = (byte) (dlen & 0xff);
        sendBuff[2] = (byte) (dlen >> 8);
        sendBuff[3] = (byte) (dlen & 0xff);
        sendBuff[4] = (byte) (dlen >> 8);

        //计算校验码
        int tmpLength = frameIndexNo - 1;
        sendBuff[frameIndexNo++] = 0x00;
        sendBuff[tmpLength + 1] = 0x00;
        for (i = 6; i <= tmpLength; i++) {
            sendBuff[tmpLength + 1] += sendBuff[i];
        }
        //添加结束码
        sendBuff[frameIndexNo++] = 0x16;


        //生成返回消息
        resultObj.setResultType(1);
        resultObj.setRetMsgLen(frameIndexNo);
        resultObj.setRetMsgBuf(sendBuff);
    }

    /**
     * Packs 0–99 as BCD, tens in the high nibble and ones in the low nibble. Example: 45 gives
     * 0x45. Anything outside that range gives 0xFF; the clock fields passed in never exceed 59.
     */
    private byte ConvertByteToDataFormatType(byte val) {
        if (val >= 0 && val <= 99) {
            return (byte) (((byte) (val / 10) << 4 | (byte) (val % 10)) & 0xFF);
        }

        return (byte) 0xff;    //无效数据
    }
}
