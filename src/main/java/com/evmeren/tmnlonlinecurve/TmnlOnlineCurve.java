/*
 * Registers TmnlOnlineCurveTask with the shared Quartz scheduler on a cron rule. A lazily created
 * shared instance holds a start flag. setStartUpTask(true) must be called before startUpdateTask,
 * or startUpdateTask only logs and returns. The rule comes from the tmnlonlinecurve.rule property
 * and falls back to a default.
 */
package com.evmeren.tmnlonlinecurve;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmnlOnlineCurve {
	private static final Logger log = LoggerFactory.getLogger(TmnlOnlineCurve.class);

	private static TmnlOnlineCurve upTask = null;
	private boolean startUpTask = false;

	public static TmnlOnlineCurve getInstance() {
		if (upTask == null)
			upTask = new TmnlOnlineCurve();
		return upTask;
	}

	public void startUpdateTask() {
		if (!startUpTask) {
			log.info("终端在线曲线任务没有启动");
			return;
		}
		try {
			String name = "TmnlOnlineCurve";
			String group = "TmnlOnlineCurveGroup";
			// Default cron fires at second 0, minute 0 of every hour from 0 to 23, which is
			// hourly.
			String date = "0 0 0-23 * * ?";
			
			// A non-empty property value replaces the default rule as is.
			String tmp = PropertiesUtils.getProperty("tmnlonlinecurve.rule");
			if (tmp != null && !tmp.equalsIgnoreCase("")) {
				date = tmp;
			}

			log.debug("--终端在线曲线定时任务------------------ [{}] -----------------", date);
			JobDetail jobDetail = JobBuilder.newJob(TmnlOnlineCurveTask.class)
					.withIdentity(name, group).build();
			CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger()
					.withIdentity(name, group)
					.withSchedule(CronScheduleBuilder.cronSchedule(date))
					.build();
			// The job and trigger share one name and group. Scheduling a second time raises a
			// SchedulerException for the existing job key, which the catch below only logs.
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
