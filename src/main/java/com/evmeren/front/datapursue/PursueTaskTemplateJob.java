/*
 * Quartz job that turns one data-pursue rule from its job data into a PursueTaskMain.start call.
 * The call passes the rule's template, a date offset from today, the rule's area code and the
 * table-layout flag.
 */
package com.evmeren.front.datapursue;

import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz runs no two executions of the same job detail at once and saves job data changes after
 * each run.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class PursueTaskTemplateJob implements Job{
	private static final Logger log = LoggerFactory.getLogger(PursueTaskTemplateJob.class);
	
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// The rule is stored in this map under the job's own name as key.
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		//获得策略
		BDataPursueRule bpr = (BDataPursueRule) jobDataMap.get(context.getJobDetail().getKey().getName());
		log.debug("ID:[{}]", context.getJobDetail().getKey().getName());
		
		Long templateId = bpr.getTemplateId();
		//从BDataPursueRule中获取模板中的时效
		int timedelay = bpr.getDatapursueDay();
		//根据时效推算任务的开始时间
		LocalDate date = LocalDate.now();
		// For example, a day count of 3 gives three days after today and -3 gives three days
		// before.
		date = date.plusDays(timedelay);
		
		List<String> terminalAddrs = new ArrayList<String>();
		PursueTaskMain pursue = new PursueTaskMain();
		//获取表结构标识
		int usingYXTable = (Integer) jobDataMap.get("tableArch");
		pursue.start(templateId, DateTimeUtil.LocalDate2Date(date),terminalAddrs,true,bpr.getAreaCode(),usingYXTable);
	}

}
