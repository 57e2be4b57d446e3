/*
 * Builds and parses the AFN 0x0F file-transfer frames for one terminal, one file section per
 * frame. Progress is kept on the shared TerminalObject found by terminal address: the cached file
 * item, the current section index (brokenPoint), the step (commStep) and a retry counter
 * (fileTransCount). One flow has fileTransBuilder send section by section while fileTransParse
 * checks each echoed section identity and sends the next or repeats the same one. The other flow
 * has sendFileTransferOrder, through askFileTransData, send start (F1), read-breakpoint (F2),
 * section (F3) and end (F4) commands. In that flow receiveConfirmData and receiveFileTransData
 * read each reply, set commStep and call sendFileTransferOrder again until success or failure is
 * reported as a Response.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.FileTransItem;
import com.evmeren.fe.commdefine.task.FileTransSection;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件传输
 */
public class Dl698FileTrans_13 {
    private static final Logger log = LoggerFactory.getLogger(Dl698FileTrans_13.class);
    /**
     * Step values live in the terminal's commStep and in the task's step. receiveConfirmData also
     * sets commStep to -1 after a transfer ends or fails, and sendFileTransferOrder turns any
     * negative step back into DEFAULT_TASK_BEGIN.
     */
    public final int DEFAULT_TASK_BEGIN = 0;//文件写之前的默认任务步骤
    public final int INIT_FLIE_TRANS = 1;//初始化文件传输的任务步骤
    public final int READ_BROKEN_POINT = 2;//读取断点的任务步骤
    public final int TRANS_FROM_BROKEN = 3;//从断点开始传输文件的任务步骤
    public final int FILE_TRANS_END = 4;//文件传输结束的任务步骤
    /**
     * Singleton holding per-terminal state and task info. Every method here reads and writes the
     * same TerminalObject through it, so the state carries over between calls.
     */
    private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
    private Dl698Functions_13 func = new Dl698Functions_13();

    /**
     * 终端文件传输报文计算(AFN:0FH F1)
     *
     * @param taskObj 任务队列对象
     * @return 终端结果
     */
    public ArrayList<TaskResultObject> fileTransBuilder(TaskQueueObject taskObj) {

        // Records when this send attempt started.
        taskObj.setStartTime(System.currentTimeMillis());
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        // The payload from buildFileTransData is at most 4096 bytes, plus AFN and SEQ, so it
        // always fits. Only frameIndexNo bytes are meaningful.
        byte[] sendBuff = new byte[16400];     // 发送缓冲区
        int frameIndexNo = 0;                  // 发送帧字节[0,n] 实际为第[1,n+1]个字节

        ArrayList<TaskResultObject> retObjList = null;
        TaskResultObject resultObj = null;

        FileTransItem fileTransItem = null;

        // An unknown terminal produces no frame.
        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (tmpTermObj == null) {
            return null;
        }

        byte terminalPFC = 0;
        short seqNum = 0;

        // Control flags are set on the shared terminal object, not in this buffer. They must be in
        // place before the frame is sent.
        tmpTermObj.setTerminalFIR(true);        // 首帧标志
        tmpTermObj.setTerminalFIN(true);        // 末帧标志
        tmpTermObj.setTerminalCON(true);        // 请求确认
        tmpTermObj.setTerminalTpV(true);        // 时间标签有效

        terminalPFC = tmpTermObj.getTerminalPFC();
        // The frame counter is a byte, so it wraps: 127 + 1 becomes -128.
        tmpTermObj.setTerminalPFC((byte) (terminalPFC + 1));    // 帧计数

        // AFN goes at index 0 and SEQ at index 1, so the application data starts at index 2.
        sendBuff[frameIndexNo++] = (byte) (0x0F);                   // 应用层功能码AFN

        // Only the low 4 bits of this sequence number are kept for the result's PSEQ below.
        seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
        sendBuff[frameIndexNo++] = (byte) seqNum;                    // 帧序列域SEQ

        // 应用数据单元
        if (taskObj.getStep() <= 0) {
            // 生成的报文
            taskObj.setStep(INIT_FLIE_TRANS);
            // First call for this task (step was <= 0 and is now INIT_FLIE_TRANS). The file item
            // is loaded from the task info and cached on the terminal. Later calls skip this
            // branch and reuse the cached item.
            long taskId = taskObj.getTermTask().getTaskId();
            TaskInfo taskInfo = null;
            try {
                // If the lookup throws, the error is only logged and taskInfo stays null, so the
                // null check below ends the call.
                taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
            } catch (Exception e) {
                log.error("", e);
            }
            if (taskInfo == null) {
                return null;
            }
            fileTransItem = taskInfo.getFileTransItem();

            // 设置初始文件读取的大小和偏移量
            tmpTermObj.setFileItem(fileTransItem);
            // The first frame always carries section 0. fileTransParse moves brokenPoint forward
            // afterwards.
            tmpTermObj.setBrokenPoint(0);
        } else {
            // Follow-up calls, such as resends and next sections from fileTransParse, use the
            // cached item at the current brokenPoint.
            fileTransItem = tmpTermObj.getFileItem();
        }

        if (fileTransItem == null) {
            // 内存数据结构:无数据内容
            return null;
        }


        // The section sent is sections[brokenPoint]. A brokenPoint out of range makes
        // buildFileTransData return null, so no frame is produced.
        byte[] assemble = buildFileTransData(fileTransItem, tmpTermObj.getBrokenPoint());

        if (assemble != null && assemble.length > 0) {
            for (int m = 0; m < assemble.length; m++) {
                sendBuff[frameIndexNo++] = assemble[m];
            }
        } else {
            return null;
        }

        log.debug("--Dl698Protocol 文件传输:: sendBuff length==[{}]", frameIndexNo);

        // PSEQ is the low nibble of SEQ, e.g. seq 0x23 gives 3. Result type 1 carries a frame to
        // send, while the reply handlers return type 2 with a Response.
        resultObj = new TaskResultObject();
        resultObj.setFramePSEQ((short) (seqNum & 0x0F));
        resultObj.setResultType(1);
        resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
        resultObj.setRetMsgLen(frameIndexNo);
        // The full 16400-byte buffer is handed over. Consumers must use retMsgLen, not the array
        // length.
        resultObj.setRetMsgBuf(sendBuff);
        retObjList = new ArrayList<>();
        retObjList.add(resultObj);

        return retObjList;
    }

