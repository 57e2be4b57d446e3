/*
 * Runs one split collection task built by GenerateTask. It rechecks that the terminal has a
 * collection mode and a real-time status entry and is online, logging each failure, then queues
 * the given point-to-items map in the shared global store. The map goes in as a TaskInfo alongside
 * a TermTaskInfoLocal header. Each instance draws its own task id when it runs, so split tasks
 * from one template never share an id. Its start time is the moment it runs, not a
 * template-aligned time.
 */
package com.evmeren.taskautoschedule;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NPTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(NPTask.class);

    private TTmnlTask task = null;
    private TerminalObject obj = null;
    /**
     * Maps point number to FN to item list. It is stored as passed and may be shared with other
     * NPTasks.
     */
    private Map<Short, Map<Short, List<Item>>> pnFuncs = null;

    public NPTask(TTmnlTask task, TerminalObject obj, Map<Short, Map<Short, List<Item>>> pnFuncs) {
        this.task = task;
        this.obj = obj;
        this.pnFuncs = pnFuncs;
    }

    @Override
    public void run() {
        log.debug("农排终端[{}]的任务[{}]开始转化", obj.getTmnlAssetNo(), task.getTemplateId());
        TTaskTemplate taskTemplate = ShareGlobalObj.getInstance().getTemplateMap().get(task.getTemplateId());
        TermTaskInfoLocal info = new TermTaskInfoLocal();
        try {
            info.setTemplateId(task.getTemplateId().intValue());

            long taskId = 0;
            // Uses the same leading-1 task id scheme as GenerateTask, drawn from the counter when
            // the pool runs this task.
            taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
            String collMode = obj.getCollMode();
            if (collMode == null) {
                log.error("召唤任务通讯类型为空");
                return;
            }

            ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(task.getId().getTmnlAssetNo());
            if (tstatus == null) {
                log.warn("[{}] tmnlstatus not exit!", task.getId().getTmnlAssetNo());
                return;
            }
            boolean isOnline = tstatus.getIsOnline();
            if (!isOnline) {
                log.error("[{}] is not online !", task.getId().getTmnlAssetNo());
                return;
            }
            info.setTaskId(taskId);
            info.setTmnlAssetNo(task.getId().getTmnlAssetNo());
            info.setTaskType((short)5);
            info.setProtocol(task.getProtocolCode());
            info.setTaskStartTimeForApp(new Date());
            info.setGateIp(tstatus.getGateIp());
            // A status without a gate port falls back to port 9001.
            if (tstatus.getGatePort() == null) {
                info.setGatePort(new Short("9001"));
            } else {
                info.setGatePort(tstatus.getGatePort());
            }

            info.setTerminalAddr(obj.getSrcTerminalAddr());
            info.setCollMode(collMode);

            // Uses the same data-type-to-function-code mapping as GenerateTask.
            if (taskTemplate.getDataType().byteValue() == 1) {
                info.setFuncCode(12);
            } else if (taskTemplate.getDataType().byteValue() == 2) {
                info.setFuncCode(13);
            } else if (taskTemplate.getDataType().byteValue() == 3) {
                info.setFuncCode(14);
            } else if (taskTemplate.getDataType().byteValue() == 4) {
                info.setFuncCode(30);
            } else {
                info.setFuncCode(13);
            }

            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setPnFuncs(pnFuncs);
            // The start is the current instant with no truncation, whatever the template's report
            // cycle unit.
            taskInfo.setStartTime(new Date());
            taskInfo.setPointNum(taskTemplate.getMasterR());
            // The interval is 86400 divided by the sampling points, and the default of 96 gives
            // 900 seconds.
            if (taskTemplate.getSamplingPoints() == null || taskTemplate.getSamplingPoints() == 0) {
                taskInfo.setInteval((short) (24 * 60 * 60 / 96));
            } else {
                taskInfo.setInteval((short)(24 * 60 * 60 / taskTemplate.getSamplingPoints()));
            }

            // The body and the header are stored under this task's own id.
            ShareGlobalObj.getInstance().appendFrontTaskInfo(taskId, taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

        } catch (Exception e) {
            log.error("终端资产号:[{}] Error! ", task.getId().getTmnlAssetNo(), e);
            return;
        }

        log.debug("生成任务成功!TaskId:[{}] TmnlAssetNo:[{}]", info.getTaskId(), task.getId().getTmnlAssetNo());
    }

}
