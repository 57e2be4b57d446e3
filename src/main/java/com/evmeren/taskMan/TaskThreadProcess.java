/*
 * Turns the lower layer's result list into task state changes and event notifications. Result type
 * 1 becomes a send event, type 2 a response event, and type 5 is stored through the shared global
 * object and updates the terminal's head task; other types are skipped. For call responses, the
 * head of the terminal's task queue is taken as the task being answered. The firfin value then
 * decides how the Response is filled, whether that task's status and start time change, and
 * whether an event goes out at once, at the loop's end, or not at all. The return value tells the
 * caller whether any result asked for execution to continue.
 */
package com.evmeren.taskMan;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 终端任务结果处理类，根据返回结果更新任务状态并发出事件通知
 */
public class TaskThreadProcess {
	private static final Logger log = LoggerFactory
			.getLogger(TaskThreadProcess.class);
	/**
	 * Shared holder of per-terminal task queues, terminal parameters and finished results, used by
	 * the branches below.
	 */
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
    private static TaskThreadProcess taskThreadProcessVar=null;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	static public TaskThreadProcess getInstance(){
		if(taskThreadProcessVar==null){
			taskThreadProcessVar=new TaskThreadProcess();
		}
		return taskThreadProcessVar;
	}
	
	/**
	 * 处理底层返回的结果列表
	 * @return 需要继续执行任务时返回1，否则返回-1
	 */
	public int taskResultHandle(ArrayList<TaskResultObject> retObjList) {
		// Starts at -1 and is only ever raised to 1, so once any result sets it the method returns
		// 1, whatever later results do.
		int flag = -1;

		// A null list yields -1 and sends no events.
		if (retObjList == null) {
			return flag;
		}
		int size = retObjList.size();
		for (int i = 0; i < size; i++) {//循环处理每个结果
			TaskResultObject resultObj = retObjList.get(i);			
			// Null entries are skipped and leave the flag as it is.
			if (resultObj == null) {				
				continue;
			}
          
			// Each result either sets es and breaks to the shared notify step after the switch, or
			// handles its own notification and uses continue.
			EventSource es = null;
			TaskQueueObject o = null;
			Response r = null;
			Response resp = null;
			// 判断该返回结果的类型
			switch (resultObj.getResultType()) {
			case 1:
				es = new EventSource(EventType.MSG_SEND);
				break;
			case 2:
				// Only call responses are matched against a task; other type 2 results are
				// forwarded unchanged.
				if (resultObj.isCall()) {
					ConcurrentLinkedQueue<TaskQueueObject> queue = this.shareGlobalObjVar
							.getTmnlTaskQueue(resultObj.getTerminalAddr());

                    // peek, not poll, so the matched task stays at the head of the queue; only its
                    // status and start time are changed here.
                    o = queue.peek();
					// With no pending task the response is still forwarded, but no task ID is
					// filled in and no task is updated.
					if (o == null) {
						TaskThreadProcess.log.warn(
								"终端地址[{}]上行响应报文未找到对应终端任务,一般为超时数据返回!仍然转发",
								resultObj.getTerminalAddr());
						es = new EventSource(EventType.MSG_RESPONSE);
						break;
					}
					TermTaskInfoLocal termTaskInfo = o.getTermTask();
					long taskId = termTaskInfo.getTaskId();
					resp = (Response) resultObj.getResultParaObj();
					// 需要判断这个数据是属于什么类型的
					byte firfin = (byte) resultObj.getFirfin();					
					// Closes the response: an INIT error code becomes OK, task status is forced to
					// 3, the queued task gets status 4, and the event is sent here.
					if ((firfin & 0xff) == 153) {
						resp.setContinue(false);
						if(resp.getErrorCode() == ErrorCode.INIT){
							resp.setErrorCode(ErrorCode.OK);
						}
						if(resp.getTaskStatus() != 3){
							resp.setTaskStatus((short) 3);
						}
						//直接通知完成
						o.setTaskExecStatus(4);
						es = new EventSource(EventType.MSG_RESPONSE);
						// A non-positive result task ID is filled from the queued task so
						// listeners can tell which task the result belongs to.
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					} 
					else if ((firfin & 0xff) == 136) {
                    	resp.setContinue(true);
						if(resp.getErrorCode() == ErrorCode.INIT){
							resp.setErrorCode(ErrorCode.OK);
						}
						o.setStartTime(System.currentTimeMillis());
						es = new EventSource(EventType.MSG_RESPONSE);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					}
					else if ((firfin & 0xff) == 187) {
						r = resp;
						r.setTaskId(taskId);
						r.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						r.setFuncCode((short) termTaskInfo.getFuncCode());
						r.setTerminalAddr(resp.getTerminalAddr());
						r.setContinue(false);
						resultObj.setResultParaObj(r);
						o.setTaskExecStatus(4);
						es = new EventSource(EventType.MSG_RESPONSE);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					}
					else if ((firfin & 0xff) == 170) {
						resp.setTerminalAddr(resp.getTerminalAddr());
						resp.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						resp.setFuncCode((short) termTaskInfo.getFuncCode());
						resp.setContinue(true);
						
                        TerminalObject tmpTermObj =shareGlobalObjVar.getTerminalPara(resp.getTerminalAddr());
						o.setStartTime(System.currentTimeMillis());
						o.setTaskExecStatus(0);
						flag = 1;

						if (resultObj.getTaskID() <= 0) {
							resultObj.setTaskID(taskId);
						}
						resultObj.setResultParaObj(resp);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						// 终端存在、无需召测表号且非透明数据命令时才对外发通知
						if(tmpTermObj != null && !tmpTermObj.isAskMeterNo() && 
						   (tmpTermObj == null || tmpTermObj.getMeterInfos() == null || ((MeterInfo) tmpTermObj.getMeterInfos().get(0)).getCmdType() != 238)){
							es = new EventSource(EventType.MSG_RESPONSE);
					        es.setAttribute("object", resultObj);
					        EventLsnrManager.onEvent(es);
						}
					    continue;
					} 
					else if ((firfin & 0xff) == 238) {
						resp.setTerminalAddr(resp.getTerminalAddr());
						resp.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						resp.setFuncCode((short) termTaskInfo.getFuncCode());
						resp.setContinue(true);
						
						o.setStartTime(System.currentTimeMillis());
						o.setTaskExecStatus(0);
						flag = 1;
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						resultObj.setResultParaObj(resp);
			            continue;
					}
					else if ((firfin & 0xff) == 204) {
						resp.setTerminalAddr(resp.getTerminalAddr());
						resp.setContinue(true);
						
						TerminalObject tmpTermObj =shareGlobalObjVar.getTerminalPara(resp.getTerminalAddr());
						//已经建立通信通道
						if(tmpTermObj != null && tmpTermObj.stVariable.isUsed())
						{
							o.setStartTime(System.currentTimeMillis());
							o.setTaskExecStatus(0);
							flag = 1;
						}
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
			            continue;
					}
					else if ((firfin & 0xff) == 221) {
						r = resp;
						r.setTaskId(taskId);
						r.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						r.setFuncCode((short) termTaskInfo.getFuncCode());
						r.setTerminalAddr(resp.getTerminalAddr());
						r.setContinue(false);
						resultObj.setResultParaObj(r);
						o.setTaskExecStatus(4);
						es = new EventSource(EventType.MSG_RESPONSE);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					}
					else if ((firfin & 0xff) == 51) {
						resp.setContinue(false);
						if(resp.getErrorCode() == ErrorCode.INIT){
							resp.setErrorCode(ErrorCode.OK);
						}
						if(resp.getTaskStatus() != 3){
							resp.setTaskStatus((short) 3);
						}
						o.setTaskExecStatus(4);
						es = new EventSource(EventType.MSG_RESPONSE);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						flag = 1;
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					}
					else if ((firfin & 0xff) == 17) {
						resp.setContinue(true);
						o.setStartTime(System.currentTimeMillis());
						if(resp.getErrorCode() == ErrorCode.INIT){
							resp.setErrorCode(ErrorCode.OK);
						}
						if(resp.getTaskStatus() != 3){
							resp.setTaskStatus((short) 3);
						}
						es = new EventSource(EventType.MSG_RESPONSE);
						if(resultObj.getTaskID() <= 0){
							resultObj.setTaskID(taskId);
						}
						flag = 1;
						es.setAttribute("object", resultObj);
						EventLsnrManager.onEvent(es);
						continue;
					}

					// Values 1 and 3 are compared on the signed byte, which equals the unsigned
					// value for numbers this small. A split task with another section keeps
					// running at status 0, and its event is sent after the switch.
					if ((firfin == 1 || firfin == 3) && o.isSplitMulti() && o.hasNextSection()) {
						// 分段任务还有下一段，继续执行
						if (resp.getErrorCode() == ErrorCode.INIT) {
							resp.setErrorCode(ErrorCode.OK);
						}
						resp.setTaskId(taskId);
						resp.setContinue(true);
						resp.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						resp.setTerminalAddr(termTaskInfo.getTerminalAddr());
						resp.setFuncCode((short) termTaskInfo.getFuncCode());
						resultObj.setResultParaObj(resp);
						o.setStartTime(System.currentTimeMillis());
						o.setTaskExecStatus(0);
						es = new EventSource(EventType.MSG_RESPONSE);
					} else if (firfin == 1 || firfin == 3) {
						// 汇总应答并结束任务
						r = o.pushResponse(resp);
						r.setTaskId(taskId);
						r.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						r.setFuncCode((short) termTaskInfo.getFuncCode());
						r.setTerminalAddr(termTaskInfo.getTerminalAddr());
						if (resp.getErrorCode() == ErrorCode.INIT) {
							resp.setErrorCode(ErrorCode.OK);
						}
						r.setContinue(false);
						resultObj.setResultParaObj(r);
						es = new EventSource(EventType.MSG_RESPONSE);
						o.setTaskExecStatus(4);
					} else {
						resp.setTaskId(termTaskInfo.getTaskId());
						resp.setContinue(true);
						if (resp.getErrorCode() == ErrorCode.INIT) {
							resp.setErrorCode(ErrorCode.OK);
						}
						resp.setTmnlAssetNo(termTaskInfo.getTmnlAssetNo());
						resp.setTerminalAddr(termTaskInfo.getTerminalAddr());
						resp.setFuncCode((short) termTaskInfo.getFuncCode());
						resultObj.setResultParaObj(resp);
						
						o.setStartTime(System.currentTimeMillis());
						es = new EventSource(EventType.MSG_RESPONSE);
					}
				} else {
					es = new EventSource(EventType.MSG_RESPONSE);
				}
				break;
			// Type 5 sends no event: it stores the result as finished and sets the terminal's head
			// task, if there is one, to status 4.
			case 5:			
				//将结果放入到队列中
				shareGlobalObjVar.setTaskResultObjFinish(resultObj,0);
				
				//此处也需要处理任务执行状态
				ConcurrentLinkedQueue<TaskQueueObject> queue = this.shareGlobalObjVar
						.getTmnlTaskQueue(resultObj.getTerminalAddr());
				o = queue.peek();
				if (o != null) {
					o.setTaskExecStatus(4);
				}

				continue;
			// Unknown result types are dropped without an event.
			default:
				continue;
			}

			// Reached only from branches that broke out of the switch, and each of them has set
			// es.
			es.setAttribute("object", resultObj);
			EventLsnrManager.onEvent(es);
		}
		return flag;
	}
}
