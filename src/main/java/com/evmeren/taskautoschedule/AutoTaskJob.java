/*
 * Runs as a Quartz job that turns a task template into collection tasks for terminals and queues
 * them on the shared front-end pool or the task registries in ShareGlobalObj. execute reads the
 * template from the job data and branches on its id: negative ids start whole-system jobs (daily
 * frozen dispatch, point-read recall from fail-list tables, clearing received flags, curve
 * recall), and any other id dispatches just that template's tasks. The recall paths page through
 * fail-list records and build one task per record. They pause while the pending queue plus
 * executing terminals exceed the configured maximum, and they give up once a run-time limit
 * passes. The class keeps no per-run fields; all progress counters are locals, and the terminal
 * map, template map and task registries are shared singletons.
 */
package com.evmeren.taskautoschedule;

import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.HisDataItem;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the logger, so concurrent firings share state only through the ShareGlobalObj,
 * GlobalResource and FrontDBService singletons.
 */
public class AutoTaskJob implements Job {
	private static final Logger log = LoggerFactory.getLogger(AutoTaskJob.class);

	/**
	 * Quartz's default job factory builds a fresh instance for each firing through this public
	 * no-arg constructor.
	 */
	public AutoTaskJob() {
	}

	/**
	 * Branches on the template id, and every branch runs synchronously on the Quartz worker
	 * thread. Exceptions are caught inside the -4 to -7 branches only; the other branches catch
	 * per item internally.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		// The scheduler stores the template in the job data map under the job key's name, so a job
		// registered without that entry fails here with a null template.
		TTaskTemplate tTaskTemplate = (TTaskTemplate) jobDataMap.get(context.getJobDetail().getKey().getName());
		Long templateId = tTaskTemplate.getTemplateId();
		log.info("任务ID:[{}] templateName:[{}] ID为[{}]", context.getJobDetail().getKey().getName(),
				context.getJobDetail().getKey().getGroup(), templateId);

		// One shared executor is used by both dispatch paths; the recall paths instead register
		// tasks directly in ShareGlobalObj and never touch it.
		ThreadPoolExecutor pool = GlobalResource.getInstance().getFrontTasksExecutePool();

		// A value outside int range would be truncated by intValue; ids from -7 to -1 select the
		// fixed system jobs, and every other value is treated as an ordinary template id.
		switch (templateId.intValue()) {
		case -2:
			// 所有日冻结任务
			taskCall(pool, 2);
			break;
		case -1:
			// 负控冻结任务
			taskCall(pool, 1);
			break;
		case -3:
			// 打点补招
			if (ShareGlobalObj.getInstance().getPurseTable() == 0)
				aReadFailListCall();
			else
				aReadFailListCallSplitTable();
			break;
		// Clears the received flag on every task so the frozen branch of tTmnlTaskCall, which
		// skips received tasks, dispatches them again on its next run.
		case -4:
			try {
				// 重置任务接收标志
				setRecvedFalse();
			} catch (Exception e) {
				log.error("", e);
			}
			break;
		case -5:
			// 曲线补招
			try {
				aCurveFailListCall(tTaskTemplate);
			} catch (Exception e) {
				log.error("", e);
			}
			break;
		case -6:
			// 曲线补招
			try {
				aCurveFailListCall(tTaskTemplate);
			} catch (Exception e) {
				log.error("", e);
			}
			break;
		case -7: // 曲线补招
		{
			try {
				aCurveFailListCall(tTaskTemplate);
			} catch (Exception e) {
				log.error("", e);
			}
		}
			break;
		// Ordinary template ids dispatch only the tasks bound to that template.
		default:
			tTmnlTaskCall(tTaskTemplate, pool);
			break;
		}
	}

	/**
	 * Walks every terminal's task map and sets each task's received flag to false. A task is only
	 * flagged here and not removed, so the map sizes are unchanged. The sleep can throw
	 * InterruptedException, which execute catches and logs.
	 */
	private void setRecvedFalse() throws InterruptedException {
		Iterator<TerminalObject> iter = ShareGlobalObj.getInstance().getTerminalMap().values().iterator();
		int tmpcc = 0;
		while (iter.hasNext()) {
			TerminalObject obj = iter.next();
			ConcurrentHashMap<Integer, TTmnlTask> taskMap = obj.getTaskMap();
			Iterator<Integer> iter1 = taskMap.keySet().iterator();
			while (iter1.hasNext()) {
				taskMap.get(iter1.next()).setRecved(false);
				// The post-increment makes the 10 ms pause fire once every 1002 tasks (the counter
				// is reset to 0 after reaching 1001), yielding CPU time during large sweeps.
				if (tmpcc++ > 1000) {
					Thread.sleep(10);
					tmpcc = 0;
				}
			}
		}
	}

