/*
 * Carries one outcome of task processing back to the task thread. It records which task and
 * terminal the outcome concerns and the gateway address. It also holds a result type saying
 * whether to send a frame, handle a response or store data, plus the frame bytes or a payload
 * object for that action. It is a plain data holder with accessors and no logic beyond the
 * constructor defaults.
 */
package com.evmeren.commObjectPara;

import com.evmeren.protocol.dl698oop.Dl698Object;

public class TaskResultObject
{
    //=============任务属性============//
	private long taskID; //任务ID
    private short taskType; //任务类型
    private String taskProtoType; //任务规约类型

    //=============集中器属性============//
	private String gatewayIp; //采集点IP
    private short gatewayPort; //采集点端口
    private String terminalAddr; //终端地址

    //=============返回结果============//
    private int resultType;//      1 下发命令 2 响应帧 4 写入数据库
    /**
     * Kept separately because retMsgBuf is allocated at full frame size, so the array's length
     * does not give the message length.
     */
    private int retMsgLen;//        报文长度
    private byte[] retMsgBuf; //     报文内容
    private Object resultParaObj; //依据ResultType，告诉reactor线程，应该把这个对象怎么进行处理
    /**
     * A short here, wider than the byte PSEQ kept in TaskQueueObject.
     */
    private short framePSEQ; //报文PSEQ
    private Dl698Object oopObj = null;
    /**
     * Volatile so that a flag set by one thread is seen by others.
     */
    private volatile boolean isCall = false;
    private byte firfin;

    public TaskResultObject(){
        // -1 marks the task id and task type as not yet set.
        taskID = -1;
        taskType = -1;
        taskProtoType = null;
        resultType = 0;
        retMsgLen = 0;
        // Every instance allocates ConstDef.DL698FRAMELENGTH (16400) bytes up front; setRetMsgBuf
        // replaces the array rather than copying into it.
        retMsgBuf = new byte[ConstDef.DL698FRAMELENGTH]; //按最大帧长预分配
        resultParaObj = null;
        framePSEQ = 0;
    }

    public long getTaskID() {
        return taskID;
    }

    public void setTaskID(long taskID) {
        this.taskID = taskID;
    }

    public short getTaskType() {
        return taskType;
    }

    public void setTaskType(short taskType) {
        this.taskType = taskType;
    }

    public String getTaskProtoType() {
        return taskProtoType;
    }

    public void setTaskProtoType(String taskProtoType) {
        this.taskProtoType = taskProtoType;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public short getGatewayPort() {
        return gatewayPort;
    }

    public void setGatewayPort(short gatewayPort) {
        this.gatewayPort = gatewayPort;
    }

    public String getTerminalAddr() {
        return terminalAddr;
    }

    public void setTerminalAddr(String terminalAddr) {
        this.terminalAddr = terminalAddr;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public int getRetMsgLen() {
        return retMsgLen;
    }

    public void setRetMsgLen(int retMsgLen) {
        this.retMsgLen = retMsgLen;
    }

    public byte[] getRetMsgBuf() {
        return retMsgBuf;
    }

    public void setRetMsgBuf(byte[] retMsgBuf) {
        this.retMsgBuf = retMsgBuf;
    }

    public Object getResultParaObj() {
        return resultParaObj;
    }

    public void setResultParaObj(Object resultParaObj) {
        this.resultParaObj = resultParaObj;
    }

    public short getFramePSEQ() {
        return framePSEQ;
    }

    public void setFramePSEQ(short framePSEQ) {
        this.framePSEQ = framePSEQ;
    }

    public Dl698Object getOopObj() {
        return oopObj;
    }

    public void setOopObj(Dl698Object oopObj) {
        this.oopObj = oopObj;
    }

    public boolean isCall() {
        return isCall;
    }

    public void setCall(boolean call) {
        isCall = call;
    }

    public byte getFirfin() {
        return firfin;
    }

    public void setFirfin(byte firfin) {
        this.firfin = firfin;
    }
}
