/*
 * Dispatches the per-terminal task queues held in ShareGlobalObj onto a fixed-size pool, with at
 * most one worker per terminal, guarded by the terminal's inexec flag. run scans the queue map
 * every 200 ms, drops queues whose terminal is unknown or that are empty, and submits a
 * TaskOrderProcess for each idle terminal. The worker walks its queue and acts on each task's exec
 * status: status 0 goes through taskOrder, status 3 through timeOutTask, and status 4 through
 * returnTask. The worker clears inexec in finally. taskOrder runs the protocol parser and passes
 * the results to TaskThreadProcess, while timeOutTask builds a response and raises a MSG_RESPONSE
 * event.
 */
package com.evmeren.edasmain;

import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.taskMan.TaskThreadProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderTaskService extends Thread {
	private static final Logger log = LoggerFactory.getLogger(OrderTaskService.class);
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	private ThreadPoolExecutor threadPool = null;

	public OrderTaskService() {
		super("FrontTasksDispatch");
		// Pool size is 70% of the cores, at least one: 8 cores gives 56/10 = 5 threads, and 1 core
		// gives 0, raised to 1. The unbounded LinkedBlockingQueue means execute does not reject
		// for lack of capacity.
		int maxSize = Math.max(1, Runtime.getRuntime().availableProcessors() *7/10);
		threadPool = new ThreadPoolExecutor(maxSize, maxSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory("FrontTasksDispatch"));
	}
	@Override
	public void run() {
		// Collects one "total/queued/active;" sample every 3 minutes and is written to the front
		// log after 10 samples, about 30 minutes.
		StringBuffer threadPoolMonitor = new StringBuffer().append("线程池监控(任务总数/排队数/活动数):");
		long monitorStartTime = System.currentTimeMillis();
		int monitorCount = 0;
		while (true) {
			try {
				ConcurrentHashMap<String, ConcurrentLinkedQueue<TaskQueueObject>> map = shareGlobalObjVar.getTaskQueueMap();
				// The map is a ConcurrentHashMap, so calling map.remove while this iterator runs
				// is allowed and does not throw.
				Iterator<Map.Entry<String, ConcurrentLinkedQueue<TaskQueueObject>>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ConcurrentLinkedQueue<TaskQueueObject>> entry = iter.next();
					// 查一下当前的终端是否正在执行
					String tmnlAddr = entry.getKey();
					ConcurrentLinkedQueue<TaskQueueObject> taskQueueObjects = entry.getValue();
					TerminalObject tmnlObj = shareGlobalObjVar.getTerminalPara(entry.getKey());
					if (tmnlObj == null) {
						// 从map里删除此节点
						map.remove(tmnlAddr);
						log.error("因终端地址[{}]的终端对象不存在,任务队列被删除", tmnlAddr);
						continue;
					}
					if (entry.getValue().isEmpty()) {
						map.remove(tmnlAddr);
						continue;
					}
					// 如果终端端已经在执行，不需要启动线程，也不需要删除线程
					if (tmnlObj.isInexec()) {
						continue;
					}
					// Set before submission so the next 200 ms scan skips this terminal; only the
					// worker's finally block clears it.
					tmnlObj.setInexec(true);
					TaskOrderProcess command = new TaskOrderProcess(taskQueueObjects, tmnlObj);
					try {
						threadPool.execute(command);
					} catch (Exception e) {
						log.error("任务执行异常:", e);
					}
				}
				Thread.sleep(200);
				// 3*60*1000 = 180000 ms; a sample reads for example "120/3/5;" for 120 tasks ever
				// scheduled, 3 waiting and 5 running.
				if(System.currentTimeMillis() - monitorStartTime > (3*60*1000)){
					threadPoolMonitor.append(new StringBuilder().append(threadPool.getTaskCount()).append("/").append(threadPool.getQueue().size()).append("/").append(threadPool.getActiveCount()).append(";").toString());
					monitorStartTime = System.currentTimeMillis();
					monitorCount++;
				}
				if(monitorCount >= 10){
					// The accumulated samples are stored with the local IP, then the counter and
					// buffer are reset for the next batch.
					FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), threadPoolMonitor.toString());
					monitorCount = 0;
					threadPoolMonitor = new StringBuffer().append("线程池监控(任务总数/排队数/活动数):");
				}
			} catch (Exception e) {
				log.error("任务队列分配异常", e);
			}
		}
	}

	/**
	 * Runs on a pool thread for one terminal. It shares its queue with run's map, which may add
	 * tasks while this walk is going on.
	 */
	class TaskOrderProcess implements Runnable {
		private ConcurrentLinkedQueue<TaskQueueObject> queue;
		private TerminalObject termialObjPara;

		public TaskOrderProcess(ConcurrentLinkedQueue<TaskQueueObject> queue, TerminalObject termialObjPara) {
			this.queue = queue;
			this.termialObjPara = termialObjPara;
		}

		@Override
		public void run() {
			try {
				// The ConcurrentLinkedQueue iterator is weakly consistent and supports remove, so
				// tasks added during the walk may or may not be seen.
				Iterator<TaskQueueObject> iter = queue.iterator();
				while (iter.hasNext()) {
					TaskQueueObject oneTask = iter.next();
					if (oneTask == null) {
						iter.remove();
						continue;
					}
					String terminalAddr = oneTask.getTermTask().getTerminalAddr();
					// 调整任务的状态和截止时间
					oneTask.adjustTaskTimeout();
					// Only tasks with source type 0 are acted on. Status 1 and 2 tasks stay queued
					// untouched, and statuses 3 and 4 leave the queue once their handler returns
					// true or throws.
					switch (oneTask.getTaskExecStatus()) {
					case 0:
						if (oneTask.getTaskSrcType() == 0) {
							if (terminalAddr == null) {
								// 不应该出现这种情况
								iter.remove();
								break;
							}
							taskOrder(oneTask);
							// Set after taskOrder returns, so a later walk of the same queue does
							// not send the task again, even when taskOrder found no parser.
							oneTask.setTaskExecStatus(1);
						}
						break;
					case 1:
						break;
					case 2:
						break;
					case 3:
						if (oneTask.getTaskSrcType() == 0) {
							try {
								// timeOutTask as shown always returns true, so a timed-out task
								// leaves the queue either here or in the catch below.
								if (timeOutTask(oneTask)) {
									iter.remove();
								}
							} catch (Exception e) {
								log.error("任务超时",e);
								iter.remove();
							}
						}
						break;
					case 4:
						if (oneTask.getTaskSrcType() == 0) {
							try {
								if (returnTask(oneTask)) {
									iter.remove();
								}
							} catch (Exception e) {
								// A failing returnTask still removes the task, without logging.
								iter.remove();
							}
						}
						break;
					default:
						break;
					}
				}
			} catch (Exception ex) {
				log.error("",ex);
			} finally {
				// 解除线程的继续执行状态
				this.termialObjPara.setInexec(false);
			}
		}
	}

	// 任务返回后的清理
	public boolean returnTask(TaskQueueObject oneTask) throws Exception {
		// 从中处理的任务ID中删除对应的MAP
		long taskId = oneTask.getTermTask().getTaskId();

		// Drops the front task info by task id and the exec status by asset number, then always
		// reports success.
		String tmnlAssetNo = oneTask.getTermTask().getTmnlAssetNo();

		shareGlobalObjVar.removeFrontTaskInfo(taskId);
		
		shareGlobalObjVar.removeTmnlExecStatus(tmnlAssetNo);
		return true;
	}

	// 任务超时的处理
	public boolean timeOutTask(TaskQueueObject oneTask) throws Exception {
		// The removed TaskInfo is kept so its point functions and meter infos can be copied onto
		// the response further down.
		TaskInfo tmpTaskInfo = shareGlobalObjVar.removeFrontTaskInfo(oneTask.getTermTask().getTaskId());
		shareGlobalObjVar.removeTmnlExecStatus(oneTask.getTermTask().getTmnlAssetNo());

		TaskResultObject resultTask = new TaskResultObject();
		// 先在响应队列里面看一下，如果有响应就不产生错误的响应，否则就产生错误的响应
		Object reponseObj = oneTask.pushResponse(null);
		Response response = null;
		if (reponseObj == null) {
			// With no stored response, a TimeOut response is built from the task's ids, and
			// carries the task's pns only when that list is non-empty.
			response = new Response();
			response.setTaskId(oneTask.getTermTask().getTaskId());
			response.setTerminalAddr(oneTask.getTermTask().getTerminalAddr());
			response.setTmnlAssetNo(oneTask.getTermTask().getTmnlAssetNo());
			response.setErrorCode(ErrorCode.TimeOut);
			TermTaskInfoLocal termTask = oneTask.getTermTask();
			if(termTask != null){
				List<ResponseItem> pns = termTask.getPns();
				if (pns != null && pns.size() > 0) {
					response.setResponseItems(pns);
				}
			}
		} else {
			response = (Response) reponseObj;
			if (response.getTaskId() <= 0) {
				response.setTaskId(oneTask.getTermTask().getTaskId());
			}
			// A response that carries data or items gets ErrorCode.OK; the status 3 set here is
			// replaced by 4 a few lines below.
			if ((response.getDbDatas().size() > 0) || (response.getResponseItems().size() > 0)) {
				response.setTaskStatus((short)3);
				response.setErrorCode(ErrorCode.OK);
			}
		}
		response.setTaskStatus((short)4);
		response.setContinue(false);
		// The continue flag is true only for a split task that still has a next section, e.g. a
		// split task on its last section sends false.
		if (oneTask.isSplitMulti()) {
			if (oneTask.hasNextSection()) {
				response.setContinue(true);
			}
		}

		// 用本地任务信息补充测点功能和表计信息
		if(response != null && tmpTaskInfo != null){
			response.setPnFuncs(tmpTaskInfo.getPnFuncs());
			response.setMeterInfos(tmpTaskInfo.getMeterInfos());
		}
		response.setNote("step:"+oneTask.getStep());
		EventSource event = null;
		event = new EventSource(EventType.MSG_RESPONSE);
		resultTask.setResultParaObj(response);
		resultTask.setTaskID(oneTask.getTermTask().getTaskId());
		resultTask.setTerminalAddr(oneTask.getTermTask().getTerminalAddr());
		event.setAttribute("object", resultTask);

		// The listeners receive resultTask under the attribute name "object".
		EventLsnrManager.onEvent(event);
		return true;
	}

	// 解释任务
	public void taskOrder(TaskQueueObject tmpTaskObj) {
		try {

			// The protocol string selects the parser; the worker calls this only for source type
			// 0, so the type 1 branch below runs only through other callers.
			String protocol = tmpTaskObj.getTermTask().getProtocol();
			ProtocolBaseClass protocolBase = shareGlobalObjVar.getProtoParser(protocol);
			if (protocolBase != null) {
				ArrayList<TaskResultObject> retObjList = null;
				TaskQueueObject headTask = null;
				if (tmpTaskObj.getTaskSrcType() == 1) {
					// A type 1 task takes its task id, function code, mode, asset number, type,
					// step and Fn type from the task at the head of its terminal's queue.
					ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(tmpTaskObj.getTermTask().getTerminalAddr());
					headTask = queue.peek();
					if (headTask != null) {
						log.debug("请求o步骤:[{}]响应task步骤:[{}]",headTask.getStep(),tmpTaskObj.getStep());
						tmpTaskObj.getTermTask().setTaskId(headTask.getTermTask().getTaskId());
						tmpTaskObj.getTermTask().setFuncCode(headTask.getTermTask().getFuncCode());
						tmpTaskObj.getTermTask().setCollMode(headTask.getTermTask().getCollMode());
						tmpTaskObj.getTermTask().setTmnlAssetNo(headTask.getTermTask().getTmnlAssetNo());
						tmpTaskObj.getTermTask().setTaskType(headTask.getTermTask().getTaskType());
						Integer templateId = headTask.getTermTask().getTemplateId(); 
						if(templateId != null){
							String terminalStr = headTask.getTermTask().getTerminalAddr();
							TerminalObject terminal = shareGlobalObjVar.getTerminalPara(terminalStr);
							if(terminal != null){
								// The task template found by templateId is marked received, so the
								// terminal's template records that this template has returned.
								TTmnlTask tTmnlTask = (TTmnlTask) terminal.getTaskMap().get(templateId);
								if(tTmnlTask != null){
									tTmnlTask.setRecved(true);
									log.info("终端地址:[{}],模板:[{}]任务返回",terminalStr,templateId);
								}else{
									log.error("终端[{}]查找无此模版号[{}]",terminal.getTmnlAssetNo(),templateId);
								}
							}
						}
						tmpTaskObj.setStep(headTask.getStep());
						tmpTaskObj.setTaskFnType(headTask.getTaskFnType());
					}
				}
				try {
					// A parser exception is logged and handled like a null result, which produces
					// the result type 5 entry below.
					retObjList = protocolBase.taskInterpret(tmpTaskObj);
				} catch (Exception e) {
					log.error("调用规约解析器解析出错!",e);
					retObjList = null;
				}
				if (tmpTaskObj.getTaskSrcType() == 1 && headTask != null) {
					// 因为任务是解析多次的，只把步骤提取回去就行了
					headTask.setStep(tmpTaskObj.getStep());
				}
				TaskResultObject retObj = null;				
				if (retObjList != null) {
					for (int k = 0; k < retObjList.size(); k++) {
						retObj = retObjList.get(k);
						retObj.setTaskID(tmpTaskObj.getTermTask().getTaskId());
						retObj.setTerminalAddr(tmpTaskObj.getTermTask().getTerminalAddr());
						retObj.setGatewayIp(tmpTaskObj.getTermTask().getGateIp());
						retObj.setGatewayPort(tmpTaskObj.getTermTask().getGatePort());
						// 需要看这个是不是自己携带的参数终端模式的任务
						if (retObj.getResultParaObj() != null) {
							// 将本地任务发送过来的
							TaskInfo taskInfo = null;
							Response tmpResp = (Response) retObj.getResultParaObj();
							// Stored local task info is looked up only for a positive response
							// task id; if found, it supplies the point functions and meter infos.
							if (tmpResp.getTaskId() > 0) {
								taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(tmpResp.getTaskId());
							}
							if (taskInfo != null) {
								tmpResp.setPnFuncs(taskInfo.getPnFuncs());
								tmpResp.setMeterInfos(taskInfo.getMeterInfos());
								retObj.setResultParaObj(tmpResp);
							}
						}
					}
				} else {
					// With no parser output, a single result of type 5 is built, carrying the task
					// id, terminal address and gateway.
					retObjList = new ArrayList<TaskResultObject>();
					retObj = new TaskResultObject();
					retObj.setTaskID(tmpTaskObj.getTermTask().getTaskId());
					retObj.setTerminalAddr(tmpTaskObj.getTermTask().getTerminalAddr());
					retObj.setGatewayIp(tmpTaskObj.getTermTask().getGateIp());
					retObj.setGatewayPort(tmpTaskObj.getTermTask().getGatePort());
					retObj.setResultType(5);
					retObjList.add(retObj);
				}
				
				for(TaskResultObject result : retObjList){
		        	if(result.getResultType()==5){
		        		// For protocol "24", each type 5 result calls restoreOOP on its terminal's
		        		// stVariable.
		        		if(protocol.equals("24")){
		        			shareGlobalObjVar.getTerminalPara(result.getTerminalAddr()).stVariable.restoreOOP();
	
		        		}
		        	}

                 }
				// Every result, parsed or built, goes to TaskThreadProcess in one call.
				TaskThreadProcess.getInstance().taskResultHandle(retObjList);	
			} else {
				// An unknown protocol sends nothing, yet the worker still marks the task as status
				// 1.
				log.error("无此规约,规约号:[{}]",protocol);
			}
		} catch (Exception e) {
			log.error("",e);
		}
	}
}
