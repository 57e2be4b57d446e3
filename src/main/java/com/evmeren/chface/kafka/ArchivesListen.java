/*
 * Consumes terminal archive-change messages and applies them to the shared ShareGlobalObj state
 * when the terminal belongs to this instance. A message passes a protocol filter, a parallel-group
 * filter, an address conversion and a local-terminal check, in that order. For a local terminal,
 * opt type 3 removes the terminal from the terminal map and the real-time map. Any other opt type
 * stores the message in the archives-update map under the converted address. Exceptions in the
 * handler are swallowed, so a failing message is dropped without a log line.
 */
package com.evmeren.chface.kafka;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.AbstractMsgListen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivesListen extends AbstractMsgListen<Archives> {
    private static final Logger log = LoggerFactory.getLogger(ArchivesListen.class);


    @Override
    public void MsgHandler(Archives taskInfo) {
        if (taskInfo == null || taskInfo.getTerminalAddr() == null) {
            return;
        }
        try {
            String tmnlAddr = taskInfo.getTerminalAddr();
            String protocolNo = taskInfo.getProtocolNo();
            boolean isLocal = false;

            // A null protocol number throws here, and the catch below swallows it, so such a
            // message is silently dropped.
            if (!protocolNo.equals("5") && !protocolNo.equals("6") && !protocolNo.equals("24")) {
                // 5 6 24 规约编号 只有这三个负责处理
                return;
            }
            //两机控制
            if (ShareGlobalObj.getInstance().isParallel()) {
                // Unlike the task listeners, a front group other than 2 or 24 filters nothing here
                // and accepts all three protocols.
                if (ShareGlobalObj.getInstance().getFrontGroup() == 2) {
                    if ("24".equals(protocolNo)) {
                        return;
                    }
                } else if (ShareGlobalObj.getInstance().getFrontGroup() == 24) {
                    if (!"24".equals(protocolNo)) {
                        return;
                    }
                }
            }


            //地址转换只对非24协议进行
            tmnlAddr = transTmnlAddrbyProtocolNo(tmnlAddr, protocolNo);
            // Null can only come from a failed decimal-to-hex conversion for protocol 5 or 6,
            // because protocol 24 addresses pass through unchanged.
            if (tmnlAddr == null) {
                log.error("终端地址:[{}]档案调整类型:[{}]异常:地址转换错误", taskInfo.getTerminalAddr(), taskInfo.getOptType());
                return;
            }
            log.info("AchivesTopic收到档案变更,终端地址:[{}] 档案调整类型:[{}]", taskInfo.getTerminalAddr(), taskInfo.getOptType());
            //先判断是不是本机
            if (ShareGlobalObj.getInstance().isLocalTmnl(tmnlAddr)) {
                isLocal = true;
            }
            if (isLocal) {
                // A null opt type is only logged; the check below is then false, so the message is
                // still stored for update.
                if (taskInfo.getOptType() == null) {
                    log.error("接口通知信息档案类型存在错误[{}]终端地址:[{}]", taskInfo.getOptType(), taskInfo.getTerminalAddr());
                }
                if (taskInfo.getOptType() != null && taskInfo.getOptType().byteValue() == 3) {
                    //删除
                    TerminalObject to = ShareGlobalObj.getInstance().getTerminalMap().get(tmnlAddr);
                    ShareGlobalObj.getInstance().removeTerminal(tmnlAddr);
                    if (to != null) {
                        ShareGlobalObj.getInstance().getAtmnlrealtimeMap().remove(to.getTmnlAssetNo());
                        log.info("档案更新,终端:[{}]档案被移除", taskInfo.getTerminalAddr());
                    } else {
                        log.info("档案更新,终端:[{}]在本机找不到档案", taskInfo.getTerminalAddr());
                    }
                } else {
                    ShareGlobalObj.getInstance().getArchivesUpdateMap().put(tmnlAddr, taskInfo);
                }
            }
        } catch (Exception e) {
            // 消费异常时丢弃本条消息
        }
    }

    /**
     * @Description 根据各协议规约转换终端通信地址
     * @Param [terminalAddr, protocolCode]
     * @Return java.lang.String
     **/
    private String transTmnlAddrbyProtocolNo(String terminalAddr, String protocolCode) {
        // Protocols 5 and 6 go through transTmnlAddrDecToHex, and any exception there is logged
        // and turned into null. Every other code, which by this point can only be 24, is returned
        // as given.
        String terminalAllAddr = null;
        if (protocolCode.equals("5") || protocolCode.equals("6")) {
            try {
                terminalAllAddr = ShareGlobalObj.getInstance().transTmnlAddrDecToHex(terminalAddr);
            } catch (Exception e) {
                log.error("", e);
                terminalAllAddr = null;
            }
        } else {
            terminalAllAddr = terminalAddr;
        }
        return terminalAllAddr;
    }
}
