/*
 * Builds one collection task for a terminal from its task template and queues it in the shared
 * global store. The store gets a TaskInfo keyed by a fresh task id and a TermTaskInfoLocal header
 * carrying the same id. run() stops early when the terminal has no collection mode, has no
 * real-time status entry or is offline, then fills the header and picks measurement points and
 * item codes by template data type and protocol code. For data type 1 with code 0x0192, and for
 * data type 4, it splits the work into NPTask runnables submitted to the front task pool; other
 * codes go into one point-to-items map that all points share. The start time, point count and
 * sampling interval come from the template, and the private date helpers compute the start time.
 */
package com.evmeren.taskautoschedule;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.ami.front.util.MathUtil;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.FarmDraigUtil;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(GenerateTask.class);

    /**
     * Supplies the template id, terminal asset number, protocol code and the MP_SN value that
     * MathUtil.getMpList turns into point numbers.
     */
    private TTmnlTask task = null;
    /**
     * Supplies the collection mode, source and full terminal addresses, and the protocol code that
     * picks the branch in run().
     */
    private TerminalObject obj = null;

    public GenerateTask(TerminalObject obj, TTmnlTask task) {
        this.task = task;
        this.obj = obj;
    }

    @Override
    public void run() {
        // This read sits outside the try block, but a missing template only fails later, at the
        // first getDataType call inside the try, where the catch logs it.
        TTaskTemplate taskTemplate = ShareGlobalObj.getInstance().getTemplateMap().get(task.getTemplateId());
        TermTaskInfoLocal info = new TermTaskInfoLocal();
        try {
            info.setTemplateId(task.getTemplateId().intValue());

            long taskId = 0;
            // The task id is the shared counter with a leading decimal 1, so counter 42 gives 142.
            // A result past the long range makes parseLong throw, and the catch below logs it.
            taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));

            // Each of the three checks below returns without logging and without queueing
            // anything.
            String collMode = obj.getCollMode();
            if (collMode == null) {
                return;
            }

            ATmnlRealTime tstatus = ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(task.getId().getTmnlAssetNo());
            if (tstatus == null) {
                return;
            }
            // Unboxing the online flag throws on a null value, and the outer catch handles that.
            boolean isOnline = tstatus.getIsOnline();
             if (!isOnline) {
            	return;
            }
            info.setTaskId(taskId);
            info.setTmnlAssetNo(task.getId().getTmnlAssetNo());
            info.setTaskType((short)5);
            info.setProtocol(task.getProtocolCode());
            info.setTaskStartTimeForApp(new Date());
            info.setGateIp(tstatus.getGateIp());
            info.setGatePort(tstatus.getGatePort());
            info.setTerminalAddr(obj.getSrcTerminalAddr());
            info.setCollMode(collMode);

            // Data type maps 1→12, 2→13, 3→14, 4→30, and anything else to 13. These are the hex
            // codes 0C, 0D, 0E and 1E that getFNList uses in its lookup key. For protocol "24"
            // this value may be overwritten below.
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

            // Protocol "24" takes the clear-code branch, where every item sits under key 0. Every
            // other protocol builds FN-keyed items. This test reads the terminal object's protocol
            // code, while getFNList reads the task's.
            if (!obj.getProtocolCode().equals("24")) {
                // An empty FN list ends the run with nothing queued. This also happens when the
                // template has no data entries.
                List<Short> fnList = getFNList(task.getTemplateId(), taskTemplate.getDataType());
                if (fnList == null || fnList.size() == 0) {
                    return;
                }

                // Collects only the FNs sent in the single combined task, each with a null item
                // list. FNs handled by split NPTasks are never added here.
                Map<Short, List<Item>> itemMap = new HashMap<Short, List<Item>>();

                List<NPTask> taskList = new ArrayList<>();
                for (Short fn : fnList) {
                    // The Short fn is unboxed and compared with the int 0x0192.
                    if (taskTemplate.getDataType().byteValue() == 1 && fn == 0x0192) {
                        List<Short> points = MathUtil.getMpList(task.getMpSn());
                        if (points == null) {
                            log.error("[{}] MP_SN为空", task.getId().getTmnlAssetNo());
                            return;
                        }

                        // Creates three NPTasks, one for each type value 0, 1 and 2. Each covers
                        // all points with the single 0x0192 item list, and within one iteration
                        // all points share the same itemMaps instance.
                        for (int i = 0; i < 3; i++) {
                            List<Item> items = new ArrayList<>();
                            Item item = new Item("type");
                            item.setValue(String.valueOf(i));
                            items.add(item);
                            Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<>();
                            Map<Short, List<Item>> itemMaps = new HashMap<>();
                            itemMaps.put((short)0x0192, items);
                            for (Short point : points) {
                                pnFuncs.put(point, itemMaps);
                            }

                            NPTask npTask = new NPTask(task, obj, pnFuncs);
                            taskList.add(npTask);
                        }
                    } else if (taskTemplate.getDataType().byteValue() == 4) { // 拆分为多个任务
                        // Data type 4 gets one NPTask per point, each carrying a start/end index
                        // range for that point's meter.
                        List<Short> points = MathUtil.getMpList(task.getMpSn());

                        if (points == null) {
                            log.error("[{}] MP_SN为空", task.getId().getTmnlAssetNo());
                            return;
                        }

                        for (Short point : points) {
                            long startIndex = 0;
                            long endIndex = 0;

                            try {
                                long meterId = 0;
                                // Points with no measurement point record get no task. A null
                                // meter id is queried as 0.
                                EDataMp eDataMp = ShareGlobalObj.getInstance().getMp(obj.getTerminalAllAddr(), point);
                                if (eDataMp == null) {
                                    continue;
                                }

                                if (eDataMp.getMeterId() == null) {
                                    meterId = 0;
                                } else {
                                    meterId = eDataMp.getMeterId();
                                }

                                FarmDraigUtil util = new FarmDraigUtil();
                                // The range runs from the DB maximum plus one to the terminal's
                                // latest index. For example, terminal 120 and DB 100 give start
                                // 101 and end 120. When the terminal is not ahead, the point is
                                // skipped.
                                long recentTmnl = util.queryE_FARMDRAIN_REAL(task.getId().getTmnlAssetNo(), meterId, fn);
                                long recentDb = util.queryFarmDrainMaxSnInDB(task.getId().getTmnlAssetNo(), meterId, fn);

                                if (recentTmnl > recentDb) {
                                    endIndex = recentTmnl;
                                    startIndex = recentDb + 1;
                                } else {
                                    continue;
                                }
                            } catch (Exception e) {
                                log.error("", e);
                            }

                            List<Item> items = new ArrayList<>();
                            Item startItem = new Item("start");
                            startItem.setValue(String.valueOf(startIndex));
                            items.add(startItem);

                            Item endItem = new Item("end");
                            endItem.setValue(String.valueOf(endIndex));
                            items.add(endItem);


                            log.debug("终端[{}]起始指针[{}]结束指针[{}]", obj.getTmnlAssetNo(), startIndex, endIndex);

                            Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<>();
                            Map<Short, List<Item>> itemMaps = new HashMap<>();
                            itemMaps.put(fn, items);
                            pnFuncs.put(point, itemMaps);
                            NPTask npTask = new NPTask(task, obj, pnFuncs);
                            taskList.add(npTask);
                        }

                    } else {
                        // FNs of other data types are added with a null item list and sent in the
                        // combined task below.
                        itemMap.put(fn, null);
                    }
                }

                // Split tasks go to the shared front pool and run on its threads independently of
                // this run.
                if (taskList.size() > 0) {
                    for (int i = 0; i < taskList.size(); ++i) {
                        ThreadPoolExecutor pool = GlobalResource.getInstance().getFrontTasksExecutePool();
                        pool.execute(taskList.get(i));
                    }

                    // The run returns here only when split tasks exist and nothing is left for the
                    // combined task. If no split task was created, for example because every
                    // type-4 point was skipped, a combined task is still queued even with an empty
                    // itemMap.
                    if (itemMap.isEmpty()) {
                        return;
                    }
                }

                // The point list is parsed again here because the split branches kept their own
                // local lists.
                List<Short> points = MathUtil.getMpList(task.getMpSn());
                if (points == null) {
                    log.error("[{}] mpno is null", task.getId().getTmnlAssetNo());
                    return;
                }

                // Every point maps to the same itemMap instance.
                Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<Short, Map<Short, List<Item>>>();

                for (Short point : points) {
                    pnFuncs.put(point, itemMap);
                }

                taskInfo.setPnFuncs(pnFuncs);
            } else {
                // For protocol "24", data types 12, 5 and 6 override the function code with
                // 0x5002, 0x0a and 0x5005. Other data types keep the code set above.
                if (taskTemplate.getDataType().byteValue() == 12) {
                    info.setFuncCode(0x5002);
                } else if (taskTemplate.getDataType().byteValue() == 5) {
                    info.setFuncCode(0x0a);
                } else if (taskTemplate.getDataType().byteValue() == 6) {
                    info.setFuncCode(0x5005);
                }

                // Each clear code in the template's data list is expanded through the FN
                // clear-code map when that map has a non-empty entry for it; otherwise it is sent
                // as is. Every resulting item has an empty value.
                List<String> clearCodeList = getClearCodeList(task.getTemplateId());

                List<Item> items = new ArrayList<>();
                if (clearCodeList != null && !clearCodeList.isEmpty()) {
                    for (String clearCode : clearCodeList) {
                        List<String> convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap().get(clearCode);
                        if (convertList != null && !convertList.isEmpty()) {
                            for (String convertStr : convertList) {
                                items.add(new Item(convertStr, ""));
                            }
                        } else {
                            items.add(new Item(clearCode, ""));
                        }
                    }
                }

                Map<Short, List<Item>> itemMap = new HashMap<Short, List<Item>>();
                itemMap.put((short)0, items);

                List<Short> points = MathUtil.getMpList(task.getMpSn());
                // A null point list returns here without logging.
                if (points == null) {
                    return;
                }

                Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<Short, Map<Short, List<Item>>>();

                for (Short point : points) {
                    pnFuncs.put(point, itemMap);
                }

                taskInfo.setPnFuncs(pnFuncs);
            }

            // parseInt throws on a null or non-numeric unit, which the outer catch logs. Units 0
            // and 1 use a sub-day start; any other unit uses a day or month boundary.
            int unit = Integer.parseInt(taskTemplate.getReportCycleUnit());
            if (unit == 0 || unit == 1) {
                // Data type 1 starts at the current instant. Other data types snap to the last
                // sampling boundary through truncMinSec, which throws if the sampling point count
                // is null or 0.
                if (taskTemplate.getDataType().byteValue() == 1) {
                    taskInfo.setStartTime(new Date());
                } else {
                    taskInfo.setStartTime(truncMinSec(new Date(), taskTemplate.getSamplingPoints()));
                }
            } else {
                // Data type 6 starts at the first of the month. Templates with tmnlR and
                // samplingPoints both above 1 start at midnight of the previous day. All others
                // start at midnight today.
                if (taskTemplate.getDataType().byteValue() == 6) {
                    taskInfo.setStartTime(truncateFirstDateOfTheMonth(new Date()));
                } else {
                    if (taskTemplate.getTmnlR() > 1 && taskTemplate.getSamplingPoints() > 1) {
                        log.debug("一天要一次全天曲线数据,把时间提前一天!终端资产号:[{}]", task.getId().getTmnlAssetNo());
                        taskInfo.setStartTime(truncateSampleBeforeTime(new Date()));
                    } else {
                        taskInfo.setStartTime(truncateSampleTime(new Date()));
                    }
                }
            }

            taskInfo.setPointNum(taskTemplate.getMasterR());
            // The interval in seconds is 86400 divided by the sampling points, and the default of
            // 96 gives 900 (15 minutes). Counts of 1 or 2 give 86400 or 43200, which do not fit a
            // short and wrap when cast.
            if (taskTemplate.getSamplingPoints() == null || taskTemplate.getSamplingPoints() == 0) {
                taskInfo.setInteval((short)(24 * 60 * 60 / 96));
            } else {
                taskInfo.setInteval((short)(24 * 60 * 60 / taskTemplate.getSamplingPoints()));
            }

            // The task body and its header are stored under the same task id set above.
            ShareGlobalObj.getInstance().appendFrontTaskInfo(taskId, taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

        } catch (Exception e) {
            log.error("终端资产号:[{}] Error! ", task.getId().getTmnlAssetNo(), e);
            return;
        }

        log.debug("生成任务成功!TaskId:[{}] TmnlAssetNo:[{}]", info.getTaskId(), task.getId().getTmnlAssetNo());
    }

    /**
     * Going through a LocalDate drops the time of day, so the result is the start of the given
     * date.
     */
    private Date truncateSampleTime(Date sampleTime) {
        LocalDate date = DateTimeUtil.Date2LocalDate(sampleTime);
        return DateTimeUtil.LocalDate2Date(date);
    }

    /**
     * Each template data entry is looked up by "entry:" plus the task protocol code plus the
     * data-type code. The text after the first three characters of the mapped value is parsed as
     * hex. For example, a value ending in 0192 after those characters yields 402. Unmapped entries
     * are logged and skipped, and an empty list comes back, never null, when the template has no
     * entries.
     */
    private List<Short> getFNList(long templateId, Byte dataType) {
        List<Short> allFnList = new ArrayList<Short>();
        String code = "";
        if (dataType == 1) {
            code = "0C";
        } else if (dataType == 2) {
            code = "0D";
        } else if (dataType == 3) {
            code = "0E";
        } else if (dataType == 4) {
            code = "1E";
        } else {
            code = "0D";
        }

        List<String> templateList = ShareGlobalObj.getInstance().getTemplateDataMap().get(templateId);
        if (templateList == null || templateList.size() == 0) {
            log.error("templateList is null !");
            return allFnList;
        }

        for (String protocolNo : templateList) {
            String protocolNoStr = ShareGlobalObj.getInstance().getProtoDataMap().get(protocolNo + ":" +
                task.getProtocolCode().concat(code));
            if (protocolNoStr != null) {
                // parseShort with radix 16 throws for values above 7FFF or for non-hex text, and
                // the caller's catch logs it.
                allFnList.add(Short.parseShort(protocolNoStr.substring(3), 16));
            } else {
                log.debug("templateId:[{}] clearProtNo:[{}]:[{}]", templateId, protocolNo, task.getProtocolCode().concat(code));
            }
        }

        return allFnList;
    }

    /**
     * Returns the shared template data list itself, not a copy, and returns null when the template
     * has no entry.
     */
    private List<String> getClearCodeList(long templateId) {
        List<String> templateList = ShareGlobalObj.getInstance().getTemplateDataMap().get(templateId);

        return templateList;
    }

    /**
     * Builds day 1 of the same year and month at 00:00:00.000.
     */
    private Date truncateFirstDateOfTheMonth(Date time) {
        LocalDateTime originDateTime = DateTimeUtil.Date2LocalDateTime(time);
        LocalDateTime firstMonthDayWithZeroDateTime = LocalDateTime.of(originDateTime.getYear(),
                originDateTime.getMonthValue(), 1, 0, 0, 0, 0);
        return DateTimeUtil.LocalDateTime2Date(firstMonthDayWithZeroDateTime);
    }

    /**
     * Gives midnight at the start of the previous day. For example, any time on the 10th gives the
     * 9th at 00:00.
     */
    private Date truncateSampleBeforeTime(Date sampleTime) {
        LocalDate date = DateTimeUtil.Date2LocalDate(sampleTime);
        date = date.minusDays(1);
        return DateTimeUtil.LocalDate2Date(date);
    }

    // Rounds the seconds elapsed since midnight down to a whole number of sampling intervals.
    private Date truncMinSec(Date sampleTime, int period) {
        LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(sampleTime);
        // A period of 0 throws ArithmeticException here.
        int inteval = 24 * 60 * 60 / period;
        // The duration runs from the current time back to midnight, so it is negative, and abs
        // makes it a positive count of seconds since midnight.
        long samTime = Duration.between(dateTime, LocalDateTime.of(dateTime.toLocalDate(),
                LocalTime.MIDNIGHT)).abs().getSeconds();
        // With 96 periods (900 s), 10:07:30 is 36450 s, which is cut to 40 × 900 = 36000, giving
        // 10:00:00.
        samTime = samTime / inteval * inteval;
        dateTime = LocalDateTime.of(dateTime.toLocalDate(), LocalTime.MIDNIGHT).plusSeconds(samTime);

        return DateTimeUtil.LocalDateTime2Date(dateTime);
    }
}
