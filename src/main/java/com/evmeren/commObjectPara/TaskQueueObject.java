/*
 * Holds one queued task for a terminal and is shared by several threads: the prepared frame, its
 * execution state and timing, and the response built up from replies. A task may be split into
 * sections that are taken one at a time from the head of a list. The section methods lock on the
 * instance, while pushResponse locks on a private monitor, so the two groups do not block each
 * other. adjustTaskTimeout compares the time elapsed since startTime with timeOutTime and then
 * re-arms the task, lets the protocol parser produce a resend, or marks the task timed out.
 */
package com.evmeren.commObjectPara;

import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.global.TaskInfoSection;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.taskMan.TaskThreadProcess;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 任务队列对象,多线程共享lock对象
 */
public class TaskQueueObject {

    private static final Logger log = LoggerFactory.getLogger(TaskQueueObject.class);

    /**
     * Process-wide singleton fetched once at construction; used during timeout handling to look up
     * protocol parsers, terminals and front-end task info.
     */
    private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();

    private TermTaskInfoLocal termTask; //终端任务 赋值
    private int taskSrcType; //任务来源类型
    private byte taskAfnType; //任务AFN
    private byte taskFnType; //任务FN
    private int taskPriority; //任务处理优先级 0-低 1-高

    //报文
    private byte framePSEQ; //报文PSEQ
    /**
     * Volatile so that a status written by one thread is seen by the thread running
     * adjustTaskTimeout; values follow ConstDef.TASK_STATUS_*.
     */
    private volatile int taskExecStatus; //任务执行状态 0-就绪 1-执行中 2-故障 3-超时 4-完成
    private long startTime; //任务开始时间
    private byte[] taskMessage; //事前准备好的报文内容
    /**
     * Set independently of taskMessage; nothing in this class keeps the two consistent.
     */
    private int buflen; //报文长度

    private String fromAddr = ""; //源地址
    private String toAddr = ""; //目的地址
    //临时数据
    private Response response = null; //累计的响应结果
    private volatile boolean splitMulti = false; //是否分段下发
    /**
     * Private monitor used only by pushResponse; the section methods use the instance monitor
     * instead.
     */
    private final Object lock = new Object[0];
    private boolean resendFlag = false;//重发
    /**
     * Stays null until setTaskInfoSections is called; every section accessor except
     * getTaskInfoSectionsNum dereferences it directly, so the list must be set before they are
     * called.
     */
    private List<TaskInfoSection> taskInfoSections = null;//分段接口丢进来的容器,瞬间写瞬间取
    private TaskInfoSection taskInfoSectionBak = null;//分段信息备份
    /**
     * -1 means no step has been recorded yet.
     */
    private int step = -1; //一个组合针对一个终端发多包，用此字段记录

    /**
     * Milliseconds; 90000 from the constructor unless replaced through setTimeOutTime.
     */
    private int timeOutTime; //超时时间
    //身份认证任务的下发次数
    private int identityCnt = 0;

