/*
 * Starts the terminal remote-upgrade work once the start flag is set, after a fixed two-minute
 * pause for the rest of the front-end cluster to come up. Depending on parallel mode and the front
 * group number, it schedules TmnlUpdateTask as a Quartz cron job and/or builds a TmnlOOPUpdate and
 * runs it directly. returnResponse forwards each Response to TmnlUpdateTask and also to the OOP
 * updater once that exists.
 */
package com.evmeren.tmnl.update;

import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.tmnl.dl698Update.TmnlOOPUpdate;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmnlUpdate {
	private static final Logger log = LoggerFactory.getLogger(TmnlUpdate.class);

	/**
	 * This stays null unless the OOP branch of startUpdateTask has run, which is why
	 * returnResponse checks it.
	 */
	private TmnlOOPUpdate tmnlOOPUpdate = null;
	
	private static TmnlUpdate upTask = null;
	
	private boolean startUpTask = false;
	
	public static TmnlUpdate getInstance() {
		if(upTask == null) {
			upTask = new TmnlUpdate();
		}
		return upTask;
	}
	
	public void returnResponse(Response resp) {
		TmnlUpdateTask.returnResponse(resp);
		if(tmnlOOPUpdate != null) {
			tmnlOOPUpdate.returnResponse(resp);
		}
	}
	
	public void startUpdateTask() {
		if(!startUpTask) {
			log.info("升级任务没有启动");
			return;
		}
		log.info("****************本升级前置机准备启动,须在2分钟内完成升级前置机集群启动,2分钟后进行升级任务***********");
		try {
			// The caller blocks here for 120000 ms (2 minutes); an interrupted sleep is ignored
			// and startup continues.
			Thread.sleep(120000);
		}catch(Exception e){}
		try
		{
			boolean isParallel =  ShareGlobalObj.getInstance().isParallel();
			// When not in parallel mode, both branches run; in parallel mode only front group 2
			// schedules the 376 job.
			if(!isParallel || (isParallel && ShareGlobalObj.getInstance().getFrontGroup() == 2)) {
				// 获取一个Scheduler实例
				Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

				// 开始调度
				scheduler.start();			

				//组装376终端升级Task
				String updateName = "终端远程升级";
				String updateGroup = "升级任务";
				// The Quartz cron fields fire at second 0 of every minute.
				String rule = "0 0/1 * * * ?";
				JobDetail jobDetail = JobBuilder.newJob(TmnlUpdateTask.class).withIdentity(updateName, updateGroup).build();

				CronTrigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(updateName, updateGroup)
						.withSchedule(CronScheduleBuilder.cronSchedule(rule)).build();
				
				log.info("启动376规约终端升级--------------------[{}]-----------------", rule);
				scheduler.scheduleJob(jobDetail, cronTrigger);
			}
			// In parallel mode only front group 24 runs the OOP updater, so any other group number
			// starts nothing here.
			if(!isParallel || (isParallel && ShareGlobalObj.getInstance().getFrontGroup() == 24)) {
				log.info("启动OO规约终端升级");
				tmnlOOPUpdate = new TmnlOOPUpdate();
				// run() is called directly, so startUpdateTask does not return until run returns.
				tmnlOOPUpdate.run();
			}

		} catch (SchedulerException e) {
			// Only SchedulerException is caught; any other exception propagates to the caller.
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
