/*
 * Moves background tasks from their topic into the shared background queue and counter when the
 * target terminal is served here. The task key is tagged with its source first. The asset number
 * is then mapped to an address and the address to a TerminalObject. Protocol and parallel-group
 * settings decide whether isLocalTmnl is consulted at all. Tasks for unknown or non-local
 * terminals are dropped without a log line.
 */
package com.evmeren.chface.kafka;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.AbstractMsgListen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListenBg  extends AbstractMsgListen<TermTaskInfo> {
    private static final Logger log = LoggerFactory.getLogger(TaskListenBg.class);
    private ShareGlobalObj share = ShareGlobalObj.getInstance();
    @Override
    public void MsgHandler(TermTaskInfo taskInfo) {
        //检查任务及终端资产号是否为空
        if (taskInfo == null || taskInfo.getTmnlAssetNo() == null) {
            return;
        }
        //设置分区 a3
        long key = taskInfo.getKey();
        // Appends 3 as the last decimal digit to mark the background source, e.g. key 57 becomes
        // 573. This happens before any filtering, so tasks that are later dropped are still
        // changed.
        long tmpKey = 10 * key + 3;
        taskInfo.setKey(tmpKey);
        String tmnlAddr = share.getTmnlAssetNo2Addr().get(taskInfo.getTmnlAssetNo());
        if (tmnlAddr == null) {
            return;
        }
        boolean isLocal = false;
        //判断是哪个规约的
        TerminalObject to = share.getTerminalMap().get(tmnlAddr);
        if (to == null) {
            return;
        }

        // In parallel mode, group 2 takes only non-24 terminals and group 24 only protocol 24. Any
        // other group leaves isLocal false, so the task is dropped.
        if (share.isParallel()) {
            if (share.getFrontGroup() == 2) {
                //是前置2组，处理非24协议
                if (to.getProtocolCode().equals("24")) {
                } else {
                    isLocal = share.isLocalTmnl(tmnlAddr);
                }
            } else if (share.getFrontGroup() == 24) {
                //是前置24组，处理24协议
                if (to.getProtocolCode().equals("24")) {
                    isLocal = share.isLocalTmnl(tmnlAddr);
                }
            }
        } else {
            isLocal = share.isLocalTmnl(tmnlAddr);
        }
        if (isLocal) {
            share.getChTaskInfoBg().add(taskInfo);
            share.getTaskCntBg().getAndIncrement();
            log.info("缓存任务终端:[{}],地址:[{}],任务号:[{}]到后台任务队列", taskInfo.getTmnlAssetNo(), tmnlAddr, taskInfo.getKey());
        }

    }
}
