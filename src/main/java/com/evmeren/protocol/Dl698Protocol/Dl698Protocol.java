/*
 * Protocol plugin that meets the ProtocolBaseClass contract by forwarding each timeout, task,
 * downlink task, packet and result-packaging call unchanged to one Dl698Protocol_13 instance and
 * returning what it returns. Construction and quit only write debug log lines. All protocol
 * behaviour therefore lives in the delegate, and this class adds no checks or state of its own.
 */
package com.evmeren.protocol.Dl698Protocol;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.protocol.Dl698Protocol_13.Dl698Protocol_13;
import com.evmeren.protocolBase.ProtocolBaseClass;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698Protocol extends ProtocolBaseClass {
    private static final Logger log = LoggerFactory.getLogger(Dl698Protocol.class);

    /**
     * Set when the object is created, before the constructor body runs, so it already exists when
     * initial() is called.
     */
    private Dl698Protocol_13 dl698Protocol_13 = new Dl698Protocol_13();
    public Dl698Protocol() {
        initial();
    }

    @Override
    public void initial() {
        log.debug("【插件】Dl376.1-09规约初始化");
    }

    @Override
    public void quit() {
        log.debug("【插件】Dl376.1-09规约退出处理");
    }

    /**
     * 帧超时报超时数据包
     */
    @Override
    public ArrayList<TaskResultObject> timeOutProcess(TaskQueueObject taskObj) {
        // The result list comes from the delegate as is, with nothing added or filtered here.
        return dl698Protocol_13.timeOutProcess(taskObj);
    }

    /**
     * 解释普通应用数据层任务更具体操作类型
     */
    @Override
    public ArrayList<TaskResultObject> taskInterpret(TaskQueueObject taskObj) {

        return dl698Protocol_13.taskInterpret(taskObj);
    }

    @Override
    public ArrayList<TaskResultObject> downTaskInterpret(TaskQueueObject taskObj) {
        return dl698Protocol_13.downTaskInterpret(taskObj);
    }

    /**
     * 解释报文数据
     */
    @Override
    public ArrayList<TaskResultObject> packetInterpret(TaskQueueObject taskObj) {
        return dl698Protocol_13.packetInterpret(taskObj);
    }

    /**
     * 把结果数据打包组上传队列数据
     *
     * @param terminalAddr 终端地址
     * @param resultObj 结果数据
     */
    @Override
    public void linkDataPackage(String terminalAddr, TaskResultObject resultObj) {
        // Returns nothing; any packaging and queuing of the result is done by the delegate.
        dl698Protocol_13.linkDataPackage(terminalAddr, resultObj);
    }

}
