/*
 * A Quartz job that, on each run, reads the shared counters of tasks received from four sources
 * (page, interface, background, recall) and of responses sent back to each of them. It builds two
 * summary sentences, writes each as a log record tagged with the local IP through FrontDBService,
 * and then sets all eight counters back to 0. The next run therefore reports only what arrived
 * after this one. Quartz does not run this job twice at once, so one run's reset cannot interleave
 * with another run's reads.
 */
package com.evmeren.frontinfo;

import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * 前置每15分钟统计最新情况
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class FrontInfoTask implements Job{

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		
		ShareGlobalObj share = ShareGlobalObj.getInstance();
		
		StringBuffer taskSrc = new StringBuffer();//任务来源记录拼接
		StringBuffer respSrc = new StringBuffer();//发送响应到记录拼接
		
		
		//任务来源
		taskSrc.append(new StringBuilder("本15分钟内,来源于页面的任务数为").append(share.getTaskCntWeb().get()).append(";").toString());
		// Example: with 3 page tasks and 5 interface tasks, the text so far reads
		// "本15分钟内,来源于页面的任务数为3;来源于接口的任务数为5;".
		taskSrc.append(new StringBuilder("来源于接口的任务数为").append(share.getTaskCntIface().get()).append(";").toString());
		taskSrc.append(new StringBuilder("来源于后台的任务数为").append(share.getTaskCntBg().get()).append(";").toString());
		taskSrc.append(new StringBuilder("来源于补招的任务数为").append(share.getTaskCntPurse().get()).append(";").toString());
		
		//发送到
		respSrc.append(new StringBuilder("本15分钟内,发送给页面的响应数为").append(share.getRespCntWeb().get()).append(";").toString());
		respSrc.append(new StringBuilder("发送给接口的响应数为").append(share.getRespCntIface().get()).append(";").toString());
		respSrc.append(new StringBuilder("发送给后台的响应数为").append(share.getRespCntBg().get()).append(";").toString());
		respSrc.append(new StringBuilder("发送给补招的响应数为").append(share.getRespCntPurse().get()).append(";").toString());
		
		//调用服务存储
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), taskSrc.toString());
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), respSrc.toString());
		
		//数据清零
		share.getTaskCntWeb().set(0);
		share.getTaskCntIface().set(0);
		share.getTaskCntBg().set(0);
		share.getTaskCntPurse().set(0);
		share.getRespCntWeb().set(0);
		share.getRespCntIface().set(0);
		share.getRespCntBg().set(0);
		share.getRespCntPurse().set(0);
		
	}

}
