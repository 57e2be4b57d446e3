/*
 * Holds two static lookup maps and starts automatic scheduling. The constructor fills the
 * byte-to-byte map once per class load. start() hands both maps and the shared cron flag to a new
 * AutoTask.
 */
package com.evmeren.taskautoschedule;

import com.evmeren.global.ShareGlobalObj;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDispatch {
    private static final Logger log = LoggerFactory.getLogger(TaskDispatch.class);
    private static Map<Byte, Byte> taskGuidMap = null;

    /**
     * Starts empty, and nothing in this class adds entries; only the setter replaces the map.
     */
    private static Map<String, String> taskCronMap = new HashMap<String, String>();

    public TaskDispatch(ThreadPoolExecutor pool) {
        // The map is filled only while it is null. If setTaskGuidMap installs a map before the
        // first construction, the defaults below are never loaded.
        if (taskGuidMap == null) {
            taskGuidMap = new HashMap<Byte, Byte>();

            taskGuidMap.put((byte) 0x01, (byte) 0x01);
            taskGuidMap.put((byte) 0x03, (byte) 0x02);
            taskGuidMap.put((byte) 0x05, (byte) 0x03);
            taskGuidMap.put((byte) 0x07, (byte) 0x03);
            taskGuidMap.put((byte) 0x08, (byte) 0x04);
            taskGuidMap.put((byte) 0x0B, (byte) 0x02);
            taskGuidMap.put((byte) 0x0F, (byte) 0x03);
            taskGuidMap.put((byte) 0x10, (byte) 0x04);
            taskGuidMap.put((byte) 0x13, (byte) 0x03);
            taskGuidMap.put((byte) 0x15, (byte) 0x03);
        }
    }

    public void start() {
        log.debug("按照任务模板基准时间做任务");
        // Each call builds a new AutoTask, so calling start twice schedules twice.
        AutoTask autoTask = new AutoTask();

        ShareGlobalObj share = ShareGlobalObj.getInstance();
        autoTask.initSchedule(taskGuidMap, taskCronMap, share.isTaskTimeCron());
    }

    /**
     * Returns the live static map, so changes made through it are seen by later start calls.
     */
    public static Map<Byte, Byte> getTaskGuidMap() {
        return taskGuidMap;
    }

    public static void setTaskGuidMap(Map<Byte, Byte> taskGuidMap) {
        TaskDispatch.taskGuidMap = taskGuidMap;
    }

    public static Map<String, String> getTaskCronMap() {
        return taskCronMap;
    }

    /**
     * Replaces the map that later start calls pass to AutoTask.
     */
    public static void setTaskCronMap(Map<String, String> taskCronMap) {
        TaskDispatch.taskCronMap = taskCronMap;
    }
}