    /**
     * Starts the timeout clock at construction, so a task that is queued but not yet sent already
     * counts elapsed time until setStartTime is called.
     */
    public TaskQueueObject() {
        try {
            termTask = new TermTaskInfoLocal();
            taskSrcType = 0;
            taskAfnType = 0;
            taskPriority = 0;
            taskMessage = null;
            taskExecStatus = 0;
            startTime = System.currentTimeMillis();
            timeOutTime = 90000;
            response = null;
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Returns the head section without removing it; returns null for an empty list.
     */
    public synchronized TaskInfoSection getTaskInfoSections() {
        if(this.taskInfoSections.size()==0){
            return null;
        }
       return this.taskInfoSections.get(0);
    }

    /**
     * Returns -1 when no list has been set, which keeps an unset list apart from an empty one (0).
     */
    public synchronized int getTaskInfoSectionsNum() {
        if (this.taskInfoSections != null) {
            return this.taskInfoSections.size();
        }
        return -1;
    }

    /**
     * Removes and returns the head, so sections are used in list order; returns null when the list
     * is empty.
     */
    public synchronized TaskInfoSection removeTaskInfoSections() {
        if(this.taskInfoSections. size()==0){
            return null;
        }
        return this.taskInfoSections.remove(0);
    }

    /**
     * 方法描述：是否有下一包
     *
     * @returns true-有下一包 false-无下一包
     */
    public synchronized boolean hasNextSection() {
        // True while at least one section remains; adjustTaskTimeout uses this to keep a split
        // task running.
        if (this.taskInfoSections.size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * 方法描述：累加终端的非法报文计数
     * */
    public void addLowLessReports(String errorCode, String errorMark) {
        try {
            if (getTermTask() != null&&getTermTask().getTmnlAssetNo()!=null) {
                String tmnlAssetNo = getTermTask().getTmnlAssetNo();

                if (tmnlAssetNo != null) {
                    TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
                    if (to != null){
                        to.getLawLessMsg().addAndGet(1);
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * 方法描述：判断任务是否超时
     *
     */
    public void adjustTaskTimeout() {
        long curTime = System.currentTimeMillis();
        //默认90秒就超时
        boolean isout = (curTime - startTime) > timeOutTime;
        // A split task that still has sections restarts at status 0 with a fresh clock, so expiry
        // moves on to the next section instead of failing the task.
        if (this.isSplitMulti() && hasNextSection()) {
            if (isout) {
                log.debug("adjustTaskTimeout 分段下发信息 返回:[{}]", isout);
                //说明下次需要执行分段接口，那么就接着执行，不返回超时计时重新计时
                setStartTime(System.currentTimeMillis());
                setTaskExecStatus(0);
                return;
            }
        }
        // Finished tasks (status 4) are never marked timed out.
        if (isout && getTaskExecStatus() != 4) {
            try {
                log.debug("终端资产号:[{}] 终端地址:[{}] 当前时间:[{}] 开始时间:[{}] 超时时间:[{}]", getTermTask().getTmnlAssetNo(), getTermTask().getTerminalAddr(), new Date(curTime), new Date(startTime), timeOutTime);
                ProtocolBaseClass pbc = shareGlobalObjVar.getProtoParser(getTermTask().getProtocol());
                // Only for protocol "24", and only when a parser exists, is the terminal's OOP
                // data cleared.
                if (pbc != null && getTermTask().getProtocol().equals("24")) {
                    //规约"24"超时时清空终端的OOP数据
                    TerminalObject terminalObj = shareGlobalObjVar.getTerminalPara(getTermTask().getTerminalAddr());
                    terminalObj.setSmOOPData(null);
                }
                //身份认证任务的超时处理,下发次数小于2时直接重新下发
                TaskInfo taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(getTermTask().getTaskId());
                // Identity tasks are recognised by cmdType 0xEE on the first meter. With
                // identityCnt 0 or 1 the task is re-armed; with 2 or more it falls through to the
                // normal timeout path.
                if (taskInfo != null && taskInfo.getMeterInfos() != null && taskInfo.getMeterInfos().size() > 0
                        && taskInfo.getMeterInfos().get(0).getCmdType() == 0xEE) {
                    log.debug("电表地址:[{}]身份认证任务超时,本次下发次数:[{}]", taskInfo.getMeterInfos().get(0).getMeterAddr(), getIdentityCnt());
                    if (getIdentityCnt() < 2) {
                        log.debug("电表地址:[{}]身份认证任务超时但未超下发次数,重新下发", taskInfo.getMeterInfos().get(0).getMeterAddr());
                        startTime = System.currentTimeMillis();
                        setTaskExecStatus(0);
                        return;
                    }
                }
                // If no parser is registered for the protocol, this call throws and the catch
                // below sets status 3.
                ArrayList<TaskResultObject> retObjList = pbc.timeOutProcess(this);
                if (pbc != null && pbc.isResend() == true) {
                    TaskResultObject retObj = null;
                    boolean resendflag = false;
                    if (retObjList != null && retObjList.size() > 0) {
                        for (int k = 0; k < retObjList.size(); k++) {
                            retObj = retObjList.get(k);
                            if (retObj != null) {
                                // Type 1 matches ConstDef.TASKRESULT_SENDCOMMAND and marks that a
                                // resend was produced.
                                if (retObjList.get(k).getResultType() == 1) //重新发送命令
                                {
                                    resendflag = true;
                                }
                                // Each non-null result is stamped with the task id, terminal
                                // address and gateway before being passed to the task thread.
                                retObj.setTaskID(getTermTask().getTaskId());
                                retObj.setTerminalAddr(getTermTask().getTerminalAddr());
                                retObj.setGatewayIp(getTermTask().getGateIp());
                                retObj.setGatewayPort(getTermTask().getGatePort());
                            }
                        }
                        // The clock restarts after any handled list. The task stays alive if a
                        // result had type 1 or the handler returns 1; for example, results of
                        // types 2 and 4 with flag 0 fall through to timeout.
                        int flag = TaskThreadProcess.getInstance().taskResultHandle(retObjList);
                        startTime = System.currentTimeMillis();
                        log.debug("终端资产号:[{}] 终端地址:[{}] 超时,报文重发", getTermTask().getTmnlAssetNo(), getTermTask().getTerminalAddr());
                        if (resendflag) {
                            return;
                        } else {
                            if (flag == 1) //重发标志，取消操作
                            {
                                return;
                            }
                        }
                    }
                }
                // Reached when the parser does not resend, returns no results, or no result asked
                // to keep the task.
                log.info("超时,结束任务,任务ID:[{}]", getTermTask().getTaskId()); //无重发
                setTaskExecStatus(ConstDef.TASK_STATUS_TIMEOUT);
            } catch (Exception e) {
                // Any exception during handling also ends the task as timed out.
                log.error("任务ID:[{}]", getTermTask().getTaskId(), e);
                setTaskExecStatus(ConstDef.TASK_STATUS_TIMEOUT);
            }
        }
    }

    /**
     * 方法描述：响应消息推入响应容器
     *
     * @param resp
     * @return
     */
    public Response pushResponse(Response resp) {
        synchronized (lock) {
            //先保证拆包前就有内容过来了
            if (this.response == null) {
                this.response = resp;
                return this.response;
            }
            //再保证response有内容就可以了
            if (resp == null) {
                return this.response;
            }

            // Lists are appended, not replaced: 3 stored db items plus 2 incoming items gives 5.
            if (resp.getDbDatas() != null) {
                if (response.getDbDatas() == null) {
                    response.setDbDatas(new ArrayList<>());
                }
                this.response.getDbDatas().addAll(resp.getDbDatas());
                int size = response.getDbDatas().size();
                log.debug("pushResponse db size:[{}]",size);
            }
            if (resp.getResponseItems() != null) {
                if (response.getResponseItems() == null) {
                    response.setResponseItems(new ArrayList<>());
                }
                this.response.getResponseItems().addAll(resp.getResponseItems());
                int size = response.getResponseItems().size();
                log.debug("pushResponse item size :[{}]",size);
            }
            // Point functions and meter infos are replaced together, and only when the incoming
            // point functions are non-null.
            if (resp.getPnFuncs() != null) {
                response.setPnFuncs(resp.getPnFuncs());
                response.setMeterInfos(resp.getMeterInfos());
            }
            //后更新的数据
            response.setTaskId(resp.getTaskId());
            response.setTmnlAssetNo(resp.getTmnlAssetNo());
            response.setFuncCode(resp.getFuncCode());
            if (resp.getTerminalAddr() != null) {
                response.setTerminalAddr(resp.getTerminalAddr());
            }
            response.setTaskStatus(resp.getTaskStatus());
            return this.response;
        }
    }

    public TermTaskInfoLocal getTermTask() {
        return termTask;
    }

    public void setTermTask(TermTaskInfoLocal termTask) {
        this.termTask = termTask;
    }

    public int getTaskSrcType() {
        return taskSrcType;
    }

    public void setTaskSrcType(int taskSrcType) {
        this.taskSrcType = taskSrcType;
    }

    public byte getTaskAfnType() {
        return taskAfnType;
    }

    public void setTaskAfnType(byte taskAfnType) {
        this.taskAfnType = taskAfnType;
    }

    public byte getTaskFnType() {
        return taskFnType;
    }

    public void setTaskFnType(byte taskFnType) {
        this.taskFnType = taskFnType;
    }

    public int getTaskPriority() {
        return taskPriority;
    }

    public void setTaskPriority(int taskPriority) {
        this.taskPriority = taskPriority;
    }

    public byte getFramePSEQ() {
        return framePSEQ;
    }

    public void setFramePSEQ(byte framePSEQ) {
        this.framePSEQ = framePSEQ;
    }

    public int getTaskExecStatus() {
        return taskExecStatus;
    }

    public void setTaskExecStatus(int taskExecStatus) {
        this.taskExecStatus = taskExecStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Restarts the timeout clock; adjustTaskTimeout measures elapsed time from this value.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public byte[] getTaskMessage() {
        return taskMessage;
    }

    public void setTaskMessage(byte[] taskMessage) {
        this.taskMessage = taskMessage;
    }

    public int getBuflen() {
        return buflen;
    }

    public void setBuflen(int buflen) {
        this.buflen = buflen;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public String getToAddr() {
        return toAddr;
    }

    public void setToAddr(String toAddr) {
        this.toAddr = toAddr;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        // Writes the field without taking the monitor that pushResponse holds.
        this.response = response;
    }

    public boolean isSplitMulti() {
        return splitMulti;
    }

    public void setSplitMulti(boolean splitMulti) {
        this.splitMulti = splitMulti;
    }

    public boolean isResendFlag() {
        return resendFlag;
    }

    public void setResendFlag(boolean resendFlag) {
        this.resendFlag = resendFlag;
    }

    /**
     * Stores the caller's list itself, so later changes to it by either side are shared.
     */
    public void setTaskInfoSections(List<TaskInfoSection> taskInfoSections) {
        this.taskInfoSections = taskInfoSections;
    }

    public TaskInfoSection getTaskInfoSectionBak() {
        return taskInfoSectionBak;
    }

    public void setTaskInfoSectionBak(TaskInfoSection taskInfoSectionBak) {
        this.taskInfoSectionBak = taskInfoSectionBak;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getTimeOutTime() {
        return timeOutTime;
    }

    public void setTimeOutTime(int timeOutTime) {
        this.timeOutTime = timeOutTime;
    }

    public int getIdentityCnt() {
        return identityCnt;
    }

    public void setIdentityCnt(int identityCnt) {
        this.identityCnt = identityCnt;
    }
}
