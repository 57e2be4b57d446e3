/*
 * Schedules FrontInfoTask as a Quartz cron job on the shared scheduler, to run every 15 minutes.
 * The job is only registered if setStartUpTask(true) was called before startUpdateTask();
 * otherwise startUpdateTask logs and returns without scheduling. getInstance lazily creates the
 * single instance without locking.
 */
package com.evmeren.frontinfo;

import com.evmeren.global.ShareGlobalObj;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontInfoJob {

	private static final Logger log = LoggerFactory.getLogger(FrontInfoJob.class);
    private static FrontInfoJob      frontTask = null;
    
    /**
     * Defaults to false, so nothing is scheduled unless a caller enables it first.
     */
    private boolean startUpTask;//判断是否启动前置任务统计
    
    public static FrontInfoJob getInstance() {
        if (frontTask == null) {
        	frontTask = new FrontInfoJob();
        }
        return frontTask;
    }
    
    /**
     * 启动前置任务统计定时任务
     */
    public void startUpdateTask() {

    	if(!startUpTask) {
    		log.info("前置任务统计没有启动");
    		return;//不启动此任务
    	}
    	
       
        try {
        	String name = "FrontInfo";
        	String group = "FrontInfoGroup";
        	// Quartz fields are second, minute, hour, day, month, weekday: second 0 and minute
        	// 0/15 fire at :00, :15, :30 and :45 of every hour.
        	String rule = "0 0/15 * * * ?";//每15分钟执行一次
        	
            log.debug("--前置当前任务统计定时任务------------------ [{}] -----------------", rule);
            
			// 新增当前任务统计定时任务
            
            JobDetail jobDetail = JobBuilder.newJob(FrontInfoTask.class).withIdentity(name, group).build();
            CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger().withIdentity(name, group)
                            .withSchedule(CronScheduleBuilder.cronSchedule(rule)).build();
            // The job and trigger share one fixed name and group, so a second call finds the key
            // already taken; Quartz raises a SchedulerException for that, which is caught and
            // logged below.
            ShareGlobalObj.scheduler.scheduleJob(jobDetail, cronTrigger);
            
        } catch (SchedulerException e) {
        	log.error("", e);
        }
    }

	public boolean isStartUpTask() {
		return startUpTask;
	}

	public void setStartUpTask(boolean startUpTask) {
		this.startUpTask = startUpTask;
	}
    
}