	/**
	 * Dispatches the given template's tasks on every terminal owned by this front end. Report
	 * cycle units 0 and 1 take the branch the logs call real-time; every other unit takes the
	 * frozen branch. Counts of terminals and measuring points are accumulated across threads and
	 * written to the front log and to the monitor table at the end.
	 */
	private void tTmnlTaskCall(TTaskTemplate tTaskTemplate, ThreadPoolExecutor pool) {
		AtomicInteger count = new AtomicInteger();
		AtomicLong mpCount = new AtomicLong();
		long taskStartTime = System.currentTimeMillis() / 1000;
		// The unit is stored as a string; a non-numeric value throws NumberFormatException here,
		// before anything is logged or dispatched.
		int reportCycleUnit = Integer.valueOf(tTaskTemplate.getReportCycleUnit());
		if (reportCycleUnit == 0 || reportCycleUnit == 1) {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"T_TMNL_TASK" + tTaskTemplate.getTemplateName() + "(" + tTaskTemplate.getTemplateId() + ")实时任务开始召测");
			log.info("T_TMNL_TASK[{}]([{}])实时任务开始召测", tTaskTemplate.getTemplateName(),tTaskTemplate.getTemplateId());
		} else {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"T_TMNL_TASK" + tTaskTemplate.getTemplateName() + "(" + tTaskTemplate.getTemplateId() + ")冻结任务开始召测");
			log.info("T_TMNL_TASK[{}]([{}])冻结任务开始召测", tTaskTemplate.getTemplateName(),tTaskTemplate.getTemplateId());
		}
		// StringBuffer is synchronized, so the parallel workers below can append to it
		// concurrently; the atomics above serve the same purpose for the counters.
		StringBuffer taskDetail = new StringBuffer();
		ConcurrentMap<String, TerminalObject> terminalMap = ShareGlobalObj.getInstance().getTerminalMap();
		// Terminals are processed on the common fork-join pool, so the order in which tasks reach
		// the executor is not fixed.
		terminalMap.values().parallelStream().forEach((obj) -> {
			{
				// 只处理归属本前置的终端
				String keyName = "TmnlInfo+" + obj.getTerminalAllAddr().toUpperCase();
				// Ownership is read from the Redis hash "TmnlInfo+" plus the upper-cased terminal
				// address; a FRONT_NO field that is present takes precedence over the local
				// ownership check.
				String frontNo = RedisClient.getInfoFromMap(keyName, "FRONT_NO");
				if (frontNo != null && !frontNo.isEmpty()) {
					// Only the low byte of the master number is compared, so a master number of
					// 257 matches FRONT_NO 1. The parse is outside the per-task try, so a
					// non-numeric FRONT_NO throws out of the stream.
					if (Integer.parseInt(frontNo) != (ShareGlobalObj.getInstance().getMasterNo() & 0xff))
						return;
				} else {
					// With no FRONT_NO in Redis, ownership falls back to ShareGlobalObj's own
					// local-terminal test.
					if (!ShareGlobalObj.getInstance().isLocalTmnl(obj.getTerminalAllAddr()))
						return;
				}
				Map<Integer, TTmnlTask> taskMap = obj.getTaskMap();
				Iterator<Integer> iter = taskMap.keySet().iterator();
				while (iter.hasNext()) {
					try {
						Integer templateId = iter.next();
						// Task maps are keyed by template id, so this skips every entry except the
						// one for the running template.
						if (!tTaskTemplate.getTemplateId().equals(templateId.longValue()))
							continue;
						// Real-time tasks are always re-sent and their received flag is cleared
						// first. Frozen tasks are sent only while not yet received, which
						// setRecvedFalse resets.
						if (reportCycleUnit == 0 || reportCycleUnit == 1) {
							taskMap.get(templateId).setRecved(false);
						} else {
							// 冻结任务已接收过则跳过
							if (taskMap.get(templateId).isRecved())
								continue;
						}

						TTmnlTask task = taskMap.get(templateId);
						// Counting happens after execute returns, so a task the pool rejects lands
						// in the catch and is recorded as an error line instead of being counted.
						pool.execute(new GenerateTask(obj, task));
						taskDetail.append("终端资产号:").append(obj.getTmnlAssetNo()).append(", 测量点:")
								.append(task.getMpSn()).append(", 测量点数量:").append(task.getMpCnt()).append("\n");
						count.getAndIncrement();
						mpCount.addAndGet(task.getMpCnt());
					} catch (Exception e) {
						taskDetail.append("终端资产号:").append(obj.getTmnlAssetNo()).append(",错误:").append(e.toString())
								.append("\n");
					}
				}
			}

		});
		// Frozen runs are written to the front log and logged at error level; real-time runs are
		// only logged at info level.
		if (reportCycleUnit != 0 && reportCycleUnit != 1) {
			StringBuffer sb = new StringBuffer();
			sb.append("冻结任务--按照T_TMNL_TASK" + tTaskTemplate.getTemplateName() + "(" + tTaskTemplate.getTemplateId() + ")召测任务完成 ,下发终端数:").append(count).append(", 下发总测量点数:")
					.append(mpCount);
			// taskStartTime is truncated to whole seconds. If the clock is still in that second,
			// the elapsed time is given in milliseconds from the start of that second; for
			// example, a start at 1000.7 s and an end at 1000.9 s reports 900 ms.
			if ((System.currentTimeMillis() / 1000) > taskStartTime)
				sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
			else
				sb.append(",花费").append((System.currentTimeMillis()) - taskStartTime * 1000).append("毫秒,");
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
			log.error(sb.toString());
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("实时任务--按照T_TMNL_TASK" + tTaskTemplate.getTemplateName() + "(" + tTaskTemplate.getTemplateId() + ")召测任务完成, 下发终端数:").append(count).append(", 下发总测量点数:")
					.append(mpCount);
			if ((System.currentTimeMillis() / 1000) > taskStartTime)
				sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
			else
				sb.append(",花费").append((System.currentTimeMillis()) - taskStartTime * 1000).append("毫秒,");
			log.info(sb.toString());
		}

		// 任务执行耗时统计到Monitor表
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Monitor record type 6 carries "templateId;templateName;start;end;seconds". The seconds
		// are fractional with two decimals, measured from the truncated start second.
		FrontDBService.getInstance().addSeaFrontMonitor(6, ShareGlobalObj.getInstance().getLocalIp(),
				String.format("%d;%s;%s;%s;%.2f", tTaskTemplate.getTemplateId(), tTaskTemplate.getTemplateName(),
						sdf.format(new Date(taskStartTime * 1000)), sdf.format(new Date()),
						(System.currentTimeMillis() / 1000.0 - taskStartTime)));
	}

	/**
	 * Sends every task whose template has report cycle unit 2 across all terminals, with no
	 * ownership or received-flag check. Type 1 limits "05" terminals to small tasks on protocols 5
	 * or 6, and any other type sends all of them. The terminals are walked sequentially so the
	 * backlog check can pause dispatch.
	 */
	private void taskCall(ThreadPoolExecutor pool, int type) {
		long splitCnt = 0;
		// Upper bound on queued tasks plus executing terminals; dispatch waits while the sum
		// exceeds it.
		long maxTaskSize = ShareGlobalObj.getInstance().getMaxTaskSize();// 获取最大允许缓存任务数
		long taskStartTime = System.currentTimeMillis() / 1000;
		long delayByDbTime = 0;
		long delayByTaskTime = 0;

		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
				"冻结任务(主表任务或所有日冻结任务召测)--按照T_TMNL_TASK召测任务开始");
		Iterator<TerminalObject> iter = ShareGlobalObj.getInstance().getTerminalMap().values().iterator();
		while (iter.hasNext()) {
			TerminalObject obj = iter.next();
			Map<Integer, TTmnlTask> taskMap = obj.getTaskMap();
			Iterator<Integer> iter1 = taskMap.keySet().iterator();
			while (iter1.hasNext()) {
				try {
					Integer templateId = iter1.next();

					// Each task's template is looked up in the shared template map by its long id;
					// a task whose template is missing is logged and skipped.
					TTaskTemplate ttt = ShareGlobalObj.getInstance().getTemplateMap().get(templateId.longValue());
					if (ttt == null) {
						log.error("模板:[{}]不存在", templateId);
						continue;
					}

					int curReportCycleUnit = Integer.parseInt(ttt.getReportCycleUnit());// 获取任务周期单位(转为为数字)
					// Only unit 2 tasks are counted and dispatched, so the throttle counter below
					// advances only for them.
					if (curReportCycleUnit != 2)
						continue;

					// The backlog and time checks run once every 1002 dispatched tasks, not per
					// task, so the queue can overshoot the maximum by up to that many tasks.
					if (splitCnt++ > 1000) {
						// 如果当前已缓存任务+执行队列中任务数量已经大于最大任务数,则延时
						while (ShareGlobalObj.getInstance().getFrontTaskQueueSize()
								+ ShareGlobalObj.getInstance().getTmnlExecStatus().size() > maxTaskSize) {
							Thread.sleep(1000);
							// Logs progress once per 600 waiting seconds, at counts 599, 1199 and
							// so on.
							if (delayByTaskTime % 600 == 599) {
								StringBuffer sb = new StringBuffer();
								sb.append("T_TMNL_TASK-冻结任务(主表任务或所有日冻结任务召测)").append("召测中");
								sb.append(",已花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
								sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
								sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
								FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
								log.error(sb.toString());
							}
							delayByTaskTime++;
							// Keeps the counter non-negative if the increment ever wraps past
							// Long.MAX_VALUE.
							if (delayByTaskTime < 0) {
								delayByTaskTime = 0;
							}
						}
						splitCnt = 0;
						// 如果运行时间超过2小时，结束本次下发
						if ((System.currentTimeMillis() / 1000 - taskStartTime) > 3600 * 2) {
							StringBuffer sb = new StringBuffer();
							sb.append("冻结任务(主表任务或所有日冻结任务召测)---按照T_TMNL_TASK召测被迫停止时间:").append(new Date());

							sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
							sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
							sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
							FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
							log.error(sb.toString());
							return;
						}
					}
					TTmnlTask task = taskMap.get(templateId);
					// && binds tighter than ||, so every terminal whose type code is not "05" is
					// dispatched, and a "05" terminal is dispatched only when the task has fewer
					// than 3 measuring points and protocol "5" or "6".
					if (type == 1) {
						// 终端类型05只下发测量点数小于3且规约为5或6的任务
						if (!obj.getTermTypeCode().equals("05") || task.getMpCnt() < 3
								&& (task.getProtocolCode().equals("5") || task.getProtocolCode().equals("6"))) {
							pool.execute(new GenerateTask(obj, task));
							log.info("资产号:[{}],模板:[{}]负控冻结任务下发", task.getId().getTmnlAssetNo(), task.getTemplateId());
						}
					} else {
						pool.execute(new GenerateTask(obj, task));
						log.info("资产号:[{}],模板:[{}]冻结任务下发", task.getId().getTmnlAssetNo(), task.getTemplateId());
					}
					// Sleeping for zero milliseconds is at most a scheduling hint and adds no
					// delay.
					Thread.sleep(0);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
		// Reached only when every terminal was walked; an early stop returns before this point.
		StringBuffer sb = new StringBuffer();
		sb.append("冻结任务(主表任务或所有日冻结任务召测)--按照T_TMNL_TASK召测任务完成");

		sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
		sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
		sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
		log.info(sb.toString());
	}

	/**
	 * Reads the row count of the single fail-list table first and pages through it only when the
	 * count is positive.
	 */
	private void aReadFailListCall() {
		long rowCnt = 0;
		log.info("开始读取A_READ_FAIL_LIST记录数");
		rowCnt = GlobalResource.getInstance().getAReadFailListSize();
		log.info("结束读取A_READ_FAIL_LIST记录数,记录数:[{}]", rowCnt);

		if (rowCnt > 0) {
			// 根据记录数进行遍历
			// 生成任务
			aReadFailListCall(rowCnt);
		} else {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"冻结任务--按照A_READ_FAIL_LIST召测任务发现记录为空");
			log.info("冻结任务--按照A_READ_FAIL_LIST召测任务发现记录为空");
		}
	}

	/**
	 * The P table (flag true) is counted and recalled before the R table (flag false). Each table
	 * is processed only if its own count is positive.
	 */
	private void aReadFailListCallSplitTable() {
		long rowCntP = 0;
		log.info("开始读取A_P_READ_FAIL_LIST记录数");
		rowCntP = GlobalResource.getInstance().getAPRReadFailListSize(true);
		log.info("结束读取A_P_READ_FAIL_LIST记录数,记录数:[{}]", rowCntP);

		long rowCntR = 0;
		log.info("开始读取A_R_READ_FAIL_LIST记录数");
		rowCntR = GlobalResource.getInstance().getAPRReadFailListSize(false);
		log.info("结束读取A_R_READ_FAIL_LIST记录数,记录数:[{}]", rowCntR);

		if (rowCntP > 0) {
			// 根据记录数进行遍历
			// 生成任务
			aReadFailListCall(rowCntP, true);
		} else {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"冻结任务--按照OCEAN_STAT.A_P_READ_FAIL_LIST召测任务发现记录为空");
			log.info("冻结任务--按照A_P_READ_FAIL_LIST召测任务发现记录为空");
		}

		if (rowCntR > 0) {
			// 根据记录数进行遍历
			// 生成任务
			aReadFailListCall(rowCntR, false);
		} else {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"冻结任务--按照OCEAN_STAT.A_R_READ_FAIL_LIST召测任务发现记录为空");
			log.info("冻结任务--按照A_R_READ_FAIL_LIST召测任务发现记录为空");
		}
	}

	/**
	 * Pages backwards through the fail list in blocks of 10000, passing (start, count) bounds to
	 * GlobalResource. Each record becomes one local recall task for today covering the listed
	 * measuring points. The tasks are registered in ShareGlobalObj instead of going through the
	 * pool.
	 */
	private void aReadFailListCall(long count) {
		int perSize = 10000;
		LocalDate date = LocalDate.now();
		Date callTime = DateTimeUtil.LocalDate2Date(date);

		int splitCnt = 0;
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
				"冻结任务--按照A_READ_FAIL_LIST补招开始,记录数:" + count);
		log.info("冻结任务--按照A_READ_FAIL_LIST补招开始");
		long taskStartTime = System.currentTimeMillis() / 1000;
		long delayByDbTime = 0;
		long delayByTaskTime = 0;
		long maxTaskSize = ShareGlobalObj.getInstance().getMaxTaskSize(); // 获取最大允许缓存任务数

		long daoTime = 0;
		// Blocks are read from the top down. For count 25000 the bounds are (15000, 25000), then
		// (5000, 15000), then (0, 5000); count then drops to -5000 and the loop ends.
		while (count > 0) {
			try {
				long start = (count - perSize) > 0 ? (count - perSize) : 0;
				long intime = System.currentTimeMillis();
				List<String> pureList = GlobalResource.getInstance().getDataPursueList(start, count);
				long diff = System.currentTimeMillis() - intime;
				daoTime += diff;
				// An empty or null block still advances by a full block, so a gap in the table
				// does not stop the loop.
				if (pureList == null || pureList.size() <= 0) {
					count -= perSize;
					Thread.sleep(10);
					continue;
				}
				count -= perSize;
				for (String tmp : pureList) {
					try {
						// The post-increment makes the backlog and time checks run on every 12th
						// record.
						if (splitCnt++ > 10) {
							// 如果当前已缓存任务+执行队列中任务数量已经大于最大任务数,则延时
							while (ShareGlobalObj.getInstance().getFrontTaskQueueSize()
									+ ShareGlobalObj.getInstance().getTmnlExecStatus().size() > maxTaskSize) {
								Thread.sleep(1000);
								if (delayByTaskTime % 600 == 599) {
									StringBuffer sb = new StringBuffer();
									sb.append("冻结任务--按照A_READ_FAIL_LIST补招中");
									sb.append(",已花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
									sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
									sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
									FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
											sb.toString());
									log.info(sb.toString());
								}
								delayByTaskTime++;
								if (delayByTaskTime < 0) {
									delayByTaskTime = 0;
								}
							}
							splitCnt = 0;
							// 如果运行时间超过90分钟，结束本次补招
							if ((System.currentTimeMillis() / 1000 - taskStartTime) > 3600 * 1.5) {
								StringBuffer sb = new StringBuffer();
								sb.append("冻结任务--按照A_READ_FAIL_LIST被迫停止时间:").append(new Date());
								sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
								sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
								sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
								FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
										sb.toString());
								log.info(sb.toString());
								return;
							}
						}

						// Records are "asset;class;points", for example "X;05;1,2" gives asset X,
						// class "05" and points 1 and 2. A record with fewer than three fields
						// throws and is skipped by the catch.
						String tmnlAssetNo = tmp.split(";")[0];
						// 终端不存在时不生成任务
						if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo) == null) {
							continue;
						}
						log.info("终端资产号:[{}]根据打点进行补招测量点列表:[{}]", tmnlAssetNo, tmp);
						TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
						String consSort = tmp.split(";")[1];

						String[] pnTmp = tmp.split(";")[2].split(",");
						List<String> tmnlAssetNos = new ArrayList<>();
						tmnlAssetNos.add(tmnlAssetNo);
						List<HisDataItem> hisDataItems = new ArrayList<>();
						ArrayList<Item> codeItems = new ArrayList<>();
						// For protocol "24" each code is replaced by its list from the
						// function-to-clear-code map. When the map has no entry or an empty one,
						// the original code is kept.
						if (to != null && to.getProtocolCode().equals("24")) {
							if (consSort.equals("05")) {
								List<String> convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap()
										.get("11365F");
								if (convertList != null && !convertList.isEmpty()) {
									for (String convertStr : convertList) {
										Item code1 = new Item(convertStr, "");
										codeItems.add(code1);
									}
								} else {
									Item code = new Item("11365F", "");
									codeItems.add(code);
								}
								convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap().get("11367F");
								if (convertList != null && !convertList.isEmpty()) {
									for (String convertStr : convertList) {
										Item code1 = new Item(convertStr, "");
										codeItems.add(code1);
									}
								} else {
									Item code = new Item("11367F", "");
									codeItems.add(code);
								}
							} else {
								// Non-"05" classes on protocol "24" expand the same four codes
								// that the non-24 default branch uses.
								String[] codesList = new String[] { "1131FF", "1132FF", "1631FF", "1632FF" };
								for (String clearCode : codesList) {
									List<String> convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap()
											.get(clearCode);
									if (convertList != null && !convertList.isEmpty()) {
										for (String convertStr : convertList) {
											Item code1 = new Item(convertStr, "");
											codeItems.add(code1);
										}
									} else {
										Item code = new Item(clearCode, "");
										codeItems.add(code);
									}
								}
							}
						} else if (consSort.equals("03") || consSort.equals("04") || consSort.equals("05")) {
							Item code = new Item("11365F", "");
							codeItems.add(code);
							code = new Item("11367F", "");
							codeItems.add(code);
						} else {
							Item code = new Item("1131FF", "");
							codeItems.add(code);
							code = new Item("1132FF", "");
							codeItems.add(code);
							code = new Item("1631FF", "");
							codeItems.add(code);
							code = new Item("1632FF", "");
							codeItems.add(code);
							// A fifth code is added only when the system province setting equals
							// "6", ignoring case.
							if (ShareGlobalObj.getInstance().getSysProvince().equalsIgnoreCase("6")) {
								code = new Item("11365F", "");
								codeItems.add(code);
							}
						}
						// Every measuring point shares the same codeItems list instance and the
						// same one-day window.
						for (String pn : pnTmp) {

							HisDataItem item = new HisDataItem();
							item.setStartTime(callTime);
							item.setEndTime(callTime);
							item.setCodes(codeItems);
							// A point outside the short range or not numeric throws, and the whole
							// record is dropped.
							item.setPoint(Short.parseShort(pn));
							hisDataItems.add(item);
						}
						TermTaskInfo chTask = new TermTaskInfo();
						chTask.setFuncCode((short) 209);
						// The digit 3 is put in front of the decimal task id, so id 42 becomes key
						// 342.
						chTask.setKey(Long.parseLong(String.format("3%d", ShareGlobalObj.getInstance().getTaskId())));

						int size = hisDataItems.size();
						List<Object> objList = new ArrayList<>();
						for (int i = 0; i < size; i++) {
							objList.add(hisDataItems.get(i));
						}
						chTask.setObjList(objList);
						chTask.setTmnlAssetNo(tmnlAssetNo);
						chTask.setLocal(true);
						TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
						TaskInfo taskInfo = new TaskInfo();
						// The two empty holders are filled by ImageTask; on success they are
						// registered with ShareGlobalObj under termTaskInfo's task id.
						TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask,
								termTaskInfo, taskInfo);
						// A null error message is the only success signal; failures are logged and
						// the record is not retried in this run.
						if (chRet.getErrMsg() == null) {
							log.info("终端资产号:[{}]任务生产ID:[{}]", tmnlAssetNo, chRet.getTaskId());
							ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
							ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);

						} else {
							log.info("终端资产号:[{}]任务生产失败:[{}]", tmnlAssetNo, chRet.getErrMsg());
						}
						Thread.sleep(0);
					} catch (Exception e) {
						log.error("", e);
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
		// Database read time is kept in milliseconds and reported in whole seconds, so reads under
		// one second total show as 0.
		StringBuffer sb = new StringBuffer();
		sb.append("冻结任务--按照A_READ_FAIL_LIST补招完成");
		sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
		sb.append("从数据库读取记录共花费").append(daoTime / 1000).append("秒,");
		sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
		sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
		log.info(sb.toString());
	}

	/**
	 * Recalls one split fail-list table, P when prFlag is true and R otherwise. All its records
	 * are read in a single call, so count appears only in the start log. Record handling matches
	 * the single-table version, except that each record requests only the P or the R half of the
	 * codes.
	 */
	private void aReadFailListCall(long count, boolean prFlag) {
		LocalDate date = LocalDate.now();
		Date callTime = DateTimeUtil.LocalDate2Date(date);

		int splitCnt = 0;
		String tableName = "";
		if (prFlag)
			tableName = "A_P_READ_FAIL_LIST";
		else
			tableName = "A_R_READ_FAIL_LIST";

		// The schema prefix applies only to the name shown in logs; the read below selects the
		// table by prFlag alone.
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 1)
			tableName = "OCEAN_STAT." + tableName;
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
				"冻结任务--按照" + tableName + "补招开始,记录数:" + count);
		log.info("冻结任务--按照[{}]补招开始", tableName);
		long taskStartTime = System.currentTimeMillis() / 1000;
		long delayByDbTime = 0;
		long delayByTaskTime = 0;
		long maxTaskSize = ShareGlobalObj.getInstance().getMaxTaskSize(); // 获取最大允许缓存任务数

		long daoTime = 0;
		try {
			long intime = System.currentTimeMillis();
			// A null or empty list returns at once, skipping the completion log.
			List<String> pureList = GlobalResource.getInstance().getDataPursueList(prFlag);
			long diff = System.currentTimeMillis() - intime;
			daoTime += diff;
			if (pureList == null || pureList.size() <= 0) {
				return;
			}
			for (String tmp : pureList) {
				try {
					if (splitCnt++ > 10) {
						// 如果当前已缓存任务+执行队列中任务数量已经大于最大任务数,则延时
						while (ShareGlobalObj.getInstance().getFrontTaskQueueSize()
								+ ShareGlobalObj.getInstance().getTmnlExecStatus().size() > maxTaskSize) {
							Thread.sleep(1000);
							if (delayByTaskTime % 600 == 599) {
								StringBuffer sb = new StringBuffer();
								sb.append("冻结任务--按照" + tableName + "补招中");
								sb.append(",已花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
								sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
								sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
								FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
										sb.toString());
								log.error(sb.toString());
							}
							delayByTaskTime++;
							if (delayByTaskTime < 0) {
								delayByTaskTime = 0;
							}
						}
						splitCnt = 0;
						// 如果运行时间超过90分钟，结束本次补招
						if ((System.currentTimeMillis() / 1000 - taskStartTime) > 3600 * 1.5) {
							StringBuffer sb = new StringBuffer();
							sb.append("冻结任务--按照" + tableName + "被迫停止时间:").append(new Date());
							sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
							sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
							sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
							FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
									sb.toString());
							log.error(sb.toString());
							return;
						}
					}

					String tmnlAssetNo = tmp.split(";")[0];
					// 终端不存在时不生成任务
					if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo) == null) {
						continue;
					}
					log.info("终端资产号:[{}]根据打点进行补招测量点列表:[{}]", tmnlAssetNo, tmp);

					TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
					String consSort = tmp.split(";")[1];
					String[] pnTmp = tmp.split(";")[2].split(",");
					List<String> tmnlAssetNos = new ArrayList<>();
					tmnlAssetNos.add(tmnlAssetNo);
					List<HisDataItem> hisDataItems = new ArrayList<>();
					ArrayList<Item> codeItems = new ArrayList<>();
					// Protocol "24" uses one base code chosen by class and flag. Unlike the
					// single-table path, a missing mapping leaves codeItems empty, and the task is
					// still built.
					if (to != null && to.getProtocolCode().equals("24")) {
						String code = "";
						if (consSort.equals("05")) {
							if (prFlag)
								code = "11365F";
							else
								code = "11367F";
						} else {
							if (prFlag)
								code = "1131FF";
							else
								code = "1132FF";
						}
						List<String> convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap().get(code);
						if (convertList != null && !convertList.isEmpty()) {
							for (String convertStr : convertList) {
								Item code1 = new Item(convertStr, "");
								codeItems.add(code1);
							}
						}
					} else if (consSort.equals("03") || consSort.equals("04") || consSort.equals("05")) {
						// The P flag takes the first code of each pair and the R flag the second.
						if (prFlag) {
							Item code = new Item("11365F", "");
							codeItems.add(code);
						} else {
							Item code = new Item("11367F", "");
							codeItems.add(code);
						}
					} else {
						if (prFlag) {
							Item code = new Item("1131FF", "");
							codeItems.add(code);
							code = new Item("1631FF", "");
							codeItems.add(code);
						} else {
							Item code = new Item("1132FF", "");
							codeItems.add(code);
							code = new Item("1632FF", "");
							codeItems.add(code);
						}
					}
					for (String pn : pnTmp) {

						HisDataItem item = new HisDataItem();
						item.setStartTime(callTime);
						item.setEndTime(callTime);
						item.setCodes(codeItems);
						item.setPoint(Short.parseShort(pn));

						hisDataItems.add(item);
					}
					TermTaskInfo chTask = new TermTaskInfo();
					chTask.setFuncCode((short) 209);
					// Same key scheme as the single-table path: the digit 3 prefixed to the task
					// id.
					chTask.setKey(Long.parseLong(String.format("3%d", ShareGlobalObj.getInstance().getTaskId())));

					int size = hisDataItems.size();
					List<Object> objList = new ArrayList<>();
					for (int i = 0; i < size; i++) {
						objList.add(hisDataItems.get(i));
					}
					chTask.setObjList(objList);
					chTask.setTmnlAssetNo(tmnlAssetNo);
					chTask.setLocal(true);
					TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
					TaskInfo taskInfo = new TaskInfo();
					TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask,
							termTaskInfo, taskInfo);
					if (chRet.getErrMsg() == null) {
						log.error("终端资产号:[{}]任务生产ID:[{}]", tmnlAssetNo, chRet.getTaskId());
						ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
						ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);

					} else {
						log.error("终端资产号:[{}]任务生产失败:[{}]", tmnlAssetNo, chRet.getErrMsg());
					}
					Thread.sleep(0);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("冻结任务--按照" + tableName + "补招完成");
		sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
		sb.append("从数据库读取记录共花费").append(daoTime / 1000).append("秒,");
		sb.append("因入库忙暂停").append(delayByDbTime).append("秒,");
		sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
		log.info(sb.toString());
	}

	/**
	 * Counts the rows in the template's pursue table and starts the curve recall only when the
	 * count is positive.
	 */
	private void aCurveFailListCall(TTaskTemplate taskTemp) {
		long rowCnt = 0;

		rowCnt = GlobalResource.getInstance().getAFailCurveListSize(taskTemp);
		if (rowCnt > 0) {
			// 根据记录数进行遍历
			// 生成任务
			aCurveFailListCall(rowCnt, taskTemp);
		} else {
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
					"曲线补招任务--按照 " + taskTemp.getPursueTable() + " 召测任务发现记录为空");
			log.error("曲线补招任务--按照 [{}]召测任务发现记录为空", taskTemp.getPursueTable());
		}
	}

	/**
	 * Pages backwards through the template's curve fail table in blocks of 10000, using the same
	 * bounds as the point recall. Each record becomes one task asking for yesterday-to-today curve
	 * data per point and phase.
	 */
	private void aCurveFailListCall(long count, TTaskTemplate taskTemp) {
		int perSize = 10000;
		LocalDate date = LocalDate.now();
		// The window runs from midnight yesterday to midnight today, as produced by DateTimeUtil.
		Date endTime = DateTimeUtil.LocalDate2Date(date);
		date = date.minusDays(1);
		Date callTime = DateTimeUtil.LocalDate2Date(date);

		int splitCnt = 0;
		String table = taskTemp.getPursueTable();

		// The pursue table name is matched case-insensitively against these names to choose the
		// code set; the set used depends on the usingYXTable flag.
		Map<String, String> tableStandardName = new HashMap<>();
		if (ShareGlobalObj.getInstance().getUsingYXTable() == 1) {
			tableStandardName.put("P_TABLENAME", "A_P_FAIL_LIST");
			tableStandardName.put("U_TABLENAME", "A_U_FAIL_LIST");
			tableStandardName.put("I_TABLENAME", "A_I_FAIL_LIST");
		} else {
			tableStandardName.put("P_TABLENAME", "A_P_FAIL_CURVE_LIST");
			tableStandardName.put("U_TABLENAME", "A_U_FAIL_CURVE_LIST");
			tableStandardName.put("I_TABLENAME", "A_I_FAIL_CURVE_LIST");
		}
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
				"曲线补招任务--按 " + taskTemp.getPursueTable() + " 补招开始");
		log.error("曲线补招任务--按[{}]补招开始", taskTemp.getPursueTable());
		long taskStartTime = System.currentTimeMillis() / 1000;
		long delayByTaskTime = 0;
		long maxTaskSize = ShareGlobalObj.getInstance().getMaxTaskSize(); // 获取最大允许缓存任务数

		// Unlike the point recall, there is no database-wait counter; only backlog waiting time is
		// tracked.
		while (count > 0) {
			try {
				long start = (count - perSize) > 0 ? (count - perSize) : 0;
				List<String> pureList = GlobalResource.getInstance().getCurvePursueList(start, count, table);
				// A successful read is written to the front log even when it returns zero rows.
				if (pureList != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("曲线补招任务--读取 " + taskTemp.getPursueTable() + " 成功,");
					sb.append("本次读取").append(pureList.size()).append("条记录");
					FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
					log.debug(sb.toString());
				}
				if (pureList == null || pureList.size() <= 0) {
					count -= perSize;
					Thread.sleep(10);
					continue;
				}
				count -= perSize;
				for (String tmp : pureList) {
					try {
						if (splitCnt++ > 10) {
							// 如果当前已缓存任务+执行队列中任务数量已经大于最大任务数,则延时
							while (ShareGlobalObj.getInstance().getFrontTaskQueueSize()
									+ ShareGlobalObj.getInstance().getTmnlExecStatus().size() > maxTaskSize) {
								Thread.sleep(1000);
								if (delayByTaskTime % 600 == 599) {
									StringBuffer sb = new StringBuffer();
									sb.append("曲线任务--按照 " + taskTemp.getPursueTable() + " 补招中");
									sb.append(",已花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
									sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
									FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
											sb.toString());
									log.error(sb.toString());
								}
								delayByTaskTime++;
								if (delayByTaskTime < 0) {
									delayByTaskTime = 0;
								}
							}
							splitCnt = 0;
							// 如果运行时间超过90分钟，结束本次补招
							if ((System.currentTimeMillis() / 1000 - taskStartTime) > 3600 * 1.5) {
								StringBuffer sb = new StringBuffer();
								sb.append("曲线任务--按照 " + taskTemp.getPursueTable() + " 被迫停止时间:").append(new Date());
								sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
								sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
								FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(),
										sb.toString());
								log.error(sb.toString());
								return;
							}
						}

						String tmnlAssetNo = tmp.split(";")[0];

						if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo) == null) {
							continue;
						}
						log.info("终端资产号:[{}]根据打点进行曲线补招测量点列表:[{}]", tmnlAssetNo, tmp);
						// Records are "asset;point:phase,point:phase", for example "X;3:2" gives
						// point 3 with phase 2.
						String[] pnPhaseTmp = tmp.split(";")[1].split(",");
						List<String> tmnlAssetNos = new ArrayList<>();
						tmnlAssetNos.add(tmnlAssetNo);

						List<HisDataItem> hisDataItems = new ArrayList<>();
						TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
						for (String pnPhase : pnPhaseTmp) {
							ArrayList<Item> codeItems = new ArrayList<>();
							Item code = null;
							// 记录格式为 测量点:相位
							int tmpPhase = Integer.parseInt(pnPhase.split(":")[1]);
							HisDataItem item = new HisDataItem();
							item.setStartTime(callTime);
							item.setEndTime(endTime);

							if (table.equalsIgnoreCase(tableStandardName.get("P_TABLENAME"))) {
								switch (tmpPhase) {
								case 1:
									code = new Item("15211F", "");
									codeItems.add(code);
									break;
								case 2:
									code = new Item("15212F", "");
									codeItems.add(code);
									break;
								case 3:
									code = new Item("15213F", "");
									codeItems.add(code);
									break;
								case 4:
									code = new Item("15214F", "");
									codeItems.add(code);
									break;
								case 5:
									code = new Item("15215F", "");
									codeItems.add(code);
									break;
								case 6:
									code = new Item("15216F", "");
									codeItems.add(code);
									break;
								case 7:
									code = new Item("15217F", "");
									codeItems.add(code);
									break;
								case 8:
									code = new Item("15218F", "");
									codeItems.add(code);
									break;
								}
							} else if (table.equalsIgnoreCase(tableStandardName.get("U_TABLENAME"))) {
								switch (tmpPhase) {
								case 1:
									code = new Item("13201F", "");
									codeItems.add(code);
									break;
								case 2:
									code = new Item("13202F", "");
									codeItems.add(code);
									break;
								case 3:
									code = new Item("13203F", "");
									codeItems.add(code);
									break;
								}
							} else if (table.equalsIgnoreCase(tableStandardName.get("I_TABLENAME"))) {
								switch (tmpPhase) {
								case 1:
									code = new Item("14211F", "");
									codeItems.add(code);
									break;
								case 2:
									code = new Item("14212F", "");
									codeItems.add(code);
									break;
								case 3:
									code = new Item("14213F", "");
									codeItems.add(code);
									break;
								case 4:
									code = new Item("14214F", "");
									codeItems.add(code);
									break;
								}
							}
							// On protocol "24" a code with exactly one mapping is rewritten in
							// place; with no mapping it stays unchanged.
							if (to != null && to.getProtocolCode().equals("24")) {
								for (Item codeItem : codeItems) {
									List<String> convertList = Dl698ObjectGlobal.getInstance().getFnClearCodeMap()
											.get(codeItem.getCode());
									if (convertList != null && convertList.size() > 0) {
										// A code with several mappings is logged and left
										// unchanged.
										if (convertList.size() > 1) {
											log.error("曲线补招暂不支持列表");
											continue;
										}
										codeItem.setCode(convertList.get(0));
									}
								}
							}

							item.setCodes(codeItems);
							item.setPoint(Short.parseShort(pnPhase.split(":")[0]));
							hisDataItems.add(item);
						}
						TermTaskInfo chTask = new TermTaskInfo();
						// The function code depends on whether the terminal uses protocol "24".
						if (to != null && to.getProtocolCode().equals("24")) {
							chTask.setFuncCode((short) 0x5002);
						} else {
							chTask.setFuncCode((short) 209);
						}
						// Curve tasks use the raw task id as key, without the leading 3 the point
						// recall adds.
						chTask.setKey(Long.valueOf(ShareGlobalObj.getInstance().getTaskId()));
						int size = hisDataItems.size();
						List<Object> objList = new ArrayList<>();
						for (int i = 0; i < size; i++) {
							objList.add(hisDataItems.get(i));
						}
						chTask.setObjList(objList);
						chTask.setTmnlAssetNo(tmnlAssetNo);
						chTask.setLocal(true);
						TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
						TaskInfo taskInfo = new TaskInfo();
						TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask,
								termTaskInfo, taskInfo);
						if (chRet.getErrMsg() == null) {
							log.error("终端资产号:[{}] 任务生产ID:[{}]", tmnlAssetNo, chRet.getTaskId());
							ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
							ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
						} else {
							log.error("终端资产号:[{}] 任务生产失败:[{}]", tmnlAssetNo, chRet.getErrMsg());
						}
						Thread.sleep(0);
					} catch (Exception e) {
						log.error("", e);
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
		// Written only when every block was processed; a time-limit stop returns before this
		// point.
		StringBuffer sb = new StringBuffer();
		sb.append("曲线任务--按 " + taskTemp.getPursueTable() + " 补招完成");
		sb.append(",花费").append(System.currentTimeMillis() / 1000 - taskStartTime).append("秒,");
		sb.append("因任务忙暂停").append(delayByTaskTime).append("秒");
		FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), sb.toString());
		log.error(sb.toString());
	}


}
