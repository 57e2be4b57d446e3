/*
 * Loads the prepaid-control settings from properties into shared static fields and then starts the
 * control task that matches the signing mode. Callers obtain the single instance with getInstance,
 * set the start flag with setStartUpTask, and then call startUpdateTask. The static getters let
 * the tasks read the settings that were loaded. returnResponse routes each incoming Response to
 * the task family chosen by the same isUsedSign check that startUpdateTask used, so replies reach
 * the task that was started.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioCtrl
{
	private static final Logger log = LoggerFactory.getLogger(RatioCtrl.class);
	// 总的下发次数
	private static int totalSendCnt = 3;
	// 启动任务时的下发次数
	private static int OnTaskSendCnt = 3;
	private static boolean isCall = true;
	private static boolean isCallOOP = true;
	private static int callDelay = 300;
	private static boolean openOnce = false;
	private static boolean openRelay = false;
	private static boolean sign = false;
	
	/**
	 * This default table name stays in use unless sm.RatioTaskTable is set to a non-empty value.
	 */
	private static String ratioTaskTable = "I_MET_CTRL_STATUS";
	private static boolean isLocalAutoOn = false;

	//费控工单查询周期(ms)
	private static int queryTaskDelayMS = 10000;
	
	/**
	 * Both stay empty until loaded, and the check in startUpdateTask refuses to start any task
	 * while either one is null or empty.
	 */
	private static String commNo645 = "";
	private static String commNoOOP = "";
	
	private static RatioCtrl upTask = null;
	
	/**
	 * The instance is created on the first call and then reused, so every caller shares the same
	 * startUpTask flag.
	 */
	public static RatioCtrl getInstance() {
		if(upTask == null) {
			upTask = new RatioCtrl();
		}
		return upTask;
	}

	/**
	 * This flag must be set to true through setStartUpTask before startUpdateTask is called;
	 * otherwise startUpdateTask only logs and returns.
	 */
	private boolean startUpTask = false;
	
	public void returnResponse(Response resp)
	{
		// This must agree with the branch in startUpdateTask so that responses go to the task
		// class that is actually running.
		if(ShareGlobalObj.getInstance().isUsedSign()){
			RatioCtrlTask_Sign.returnResponse(resp);
		}else{
			RatioCtrlTask.returnResponse(resp);
		}
	}
	
	public void startUpdateTask()
	{
		if(!startUpTask) {
			log.info("任务没有启动");
			return;
		}
		try
		{     		
    		// Integer.parseInt throws when sm.sendCnt is missing or not numeric, which skips all
    		// later loading and jumps to the catch block.
    		totalSendCnt  = Integer.parseInt(PropertiesUtils.getProperty("sm.sendCnt"));
    		String OnTasksendCnt = PropertiesUtils.getProperty("sm.OnTasksendCnt");
    		// If the key is absent or empty, the value falls back to totalSendCnt; for example,
    		// sm.sendCnt=5 with no start-count key gives OnTaskSendCnt=5.
    		if(OnTasksendCnt == null || OnTasksendCnt.equalsIgnoreCase("")){
    			log.error("未配置sm.OnTaskSendCnt,默认与sm.sendCnt保持一致:[{}]", totalSendCnt);
    			OnTaskSendCnt = totalSendCnt;
    		}
    		else{
    			log.info("配置OnTaskSendCnt为[{}]", Integer.parseInt(OnTasksendCnt));
    			OnTaskSendCnt = Integer.parseInt(OnTasksendCnt);
    		}
			// Boolean.parseBoolean returns false for a missing key or for any text other than
			// "true" in any case.
			isCall = Boolean.parseBoolean(PropertiesUtils.getProperty("sm.isCall"));
			isCallOOP = Boolean.parseBoolean(PropertiesUtils.getProperty("sm.isCallOOP"));
			callDelay = Integer.parseInt(PropertiesUtils.getProperty("sm.callDelay"));
			openOnce = Boolean.parseBoolean(PropertiesUtils.getProperty("sm.openOnce"));
			openRelay = Boolean.parseBoolean(PropertiesUtils.getProperty("sm.openRelay"));
			
			commNo645 = PropertiesUtils.getProperty("commNo.645");
			commNoOOP = PropertiesUtils.getProperty("commNo.OOP");
			isLocalAutoOn = Boolean.parseBoolean(PropertiesUtils.getProperty("sm.isLocalAutoOn"));
			
			String table = PropertiesUtils.getProperty("sm.RatioTaskTable");
			if(table != null && !table.equalsIgnoreCase("")) {
				ratioTaskTable = table;
				log.info("指定费控工单表为[{}]", getRatioTaskTable());
			}
			String queryDelay = PropertiesUtils.getProperty("sm.QueryTaskDelayMS");
			// When the key is absent the 10000 ms default remains; a non-numeric value throws and
			// ends up in the catch block.
			if(queryDelay != null && ! queryDelay.equalsIgnoreCase("")) {
				queryTaskDelayMS  = Integer.parseInt(queryDelay);
				log.info("配置费控工单轮询周期为[{}]毫秒",getQueryTaskDelayMS());
			}
		}
		catch (Exception e)
		{
			// Only these fields are reset. Fields assigned before the failure keep their parsed
			// values, and the others keep their previous values.
			log.error("配置异常:", e);
			totalSendCnt = 3;
			isCall = true;
			isCallOOP = true;
			callDelay = 300;
			openOnce = false;
			// Setting these to null makes the check below return, so no task starts after a
			// configuration error.
			commNo645 = null;
			commNoOOP = null;
		}
		try
		{
			if(commNo645 == null || commNo645.equals("") 
					|| commNoOOP == null || commNoOOP.equals("")) {
				log.error("----未配置645电表或面向对象电表的CommNo,无法启动费控任务----");
				return;
			}
				
			// Signing mode starts two tasks, a general one and a high-voltage one, while the other
			// mode starts only RatioCtrlTask.
			if(ShareGlobalObj.getInstance().isUsedSign()){
				RatioCtrlTask_Sign ctrlTask = new RatioCtrlTask_Sign();
				ctrlTask.start();
				
				RatioCtrlTaskHighVolt_Sign highVolt_Sign = new RatioCtrlTaskHighVolt_Sign();
				highVolt_Sign.start();
			}else{
				RatioCtrlTask ctrlTask = new RatioCtrlTask();
				ctrlTask.start();
			}
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}
	
	/**
	 * @return the totalSendCnt
	 */
	public static int getTotalSendCnt()
	{
		return totalSendCnt;
	}

	/**
	 * @param totalSendCnt the totalSendCnt to set
	 */
	public static void setTotalSendCnt(int totalSendCnt)
	{
		// These setters change the values every task reads, but the next startUpdateTask call
		// reloads and overwrites them from properties.
		RatioCtrl.totalSendCnt = totalSendCnt;
	}

	public static int getOnTaskSendCnt()
	{
		return OnTaskSendCnt;
	}
	
	
	public static void setOnTaskSendCnt(int OnTaskSendCnt)
	{
		RatioCtrl.OnTaskSendCnt = OnTaskSendCnt;
	}
	/**
	 * @return the isCall
	 */
	public static boolean isCall()
	{
		return isCall;
	}

	/**
	 * @param isCall the isCall to set
	 */
	public static void setCall(boolean isCall)
	{
		RatioCtrl.isCall = isCall;
	}

	/**
	 * @return the isCallOOP
	 */
	public static boolean isCallOOP()
	{
		return isCallOOP;
	}

	/**
	 * @param isCallOOP the isCallOOP to set
	 */
	public static void setCallOOP(boolean isCallOOP)
	{
		RatioCtrl.isCallOOP = isCallOOP;
	}

	/**
	 * @return the callDelay
	 */
	public static int getCallDelay()
	{
		return callDelay;
	}

	/**
	 * @param callDelay the callDelay to set
	 */
	public static void setCallDelay(int callDelay)
	{
		RatioCtrl.callDelay = callDelay;
	}

	/**
	 * @return the openOnce
	 */
	public static boolean isOpenOnce()
	{
		return openOnce;
	}

	/**
	 * @param openOnce the openOnce to set
	 */
	public static void setOpenOnce(boolean openOnce)
	{
		RatioCtrl.openOnce = openOnce;
	}

	public static boolean isOpenRelay()
	{
		return openRelay;
	}

	public static void setOpenRelay(boolean openRelay)
	{
		RatioCtrl.openRelay = openRelay;
	}

	public static boolean isSign()
	{
		return sign;
	}

	public static void setSign(boolean sign)
	{
		RatioCtrl.sign = sign;
	}

	public static String getRatioTaskTable()
	{
		return ratioTaskTable;
	}

	public static void setRatioTaskTable(String ratioTaskTable)
	{
		RatioCtrl.ratioTaskTable = ratioTaskTable;
	}

	public static boolean isLocalAutoOn()
	{
		return isLocalAutoOn;
	}

	public static void setLocalAutoOn(boolean isLocalAutoOn)
	{
		RatioCtrl.isLocalAutoOn = isLocalAutoOn;
	}

	public static int getQueryTaskDelayMS()
	{
		return queryTaskDelayMS;
	}

	public static void setQueryTaskDelayMS(int queryTaskDelayMS)
	{
		RatioCtrl.queryTaskDelayMS = queryTaskDelayMS;
	}

	public boolean isStartUpTask() {
		return startUpTask;
	}

	public void setStartUpTask(boolean startUpTask) {
		this.startUpTask = startUpTask;
	}	
	
	
}
