/*
 * Registers HeartBeatJob with the shared Quartz scheduler under a fixed name and group, so it
 * fires every two minutes.
 */
package com.evmeren.qmy.heartbeat;

import com.evmeren.global.ShareGlobalObj;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳每隔2分钟检测一次终端在线状态,对超时的刷在线状态表,记录日志
 */
public class HeartBeatOffTime {

	private static final Logger log = LoggerFactory.getLogger(HeartBeatOffTime.class);

	/**
	 * 每2分钟调度一次终端在线状态检测
	 */
	public static void schedule() {
		try {
			log.info("开始调度每2分钟刷新掉线终端");
			// Quartz cron fields: second 0, every second minute starting at minute 0, any hour,
			// day and month, with the day of week left unspecified.
			final String rule = "0 0/2 * * * ?";
			final String name = "HeartBeatOffTime";
			final String group = "HeartBeatOffTimeGroup";
			JobDetail jobDetail = JobBuilder.newJob(HeartBeatJob.class).withIdentity(name, group).build();
			CronTrigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(name, group)
					.withSchedule(CronScheduleBuilder.cronSchedule(rule)).build();
			// Any scheduling error, including this name already being registered in the group, is
			// only logged.
			ShareGlobalObj.scheduler.scheduleJob(jobDetail, cronTrigger);
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	
	
	
}
