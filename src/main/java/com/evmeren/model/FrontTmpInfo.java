/*
 * Serializable snapshot of a front's dumped runtime figures: total, running and queued tasks,
 * terminal and metering-point load, logged-in terminal count and the log level. The counts are
 * long fields that start at zero and the log level starts as null; setters store values as given
 * with no range check, so negative counts are accepted.
 */
package com.evmeren.model;

import java.io.Serializable;

/***
 * 前置转储数据实体类
 */
public class FrontTmpInfo implements Serializable {

    /**
     * Fixed serial id keeps previously serialized snapshots compatible; altering it breaks
     * deserialization of old data.
     */
    private static final long serialVersionUID = 7701426481696756124L;
    /**
     * 任务总数
     */
    private long taskAllNum;
    /**
     * 执行任务数
     */
    private long taskExeNum;
    /**
     * 队列任务数
     */
    private long taskQueueNum;
    /**
     * 终端负载数
     */
    private long loadTmnl;
    /**
     * 计量点负载数
     */
    private long loadMeter;
    /**
     * 登陆终端数
     */
    private long loginTmnlNum;
    /**
     * 日志等级
     */
    private String logLevel;

    public long getTaskAllNum() {
        return taskAllNum;
    }

    public void setTaskAllNum(long taskAllNum) {
        this.taskAllNum = taskAllNum;
    }

    public long getTaskExeNum() {
        return taskExeNum;
    }

    public void setTaskExeNum(long taskExeNum) {
        this.taskExeNum = taskExeNum;
    }

    public long getTaskQueueNum() {
        return taskQueueNum;
    }

    public void setTaskQueueNum(long taskQueueNum) {
        this.taskQueueNum = taskQueueNum;
    }

    public long getLoadTmnl() {
        return loadTmnl;
    }

    public void setLoadTmnl(long loadTmnl) {
        this.loadTmnl = loadTmnl;
    }

    public long getLoadMeter() {
        return loadMeter;
    }

    public void setLoadMeter(long loadMeter) {
        this.loadMeter = loadMeter;
    }

    public long getLoginTmnlNum() {
        return loginTmnlNum;
    }

    public void setLoginTmnlNum(long loginTmnlNum) {
        this.loginTmnlNum = loginTmnlNum;
    }

    /**
     * Returns null until setLogLevel is called.
     */
    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }
}
