/*
 * Handles a decoded response carried by an event: it hands the response to any internal flow
 * waiting on its task ID, looks up the terminal's parameters and, for ordinary tasks, resets the
 * terminal's pending flow state, strips the source digit from the task ID and publishes the
 * response to a message topic chosen by that digit. Unless dummy mode is set, the response then
 * goes to rate control or terminal update when either has a task started; otherwise its parsed
 * data records are marked, filtered and raised as a MSG_RESPONSE2DB event. All shared state lives
 * in the ShareGlobalObj singleton.
 */
package com.evmeren.event.handlers;

import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.Handler;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.KafkaParam;
import com.evmeren.msg.MsgProducer;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.tmnl.ratioctrl.RatioCtrl;
import com.evmeren.tmnl.update.TmnlUpdate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * response数据处理类
 */
public class ResponseHandler implements Handler {
    private static final Logger log = LoggerFactory.getLogger(ResponseHandler.class);
    /**
     * Cached reference to the process-wide singleton that holds terminal parameters, waiting
     * queues, counters and configuration flags.
     */
    private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();

    /**
     * 处理task消息返回response
     * @param es 事件源
     */
    @Override
    public void action(EventSource es) {
        // The event's "object" attribute must be a TaskResultObject; any other type throws
        // ClassCastException here, outside the try block, so the exception reaches the caller.
        TaskResultObject oneTask = (TaskResultObject) es.getAttribute("object");
        Response response = (Response) oneTask.getResultParaObj();
        if (response == null) {
            es = null;
            return;
        }
        try {
            short taskType = 0;
            if (response.getTerminalAddr() == null) {
                log.error("action in responseHandle, 终端地址为空 任务ID:[{}]", response.getTaskId());
                es = null;
                return;
            }
            // A response without its own positive task ID takes the ID from the task result, so
            // the queue lookup and source decoding below have an ID to work with.
            if (response.getTaskId() <= 0) {
                response.setTaskId(oneTask.getTaskID());
            }
            // The lookup uses the still-encoded task ID, before the source digit is removed
            // further down; offer never blocks, and if the queue is full the response is not
            // queued there but processing continues.
            BlockingQueue<Response> waiting = shareGlobalObjVar.getResponseMap().get(response.getTaskId());
            if (waiting != null) {    // 密钥下装、电表运维等内部流程按任务ID等待的应答
                waiting.offer(response);
            }
            // The terminal is looked up by the address in the response; only after this lookup is
            // the address replaced with the terminal's source address, so the order matters.
            TerminalObject termObj = shareGlobalObjVar.getTerminalPara(response.getTerminalAddr());
            if (termObj == null) {
                log.error("收到response, TerminalObject==null!, 终端地址:[{}]", response.getTerminalAddr());
                es = null;
                return;
            }
            response.setTerminalAddr(termObj.getSrcTerminalAddr());//取原始的终端地址返回
            taskType = oneTask.getTaskType();
            // Clean-up and publication are skipped for task types 2 and 5, for responses still
            // without a positive task ID, and when the front type is 8; such responses keep their
            // encoded task ID.
            if (taskType != 2 && taskType != 5 && response.getTaskId() > 0 && shareGlobalObjVar.getFrontType() != 8) {
                try {
                    if (response.getFuncCode() == 0x1007) {
                        termObj.stVariable.restoreOOP();
                    }
                    // The finally block clears the password-request flag even when restoring or
                    // clearing the previous job throws.
                    termObj.stVariable.setPreviousUpJob(null);
                } catch (Exception e) {
                    log.error("清理流程信息失败", e);
                } finally {
                    termObj.setAskNeedPwdOOP(false);
                }

                // 任务ID末位区分任务来源
                int src = 0;
                // Last digits 1 to 4 select a source, while 0 and 5 to 9 all map to 5; for task ID
                // 12342, src is 2.
                if (response.getTaskId() > 0) {
                    if (response.getTaskId() % 10 == 1) {
                        src = 1;
                    } else if (response.getTaskId() % 10 == 2) {
                        src = 2;
                    } else if (response.getTaskId() % 10 == 3) {
                        src = 3;
                    } else if (response.getTaskId() % 10 == 4){
                        src = 4;
                    } else {
                        src = 5;
                    }
                }
                long srcTaskId = response.getTaskId();
                // Drops the last digit, so 12342 becomes (12342 - 2) / 10 = 1234; IDs 1 to 9
                // become 0, so the later task-ID check sends them straight to the data path.
                long oriTaskId = (response.getTaskId() - response.getTaskId() % 10) / 10;
                response.setTaskId(oriTaskId);
                //设置成原始的任务ID
                log.info("发送到总线 ,原任务ID: [{}] response return:\n [{}]", srcTaskId, response.toString());

                /***********************发送报文到消息队列******************************************************/
                if (shareGlobalObjVar.getFrontType() == 2 || shareGlobalObjVar.getFrontType() == 19 || shareGlobalObjVar.getFrontType() == 20) {
                    // Only sources 1 to 3 have a topic; sources 4 and 5 are not published but are
                    // still counted and marked below. The response already carries the original
                    // task ID and source terminal address when sent.
                    switch (src) {
                        case 1:    //文件接口
                            MsgProducer.getInstance().sendResponse(response, KafkaParam.getInstance().getResponseTopicInterface(), KafkaParam.getInstance().isResponseTopicInterfaceType());
                            break;

                        case 2:    //页面
                            MsgProducer.getInstance().sendResponse(response, KafkaParam.getInstance().getResponseTopicWeb(), KafkaParam.getInstance().isResponseTopicWebType());
                            break;

                        case 3:    //后台任务
                            MsgProducer.getInstance().sendResponse(response, KafkaParam.getInstance().getResponseTopicBg(), KafkaParam.getInstance().isResponseTopicBgType());
                            break;

                        default:
                            break;
                    }
                    // mark encodes the source for storage: source 1 gives 0, 2 gives 1, 3 gives 2,
                    // 4 gives 3 and 5 gives 0. It is written onto each non-null record only in
                    // this branch, and setMarkNull may later overwrite it with -99.
                    int mark = 0;
                    switch (src) {
                        case 1: {
                            shareGlobalObjVar.getRespCntIface().incrementAndGet();//文件接口应收response
                            break;
                        }
                        case 2: {
                            mark = 1;
                            shareGlobalObjVar.getRespCntWeb().incrementAndGet(); //页面应收response
                            break;
                        }
                        case 3: {
                            mark = 2;
                            shareGlobalObjVar.getRespCntBg().incrementAndGet(); //后台任务应收response
                            break;
                        }
                        case 4: {
                            mark = 3;
                            shareGlobalObjVar.getRespCntPurse().incrementAndGet(); //钱包任务应收response
                            break;
                        }

                        case 5: {
                            mark = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if(response.getDbDatas() != null){
                        for(DbData dbdata:response.getDbDatas()){
                            if(dbdata != null){
                                dbdata.setMark(mark);
                            }
                        }
                    }
                }
            }
            //模拟模式下不再继续处理
            if (shareGlobalObjVar.isDummy()) {
                // In dummy mode the response is published and counted but never passed to rate
                // control, terminal update or storage.
                return;
            }

            if (response.getTaskId() > 0) {
                // Rate control is checked first, so when both processes report a started task the
                // response goes only to rate control; either branch returns without raising the
                // storage event.
                if (RatioCtrl.getInstance().isStartUpTask()) { //费控任务
                    log.debug("TASKID:[{}]费控任务返回", response.getTaskId());
                    RatioCtrl.getInstance().returnResponse(response);
                    return;
                } else if (TmnlUpdate.getInstance().isStartUpTask()) { //升级任务
                    log.debug("TASKID:[{}]升级任务返回", response.getTaskId());
                    TmnlUpdate.getInstance().returnResponse(response);
                    return;
                }
            }

            // The records are expected as an ArrayList; setMarkNull runs on the full list,
            // including pass-through records that the filter may then drop.
            ArrayList<DbData> datas = (ArrayList<DbData>) response.getDbDatas(); // 获取解析出来的各类数据
            if (datas != null && datas.size() > 0) {
                setMarkNull(datas);
                //不接收透传数据入库时, 过滤掉透传数据(电能表事件除外)
                if (!shareGlobalObjVar.isSendTransData() && datas != null && datas.size() > 0) {
                    // Keeps records with no meter consumer number, records whose number is not
                    // "transdata" in any letter case, and "transdata" records of data type 5; null
                    // entries are dropped here but kept when the filter is off.
                    ArrayList<DbData> newDatas = new ArrayList<>();
                    for (DbData dbdata : datas) {
                        if (dbdata != null) {
                            if (dbdata.getMetConsNo() == null) {
                                newDatas.add(dbdata);
                            } else {
                                if (!dbdata.getMetConsNo().equalsIgnoreCase("transdata")) {
                                    newDatas.add(dbdata);
                                } else {
                                    if (dbdata.getDataType() == 5) { //电能表事件
                                        newDatas.add(dbdata);
                                    }
                                }
                            }
                        }
                    }
                    datas = newDatas;
                }

                // The filter can empty the list, in which case no storage event is raised.
                if (datas.size() > 0) {
                    EventSource dbes = new EventSource(EventType.MSG_RESPONSE2DB);
                    dbes.setAttribute("object", datas);
                    EventLsnrManager.onEvent(dbes);
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, publication or storage steps is logged with an empty
            // message and the event is dropped without rethrowing.
            log.error("", e);
        }
        es = null;
    }

    /**
     * 非当天的数据中含113开头数据项但缺少指定数据项时, 标记为-99
     * @param datas 解析结果
     */
    private void setMarkNull(ArrayList<DbData> datas) {
        // Only the day of month is compared, so a record from the same day number in another month
        // is also treated as current and left unmarked.
        LocalDateTime today = LocalDateTime.now();
        int day = today.getDayOfMonth();
        for (DbData dbdata : datas) {
            boolean isFindP = false;
            boolean isFindE = false;
            if (dbdata != null) {
                if (dbdata.getDataCodes() != null && dbdata.getTime() != null) {
                    LocalDateTime dataTime = DateTimeUtil.Date2LocalDateTime(dbdata.getTime());

                    if (dataTime.getDayOfMonth() == day) {
                        continue;
                    }
                    // isFindE records whether any six-character code begins with 113, and isFindP
                    // whether one of them has a suffix checked below; only records with such codes
                    // but neither suffix are marked -99.
                    for (DataCode dc : dbdata.getDataCodes()) {
                        if (dc.getName().length() == 6 && dc.getName().startsWith("113")) {
                            isFindE = true;
                            // The last three characters are read as hexadecimal: "113110" gives
                            // 0x110 = 272 and "113650" gives 0x650 = 1616. A suffix that is not
                            // valid hex throws NumberFormatException, which ends the caller's
                            // processing in its catch block.
                            Integer v = Integer.parseInt(dc.getName().substring(3), 16);
                            if (v.equals(272) || v.equals(1616)) {
                                isFindP = true;
                                break;
                            }
                        }
                    }
                    if(isFindE && !isFindP){
                        dbdata.setMark(-99);
                    }
                }
            }
        }
    }

}
