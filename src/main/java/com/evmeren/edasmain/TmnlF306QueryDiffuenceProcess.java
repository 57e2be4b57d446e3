/*
 * Runs one F306 recall for a single task row: it builds a parameter item with the task number and
 * time range for the row's measuring point, wraps it in a front task with AFN 0x7D, and waits up
 * to two minutes for a response. The outcome is written back to the row's RESULT column as 1 when
 * a response with at least one item arrived and 0 otherwise. Responses are exchanged through the
 * shared response map keyed by the front task id: a queue is placed there before the task is
 * appended and removed once the wait ends with a response or a timeout.
 */
package com.evmeren.edasmain;

import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: TmnlF306QueryDiffuenceProcess 
 * @Description: F306任务召测历史数据
 */
class TmnlF306QueryDiffuenceProcess implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(TmnlF306QueryDiffuenceProcess.class);
	// 任务数据
	private Map<String, String> task;	

	public TmnlF306QueryDiffuenceProcess(Map<String, String> task) {
		this.task = task;
	}
	/**
	 * @Description: F306任务召测历史数据
	 */
	@Override
	public void run() {
		// 终端资产号
		String tmnlId = task.get("TERMINAL_ID").toString();
		// 任务编号
		String taskNo = task.get("TASK_NO").toString();
		// 测量点
		String pn = task.get("PN").toString();
		// 起始时间
		String startTime = task.get("START_TIME").toString();
		// 结束时间
		String endTime = task.get("END_TIME").toString();
		// 结果
		boolean result = false;
		// If building or sending the task throws, result stays false, and the row still gets
		// RESULT 0 below.
		try {
			log.debug("F306任务召测历史数据线程开始为终端[{}]生成前置任务", tmnlId);
			result = makeFrontTask(tmnlId, pn, taskNo, startTime, endTime);
		} catch (Exception e) {
			log.error("F306任务召测线程为终端[{}]生成前置任务失败",tmnlId, e);
		}

		// Runs after the first block in every case, so each dispatched row gets a RESULT value
		// unless this update itself fails.
		try {
			log.debug("F306任务召测线程开始为终端:[{}]更新下发结果", tmnlId);
			saveTmnlEncryptionKeyResult(tmnlId, pn, taskNo, result);
		} catch (Exception e) {
			log.error("F306任务召测线程为终端[{}]更新下发结果失败", tmnlId, e);
		}
	}
	/**
	 * @param tmnlId
	 * @param pn
	 * @param taskNo
	 * @param result
	 * @Description: 更新下发结果
	 */
	private void saveTmnlEncryptionKeyResult(String tmnlId, String pn, String taskNo, boolean result) {
		String sql = "UPDATE I_TMNL_0DF306_QUERY I SET I.RESULT = ? WHERE I.TERMINAL_ID = ? AND I.PN = ? AND I.TASK_NO = ?";
		int resultNum = 0;
		// true becomes 1 and false becomes 0, for example a timed-out recall stores 0.
		if (result) {
			resultNum = 1;
		}
		ShareGlobalObj.jdbcTemplate.update(sql, new Object[] { resultNum, tmnlId, pn, taskNo });
	}
	/**
	 * @param tmnlId
	 * @param pn
	 * @param taskNo
	 * @param startTime
	 * @param endTime
	 * @return
	 * @Description: 生成并发送前置任务
	 */
	private boolean makeFrontTask(String tmnlId, String pn, String taskNo, String startTime, String endTime) {
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		// 参数项
		ParamItem paramItem;
		paramItem = new ParamItem();
		// Function 306 at the row's measuring point; Short.parseShort throws NumberFormatException
		// when PN is not a number in -32768..32767, which run catches as a failure.
		paramItem.setFn((short)306);
		paramItem.setPoint(Short.parseShort(pn));
		ArrayList<Item> lItems = new ArrayList<Item>();
		Item item;
		// The three items carry the task number, start time and end time in that order, each as
		// the string read from the row.
		item = new Item("60D132001");
		item.setValue(taskNo);
		lItems.add(item);
		item = new Item("60D132002");
		item.setValue(startTime);
		lItems.add(item);
		item = new Item("60D132003");
		item.setValue(endTime);
		lItems.add(item);
		paramItem.setItems(lItems);
		paramItems.add(paramItem);
		// 终端信息
		Map<String, String> tmnlInfo = new HashMap<String, String>();
		// 发送前置
		return getSendResult(tmnlId, (short) 0x7D, paramItems, tmnlInfo);
	}
	/**
	 * @param tmnlId
	 *            终端资产号
	 * @param sendAFN
	 *            AFN
	 * @param paramItems
	 *            参数项
	 * @param tmnlInfo
	 *            终端信息
	 * @return
	 * @Description: 发送前置获取结果
	 */
	private boolean getSendResult(String tmnlId, short sendAFN, List<ParamItem> paramItems, Map<String, String> tmnlInfo) {
		// 组前置任务信息
		TermTaskInfo chTask = qstTermParamTask(tmnlId, sendAFN, paramItems);
		// Both objects start empty and are passed to ImageTask; the task id later read from
		// termTaskInfo is the key used in the response map.
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask, termTaskInfo, taskInfo);
		// 任务类型
		termTaskInfo.setTaskType((short) 6);
		// 下发命令任务
		ShareGlobalObj.getInstance().getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<Response>());
		// The task is appended to the front queues only when ImageTask reports no error message;
		// the response wait below still runs in both cases.
		if (chRet.getErrMsg() == null) { 
			log.error("终端资产号:[{}]任务生产ID:[{}]", tmnlId, chRet.getTaskId());
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
		} else {
			log.error("终端资产号:[{}]任务生产失败:[{}]", tmnlId, chRet.getErrMsg());
		}
		try {
			// Waits at most 2 * 60 = 120 seconds; a timeout removes the queue and returns false.
			Response response = (Response) ((BlockingQueue) ShareGlobalObj.getInstance().getResponseMap().get(termTaskInfo.getTaskId())).poll(2 * 60, TimeUnit.SECONDS);
			if (response == null) {
				ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}
			List<ResponseItem> responseItems = response.getResponseItems();
			// Only a response with at least one item counts as success; its codes and values are
			// copied into tmnlInfo before the queue is removed.
			if (responseItems != null && responseItems.size() > 0) {
				for (int i = 0; i < responseItems.size(); i++) {
					tmnlInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
				}
				ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
				return true;
			}
			ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
			return false;
		} catch (InterruptedException e) {
			log.error("",e);
			return false;
		}
	}
	/**
	* @Description: 设置任务的基本信息
	* @param tmnlAssetNo
	* @param funccode
	* @param paramItems
	* @return TermTaskInfo
	*/
	private TermTaskInfo qstTermParamTask(String tmnlAssetNo, short funccode, List<ParamItem> paramItems) {
		TermTaskInfo taskInfo = new TermTaskInfo();
		taskInfo.setFuncCode(funccode);
		taskInfo.setMeterInfos(null);
		List<Object> objList = new ArrayList<Object>();
		// 任务键为前缀1加任务ID
		long key = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId())); 
		// The key is the digit 1 followed by the current global task id, for example id 42 gives
		// key 142.
		taskInfo.setKey(key);
		for (int i = 0; i < paramItems.size(); i++) {
			objList.add(paramItems.get(i));
		}
		taskInfo.setObjList(objList);
		taskInfo.setTmnlAssetNo(tmnlAssetNo);
		return taskInfo;
	}
}