    /**
     * 终端文件传输帮助报文计算(AFN:0FH F1)
     *
     * @param taskObj 任务队列对象
     * @return 终端结果
     */
    public ArrayList<TaskResultObject> sendFileTransferOrder(TaskQueueObject taskObj) {

        // Each command sent restarts the task's timeout.
        shareGlobalObjVar.resetTimeOutTime(taskObj.getTermTask());

        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        byte[] sendBuff = new byte[16400];     // 发送缓冲区
        int frameIndexNo = 0;                  // 发送帧字节[0,n] 实际为第[1,n+1]个字节

        ArrayList<TaskResultObject> retObjList = null;
        TaskResultObject resultObj = null;

        FileTransItem fileTransItem = null;

        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (tmpTermObj == null) {
            return null;
        }

        byte terminalPFC = 0;
        short seqNum = 0;

        // A negative step (-1 after the previous transfer ended or failed) restarts the sequence
        // at the start command.
        if (tmpTermObj.getCommStep() < 0) {
            tmpTermObj.setCommStep(DEFAULT_TASK_BEGIN);
        }

        tmpTermObj.setTerminalFIR(true);        // 首帧标志
        tmpTermObj.setTerminalFIN(true);        // 末帧标志
        tmpTermObj.setTerminalCON(true);        // 请求确认
        tmpTermObj.setTerminalTpV(true);        // 时间标签有效

        terminalPFC = tmpTermObj.getTerminalPFC();
        tmpTermObj.setTerminalPFC((byte) (terminalPFC + 1));    // 帧计数

        sendBuff[frameIndexNo++] = (byte) (0x0F);                   // 应用层功能码AFN

        seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
        sendBuff[frameIndexNo++] = (byte) seqNum;                    // 帧序列域SEQ

        // 应用数据单元
        if (tmpTermObj.getCommStep() == 0) {
            // 生成的报文
            long taskId = taskObj.getTermTask().getTaskId();
            // commStep 0 loads the file item from the task info and caches it on the terminal.
            // Unlike fileTransBuilder, brokenPoint is left as it is.
            TaskInfo taskInfo = null;
            try {
                taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
                if (taskInfo == null) {
                    return null;
                } else {
                    log.debug("taskId:[{}]", taskId);
                }
            } catch (Exception e) {
                log.error("taskId:[{}]", taskId, e);
            }
            fileTransItem = taskInfo.getFileTransItem();

            // 设置初始文件读取的大小和偏移量
            tmpTermObj.setFileItem(fileTransItem);
        } else {
            // Every later step reuses the item cached at step 0.
            fileTransItem = tmpTermObj.getFileItem();
        }

        if (fileTransItem == null) {
            // 内存数据结构:无数据内容
            return null;
        }
        // Once every section has been confirmed, the next command is the end command. For example,
        // with 3 sections the confirmations move brokenPoint 0→1→2→3, and 3 == size switches
        // TRANS_FROM_BROKEN to FILE_TRANS_END.
        if (tmpTermObj.getBrokenPoint() == fileTransItem.getSections().size() && tmpTermObj.getCommStep() == TRANS_FROM_BROKEN) {
            tmpTermObj.setCommStep(FILE_TRANS_END);
        }


        // The payload depends only on the step and breakpoint stored on the terminal. The reply
        // handlers set those values before calling this method.
        byte[] assemble =
                askFileTransData(fileTransItem, tmpTermObj.getCommStep(), tmpTermObj.getBrokenPoint());

        if (assemble != null && assemble.length > 0) {
            for (int m = 0; m < assemble.length; m++) {
                sendBuff[frameIndexNo++] = assemble[m];
            }
        } else {
            return null;
        }

        log.debug("--Dl698Protocol 文件传输:: sendBuff length==[{}]", frameIndexNo);

        resultObj = new TaskResultObject();
        resultObj.setFramePSEQ((short) (seqNum & 0x0F));
        resultObj.setResultType(1);
        resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
        resultObj.setRetMsgLen(frameIndexNo);
        resultObj.setRetMsgBuf(sendBuff);
        retObjList = new ArrayList<>();
        retObjList.add(resultObj);

        return retObjList;
    }

