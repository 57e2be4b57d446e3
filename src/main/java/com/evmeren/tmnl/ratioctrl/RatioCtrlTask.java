/*
 * Runs a polling loop that reads pending meter control tasks from a database table, filters them,
 * and dispatches at most one task per terminal to a shared thread pool. Each cycle, doJob first
 * decides whether this node may act. Without group mode, only the node with the highest front
 * number of type 8 proceeds. In group mode, consistent hashing over the live front list assigns
 * each terminal to one node. The static meterMap holds tasks dispatched and still running, and
 * callMap holds tasks waiting for a follow-up call. Both maps are read by the static helpers, and
 * queryTask and removeSameMeterTask use them to drop tasks already in flight.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.hash.KetamaNodeLocator;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioCtrlTask extends Thread{
	private static final Logger log = LoggerFactory.getLogger(RatioCtrlTask.class);
	/**
	 * Reentry guard for doJob: it is set at entry and cleared in the finally block, so an
	 * overlapping cycle returns without doing work.
	 */
	private static boolean isStarted = false;
	/**
	 * Stays true until queryTask runs its first query. While it is true, queryTask uses the second
	 * SQL variant, group mode waits three minutes, and the "still running" warning is suppressed.
	 */
	private static boolean isFirstRun = true;
	private List<Byte> list = new ArrayList<Byte>();
	private KetamaNodeLocator<Byte> locator = null;
	private Dao dao = new Dao();
	/**
	 * Tasks currently dispatched, keyed by meter id. checkTmnlTime evicts entries that exceed
	 * their time limit.
	 */
	private static ConcurrentHashMap<Long,Meter> meterMap = new ConcurrentHashMap<Long,Meter>();
	/**
	 * Tasks waiting to start a follow-up call, keyed by meter id. doJob starts an entry only once
	 * its call time has passed and its terminal is free.
	 */
	private static ConcurrentHashMap<Long,Meter> callMap = new ConcurrentHashMap<Long,Meter>();
	/**
	 * Index 0 is the steady-state query and index 1 is used only on the first cycle. Both sort by
	 * met_ctrl_flag rank 10, then 12, then 11, then by send time and send count.
	 */
	private String[] sqlList = {"select i.app_no, '', i.meter_id, i.met_ctrl_flag, i.flag_value,i.send_cnt,i.call_exec_status ,i.status_code,i.cis_send_time,i.failure_code "
			+ "from " + RatioCtrl.getRatioTaskTable() + " i "
			+ "where (i.status_code = '15' or i.status_code = '17' or i.status_code='12' or ((i.status_code='14' "
			+ "or i.status_code='16') and i.ctrl_step<>1 and i.cis_send_time >sysdate -1)) "
			+ "order by case when i.met_ctrl_flag = 10 then 1 when  i.met_ctrl_flag = 12 then 2 when i.met_ctrl_flag = 11 then 3 end asc,i.cis_send_time asc,i.send_cnt asc",
			"select i.app_no, '', i.meter_id, i.met_ctrl_flag, i.flag_value,i.send_cnt,i.call_exec_status ,i.status_code,i.cis_send_time,i.failure_code "
			+ "from " + RatioCtrl.getRatioTaskTable() + " i "
			+ "where i.status_code = '08'  or ((i.status_code='14' or i.status_code='16') "
			+ "and i.ctrl_step<>1 and i.cis_send_time >sysdate -1) " 
			+ "order by case when i.met_ctrl_flag = 10 then 1 when  i.met_ctrl_flag = 12 then 2 when i.met_ctrl_flag = 11 then 3 end asc,i.cis_send_time asc,i.send_cnt asc"};
	
	/**
	 * Used instead of sqlList when RatioCtrl.isLocalAutoOn(). These queries also read delay_time
	 * and order by send count before send time.
	 */
	private String[] localAutoOnsqlList = {"select i.app_no, '', i.meter_id, i.met_ctrl_flag, i.flag_value,i.send_cnt,i.call_exec_status ,i.status_code,i.cis_send_time,i.failure_code,delay_time "
			+ "from " + RatioCtrl.getRatioTaskTable() + " i "
			+ "where (i.status_code = '15' or i.status_code = '17' or i.status_code='12' or ((i.status_code='14' "
			+ "or i.status_code='16') and i.ctrl_step<>1 and i.cis_send_time >sysdate -1)) "
			+ "order by case when i.met_ctrl_flag = 10 then 1 when  i.met_ctrl_flag = 12 then 2 when i.met_ctrl_flag = 11 then 3 end asc,i.send_cnt asc,i.cis_send_time asc",
			"select i.app_no, '', i.meter_id, i.met_ctrl_flag, i.flag_value,i.send_cnt,i.call_exec_status ,i.status_code,i.cis_send_time,i.failure_code,delay_time "
			+ "from " + RatioCtrl.getRatioTaskTable() + " i "
			+ "where i.status_code = '08'  or ((i.status_code='14' or i.status_code='16') "
			+ "and i.ctrl_step<>1 and i.cis_send_time >sysdate -1) "
			+ "order by case when i.met_ctrl_flag = 10 then 1 when  i.met_ctrl_flag = 12 then 2 when i.met_ctrl_flag = 11 then 3 end asc,i.send_cnt asc,i.cis_send_time asc"};
	
	/**
	 * Shared pool that runs each dispatched Meter. Once its 32 threads and 10000 queue slots are
	 * full, execute throws, and doJob logs that error per meter.
	 */
	public static ThreadPoolExecutor threadPool = 
			new ThreadPoolExecutor(8, 32, 100, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10000),new TaskThreadFactory("--ratio control --"));
	
	public static void removeCallMap(Meter meter){
		callMap.remove(meter.getMeterId());
	}
	
	public static void appendCallMap(Meter meter){
		log.info("meterId=[{}]控制任务已经返回,稍后下发召测状态任务", meter.getMeterId());
		callMap.put(meter.getMeterId(), meter);
	}
	
	/**
	 * Membership is by meter id only, so a second task for the same meter shares one entry.
	 */
	public static boolean isCallMapContains(long meterId){
		if(callMap.containsKey(meterId)){
			return true;
		}
		return false;
	}
	
	@Override
	public void run() {
		// Loops forever. A failed cycle is logged and the loop continues.
		while(true){
			try{
				long start = System.currentTimeMillis();
				try {
					doJob();
				} catch (Exception e) {
					log.error("费控执行异常", e);
				} 
				// Keeps a fixed cycle period, for example a 300 ms job with a 1000 ms delay sleeps
				// 700 ms. A job that overruns the period sleeps only 10 ms.
				long delay = System.currentTimeMillis() - start;
				if(delay < RatioCtrl.getQueryTaskDelayMS()){
					Thread.sleep(RatioCtrl.getQueryTaskDelayMS() - delay);
				} else {
					Thread.sleep(10);
				}
			} catch(Exception e){
				log.error("费控执行异常", e);
			}
		}
	}
	
	private void doJob(){
		LocalTime currt = LocalTime.now();
		log.info("**********[{}]:[{}]:[{}]启动费控任务**************", currt.getHour(),
				currt.getMinute(), currt.getSecond());

		if (isStarted) {
			if (!isFirstRun)
				log.warn("------当前电表费控任务未完成,等待....");
			return;
		} else {
			isStarted = true;
		}
		try {

		//通过主前置判断 是否启动或结束费控任务
		if (!ShareGlobalObj.getInstance().isMeterFeeCtrlGroupMode()) {
			/* 当前前置机列表中前置类型为费控的 通信端号为最大的为主前置*/
			int max = 0;
			ShareGlobalObj.getInstance().setFrontChged((byte) 0);
			Iterator<Byte> iter = ShareGlobalObj.getInstance().getFrontNoMap().keySet().iterator();
			Byte no = (byte) 0;
			while (iter.hasNext()) {
				no = iter.next();
				if (ShareGlobalObj.getInstance().getFrontNoMap().get(no) == 8) {
					// Masking with 0xff compares front numbers as unsigned. For example, byte 0x81
					// counts as 129 and beats 0x05, whereas its signed value -127 would lose.
					if ((0xff & no) > max) {
						max = 0xff & no;
					}
				}
			}
			if (max == (0xff & ShareGlobalObj.getInstance().getMasterNo()))
			{
				if (!ImFrontMng.isMain())
					ImFrontMng.setMain(true);
			}
			else
			{
				if (ImFrontMng.isMain())
					ImFrontMng.setMain(false);
			}
			// A standby node drops all tracked tasks and resets isFirstRun. If it becomes main
			// later, it starts again with the first-run query.
			if (!ImFrontMng.isMain()) {
				log.info("****************本机作为费控备用前置机***********");
				meterMap.clear();
				callMap.clear();
				isFirstRun = true;
				isStarted = false;
				return;
			}
		} else {
			if (isFirstRun) {
				log.info("****************本费控前置机已启动,须在3分钟"+  "内完成费控前置机集群启动,3分钟后进行费控任务***********");
				try {
					Thread.sleep(180000);
				} catch (Exception e) {
				}
			}
			// Group mode rebuilds the hash ring from the currently alive fronts every cycle, so
			// terminals are reassigned as soon as the list changes.
			list = ShareGlobalObj.getInstance().getAliveImFrontList();
			/*
			 * 费控前置机列表变更后重置变更标志
			 */
			if(ShareGlobalObj.getInstance().getFrontChged() == 21 || ShareGlobalObj.getInstance().getFrontChged() == 22){
				ShareGlobalObj.getInstance().setFrontChged((byte) 0);
			}
			log.info("当前费控前置机列表:[{}],本台前置为[{}]",list,ShareGlobalObj.getInstance().getMasterNo());
			locator = new KetamaNodeLocator<Byte>(list);
		}
		// Maps terminal asset number to true for every terminal that already has work this cycle;
		// this enforces one task per terminal.
		Map<String,Boolean> tmnlMap = new HashMap<String,Boolean>();
		List<Meter> prepareExecMeterList = new ArrayList<Meter>();
			// Runs the timeout check first, so timed-out meters are removed before their terminals
			// are marked busy below.
			for(Map.Entry<Long, Meter> entry : meterMap.entrySet()){
				checkTmnlTime(entry.getValue());
			}
			for(Map.Entry<Long, Meter> entry : meterMap.entrySet()){
				tmnlMap.put(entry.getValue().getTmnlAssetNo(), true);
				log.info("当前已执行Meter:[{}],所在终端:[{}]",entry.getKey(),entry.getValue().getTmnlAssetNo());
			}
			for(Map.Entry<Long, Meter> entry : callMap.entrySet()){
				Meter meter = entry.getValue();
				if(meter.getStartCall() == 0){
					// A call time still in the future makes the difference negative, so the
					// follow-up call waits for a later cycle.
					if(meter.getCallTime() != null && System.currentTimeMillis() - meter.getCallTime().getTime() < 0){
						log.info("电表:[{}]终端:[{}]召测任务时间未到", meter.getMeterId(), meter.getTmnlAssetNo());
						continue;
					}
					String tmnlAssetNo = meter.getTmnlAssetNo();
					if(ShareGlobalObj.getInstance().isTmnlBusy(tmnlAssetNo)){
						log.info("电表:[{}]终端:[{}]召测任务时间已到,但终端正忙", meter.getMeterId(), meter.getTmnlAssetNo());
					} else {
						// Starts the call only if no task on this terminal is running or already
						// chosen. Step 10 later tells updateTmnlTask not to write the dispatch
						// status.
						if(tmnlMap.get(meter.getTmnlAssetNo()) == null){
							tmnlMap.put(meter.getTmnlAssetNo(), true);
							meter.setStartCall(1);
							meter.setStep(10);
							prepareExecMeterList.add(meter);
						}
					}
				} else {
					log.info("电表:[{}] 终端:[{}] 召测任务正在执行[{}]", meter.getMeterId(),
							meter.getTmnlAssetNo(), meter.getExecTime());
				}
			}
			/*
			 * 先更新接口任务,再查询待处理任务
			 */
			List<Meter> taskList = new ArrayList<Meter>();
			try{
				long stime = System.currentTimeMillis();
				this.updateInterTask();
				log.info("接口任务更新花费:[{}]<ms>", (System.currentTimeMillis() - stime));
				long st = System.currentTimeMillis();
				taskList = queryTask();
				log.info("从数据库获取任务花费<ms>:[{}],获取到待处理任务数[{}]", (System.currentTimeMillis() - st), taskList.size());
			} catch(Exception e){
				log.error("费控任务获取异常:", e);
			}
			byte masterNo = ShareGlobalObj.getInstance().getMasterNo();
			// Tasks arrive in query priority order, so the first task seen for a terminal claims
			// it unless a later one overrides it below.
			for(Meter meter : taskList){
				try{
					if(ShareGlobalObj.getInstance().isMeterFeeCtrlGroupMode()){
						// Group mode: skips terminals that the hash ring assigns to another front.
						byte location = locator.getPrimary(meter.getTmnlAssetNo());
						if(location != masterNo) continue;
					}
					
					long startt = System.currentTimeMillis();
					String tmnlAssetNo = meter.getTmnlAssetNo();
					
					if(ShareGlobalObj.getInstance().isTmnlBusy(tmnlAssetNo)){
						log.info("电表:[{}] 终端:[{}]正忙", meter.getMeterId(),
								meter.getTmnlAssetNo());
					} else {
						if(tmnlMap.get(tmnlAssetNo) == null){
							tmnlMap.put(tmnlAssetNo, true);
							prepareExecMeterList.add(meter);
						} else {//该终端有任务在执行
							// The terminal is already claimed. Only the first prepared task on
							// that terminal is compared, and the loop breaks after it.
							if(tmnlMap.get(tmnlAssetNo)){
								for(Meter tmpMeter : prepareExecMeterList){
									//只处理同一终端下第一个待执行的任务
									if(tmpMeter.getTmnlAssetNo().equals(tmnlAssetNo)){
										if(tmpMeter.getMeterId() != meter.getMeterId()){
											// A status-17 task displaces a different meter's
											// prepared task on the same terminal, unless that task
											// is a started call or is itself status 17.
											if(tmpMeter.getStartCall() != 1 && tmpMeter.getStatusCode() != 17 && meter.getStatusCode() == 17){
												prepareExecMeterList.remove(tmpMeter);
												prepareExecMeterList.add(meter);
												log.info("电表:[{}]优先级高于电表:[{}]", meter.getMeterId(), tmpMeter.getMeterId());
											}
										} else {
											if(ShareGlobalObj.getInstance().isRatioCtrlOpenForcedEnd()){
												// Same meter with forced end enabled: when one task
												// is a flag-12 power-off and the other is a flag-12
												// task with flag value 1 or 2, the power-off task is
												// saved as s14. The restore task wins if the
												// power-off task was prepared; otherwise the
												// incoming power-off task is saved and dropped.
												if(tmpMeter.getMeterCtrlFlag().equals("12") 
														&& tmpMeter.isPowerOff() 
														&& meter.getMeterCtrlFlag().equals("12") 
														&& (meter.getFlagValue() == 1 || meter.getFlagValue() == 2)){
													log.info("同一终端:[{}]下,电表:[{}]同时存在待执行状态的停电和复电工单时,将待执行的停电工单强制成功,跳闸失败原因【停电工单强制终止】", tmnlAssetNo, tmpMeter.getMeterId());
													dao.saveResult(Status.s14,tmpMeter.getSendCnt(),tmpMeter.getAppNo(),tmpMeter.getMeterId(),"收到复电工单,停电工单强制终止");
													dao.updateIMetCallStatus(tmpMeter.getCallTime(),-1,-1,1,1,tmpMeter.getAppNo(),tmpMeter.getMeterId());
													prepareExecMeterList.remove(tmpMeter);
													prepareExecMeterList.add(meter);
												} else if (meter.getMeterCtrlFlag().equals("12") 
														&& meter.isPowerOff()
														&& tmpMeter.getMeterCtrlFlag().equals("12") 
														&& (tmpMeter.getFlagValue() == 1 || tmpMeter.getFlagValue() == 2)){
													log.info("同一终端:[{}]下,电表:[{}]同时存在待执行状态的停电和复电工单时,将待执行的停电工单强制成功,跳闸失败原因【停电工单强制终止】", tmnlAssetNo, tmpMeter.getMeterId());
													dao.saveResult(Status.s14,meter.getSendCnt(),meter.getAppNo(),meter.getMeterId(),"收到复电工单,停电工单强制终止");
													dao.updateIMetCallStatus(meter.getCallTime(),-1,-1,1,1,meter.getAppNo(),meter.getMeterId());
												}
											}
										}
										// Breaking right after the list edits also avoids
										// iterating further over the list that was just changed.
										break;
									}
								}
							}
						}
					}
					log.info("分析任务花费:[{}]毫秒", (System.currentTimeMillis() - startt));
				} catch(Exception e){
					log.error("电表:[{}]终端:[{}]分析任务异常", meter.getMeterId(), meter.getTmnlAssetNo(), e);
				}
			}
			// The terminal is recorded as executing before the task is submitted. If execute
			// throws, the meter stays in meterMap until checkTmnlTime times it out.
			for(Meter meter : prepareExecMeterList){
				try{
					long startt = System.currentTimeMillis();
					updateTmnlTask(meter);
					threadPool.execute(meter);
					log.info("执行任务花费(ms):[{}]", (System.currentTimeMillis() - startt));
				} catch(Exception e){
					log.error("电表:[{}]终端:[{}]执行任务异常", meter.getMeterId(), meter.getTmnlAssetNo(), e);
				}
			}
		} catch (Exception e) {
			log.error("RatioCtrlTask ERROR:",e);
		} finally {
			isStarted = false;
		}
	}

	private void updateInterTask() {
		dao.updateInterTask();
	}

	public static void removeMeterTask(long meterId){
		meterMap.remove(meterId);
	}

	/**
	 * Hands the response to the first executing meter on the same terminal. This works because
	 * each terminal has at most one executing task.
	 */
	public static void returnResponse(Response resp){
		String tmnlAssetNo = resp.getTmnlAssetNo();
		Iterator<Long> iter = meterMap.keySet().iterator();
		Meter meter = null;
		long key;
		while (iter.hasNext()) {
			key = iter.next();
			meter = meterMap.get(key);
			if (meter.getTmnlAssetNo() != null && meter.getTmnlAssetNo().equals(tmnlAssetNo)) {
				meter.returnResponse(resp);
				return;
			}
		}
		log.error("终端资产号:[{}]在MAP中找不到METER", tmnlAssetNo);
	}

	/**
	 * Times out a running task. The default limit is 900 s. When the province code is "3", the
	 * limit is getRatioFrontOvertime()/500 seconds for the first send and five times that for
	 * resends; for example, 450000 gives 900 s, or 4500 s on resend.
	 */
	private void checkTmnlTime(Meter task){
		Meter m = meterMap.get(task.getMeterId());
		Date startTime = m.getExecTime();
		int delaysec = 900;
		if(ShareGlobalObj.getInstance().getSysProvince().equalsIgnoreCase("3")){
			int tmpDelaySec = ShareGlobalObj.getInstance().getRatioFrontOvertime()/500;
			if(task.getSendCnt() == 0){
				delaysec = tmpDelaySec;
			}else if(task.getSendCnt() > 0){
				delaysec = 5 * tmpDelaySec;
			}
		}
		if((System.currentTimeMillis() - startTime.getTime()) > delaysec * 1000){
			log.error("电表:[{}][{}]秒内仍未完成任务,强制结束", task.getMeterId(), delaysec);
			meterMap.remove(task.getMeterId());
			callMap.remove(task.getMeterId());
			// 同时清空终端执行中状态
			log.info("清除终端:[{}]执行中状态", task.getTmnlAssetNo());
			// Frees the terminal, so a new task for it can be dispatched in the same cycle.
			ShareGlobalObj.getInstance().getTmnlExecStatus().remove(task.getTmnlAssetNo());
			Status status = Status.s16;
			log.error("statuscode:[{}] failurecode:[{}] appno:[{}] meterId:[{}]", new Object[]{task.getStatusCode(),
					task.getFailureCode(), task.getAppNo(), task.getMeterId()});
			// Gives updateIMetCallStatus a timestamp when the task never had a call time.
			if (task.getCallTime() == null) {
				task.setCallTime(new Date());
			}
			// A task already at status 14 keeps s14 and writes 1 for the fourth call-status
			// argument; any other status is saved as s16 with 0.
			if(task.getStatusCode() != null && task.getStatusCode() == 14)
				status = Status.s14;
			dao.saveResult(status, task.getSendCnt(),task.getAppNo(), task.getMeterId(),task.getFailureCode());
			if(task.getStatusCode() != null && task.getStatusCode() == 14) {
				dao.updateIMetCallStatus(task.getCallTime(), -1,-1, 1,1,task.getAppNo(), task.getMeterId());
			}else {
				dao.updateIMetCallStatus(task.getCallTime(), -1,-1, 0,1,task.getAppNo(), task.getMeterId());
			}
		} else {
			log.info("当前:[{}],运行:[{}],电表:[{}] 当前所在终端:[{}] 有任务未结束",
					System.currentTimeMillis(), startTime.getTime(),
					task.getMeterId(), task.getTmnlAssetNo());
		}

	}

	/**
	 * Parses a hex string into bytes in reverse order; for example, "0A1B" gives {0x1B, 0x0A}. A
	 * null or odd-length input returns null, and a non-hex pair throws NumberFormatException.
	 */
	public byte[] transString2Bytes(String str) {
		if (str == null || str.length() % 2 > 0) {
			return null;
		}
		int len = str.length();
		byte[] buff = new byte[len / 2];
		for (int i = 0, j = buff.length - 1; i < len; i = i + 2) {
			buff[j--] = (byte) Short.parseShort(str.substring(i, i + 2), 16);
		}
		return buff;
	}

	/**
	 * Marks the task as executing by stamping its start time and putting it in meterMap. Control
	 * tasks, but not step-10 calls, are also written to the database as s08.
	 */
	private void updateTmnlTask(Meter task) {
		task.setExecTime(new Date());
		meterMap.put(task.getMeterId(), task);
		if(task.getStep() == 10){
			log.debug("meterId=[{}],tmnlassetno=[{}],启动召测任务,启动时间:[{}]", task.getMeterId(), task.getTmnlAssetNo(), meterMap.get(task.getMeterId()).getExecTime());
		} else {
			dao.updateIMetStatus(task.getAppNo(), task.getMeterId(),
					Status.s08, 0);
			log.debug("meterId=[{}],tmnlassetno=[{}],启动费控任务,启动时间:[{}]", task.getMeterId(), task.getTmnlAssetNo(), meterMap.get(task.getMeterId()).getExecTime());
		}
	}

	public List<Meter> queryTask(){
		List<Meter> tmpList = null;
		String sql = null;
		String[] tmpSqlList = sqlList;
		if(RatioCtrl.isLocalAutoOn()) {
			tmpSqlList = localAutoOnsqlList;
		}
		// The first cycle selects status 08 rows, and later cycles select 15, 17 and 12. Both also
		// take 14 and 16 rows from the last day whose ctrl_step is not 1.
		if(isFirstRun){
			sql = tmpSqlList[1];
			tmpList = dao.queryTask(sql);
			isFirstRun = false;
		} else {
			sql = tmpSqlList[0];
			tmpList = dao.queryTask(sql);
		}
		// An empty or null result is returned unchanged. The caller's catch handles a null when it
		// is iterated.
		if(tmpList == null || tmpList.isEmpty()) return tmpList;
		if(ShareGlobalObj.getInstance().isRatioCtrlOpenForcedEnd()){
			// Runs before the in-flight filters below, so a conflicting power-off task can be
			// force-ended and its entry removed from the map first.
			tmpList = removeSameMeterTask(tmpList,meterMap);
			tmpList = removeSameMeterTask(tmpList,callMap);
		}
		tmpList = removePrepareCallTask(tmpList); //不查询召测队列中的任务
		tmpList = removeCallFinishedTask(tmpList); //召测结果已成功的任务不再下发
		tmpList = removeExecTask(tmpList); //不查询执行队列中的任务
		/*
		 * 清理无档案或无终端资产号的任务
		 */
		List<Meter> removeMeter = new ArrayList<Meter>();
		// A meter whose queryCMeter throws, or whose terminal asset number is still null
		// afterwards, is marked s52 and dropped. A meter that fails both checks is added twice,
		// but the second remove finds nothing.
		for(Meter meter : tmpList){
			try{
				dao.queryCMeter(meter);
			} catch(Exception e){
				log.error("meter:[{}]在表CMETER中无档案记录", meter.getMeterId());
				removeMeter.add(meter);
			}
			if(meter.getTmnlAssetNo() == null){
				log.error("查询档案终端资产号为空");
				removeMeter.add(meter);
			}
		}
		if(!removeMeter.isEmpty()){
			for(Meter task : removeMeter){
				tmpList.remove(task);
				dao.updateIMetStatus1(task.getAppNo(), task.getMeterId(),
						Status.s52, 1);
				task.setFailureCode(Status.s52.getDesc());
				log.info("任务:[{}],meterId:[{}][{}]", task.getAppNo(),
						task.getMeterId(),
						Status.s52.getDesc());
			}
		}
		/*
		 * 查询终端实时状态
		 */
		for(Meter meter : tmpList){
			try{
				// Failures here are only logged, and the meter is still returned.
				dao.queryRealTime(meter.getTmnlAssetNo());
			} catch(Exception e){
				log.error("meter:[{}]查询ATMNLREALTIME失败", meter.getMeterId());
			}
		}
		return tmpList;
	}

	private List<Meter> removeCallFinishedTask(List<Meter> taskList) {
		List<Meter> tmpList = new ArrayList<Meter>();
		for(Meter meter : taskList){
			boolean isFind = false;
			// A call execution status of 1 means the control is not sent again. The task is set to
			// s14 instead.
			if(meter.getCallExecStatus() != null && meter.getCallExecStatus() == 1){
				isFind = true;
				log.info("终端:[{}] 电表:[{}] 召测结果显示已经成功,不予重新下发停复电任务", meter.getTmnlAssetNo(), meter.getMeterId());
				dao.updateIMetStatus(meter.getAppNo(), meter.getMeterId(), Status.s14, 1);
			}
			if(!isFind){
				tmpList.add(meter);
			}
		}
		return tmpList;
	}

	/**
	 * Removes tasks whose meter already waits in callMap. Removal uses List.remove, so it depends
	 * on Meter equality.
	 */
	private List<Meter> removePrepareCallTask(List<Meter> taskList){
		List<Meter> delList = new ArrayList<Meter>();
		for(Meter meter : taskList){
			if(callMap.containsKey(meter.getMeterId())){
				delList.add(meter);
			}
		}
		for(Meter m : delList){
			taskList.remove(m);
		}
		return taskList;
	}

	private List<Meter> removeExecTask(List<Meter> taskList){
		List<Meter> delList = new ArrayList<Meter>();
		for(Meter meter : taskList){
			if(meterMap.containsKey(meter.getMeterId())){
				delList.add(meter);
			}
		}
		for(Meter m : delList){
			taskList.remove(m);
		}
		return taskList;
	}

	/**
	 * For a meter already tracked in templateMap, settles conflicting power-off and restore
	 * orders. A tracked power-off that meets a new flag-12 value 1 or 2 task is saved as s14 and
	 * evicted, and the new task stays in the list. In the reverse case, the new power-off task is
	 * saved as s14 and removed from the list.
	 */
	private List<Meter> removeSameMeterTask(List<Meter> taskList,ConcurrentHashMap<Long,Meter> templateMap) {
		List<Meter> delList = new ArrayList<Meter>();
		for(Meter tm : taskList){
			if(templateMap.containsKey(tm.getMeterId())){//存在某电表
				Meter tmpMeter = templateMap.get(tm.getMeterId());
				if(tmpMeter.getMeterCtrlFlag().equals("12") 
						&& tmpMeter.isPowerOff() 
						&& tm.getMeterCtrlFlag().equals("12") 
						&& (tm.getFlagValue() == 1 || tm.getFlagValue() == 2)){
					log.info("电表:[{}]收到复电工单,将已在执行的停电工单强制成功!原因【停电工单强制终止】", tmpMeter.getMeterId());
					templateMap.remove(tmpMeter.getMeterId());
					//先查询档案再依据终端重置终端执行状态
					try{
						dao.queryCMeter(tm);
					} catch(Exception e){
						//档案中无记录时终端资产号为空,不影响后续处理
					}
					// The terminal asset number comes from the archive lookup above. Without it,
					// the terminal's executing status cannot be cleared.
					if(tm.getTmnlAssetNo() != null){
						ShareGlobalObj.getInstance().getTmnlExecStatus().remove(tm.getTmnlAssetNo());
					} else {
						log.debug("meter:[{}]在表CMETER中无档案记录", tm.getMeterId());
					}
					dao.saveResult(Status.s14,tmpMeter.getSendCnt(),tmpMeter.getAppNo(),tmpMeter.getMeterId(),"停电工单强制终止");
					dao.updateIMetCallStatus(tmpMeter.getCallTime(),-1,-1,1,1,tmpMeter.getAppNo(),tmpMeter.getMeterId());
				}
				else if(tm.getMeterCtrlFlag().equals("12") 
						&& tm.isPowerOff() 
						&& tmpMeter.getMeterCtrlFlag().equals("12") 
						&& (tmpMeter.getFlagValue() == 1 || tmpMeter.getFlagValue() == 2)){
					log.info("电表:[{}]收到停电工单,但已经有复电工单在执行中,将停电工单强制成功!原因【停电工单强制终止】", tmpMeter.getMeterId());
					dao.saveResult(Status.s14,tm.getSendCnt(),tm.getAppNo(),tm.getMeterId(),"停电工单强制终止");
					dao.updateIMetCallStatus(tm.getCallTime(),-1,-1,1,1,tm.getAppNo(),tm.getMeterId());
					delList.add(tm);
				}
			}
		}
		for(Meter m : delList){
			taskList.remove(m);
		}
		return taskList;
	}
}
