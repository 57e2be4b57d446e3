/*
 * For one terminal and each of its task types in turn, reads task numbers from
 * T_TMNL_TASK_F306_DETAIL and loads the matching task rows from T_TMNL_TASK_F306. It packs all of
 * a type's rows into one Fn 306 parameter item and submits it through the shared front-task layer
 * with function code 0x04. It then waits for a reply on a queue in ShareGlobalObj's response map,
 * keyed by the task id, and writes 1 or 0 to I_TMNL_F306_SEND. Types are handled one after another
 * on the calling thread, so each type can block for up to 120 seconds while it waits.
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
import com.evmeren.qmy.util.StringUtil;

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
 * Each instance serves a single terminal id and walks its task types in list order.
 */
class TmnlF306SendDiffuenceProcess implements Runnable {
	
	private final static Logger log = LoggerFactory.getLogger(TmnlF306SendDiffuenceProcess.class);
	
	private String tmnlId;
	private List<Integer> taskTypes;
	
	public TmnlF306SendDiffuenceProcess(String tmnlId,List<Integer> taskTypes) {				
		this.tmnlId = tmnlId;
		this.taskTypes = taskTypes;
	}

	@Override
	public void run() {
		// A failed send or a failed save for one type is logged, and the loop moves on to the next
		// type.
		for (int i = 0; i < this.taskTypes.size(); i++) {
			int taskType = this.taskTypes.get(i);
			log.debug("F306任务下发线程开始查询数据库终端[{}]的任务类型[{}]", this.tmnlId, taskType);		
			List<F306Model> models = new ArrayList<F306Model>();
			// This call sits outside any try block, so a database error or a non-numeric task
			// number here ends run and skips the remaining types.
			List<Integer> taskNos = this.queryF306TaskDetail(taskType);				
			log.debug("F306任务下发线程查询终端[{}]中任务类型为[{}]下有任务号[{}]条", this.tmnlId, taskType, taskNos.size());
			for (int j = 0; j < taskNos.size(); j++) {
				int taskNo = taskNos.get(j);	
				// A task number whose query fails is logged and skipped, and the rows already
				// collected for the other numbers are still sent.
				try
				{
					models.addAll(this.queryF306Task(taskNo));
				}
				catch(Exception e)
				{
					log.error("查询终端[{}]任务表失败", this.tmnlId, e);
				}
			}				
			log.debug("F306任务下发线程查询终端[{}]中任务类型为[{}]下有任务[{}]条", this.tmnlId, taskType, models.size());
			// Stays false when makeFrontTask throws, so the row is then saved with result 0.
			boolean result = false;
			try
			{
				result = this.makeFrontTask(this.tmnlId,models);
				log.debug("F306任务下发线程开始为终端[{}]中任务类型为[{}]生成前置任务", this.tmnlId, taskType);
			}
			catch(Exception e)
			{
				log.error("F306任务下发线程为终端[{}]生成前置任务失败", this.tmnlId, e);
			}
			try 
			{
				log.debug("F306任务下发线程开始为终端[{}]中任务类型为[{}]更新下发结果", this.tmnlId, taskType);
				// Runs even when no models were found, because makeFrontTask still sends a list
				// whose count item is "0".
				this.saveTmnlEncryptionKeyResult(this.tmnlId, taskType, result);
			} 
			catch (Exception e)
			{
				log.error("F306任务下发线程为终端[{}]更新下发结果失败", this.tmnlId, e);
			}
		}
	}
	