    /**
     * Payload layout: four fixed bytes, file identity, last-section flag, file order, property (2
     * bytes), section offset (4 bytes), section length (2 bytes), then the section bytes. All
     * multi-byte values are low byte first. The last flag is 1 only when brokePoint == size - 1;
     * for example, 5 sections and brokePoint 4 give 1. An index out of range, or a section longer
     * than 4096 - 15 bytes, throws, and the catch returns null.
     */
    public byte[] buildFileTransData(FileTransItem fileItem, int brokePoint) {
        try {
            boolean isLastFrame = false;
            int size = fileItem.getSections().size();
            if (brokePoint == size - 1) {
                isLastFrame = true;
            }
            List<FileTransSection> sectionList = fileItem.getSections();
            FileTransSection section = sectionList.get(brokePoint);

            byte[] buff = new byte[4096];

            int frameIndexNo = 0;
            // Same four leading bytes as askFileTransData writes.
            buff[frameIndexNo++] = 0x00;
            buff[frameIndexNo++] = 0x00;
            buff[frameIndexNo++] = 0x01;
            buff[frameIndexNo++] = 0x00;
            buff[frameIndexNo++] = (byte) fileItem.getFileIdentiy();
            buff[frameIndexNo++] = isLastFrame ? (byte) 1 : (byte) 0;
            buff[frameIndexNo++] = (byte) fileItem.getFileOrder();
            // Only the low 16 bits of the property are sent, e.g. 0x0203 becomes 0x03, 0x02.
            buff[frameIndexNo++] = (byte) (fileItem.getFileProperty() % 256);
            buff[frameIndexNo++] = (byte) (fileItem.getFileProperty() / 256);
            int len = sectionList.get(0).getBytes().length;
            long offset = section.getOffset();
            // Offset 0x00012345 is written as 0x45, 0x23, 0x01, 0x00. The last byte keeps only the
            // low 8 bits of offset / 2^24.
            buff[frameIndexNo++] = (byte) ((0x000000ffL & offset) % 256L);
            buff[frameIndexNo++] = (byte) ((0x0000FFFFL & offset) / 256L);
            buff[frameIndexNo++] = (byte) ((0x00FFFFFFL & offset) / 256L / 256L);
            buff[frameIndexNo++] = (byte) ((~0L & offset) / 256L / 256L / 256L);

            len = section.getBytes().length;
            // Two-byte length, low byte first: 512 is written as 0x00, 0x02.
            buff[frameIndexNo++] = (byte) (len % 256);
            buff[frameIndexNo++] = (byte) (len / 256);
            System.arraycopy(section.getBytes(), 0, buff, frameIndexNo, section.getBytes().length);
            frameIndexNo += section.getBytes().length;
            // Trimmed to the bytes actually written, so the caller copies exactly the payload.
            byte[] tmpBuff = new byte[frameIndexNo];
            System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);
            brokePoint = brokePoint + 1;
            return tmpBuff;
        } catch (Exception ex) {
            // Any failure, such as a bad index, a null section or an oversized section, gives
            // null, and fileTransBuilder then sends nothing.
            log.error("", ex);
            return null;
        }
    }

    /**
     * 按任务步骤组装文件传输命令数据(开始/续传、读取断点、传输文件段、传输结束)
     *
     * @param fileItem   文件传输内容
     * @param step       任务步骤
     * @param breakPoint 当前断点(段序号)
     * @return 组装后的数据, 失败返回null
     */
    public byte[] askFileTransData(FileTransItem fileItem, int step, int breakPoint) {
        // Any exception in the body gives null, and sendFileTransferOrder then sends nothing.
        try {
            // List转换
            ArrayList<FileTransSection> sectionList = listToArr(fileItem.getSections());

            byte[] buff = new byte[4096];

            int frameIndexNo = 0;
            buff[frameIndexNo++] = 0x00;
            buff[frameIndexNo++] = 0x00;
            buff[frameIndexNo++] = 0x01;
            buff[frameIndexNo++] = 0x00;
            // 00	文件标识(不需要文件标识)
            buff[frameIndexNo++] = 0x00;
            // 文件属性
            buff[frameIndexNo++] = (byte) fileItem.getFileProperty();

            // A step outside 0..4 matches no case, so only the six header bytes are returned.
            switch (step) {
                // Both starting steps send the same start command. receiveConfirmData uses
                // INIT_FLIE_TRANS as the single retry after a refusal at DEFAULT_TASK_BEGIN.
                case INIT_FLIE_TRANS:
                case DEFAULT_TASK_BEGIN: {
                    // 文件的具体信息
                    byte[] fileName = func.StringToAscii(fileItem.getFileName(), 64);
                    int fileLen = fileItem.getFile_Len();
                    Date fileModiTime = fileItem.getFileModiTime();

                    // 文件开始/续传
                    buff[frameIndexNo++] = (byte) 0xF1;

                    // Section count is sent low byte first in two bytes: 300 is written as 0x2C,
                    // 0x01. Counts above 65535 lose their upper bits.
                    buff[frameIndexNo++] = (byte) (sectionList.size() & 0xFF);
                    buff[frameIndexNo++] = (byte) (sectionList.size() >> 8);

                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;

                    buff[frameIndexNo++] = (byte) 0x4A;
                    buff[frameIndexNo++] = (byte) 0x00;
                    for (int j = 0; j < 64; j++) {
                        buff[frameIndexNo++] = fileName[j];
                    }
                    // File length is sent in 4 bytes, low byte first.
                    buff[frameIndexNo++] = (byte) (fileLen & 0xFF);
                    buff[frameIndexNo++] = (byte) (fileLen >> 8);
                    buff[frameIndexNo++] = (byte) (fileLen >> 16);
                    buff[frameIndexNo++] = (byte) (fileLen >> 24);
                    // file_MT

                    frameIndexNo = assTime(frameIndexNo, buff, fileModiTime);
                    if (frameIndexNo < 0) {
                        return null;
                    }
                }
                break;
                case READ_BROKEN_POINT: {
                    // 读取断点
                    buff[frameIndexNo++] = (byte) 0xF2;

                    // The read-breakpoint command carries only the section count followed by six
                    // zero bytes.
                    buff[frameIndexNo++] = (byte) (sectionList.size() & 0xFF);
                    buff[frameIndexNo++] = (byte) (sectionList.size() >> 8);
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                }
                break;
                case TRANS_FROM_BROKEN: {
                    // Sections are numbered from 1 on the wire: brokenPoint 0 is sent as point 1.
                    // The range check below refuses to build a frame past the last section.
                    int point = breakPoint + 1;
                    log.debug("point=[{}]", point);
                    if (breakPoint < 0 || breakPoint >= sectionList.size()) {
                        return null;
                    }
                    FileTransSection fileSection = sectionList.get(breakPoint);

                    // The length covers the data plus the 2 checksum bytes that trail it. For
                    // example, getLen 200 is sent as 202 (0xCA, 0x00). With a 15-byte header, data
                    // longer than 4079 bytes overflows buff and the catch returns null.
                    int sectionLen = fileSection.getLen() + 2;
                    byte[] content = fileSection.getBytes();
                    // The checksum is taken over the whole byte array, while the loop below copies
                    // getLen bytes of it.
                    short checkSum16 = checkSum16(content);
                    // 文件传输
                    buff[frameIndexNo++] = (byte) 0xF3;
                    buff[frameIndexNo++] = (byte) (sectionList.size() & 0xFF);
                    buff[frameIndexNo++] = (byte) (sectionList.size() >> 8);
                    buff[frameIndexNo++] = (byte) (point & 0xFF);
                    buff[frameIndexNo++] = (byte) (point >> 8);
                    buff[frameIndexNo++] = (byte) (point >> 16);
                    buff[frameIndexNo++] = (byte) (point >> 24);
                    buff[frameIndexNo++] = (byte) (sectionLen & 0xFF);
                    buff[frameIndexNo++] = (byte) (sectionLen >> 8);
                    for (int j = 0; j < fileSection.getLen(); j++) {
                        buff[frameIndexNo++] = content[j];
                    }
                    // The 16-bit checksum is sent low byte first.
                    buff[frameIndexNo++] = (byte) (checkSum16 & 0xFF);
                    buff[frameIndexNo++] = (byte) (checkSum16 >> 8);
                }
                break;
                case FILE_TRANS_END: {
                    // The end command has the same layout as the read-breakpoint command, only
                    // with F4.
                    buff[frameIndexNo++] = (byte) 0xF4;

                    buff[frameIndexNo++] = (byte) (sectionList.size() & 0xFF);
                    buff[frameIndexNo++] = (byte) (sectionList.size() >> 8);

                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;

                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;

                    buff[frameIndexNo++] = (byte) 0x00;
                    buff[frameIndexNo++] = (byte) 0x00;
                }
                break;
            }
            // 		 将缓冲区实际数据copy到数组里面然后返回
            byte[] tmpBuff = new byte[frameIndexNo];
            System.arraycopy(buff, 0, tmpBuff, 0, frameIndexNo);

            return tmpBuff;
        } catch (Exception ex) {
            log.error("askFileTransData error!", ex);
            return null;
        }
    }

    // 将时间按BCD码写入缓冲区, 返回新的写入位置, 失败返回-1
    public int assTime(int count, byte[] sendbuf, Date time) {

        try {
            // 写入 file_MT
            byte iWdayStart = 0;
            byte second = 0;
            byte min = 0;
            byte hour = 0;
            byte day = 0;
            byte month = 0;
            byte year = 0;
            LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(time);
            iWdayStart = (byte) (dateTime.getDayOfWeek().getValue() << 5);
            second = (byte) func.TransBinayToBcd((byte) dateTime.getSecond());
            min = (byte) func.TransBinayToBcd((byte) dateTime.getMinute());
            hour = (byte) func.TransBinayToBcd((byte) dateTime.getHour());
            day = (byte) func.TransBinayToBcd((byte) dateTime.getDayOfMonth());
            month = (byte) (func.TransBinayToBcd((byte) dateTime.getMonthValue()) & 0x1F);
            year = (byte) func.TransBinayToBcd((byte) (dateTime.getYear() - 2000));
            sendbuf[count++] = second;
            sendbuf[count++] = min;
            sendbuf[count++] = hour;
            sendbuf[count++] = day;
            sendbuf[count++] = (byte) (month | iWdayStart);
            sendbuf[count++] = year;

            return count;
        } catch (Exception ex) {
            return -1;
        }

    }

    /**
     * 接收文件传输执行确认，文件检验错误等(AFN:0FH)
     *
     * @param taskObj    请求命令队列
     * @param packetBuff 接收缓冲区
     * @return 终端结果类
     */
    public ArrayList<TaskResultObject> receiveConfirmData(
            TaskQueueObject taskObj, byte[] packetBuff) {

        ArrayList<TaskResultObject> retObjList = null;

        int offset = 0;
        byte tmpDa1;
        byte tmpDa2;
        byte tmpDt2;
        //参数值
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject termObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        // Index 20 is read below, so the packet must hold more than 21 bytes. Index 29 is
        // bounds-checked separately.
        if (packetBuff == null || packetBuff.length <= offset + 20) {
            return null;
        }
        //数据标识编码
        tmpDa1 = packetBuff[offset + 14];
        tmpDa2 = packetBuff[offset + 15];
        tmpDt2 = packetBuff[offset + 17];
        if (tmpDa1 == 0x00 && tmpDa2 == 0x00 && tmpDt2 == 0x00) {

            // 获取当前任务的指针
            if (termObj == null) {
                // Without terminal state there is no step to continue from.
                return null;
            }

            // 0xFA is the positive reply and 0xFB the refusal. Any other value at index 20 returns
            // null.
            if ((packetBuff[offset + 20] & 0xFF) == 0xFA) {
                // 文件传输正常响应
                switch (termObj.getCommStep()) {
                    case INIT_FLIE_TRANS:
                    case DEFAULT_TASK_BEGIN:
                        // 找到断点
                        termObj.setCommStep(READ_BROKEN_POINT);
                        retObjList = sendFileTransferOrder(taskObj);

                        break;
                    case TRANS_FROM_BROKEN: {
                        // 传输文件内容
                        termObj.setCommStep(TRANS_FROM_BROKEN);
                        // The index advances only after the terminal confirms the section.
                        // sendFileTransferOrder turns index == section count into the end command.
                        termObj.setBrokenPoint(termObj.getBrokenPoint() + 1);
                        retObjList = sendFileTransferOrder(taskObj);
                    }
                    break;
                    case FILE_TRANS_END: {
                        // 文件传送结束
                        termObj.setCommStep(-1);
                        termObj.setBrokenPoint(0);
                        Response resPara = new Response();
                        resPara.setTaskId(taskObj.getTermTask().getTaskId());
                        resPara.setTerminalAddr(terminalAddr);

                        resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
                        resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
                        resPara.setTaskStatus((short) 3);
                        resPara.setErrorCode(ErrorCode.AckAnswer);
                        resPara.setNote("文件传输成功");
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
                        // The task is marked finished in the shared store; the result goes back to
                        // the caller as a Response.
                        shareGlobalObjVar.updateTaskStatus(terminalAddr, taskObj.getTermTask().getTaskId(), 0, 4);
                    }
                    break;
                }
            } else if ((packetBuff[offset + 20] & 0xFF) == 0xFB) {
                //接收到拒绝帧
                if (termObj.getCommStep() == DEFAULT_TASK_BEGIN) {
                    termObj.setCommStep(INIT_FLIE_TRANS);
                    retObjList = sendFileTransferOrder(taskObj);
                } else {
                    // 文件验证错误
                    termObj.setCommStep(-1);
                    Response resPara = new Response();
                    resPara.setTaskId(taskObj.getTermTask().getTaskId());
                    resPara.setTerminalAddr(terminalAddr);

                    resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
                    resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
                    resPara.setTaskStatus((short) 3);
                    resPara.setErrorCode(ErrorCode.NakAnswer);
                    // The error flag is read only if index 29 exists; otherwise it counts as 0 and
                    // falls through to the "other error" note.
                    byte errFlag = packetBuff.length > offset + 29 ? packetBuff[offset + 29] : 0;
                    if (errFlag == 0x01) {
                        //从的错误标志 1:文件标识错误
                        resPara.setNote("文件传输失败,文件标识错误");
                    } else if (errFlag == 0x02) {
                        //从的错误标志 2:文件属性错误
                        resPara.setNote("文件传输失败,文件属性错误");
                    } else if (errFlag == 0x03) {
                        //从的错误标志 3:文件段数错误
                        resPara.setNote("文件传输失败,文件段数错误");
                    } else if (errFlag == 0x04) {
                        //从的错误标志 4:文件长度错误（文件传输结束时判断）
                        resPara.setNote("文件传输失败,文件长度错误(文件传输结束时判断)");
                    } else if (errFlag == 0x05) {
                        //从的错误标志 5:文件校验错误,CRC 校验错
                        resPara.setNote("文件传输失败,文件CRC校验错误");
                    } else if (errFlag == 0x06) {
                        //从的错误标志 6:文件段标识错误
                        resPara.setNote("文件传输失败,文件段标识错误");
                    } else {
                        resPara.setNote("文件传输失败,其他异常");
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
                    // A failure finishes the task the same way a success does. Only the error code
                    // and note differ.
                    shareGlobalObjVar.updateTaskStatus(terminalAddr, taskObj.getTermTask().getTaskId(), 0, 4);
                }
            }
            // Null if index 20 was neither 0xFA nor 0xFB, or the step had no handler.
            return retObjList;

        } else {
            return null;
        }
    }

    /**
     * 终端文件传输应答处理(AFN:0FH F1)
     *
     * @param taskObj    任务主键信息
     * @param packetBuff 接收缓冲区
     * @return 终端结果
     */
    //  终端返回01 00(命令成功) 或者短帧确认
    public ArrayList<TaskResultObject> fileTransParse(TaskQueueObject taskObj, byte[] packetBuff) {

        log.debug("--Dl698Protocol 文件传输报文数据处理(AFN=0FH)");
        ArrayList<TaskResultObject> retObjList = null;

        // 当前任务的主键信息
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();

        // 获得当前终端的指针对象
        TerminalObject termObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        if (termObj == null) {
            log.error("终端已经拆除:[{}]", terminalAddr);
            return null;
        }

        // 报文长度不对
        if (packetBuff.length <= 22) {
            return null;
        }

        //测量点#
        if (packetBuff[14] != 0 || packetBuff[15] != 0) {
            log.error("测量点不为0:[" + packetBuff[14] + "][" + packetBuff[15] + "]");
            return null;
        }

        //数据类标识
        if (packetBuff[16] != 1 || packetBuff[17] != 0) {
            log.error("功能码不为1:[" + packetBuff[16] + "][" + packetBuff[17] + "]");
            return null;
        }

        // Section identity echoed by the terminal, 4 bytes low byte first: 02 00 00 00 gives 2.
        long identity = (packetBuff[18] & 0xFF) + (packetBuff[19] & 0xFF) * 256 + (packetBuff[20] & 0xFF) * 256 * 256 + (packetBuff[21] & 0xFF) * 256 * 256 * 256;
        // 处理得到的信息
        Response resPara = new Response();
        resPara.setTaskId(taskObj.getTermTask().getTaskId());
        resPara.setTerminalAddr(terminalAddr);
        resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
        resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
        resPara.setTaskStatus((short) 3);
        resPara.setErrorCode(ErrorCode.AckAnswer);
        ResponseItem item = new ResponseItem();
        item.setValue(String.valueOf(identity));
        item.setCode("50F01");
        item.setPn((short) 0);
        item.setFn((short) 1);
        List<ResponseItem> responseItems = new ArrayList<>();
        responseItems.add(item);
        resPara.setResponseItems(responseItems);

        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setResultParaObj(resPara);
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(taskObj.getTermTask().getTaskId());

        if (retObjList == null) {
            retObjList = new ArrayList<>();
        }
        retObjList.add(resultObj);
        // All four bytes set to 0xFF is the terminal's request to resend. Once the retry counter
        // passes getUpdateCnt, brokenPoint is set to size + 1. Every later "brokenPoint < size"
        // check then fails, so no further sections go out.
        if ((packetBuff[18] & 0xFF) == 0xFF && (packetBuff[19] & 0xFF) == 0xFF && (packetBuff[20] & 0xFF) == 0xFF && (packetBuff[21] & 0xFF) == 0xFF) {
            // 重传该帧报文
            termObj.setFileTransCount(termObj.getFileTransCount() + 1);
            if (termObj.getFileTransCount() > ShareGlobalObj.getInstance().getUpdateCnt()) {
                log.error("文件检验错误或超时超次数停止后续报文下发[{}]:[{}]", termObj.getSrcTerminalAddr(), termObj.getFileTransCount());
                termObj.setBrokenPoint(termObj.getFileItem().getSections().size() + 1);
                return retObjList;
            } else {
                log.error("文件检验错误或超时重发该帧报文:[{}]:[{}]", termObj.getSrcTerminalAddr(), termObj.getFileTransCount());
            }

            // 重发该帧
            if (termObj.getBrokenPoint() < termObj.getFileItem().getSections().size()) {
                // 重发该帧
                ArrayList<TaskResultObject> tmpObjList = fileTransBuilder(taskObj);
                retObjList.add(tmpObjList.get(0));
            }
            return retObjList;
        }
        // 下发段标识和终端返回不一致
        if (termObj.getFileItem().isSendType() && termObj.getBrokenPoint() != identity) {
            log.error("上送报文段标识:[{}]和下发:[{}]不一致,重发", identity, termObj.getBrokenPoint());
            termObj.setFileTransCount(termObj.getFileTransCount() + 1);
            if (termObj.getFileTransCount() > ShareGlobalObj.getInstance().getUpdateCnt()) {
                log.error("超次数停止后续报文下发[{}][{}]", termObj.getSrcTerminalAddr(), termObj.getFileTransCount());
                return retObjList;
            }
            // 重发该帧
            if (termObj.getBrokenPoint() < termObj.getFileItem().getSections().size()) {
                // 重发该帧
                ArrayList<TaskResultObject> tmpObjList = fileTransBuilder(taskObj);
                retObjList.add(tmpObjList.get(0));
            }
            return retObjList;
        }

        // 发送下一段
        termObj.setBrokenPoint(termObj.getBrokenPoint() + 1);
        if (termObj.getBrokenPoint() < termObj.getFileItem().getSections().size()) {
            ArrayList<TaskResultObject> tmpObjList = fileTransBuilder(taskObj);
            retObjList.add(tmpObjList.get(0));
            //正常下发情况
            termObj.setFileTransCount(0);
        }
        return retObjList;
    }

    /**
     * 接收读取断点的应答数据(AFN:0FH)
     *
     * @param taskObj    请求命令队列
     * @param packetBuff 接收缓冲区
     * @return 终端结果类
     */
    public ArrayList<TaskResultObject> receiveFileTransData(
            TaskQueueObject taskObj, byte[] packetBuff) {

        ArrayList<TaskResultObject> retObjList = null;

        int offset = 0;
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject termObj = shareGlobalObjVar.getTerminalPara(terminalAddr);
        // Only a reply that arrives while waiting for the breakpoint is accepted. In every other
        // step this returns null.
        if (termObj != null && termObj.getCommStep() == READ_BROKEN_POINT) {
            // 只有在查询断点中才处理
            if (packetBuff == null || packetBuff.length <= offset + 26) {
                return null;
            }
            // Breakpoint 4 bytes low byte first. The top byte is masked with 0x7F so the int stays
            // non-negative: 05 00 00 80 gives 5.
            int bp = 0;
            bp += func.getInt(packetBuff[offset + 23]);
            bp += func.getInt(packetBuff[offset + 24]) << 8;
            bp += func.getInt(packetBuff[offset + 25]) << 16;
            bp += (packetBuff[offset + 26] & 0x7F) << 24;
            FileTransItem fileItem = termObj.getFileItem();
            // A breakpoint equal to the section count is accepted. sendFileTransferOrder then goes
            // straight to the end command, because every section is already on the terminal.
            // Anything larger is refused.
            if (fileItem != null && fileItem.getSections() != null && bp > fileItem.getSections().size()) {
                log.error("断点超出文件段数:[{}]", bp);
                return null;
            }
            // 获取的开始步骤
            //服务器的0起始
            termObj.setBrokenPoint(bp);

            // 跳到文件名位置
            offset += 23 + 4 + 2;

            // The 64-byte name after offset 29 is only logged, and only when the packet is long
            // enough.
            if (packetBuff.length >= offset + 64) {
                String fileName = func.AsciiToString(packetBuff, offset, 64);
                log.debug("文件名称为:[{}]", fileName);
            }

            // 避免重复发送两次
            termObj.setCommStep(TRANS_FROM_BROKEN);
            // commStep is set to TRANS_FROM_BROKEN first, so this sends section bp with wire point
            // bp + 1.
            retObjList = sendFileTransferOrder(taskObj);
            return retObjList;
        } else {
            return null;
        }
    }

    /**
     * List 转 Arraylist
     *
     * @param list 原列表
     * @return 转换后的列表, 失败返回null
     */
    public ArrayList<FileTransSection> listToArr(List<FileTransSection> list) {
        // Shallow copy: the list is new, but the same section objects are shared. A null input
        // throws into the catch, which returns null.
        try {
            ArrayList<FileTransSection> arraylist = new ArrayList<>();
            Iterator<FileTransSection> it = list.iterator();
            while (it.hasNext()) {
                arraylist.add(it.next());
            }
            return arraylist;
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }

    // 传输和为 存放16比特(2个字节）
    public short checkSum16(byte[] buf) {
        // Sum of unsigned byte values, wrapping at 16 bits: bytes 0xFF, 0x02 give 0x0101. An empty
        // array gives 0.
        short sum = 0;
        for (int i = 0; i < buf.length; i++) {
            sum = (short) (sum + (buf[i] & 0xFF));
        }
        return sum;
    }

    /**
     * modbus的crc16校验方法
     *
     * @param buf 待校验数据
     * @return crc16校验值
     */
    public int calcModbusCrc16(byte[] buf) {
        // Starts from 0xFFFF, and an empty input returns that value unchanged.
        int sum = 0xFFFF;

        if (buf.length == 0) {
            return sum;
        }

        for (int i = 0; i < buf.length; i++) {
            int bufL = sum & 0xFF;
            int bufH = sum >> 8 & 0xFF;
            bufL = (bufL ^ (buf[i] & 0xFF));
            // Rebuilding from the new low byte and the untouched high byte is the same as XORing
            // the data byte into the low 8 bits.
            sum = (bufL & 0xFFFF) + ((bufH << 8) & 0xFFFF);

            // modbus
            for (int j = 0; j < 8; j++) {
                if ((sum & 0x01) == 1) {
                    sum = sum >> 1 & 0x7FFF;
                    sum = sum ^ 0xA001;
                } else {
                    sum = sum >> 1 & 0x7FFF;
                }
            }
        }
        return sum;
    }
}
