/*
 * Handles a received message task by finding the parser registered for its protocol, copying
 * fields from the terminal's pending request onto reply tasks, and running the parser. Parsed
 * results are stamped with task, terminal and gateway data, enriched with front task details, and
 * handed as a list to TaskThreadProcess. A null or thrown parse result becomes one result of type
 * 5. The pending request stays at the head of its queue and gets the parser's step written back,
 * so multi-step exchanges keep their progress; exceptions are logged and swallowed.
 */
package com.evmeren.event.handlers;

import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.Handler;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.taskMan.TaskThreadProcess;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报文消费处理类
 * 调用规约解析器解析报文
 */
public class MsgRecvHandler implements Handler {
    private static final Logger log = LoggerFactory.getLogger(MsgRecvHandler.class);


    @Override
    public void action(EventSource es) {
        // Expects the "object" attribute to hold a TaskQueueObject; a missing one fails at the
        // next getTermTask call and ends in the outer catch.
        TaskQueueObject tmpTaskObj = (TaskQueueObject) es.getAttribute("object");
        try {
            ArrayList<TaskResultObject> retObjList = null;
            TaskResultObject retObj = null;

            String protocol = tmpTaskObj.getTermTask().getProtocol();
            log.debug("规约解析器收到的规约号:[{}] 任务ID:[{}]", protocol, tmpTaskObj.getTermTask().getTaskId());
            ProtocolBaseClass pbc = ShareGlobalObj.getInstance().getProtoParser(protocol);
            TaskQueueObject o = null;
            if(pbc != null) {
                //从终端任务队列中取出对应的请求任务, 补全响应任务信息
                if (tmpTaskObj.getTaskSrcType() == 1) {
                    // Source type 1 marks a reply from a terminal: its matching request is looked
                    // up in that terminal's pending queue, keyed by terminal address.
                    ConcurrentLinkedQueue<TaskQueueObject> queue = ShareGlobalObj.getInstance().getTmnlTaskQueue(tmpTaskObj.getTermTask().getTerminalAddr());
                    // peek leaves the request queued, so the reply is paired with the oldest
                    // pending request and the step can be written back to it later.
                    o = queue.peek();
                    if (o != null) {
                        log.debug("请求o步骤:[{}]响应task步骤:[{}]", o.getStep(),
                                tmpTaskObj.getStep());
                        // Copies the request's identity onto the reply so the parser and every
                        // result below carry the request's task ID, function code, pns and task
                        // type.
                        tmpTaskObj.getTermTask().setTaskId(o.getTermTask().getTaskId());
                        tmpTaskObj.getTermTask().setFuncCode(o.getTermTask().getFuncCode());
                        tmpTaskObj.getTermTask().setCollMode(o.getTermTask().getCollMode());
                        tmpTaskObj.getTermTask().setTmnlAssetNo(o.getTermTask().getTmnlAssetNo());

                        tmpTaskObj.getTermTask().setPns(o.getTermTask().getPns());
                        tmpTaskObj.getTermTask().setTaskType(o.getTermTask().getTaskType());

                        //模板任务标记为已返回
                        Integer templateId = o.getTermTask().getTemplateId();
                        // For template tasks, the entry with this templateId in the terminal's
                        // task map is flagged as received; an unknown template is only logged.
                        if (templateId != null) {
                            String terminalStr = o.getTermTask().getTerminalAddr();
                            TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(terminalStr); //终端参数
                            if (to != null) {
                                TTmnlTask tTmnlTask = (TTmnlTask) to.getTaskMap().get(templateId);
                                if (tTmnlTask != null) {
                                    tTmnlTask.setRecved(true);
                                    log.info("终端地址:[{}],模板:[{}]任务返回", terminalStr, templateId);
                                } else {
                                    log.error("终端[{}]查找无此模版号[{}]", to.getTmnlAssetNo(), templateId);
                                }
                            }
                        }

                        // Step and function type are set before parsing so the parser continues
                        // the request's flow from where it stopped.
                        tmpTaskObj.setStep(o.getStep());
                        tmpTaskObj.setTaskFnType(o.getTaskFnType());

                    }
                }
                // 传递给对应规约解析器解析
                try {
                    // A parser exception is treated like a null result, so the type-5 fallback
                    // below still reports the failure.
                    retObjList = pbc.taskInterpret(tmpTaskObj); // 返回的报文任务列表
                } catch (Exception e) {
                    log.error("调用规约解析器解析出错!", e);
                    retObjList = null;
                }

                // Writes the parser's possibly advanced step back onto the still-queued request;
                // skipped when no request was found.
                if (tmpTaskObj.getTaskSrcType() == 1 && o != null){
                    o.setStep(tmpTaskObj.getStep());
                }

                if (retObjList != null) {
                    //设置任务ID
                    for (int k = 0; k < retObjList.size(); k++) {
                        retObj = retObjList.get(k);
                        retObj.setTaskID(tmpTaskObj.getTermTask().getTaskId());
                        retObj.setTerminalAddr(tmpTaskObj.getTermTask().getTerminalAddr());
                        retObj.setGatewayIp(tmpTaskObj.getTermTask().getGateIp());
                        retObj.setGatewayPort(tmpTaskObj.getTermTask().getGatePort());

                        if (retObj.getResultParaObj() != null) {
                            TaskInfo taskInfo = null;
                            Response tmpResp = (Response) retObj.getResultParaObj();
                            // Only positive task IDs are looked up; when front task info exists,
                            // its pn functions and meter infos are added to the Response.
                            if (tmpResp.getTaskId() > 0)
                                taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(tmpResp.getTaskId());
                            if (taskInfo != null) {
                                tmpResp.setPnFuncs(taskInfo.getPnFuncs());
                                tmpResp.setMeterInfos(taskInfo.getMeterInfos());
                                retObj.setResultParaObj(tmpResp);
                            }
                        }
                    }
                } else {    // 解析结果为空时
                    // A null parse result is replaced by a single result so the failure still
                    // reaches taskResultHandle.
                    retObjList = new ArrayList<>();
                    retObj = new TaskResultObject();
                    retObj.setTaskID(tmpTaskObj.getTermTask().getTaskId());
                    retObj.setTerminalAddr(tmpTaskObj.getTermTask().getTerminalAddr());
                    retObj.setGatewayIp(tmpTaskObj.getTermTask().getGateIp());
                    retObj.setGatewayPort(tmpTaskObj.getTermTask().getGatePort());
                    retObj.setResultType(5); // 解析出错
                    retObjList.add(retObj);
                }
                //更新密码错误状态
                for (TaskResultObject r : retObjList) {
                    // For protocol "24", each type-5 result restores the terminal's OOP state via
                    // restoreOOP before the list goes to task dispatch.
                    if (r.getResultType() == 5 && protocol.equals("24")) {
                        TerminalObject tp = ShareGlobalObj.getInstance().getTerminalPara(r.getTerminalAddr());
                        if (tp != null) {
                            tp.stVariable.restoreOOP();
                        }
                    }
                }
                //核心任务调度
                TaskThreadProcess.getInstance().taskResultHandle(retObjList);
            }else{
                // No parser for this protocol: the message is dropped with a debug log and nothing
                // is dispatched.
                log.debug("无此规约,规约号:[{}]",protocol);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        es = null;
    }
}