	/**
	 * Updates every row for this terminal and type; when no row matches, nothing is written and
	 * nothing is inserted.
	 */
	private void saveTmnlEncryptionKeyResult(String tmnlId, int taskType, boolean result)
	{
		String sql = "UPDATE I_TMNL_F306_SEND I SET I.RESULT = ? WHERE I.TERMINAL_ID = ? AND I.TASK_TYPE = ?";
		int resultNum = 0;
		if(result)
		{
			resultNum = 1;
		}
		ShareGlobalObj.jdbcTemplate.update(sql,new Object[] { resultNum, tmnlId, taskType });
	}
	private List<Integer> queryF306TaskDetail(int taskType)
	{
		List<Integer> resultList = new ArrayList<Integer>();
		// The detail rows are selected where METER_TYPE equals the task type.
		String sql = "SELECT * FROM T_TMNL_TASK_F306_DETAIL T WHERE T.METER_TYPE = ?";
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[] { taskType });
		if(list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++) 
			{
				Map<String, Object> map = list.get(i);
				// TASK_NOS holds comma-separated numbers, and each one is trimmed while blank
				// entries are dropped, e.g. " 3, ,7" gives [3, 7]. Numbers that repeat across rows
				// are kept, so the same task can be loaded twice.
				String[] taskNos = StringUtil.removeNull(map.get("TASK_NOS")).split(",");
				for(int j = 0;j < taskNos.length;j++)
				{
					String taskNoStr = taskNos[j].trim();
					if(taskNoStr.length() > 0)
					{
						resultList.add(Integer.parseInt(taskNoStr));
					}
				}				
			}			
			return resultList;
		}
		else
		{
			// With no matching rows the list is empty, so run queries no tasks for this type.
			return resultList;
		}
	}
	/**
	 * Maps each row for the task number to an F306Model, reading every column as a string through
	 * removeNull.
	 */
	private List<F306Model> queryF306Task(int taskNo)
	{
		List<F306Model> result = new ArrayList<F306Model>();
		String sql = "SELECT * FROM T_TMNL_TASK_F306 T WHERE T.TASK_NO = ?";
		List<Map<String, Object>> list = ShareGlobalObj.jdbcTemplate.queryForList(sql, new Object[] { taskNo });
		if(list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++) 
			{
				Map<String, Object> map = list.get(i);
				F306Model model = new F306Model();
				model.setTASK_NO(StringUtil.removeNull(map.get("TASK_NO")));
				model.setTASK_SIGN(StringUtil.removeNull(map.get("TASK_SIGN")));
				model.setPRIORITY(StringUtil.removeNull(map.get("PRIORITY")));
				model.setREPORT_FLAG(StringUtil.removeNull(map.get("REPORT_FLAG")));
				model.setSTORAGE_DEPTH(StringUtil.removeNull(map.get("STORAGE_DEPTH")));
				model.setUSER_CLASS(StringUtil.removeNull(map.get("USER_CLASS")));
				model.setTASK_START(StringUtil.removeNull(map.get("TASK_START")));
				model.setPERIODIC_ATTRIBUTE(StringUtil.removeNull(map.get("PERIODIC_ATTRIBUTE")));
				model.setCYCLE_INTERVAL(StringUtil.removeNull(map.get("CYCLE_INTERVAL")));
				model.setTASK_END(StringUtil.removeNull(map.get("TASK_END")));
				model.setPROTOCOL_NO(StringUtil.removeNull(map.get("PROTOCOL_NO")));
				model.setREORGANIZATION_RULES(StringUtil.removeNull(map.get("REORGANIZATION_RULES")));
				model.setEXPECTED_RESP_LEN(StringUtil.removeNull(map.get("EXPECTED_RESP_LEN")));
				model.setMSG_LEN(StringUtil.removeNull(map.get("MSG_LEN")));
				model.setMSG645(StringUtil.removeNull(map.get("MSG645")));				
				result.add(model);
			}			
			return result;
		}
		else
		{
			return result;
		}
	}
	/**
	 * Builds one item list: a leading count item, then 15 items per model in a fixed code order.
	 * For example, two models give 1 + 2 × 15 = 31 items.
	 */
	private boolean makeFrontTask(String tmnlId, List<F306Model> models)
	{
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		ParamItem paramItem = new ParamItem();
		// Point 0xFFFF is passed as a short.
		paramItem.setFn((short)306);
		paramItem.setPoint((short)0xFFFF);
		ArrayList<Item> lItems = new ArrayList<Item>();
		Item item1 = new Item("604132001");
		item1.setValue(String.valueOf(models.size()));
		lItems.add(item1);
		for (int i = 0;i < models.size();i++)
		{
			F306Model model = models.get(i);
			Item item2 = new Item("604132002");
			item2.setValue(model.getTASK_NO());
			lItems.add(item2);
			
			Item item3 = new Item("604132003");
			// TASK_SIGN is stored as hex text and sent as decimal, e.g. "1A" becomes "26". An
			// empty or non-hex value throws NumberFormatException and aborts the whole send for
			// this type. PRIORITY, USER_CLASS, PROTOCOL_NO and REORGANIZATION_RULES are converted
			// the same way.
			item3.setValue(String.valueOf(Integer.parseInt(model.getTASK_SIGN(),16)));
			lItems.add(item3);
			
			Item item4 = new Item("604132004");
			item4.setValue(String.valueOf(Integer.parseInt(model.getPRIORITY(),16)));
			lItems.add(item4);
			
			Item item5 = new Item("604132005");
			// The remaining fields are passed through as stored, with no conversion.
			item5.setValue(model.getREPORT_FLAG());
			lItems.add(item5);
			
			Item item6 = new Item("604132006");
			item6.setValue(model.getSTORAGE_DEPTH());
			lItems.add(item6);
			
			Item item7 = new Item("604132007");
			item7.setValue(String.valueOf(Integer.parseInt(model.getUSER_CLASS(),16)));
			lItems.add(item7);
			
			Item item8 = new Item("604132008");
			item8.setValue(model.getTASK_START());
			lItems.add(item8);
			
			Item item9 = new Item("604132009");
			item9.setValue(model.getPERIODIC_ATTRIBUTE());
			lItems.add(item9);
			
			Item item10 = new Item("60413200A");
			item10.setValue(model.getCYCLE_INTERVAL());
			lItems.add(item10);
			
			Item item11 = new Item("60413200B");
			item11.setValue(model.getTASK_END());
			lItems.add(item11);
			
			Item item12 = new Item("60413200C");
			item12.setValue(String.valueOf(Integer.parseInt(model.getPROTOCOL_NO(),16)));
			lItems.add(item12);
			
			Item item13 = new Item("60413200D");
			item13.setValue(String.valueOf(Integer.parseInt(model.getREORGANIZATION_RULES(),16)));
			lItems.add(item13);
			
			Item item14 = new Item("60413200E");
			item14.setValue(model.getEXPECTED_RESP_LEN());
			lItems.add(item14);
			
			Item item15 = new Item("60413200F");
			item15.setValue(model.getMSG_LEN());
			lItems.add(item15);
			
			Item item16 = new Item("604132010");
			item16.setValue(model.getMSG645());
			lItems.add(item16);
		}
		paramItem.setItems(lItems);
		paramItems.add(paramItem);
		// The map passed here collects the response items, but this caller discards it, so only
		// the boolean result is used.
		return this.getSendResult(tmnlId, (short)0x04, paramItems, new HashMap<String, String>());
	}
	/**
	 * Returns true only when a response arrives within 120 seconds and its error code id is above
	 * zero.
	 */
	private boolean getSendResult(String tmnlId, short sendAFN, List<ParamItem> paramItems, Map<String, String> tmnlInfo) {
		TermTaskInfo chTask = this.qstTermParamTask(tmnlId, sendAFN, paramItems);
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		// ImageTask fills termTaskInfo and taskInfo, including the task id used below as the queue
		// key.
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(chTask, termTaskInfo, taskInfo);
		termTaskInfo.setTaskType((short)6);
		// The queue is registered before the task is appended, so a response that arrives quickly
		// has somewhere to land. It is registered even when ImageTask reports an error, and in
		// that case the poll below simply times out.
		ShareGlobalObj.getInstance().getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<Response>());
		// A null error message means the task was built successfully. Only then is it handed to
		// the front registries for sending.
		if (chRet.getErrMsg() == null) {
			log.debug("终端资产号:[{}] 任务生产ID:[{}]", tmnlId, chRet.getTaskId());
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
		}
		else
		{
			log.error("终端资产号:[{}] 任务生产失败:[{}]", tmnlId, chRet.getErrMsg());
		}
		try 
		{
			// Blocks this worker thread for up to 120 seconds.
			Response response = ShareGlobalObj.getInstance().getResponseMap().get(termTaskInfo.getTaskId()).poll(120, TimeUnit.SECONDS);

			if (response == null) {
				// On timeout the queue is removed so the map does not keep entries for unanswered
				// tasks.
				ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			} else {
				// An error code id greater than zero is the success case here. The reply's
				// code/value pairs are then copied into tmnlInfo.
				if (response.getErrorCode().getId() > 0) {
					List<ResponseItem> responseItems = response.getResponseItems();
					for (int i = 0; i < responseItems.size(); i++) {
						tmnlInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
					}
					ShareGlobalObj.getInstance().getResponseMap().remove(Long.valueOf(termTaskInfo.getTaskId()));
					return true;
				} else {
					log.error("任务ID:[{}]失败", Long.valueOf(termTaskInfo.getTaskId()));
					ShareGlobalObj.getInstance().getResponseMap().remove(Long.valueOf(termTaskInfo.getTaskId()));
					return false;
				}
			}
		} catch (InterruptedException e) { log.error("", e);
			return false;
		}
	}
  /**
   * Wraps the parameter items in a TermTaskInfo with no meter infos, the given function code and
   * the terminal asset number.
   */
  private TermTaskInfo qstTermParamTask(String tmnlAssetNo, short funccode, List<ParamItem> paramItems) {
    TermTaskInfo taskInfo = new TermTaskInfo();
    taskInfo.setFuncCode(funccode);
    taskInfo.setMeterInfos(null);
    List<Object> objList = new ArrayList<Object>();
    // The key is "1" followed by the global task id in decimal, e.g. task id 42 gives key 142.
    long key = Long.parseLong(String.format("1%d", new Object[] { Integer.valueOf(ShareGlobalObj.getInstance().getTaskId()) }));
    taskInfo.setKey(key);

    for (int i = 0; i < paramItems.size(); i++) {
      objList.add(paramItems.get(i));
    }
    taskInfo.setObjList(objList);
    taskInfo.setTmnlAssetNo(tmnlAssetNo);
    return taskInfo;
  }
}
