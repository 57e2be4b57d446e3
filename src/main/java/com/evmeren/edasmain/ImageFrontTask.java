/*
 * Turns one front-end request for a terminal into a collection setup. It fills the shared TaskInfo
 * (point → Fn → items in pnFuncs, times, point counts) and the per-terminal TermTaskInfoLocal, and
 * reports the outcome in a TaskTermRelations. ImageTask first rejects the request when the system
 * is overloaded or the terminal is unknown. It then picks a builder by protocol code "24" or by
 * function code. Each builder decodes objList entries (a JSONObject is parsed into the item type,
 * anything else is cast), merges Fn entries through setParamItem/setFnList, and hands off to
 * setTask. setTask checks the online record and gateway and marks success with a non-null
 * tmpTermTaskInfo; failures come back as errMsg, and a few paths return null instead.
 */
package com.evmeren.edasmain;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.runcontrol.RTmnlRun;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.CallDataItem;
import com.evmeren.fe.commdefine.task.DataItem;
import com.evmeren.fe.commdefine.task.EventItem;
import com.evmeren.fe.commdefine.task.FileTransItem;
import com.evmeren.fe.commdefine.task.HisDataItem;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.RealDataItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TaskInfoItem;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.EDataMpLoad;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger; every builder writes into the TaskInfo and TermTaskInfoLocal
 * objects supplied by the caller, so those are shared across all steps of one request.
 */
public class   ImageFrontTask {
	private static final Logger log = LoggerFactory.getLogger(ImageFrontTask.class);
	public TaskTermRelations ImageTask(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo, TaskInfo taskInfo) {
		String tmnlAssetNo = chTaskInfo.getTmnlAssetNo();
		// Back-pressure check: queued front tasks plus terminals currently executing must not
		// exceed the configured maximum by more than 3000, e.g. max 10000, queue 9000 and 4001
		// executing gives 13001 > 13000, so the request is refused as busy.
		if ((ShareGlobalObj.getInstance().getFrontTaskQueueSize() + ShareGlobalObj.getInstance().getTmnlExecStatus()
				.mappingCount()) > (ShareGlobalObj.getInstance().getMaxTaskSize() + 3000L)) {
			TaskTermRelations tr = new TaskTermRelations();
			tr.setTaskId(chTaskInfo.getKey());
			tr.setTmnlAssetNo(tmnlAssetNo);
			tr.setErrMsg(new StringBuilder("采集任务忙,终端资产号:").append(tmnlAssetNo).toString());
			return tr;
		}
		// The terminal must be present in this node's archive; later steps read its protocol code,
		// freeze cycle, address and collection mode.
		TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
		if (to == null) {
			TaskTermRelations tr = new TaskTermRelations();
			tr.setTaskId(chTaskInfo.getKey());
			tr.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
			tr.setErrMsg(new StringBuilder("终端资产号:").append(tmnlAssetNo).append("在本机找不到相应的终端对象").toString());
			return tr;
		}
		// protocol 24 terminals take a separate path for all function codes
		if (to.getProtocolCode().equals("24")) {
			return transferParam(chTaskInfo, termTaskInfo, taskInfo, to);
		}
		// Codes 12 and 13 both go to callTmnlData, which keeps the original code when it calls
		// setTask; 193 and 209 are mapped to 12 and 13 inside their builders.
		switch (chTaskInfo.getFuncCode().shortValue()) {
		case 13:
		case 12:
			return callTmnlData(chTaskInfo.getFuncCode(), chTaskInfo, termTaskInfo, taskInfo);
		case 15:
			return fileTrans(chTaskInfo, termTaskInfo, taskInfo);
		case 14:
			return callEventData(chTaskInfo, termTaskInfo, taskInfo);
		case 193:
			return callRealData(chTaskInfo, termTaskInfo, taskInfo);
		case 209:
			return callHisData(chTaskInfo, termTaskInfo, taskInfo);
		case 125:
			// The code is rewritten before the call because qstParamData passes chTaskInfo's
			// function code to setTask, so a 125 request is dispatched as 13.
			chTaskInfo.setFuncCode((short) 13);
			taskInfo.setStartTime(new Date());
			return qstParamData(chTaskInfo, termTaskInfo, taskInfo);
		}
		// Any function code not listed above is handled as a parameter call/set request.
		return qstParamData(chTaskInfo, termTaskInfo, taskInfo);
	}
	
	
	
	/**
	 * Builds a file-transfer task with function code 15; only the first objList entry is used and
	 * any further entries are ignored.
	 */
	private TaskTermRelations fileTrans(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo, TaskInfo taskInfo) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("参数未定义");
			return taskRelation;
		}
		Object callDataObj = objList.get(0);
		FileTransItem fileTransItem;
		if ((callDataObj instanceof JSONObject))
			fileTransItem = (FileTransItem) JSONObject.parseObject(objList.get(0).toString(), FileTransItem.class);
		else {
			fileTransItem = (FileTransItem) objList.get(0);
		}
		try {
			taskInfo.setFileTransItem(fileTransItem);
			// An exception from setTask is caught below and replaced by a generic file-transfer
			// error message, dropping the original message apart from the log.
			return setTask(chTaskInfo.getTmnlAssetNo(), (short) 15, taskRelation, termTaskInfo);
		} catch (Exception e) {
			log.error("异常:", e);
		}
		taskRelation.setErrMsg("文件传输出错");
		return taskRelation;
	}

	private TaskTermRelations callEventData(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo,
			TaskInfo taskInfo) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("参数未定义");
			return taskRelation;
		}

		// All entries are decoded before any are used, so a wrong element type raises a
		// ClassCastException here, outside the try block.
		List<EventItem> eventItems = new ArrayList<EventItem>();
		int size = objList.size();
		for (int i = 0; i < size; i++) {
			if ((objList.get(i) instanceof JSONObject)) {
				eventItems.add((EventItem) JSONObject.parseObject(objList.get(i).toString(), EventItem.class));
			} else
				eventItems.add((EventItem) objList.get(i));
		}
		String tmnlAssetNo = chTaskInfo.getTmnlAssetNo();
		boolean flagSuccess = false;
		try {
			// Unlike qstParamData, this builds a fresh map and replaces taskInfo's pnFuncs,
			// discarding any earlier entries; all events are placed under point 0.
			Map<Short, Map<Short, List<Item>>> pnFuncs = new HashMap<>();

			Map<Short, List<Item>> fns = new HashMap<>();
			for (int i = 0; i < size; i++) {
				// Keyed by Fn in a HashMap, so two event items with the same Fn keep only the
				// later item's code list.
				fns.put(eventItems.get(i).getFn(), ((EventItem) eventItems.get(i)).getCode());
				flagSuccess = true;
			}
			if (flagSuccess) {
				pnFuncs.put(new Short((short) 0), fns);
				taskInfo.setPnFuncs(pnFuncs);
				return setTask(tmnlAssetNo, (short) 14, taskRelation, termTaskInfo);
			}
		} catch (Exception e) {
			log.error("异常", e);
			taskRelation.setErrMsg("召唤实时数据出错");
			return taskRelation;
		}
		return null;
	}

	/**
	 * Builds a parameter call/set task by merging each ParamItem into taskInfo's existing pnFuncs
	 * instead of replacing it.
	 */
	private TaskTermRelations qstParamData(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo, TaskInfo taskInfo) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("参数未定义");
			return taskRelation;
		}
		log.debug("终端:[{}]开始召唤/设置参数 !", chTaskInfo.getTmnlAssetNo());
		try {
			int size = chTaskInfo.getObjList().size();

			for (int i = 0; i < size; i++) {
				ParamItem paramItem = null;
				if ((objList.get(i) instanceof JSONObject)) {
					paramItem = (ParamItem) JSONObject.parseObject(objList.get(i).toString(), ParamItem.class);
				} else
					paramItem = (ParamItem) objList.get(i);
				short fn = paramItem.getFn();
				List<Item> items = paramItem.getItems();
				short point = paramItem.getPoint();
				Map<Short, Map<Short, List<Item>>> mPn = taskInfo.getPnFuncs();

				// First item on an empty TaskInfo creates the two-level map; later items go
				// through setFnList, where the same point and Fn replaces the earlier item list.
				if (mPn == null) {
					log.debug("终端:[{}] 任务ID:[{}]的参数为空", chTaskInfo.getTmnlAssetNo(), Long.valueOf(taskRelation.getTaskId()));
					Map<Short, List<Item>> mFn = new HashMap<>();
					mFn.put(new Short(fn), items);
					mPn = new HashMap<>();
					mPn.put(new Short(point), mFn);
				} else {
					Map<Short, List<Item>> mFnList = mPn.get(new Short(point));
					Map<Short, List<Item>> newFnList = setFnList(mFnList, fn, items);
					mPn.put(new Short(point), newFnList);
				}
				taskInfo.setPnFuncs(mPn);
			}
			// Meter information is copied from the request, and the request's own function code
			// (13 after the 125 rewrite) becomes the task's code.
			taskInfo.setMeterInfos(((TermTaskInfo) chTaskInfo).getMeterInfos());

			return setTask(chTaskInfo.getTmnlAssetNo(), ((TermTaskInfo) chTaskInfo).getFuncCode().shortValue(),
					taskRelation, termTaskInfo);
		} catch (Exception e) {
			log.error("异常:", e);
			taskRelation.setErrMsg("召唤参数出错");
			return taskRelation;
		}
	}

	/**
	 * Builds a historical (frozen) data task: codes are resolved to Fns with data type "0D", and
	 * the task is sent with function code 13 and the request's local flag.
	 */
	private TaskTermRelations callHisData(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo, TaskInfo taskInfo) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("参数未定义");
			return taskRelation;
		}

		List<HisDataItem> hisItems = new ArrayList<HisDataItem>();
		Iterator<Object> iterator = objList.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if ((obj instanceof JSONObject)) {
				hisItems.add((HisDataItem) JSONObject.parseObject(obj.toString(), HisDataItem.class));
			} else
				hisItems.add((HisDataItem) obj);
		}
		String tmnlAssetNo = chTaskInfo.getTmnlAssetNo();
		try {
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			if (to == null) {
				taskRelation.setErrMsg(new StringBuilder("终端资产号:").append(tmnlAssetNo).append("在本机找不到相应的终端对象").toString());
				return taskRelation;
			}
			String protocolCode = to.getProtocolCode();
			// The type goes into the protocol-data lookup key built by getFnString, so it selects
			// the historical mapping table.
			StringBuffer typeBuffer = new StringBuffer("0D");
			int size = objList.size();
			boolean flagSuccess = false;

			int i = 0;

			while (i < size) {
				short point = hisItems.get(i).getPoint();
				ArrayList<Item> codes = hisItems.get(i).getCodes();

				Date startTime = hisItems.get(i).getStartTime();
				Date endTime = hisItems.get(i).getEndTime();

				// Items without both times contribute nothing; if every item lacks them,
				// flagSuccess stays false and the method returns null.
				if ((startTime == null) || (endTime == null)) {
					i++;
					continue;
				}
				// An empty Fn list counts as a failure, as does null; one failing item aborts the
				// whole request after its codes are logged.
				List<Short> fnList = getFnsByCode(protocolCode, typeBuffer, codes);
				if ((fnList == null) || (fnList.size() <= 0)) {
					StringBuilder sb = new StringBuilder();
					log.error("终端:[{}] 规约:[{}] 数据类型:[{}] 编码:[{}]", new Object[] { tmnlAssetNo, protocolCode, typeBuffer, codes });
					if ((codes != null) && (!codes.isEmpty())) {
						for (Item tmpCode : codes) {
							sb.append(new StringBuilder("code:").append(tmpCode.getCode()).append("   value:")
									.append(tmpCode.getValue()).toString());
						}
					}
					log.error(sb.toString());
					taskRelation.setErrMsg("获取Fn列表错误");
					return taskRelation;
				}
				int size1 = fnList.size();
				for (int j = 0; j < size1; j++) {
					short fn = ((Short) fnList.get(j)).shortValue();
					// Each Fn resolved from the codes is registered with the same full code list,
					// not only the code that produced it.
					setParamItem(point, fn, codes, taskInfo);
				}
				// Start time, interval and point count are single fields on TaskInfo, so with
				// several valid items the last one overwrites the earlier values.
				taskInfo.setStartTime(startTime);
				short interval = getFreezeCycleNum(to.getFreezeCyCleNum());
				// Example: a freeze cycle of 96 per day gives a 900-second interval, and a 24-hour
				// range gives 86400 / 900 = 96 points.
				short pointNum = getPoint(startTime, endTime, interval);
				taskInfo.setPointNum(pointNum);
				taskInfo.setInteval(interval);
				flagSuccess = true;
				i++;
			}
			if (flagSuccess) {
				return setTask(tmnlAssetNo, (short) 13, chTaskInfo.isLocal(), taskRelation, termTaskInfo);
			}
		} catch (Exception e) {
			log.error("异常:", e);
			taskRelation.setErrMsg("召唤历史数据出错");
			return taskRelation;
		}
		return null;
	}

	/**
	 * Builds a real-time data task: codes are resolved with data type "0C" and the task is sent
	 * with function code 12.
	 */
	private TaskTermRelations callRealData(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo,
			TaskInfo taskInfo) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("参数未定义");
			return taskRelation;
		}

		List<RealDataItem> rdItems = new ArrayList<RealDataItem>();
		Iterator<Object> iterator = objList.iterator();

		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if ((obj instanceof JSONObject)) {
				rdItems.add((RealDataItem) JSONObject.parseObject(obj.toString(), RealDataItem.class));
			} else {
				rdItems.add((RealDataItem) obj);
			}
		}
		String tmnlAssetNo = chTaskInfo.getTmnlAssetNo();
		try {
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			String protocolCode = to.getProtocolCode();
			StringBuffer typeBuffer = new StringBuffer("0C");
			int size = objList.size();
			boolean flagSuccess = false;
			int i = 0;
			ArrayList<Item> codes;
			// leaves the loop only when an item yields no Fn list
			while (true) {
				// Reached only after every item yielded at least one Fn; then setTask is called,
				// and the null return applies only when flagSuccess was never set.
				if (i >= size) {
					if (flagSuccess) {
						log.info("终端:[{}]的任务信息:[{}]", tmnlAssetNo, taskInfo.toString());
						return setTask(tmnlAssetNo, (short) 12, taskRelation, termTaskInfo);
					}
					return null;
				}
				short point = ((RealDataItem) rdItems.get(i)).getPoint();
				codes = ((RealDataItem) rdItems.get(i)).getCodes();
				List<Short> fnList = getFnsByCode(protocolCode, typeBuffer, codes);
				if ((fnList == null) || (fnList.size() <= 0))
					break;
				int size1 = fnList.size();
				for (int j = 0; j < size1; j++) {
					short fn = ((Short) fnList.get(j)).shortValue();
					setParamItem(point, fn, codes, taskInfo);
				}
				flagSuccess = true;
				i++;
			}
			// Reached only through the break above; codes still holds the failing item's list,
			// which is logged before the error is returned.
			StringBuilder sb = new StringBuilder();
			log.error("终端:[{}] 规约:[{}] 数据类型:[{}] 编码:[{}]", new Object[] { tmnlAssetNo, protocolCode, typeBuffer, codes });
			if ((codes != null) && (!codes.isEmpty())) {
				for (Item tmpCode : codes) {
					sb.append(new StringBuilder("code:").append(tmpCode.getCode()).append("   value:")
							.append(tmpCode.getValue()).toString());
				}
			}
			log.error(sb.toString());
			taskRelation.setErrMsg("获取FN列表错误");
			return taskRelation;
		} catch (Exception e) {
			log.error("异常", e);
			taskRelation.setErrMsg("召唤实时数据出错");
			return taskRelation;
		}
	}

	/**
	 * Merges one Fn entry into taskInfo's pnFuncs, creating the map when absent, and always stores
	 * the result back so the new map is kept.
	 */
	private void setParamItem(short point, short fn, ArrayList<Item> items, TaskInfo taskInfo) throws Exception {
		try {
			Map<Short, Map<Short, List<Item>>> mPn = taskInfo.getPnFuncs();
			if (mPn == null) {
				Map<Short, List<Item>> mFn = new HashMap<>();
				mFn.put(new Short(fn), items);
				mPn = new HashMap<>();
				mPn.put(new Short(point), mFn);
			} else {
				Map<Short, List<Item>> mFnList = mPn.get(new Short(point));
				Map<Short, List<Item>> ret = null;
				try {
					ret = setFnList(mFnList, fn, items);
				} catch (Exception e) {
					throw new Exception(e.toString());
				}
				mPn.put(new Short(point), ret);
			}
			taskInfo.setPnFuncs(mPn);
		} catch (Exception e) {
			log.error("", e);
			// Any failure is logged and rethrown with a fixed message, so calling builders fall
			// into their own catch and set their own errMsg.
			throw new Exception("接口调用设置参数项错");
		}
	}

	/**
	 * Handles function codes 12 and 13 for one or more CallDataItems; each item names its own
	 * terminal and produces one TaskInfoItem per time slice in taskInfo's data item list.
	 */
	private TaskTermRelations callTmnlData(short funccode, TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo,
			TaskInfo taskInfo) {
		TaskTermRelations relation = new TaskTermRelations();
		relation.setTaskId(chTaskInfo.getKey());
		relation.setErrMsg(null);
		relation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		relation.setTmpTermTaskInfo(null);
		List<Object> callDataItems = chTaskInfo.getObjList();
		if ((callDataItems == null) || (callDataItems.size() <= 0)) {
			relation.setErrMsg("参数空");
			return relation;
		}
		Iterator<Object> iterator1 = callDataItems.iterator();

		while (iterator1.hasNext()) {
			CallDataItem callDataItem;
			Object callDataObj = iterator1.next();
			if ((callDataObj instanceof JSONObject)) {
				callDataItem = (CallDataItem) JSONObject.parseObject(callDataObj.toString(), CallDataItem.class);
			} else {
				callDataItem = (CallDataItem) callDataObj;
			}
			String tmnlAssetNo = callDataItem.getTmnlAssetNo();
			List<DataItem> dataItems = callDataItem.getDataItems();
			if ((tmnlAssetNo == null) || (dataItems == null) || (dataItems.size() <= 0)) {
				relation.setErrMsg("参数未定义(无调用数据)");
				return relation;
			}
			// The lookup result is used without a null check; protocolCode and the freeze cycle
			// come from the item's terminal, not the request's terminal.
			TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			String protocolCode = to.getProtocolCode();
			short freezeCyCleNum = 0;
			short pointNum = 0;
			String dataType = funccode == 13 ? "0D" : "0C";
			// posList marks, by index, the original items to drop: those with a bad range and
			// those replaced by one-day slices.
			int[] posList = new int[dataItems.size()];
			int pos = 0;
			List<DataItem> addItemList = new ArrayList<DataItem>();
			// split each time range into one-day items; replaced or invalid items are marked for removal
			for (DataItem dataItem : dataItems) {
				Date start = dataItem.getStartTime();
				Date end = dataItem.getEndTime();
				// A missing end makes the range zero length; the split loop then does not run, the
				// flag stays 0 and the item is kept unchanged.
				if (end == null) {
					end = start;
				}
				posList[pos] = 0;
				if ((start == null) || (end == null) || (start.getTime() > end.getTime())) {
					posList[pos] = 1;
				} else {
					LocalDateTime s = DateTimeUtil.Date2LocalDateTime(start);
					LocalDateTime e = DateTimeUtil.Date2LocalDateTime(end);
					// Example: day 1 00:00 to day 3 12:00 becomes day 1 00:00–day 2 00:00, day 2
					// 00:00–day 3 00:00 and day 3 00:00–day 3 12:00; the last slice is capped at
					// the end time.
					while (e.isAfter(s)) {
						DataItem item = new DataItem(dataItem);
						item.setStartTime(DateTimeUtil.LocalDateTime2Date(s));
						s = s.plusDays(1L);
						if (s.isAfter(e))
							s = e;
						item.setEndTime(DateTimeUtil.LocalDateTime2Date(s));
						addItemList.add(item);
						posList[pos] = 1;
					}
				}

				pos++;
			}

			// Removal runs from the highest index down so earlier indices stay valid while the
			// list shrinks; the slices are then appended at the end, changing item order in the
			// list.
			for (int i = posList.length - 1; i >= 0; i--) {
				if (posList[i] == 1)
					dataItems.remove(i);
			}
			for (DataItem i : addItemList) {
				dataItems.add(i);
			}
			List<TaskInfoItem> taskInfoList = new ArrayList<TaskInfoItem>();
			for (DataItem dataItem : dataItems) {
				Date start = dataItem.getStartTime();
				Date end = dataItem.getEndTime();
				Map<Short, List<Item>> pnFnListMap = dataItem.getPnFnListMap();
				// Every remaining data item must carry a point → code-list map; one empty map
				// fails the whole request.
				if ((pnFnListMap == null) || (pnFnListMap.size() <= 0)) {
					relation.setErrMsg("测量点,功能码定义错误");
					return relation;
				}
				TaskInfoItem taskInfoItem = new TaskInfoItem();
				taskInfoItem.setStartTime(start);
				taskInfoItem.setEndTime(end);
				freezeCyCleNum = getFreezeCycleNum(to.getFreezeCyCleNum());
				pointNum = getPoint(start, end, freezeCyCleNum);
				taskInfoItem.setPointNum(pointNum);
				taskInfoItem.setInterval(freezeCyCleNum);

				Set<Map.Entry<Short, List<Item>>> pfListSet = pnFnListMap.entrySet();
				Iterator<Map.Entry<Short, List<Item>>> pfListIter = pfListSet.iterator();

				while (pfListIter.hasNext()) {
					Map.Entry<Short, List<Item>> pfEntry = pfListIter.next();
					short pn = pfEntry.getKey().shortValue();
					List<Item> itemList = pfEntry.getValue();
					List<Short> fnList = getFnsByCode(protocolCode, new StringBuffer(dataType), itemList);
					if ((fnList == null) || (fnList.size() <= 0)) {
						relation.setErrMsg("Fn列表错误");
						return relation;
					}
					for (Short s : fnList) {
						short fn = s.shortValue();
						// Fns are registered with null item lists into the slice's own map; if
						// that map is null, the map overload only logs and nothing is added.
						setParamItem(pn, fn, null, taskInfoItem.getPnFnListMap());
					}
				}
				taskInfoList.add(taskInfoItem);
			}
			// Interval and point count on taskInfo come from the last slice processed, while each
			// TaskInfoItem keeps its own values.
			taskInfo.setInteval(freezeCyCleNum);
			taskInfo.setPointNum(pointNum);
			taskInfo.setDataItems(taskInfoList);
			try {
				// setTask's result is not used, since it updates relation in place; its exceptions
				// become errMsg, and the loop goes on to the next CallDataItem, which rewrites the
				// same taskInfo and termTaskInfo.
				setTask(tmnlAssetNo, funccode, relation, termTaskInfo);
			} catch (Exception e) {
				log.error("", e);
				relation.setErrMsg(e.toString());
			}
		}
		return relation;
	}

	/**
	 * Convenience overload for non-local tasks.
	 */
	private TaskTermRelations setTask(String tmnlAssetNo, short funccode, TaskTermRelations relation,
			TermTaskInfoLocal info) throws Exception {
		return setTask(tmnlAssetNo, funccode, false, relation, info);
	}

	/**
	 * Final validation and hand-off shared by all builders: it checks the archive, collection mode
	 * and online record, finds the gateway, then fills info and sets tmpTermTaskInfo as the
	 * success marker.
	 */
	private TaskTermRelations setTask(String tmnlAssetNo, short funccode, boolean isLocal, TaskTermRelations relation,
			TermTaskInfoLocal info) throws Exception {
		try {
			TerminalObject to = (TerminalObject) ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
			if (to == null) {
				log.error("终端资产号:[{}]的终端档案为空", tmnlAssetNo);
				relation.setErrMsg("终端为空,");
				return relation;
			}
			String collMode = to.getCollMode();
			if (collMode == null) {
				log.error("终端资产号:[{}]的任务通讯类型为空", tmnlAssetNo);
				relation.setErrMsg("通讯类型为空");
				return relation;
			}
			String protocolCode = to.getProtocolCode();
			// In dummy mode the online record is refreshed first, and a failed refresh ends the
			// task.
			if (ShareGlobalObj.getInstance().isDummy()) {
				try {
					ShareGlobalObj.getInstance().queryRealTime(tmnlAssetNo);
				} catch (Exception e) {
					log.error("终端资产号:[{}]的获取在线记录失败(伪前置)", tmnlAssetNo);
					relation.setErrMsg("获取在线记录失败");
					return relation;
				}
			}
			ATmnlRealTime tstatus = (ATmnlRealTime) ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
			// Missing online record: the terminal's archive group is reloaded by address and
			// EDataMpLoad.run() is called directly, on this thread, so its work is finished before
			// the lookup below is repeated.
			if (tstatus == null) {
				RTmnlRun run = GlobalResource.getInstance().loadRTmnlRunFromAddr(to.getSrcTerminalAddr());
				if (run != null) {
					StringBuffer sb = new StringBuffer();
					if (GlobalResource.getInstance().loadTerminalObjGroup(run, sb)) {
						TerminalObject tmpTo = ShareGlobalObj.getInstance().getTerminalPara(sb.toString());
						EDataMpLoad load = new EDataMpLoad(tmpTo);
						load.run();
						log.debug("终端地址:[{}]档案更新完毕", to.getSrcTerminalAddr());
					} else {
						log.error("终端地址:[{}]重新加载终端档案失败", to.getSrcTerminalAddr());
					}
				}
			}
			tstatus = (ATmnlRealTime) ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
			if (tstatus == null) {
				log.error("终端资产号:[{}]的在线记录仍然为空", tmnlAssetNo);
				relation.setErrMsg("在线记录仍然为空");
				return relation;
			}
			if (!tstatus.getIsOnline()) {
				// An offline terminal's record is flagged as changed before the task is refused.
				tstatus.setChged(true);
				log.error("终端资产号:[{}]未上线", tmnlAssetNo);
				relation.setErrMsg("终端未上线");
				return relation;
			}
			// fall back to the gateway recorded at login
			if ((tstatus.getGateIp() == null) || (tstatus.getGatePort() == null)) {
				// Redis key is "TmnlInfo+" followed by the upper-cased full terminal address; its
				// LOGIN_INFO field holds a HeartBeatModel JSON with the gateway IP and port.
				String keyName = new StringBuilder("TmnlInfo+")
						.append(to.getTerminalAllAddr().toUpperCase()).toString();
				String loginInfo = RedisClient.getInfoFromMap(keyName, "LOGIN_INFO");
				if ((loginInfo != null) && (!loginInfo.isEmpty())) {
					HeartBeatModel model = (HeartBeatModel) JSONObject.parseObject(loginInfo, HeartBeatModel.class);
					tstatus.setGateIp(model.getGateIp());
					tstatus.setGatePort(Short.valueOf((short) model.getGatePort()));
				}
			}
			// Task identity, type (5 when local, 4 otherwise), address, protocol and collection
			// mode are written into info before the gateway checks, so a gateway failure leaves
			// info partly filled.
			info.setTaskId(relation.getTaskId());
			if (isLocal) {
				info.setTaskType((short) 5);
			} else {
				info.setTaskType((short) 4);
			}
			info.setTmnlAssetNo(tmnlAssetNo);
			info.setTerminalAddr(to.getSrcTerminalAddr());
			info.setProtocol(protocolCode);
			info.setTaskStartTimeForApp(new Date());
			info.setCollMode(collMode);
			if (tstatus.getGateIp() == null) {
				log.error("终端资产号:[{}]是服务端模式,但网关IP为空", tmnlAssetNo);
				relation.setErrMsg("服务端模式,网关地址为空");
				return relation;
			}
			if ((tstatus.getGatePort() == null) || (tstatus.getGatePort().shortValue() <= 0)) {
				log.error("终端资产号:[{}]是服务端模式,但网关端口为空", tmnlAssetNo);
				relation.setErrMsg("服务端模式,网关端口为空");
				return relation;
			}
			info.setGateIp(tstatus.getGateIp());
			info.setGatePort(tstatus.getGatePort());
			info.setFuncCode(funccode);
			// A non-null tmpTermTaskInfo together with a null errMsg marks success; every builder
			// clears it first.
			TermTaskInfo tmpTermTaskInfo = new TermTaskInfo();

			relation.setTmpTermTaskInfo(tmpTermTaskInfo);
			return relation;
		} catch (Exception e) {
			// Exceptions here are only logged, so the relation returns with neither an error
			// message nor the success marker.
			log.error("", e);
		}
		return relation;
	}

	/**
	 * Puts fn → items into the map and returns it; a null or empty map is replaced by a new one,
	 * so callers must store the returned map; an existing Fn has its item list replaced.
	 */
	private Map<Short, List<Item>> setFnList(Map<Short, List<Item>> mFn, short fn, List<Item> items) throws Exception {
		try {
			if (mFn == null || mFn.size() <= 0) {
				mFn = new HashMap<>();
				mFn.put(new Short(fn), items);
				return mFn;
			}
			List<Item> tmpmFn = mFn.get(new Short(fn));
			if (tmpmFn == null) {
				mFn.put(new Short(fn), items);
				return mFn;
			}
			mFn.put(new Short(fn), items);
			return mFn;
		} catch (Exception e) {
			log.error("", e);
			throw new Exception("接口调用设置FN出错");
		}
	}

	/**
	 * Variant that writes into a caller-owned point map; it cannot create the outer map, and any
	 * failure is logged and swallowed instead of thrown.
	 */
	private void setParamItem(short point, short fn, ArrayList<Item> items,
			Map<Short, Map<Short, List<Item>>> mPn) {
		try {
			if (mPn == null) {
				throw new Exception("参数为空");
			}
			Map<Short, List<Item>> mFnList = mPn.get(new Short(point));
			Map<Short, List<Item>> ret = setFnList(mFnList, fn, items);
			mPn.put(new Short(point), ret);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Seconds and nanoseconds are zeroed on both ends, then the millisecond difference is divided
	 * by the interval in milliseconds. Example: 10:00:30 to 11:00:59 with interval 900 gives
	 * 3600000 / 900000 = 4, and partial intervals are dropped by integer division.
	 */
	public short getPoint(Date startTime, Date endTime, int interval) {
		LocalDateTime startCalTime = DateTimeUtil.Date2LocalDateTime(startTime);
		startCalTime = startCalTime.withNano(0);
		startCalTime = startCalTime.withSecond(0);
		LocalDateTime endCalTime = DateTimeUtil.Date2LocalDateTime(endTime);
		endCalTime = endCalTime.withNano(0);
		endCalTime = endCalTime.withSecond(0);

		short pointNum = (short) ((DateTimeUtil.LocalDateTime2Date(endCalTime).getTime()
				- DateTimeUtil.LocalDateTime2Date(startCalTime).getTime()) / (interval*1000));
		return pointNum;
	}

	/**
	 * Same computation as getPoint: minute-truncated difference divided by interval seconds.
	 */
	public short getTaskPoint(Date startTime, Date endTime, int interval) {
		LocalDateTime startCalTime = DateTimeUtil.Date2LocalDateTime(startTime);
		startCalTime = startCalTime.withNano(0);
		startCalTime = startCalTime.withSecond(0);
		LocalDateTime endCalTime = DateTimeUtil.Date2LocalDateTime(endTime);
		endCalTime = endCalTime.withNano(0);
		endCalTime = endCalTime.withSecond(0);

		short pointNum = (short) ((DateTimeUtil.LocalDateTime2Date(endCalTime).getTime()
				- DateTimeUtil.LocalDateTime2Date(startCalTime).getTime()) / (interval*1000));
		return pointNum;
	}

	// maps points per day to the interval in seconds
	private short getFreezeCycleNum(int freezeCyCleNum) {
		// Every switch branch assigns r, so this starting value is always overwritten.
		short r = 3600;
		switch (freezeCyCleNum) {
		case 24:
			r = 3600;
			break;
		case 48:
			r = 1800;
			break;
		case 96:
			r = 900;
			break;
		case 288:
			r = 300;
			break;
		case 1440:
			r = 60;
			break;
		// Any count not listed, such as 0 or 144, falls back to a 900-second interval.
		default:
			r = 900;
		}
		return r;
	}

	/**
	 * Looks up the protocol-data map with the key "<clearCode>:<protocolCode><dataType>", e.g.
	 * code "A", protocol "P" and type "0C" give "A:P0C"; null is returned when the code is null or
	 * the key is absent.
	 */
	private String getFnString(String protocolCode, String dataType, String clearCode) throws Exception {
		try {
			if (clearCode == null) {
				log.error("没有找到透明编码:[{}]", clearCode);
				return null;
			}
			String head = protocolCode.concat(dataType);
			String fnString = (String) ShareGlobalObj.getInstance().getProtoDataMap()
					.get(new StringBuilder(String.valueOf(clearCode)).append(":").append(head).toString());
			return fnString;
		} catch (Exception e) {
			throw new Exception(new StringBuilder("获取Fn出错,").append(e.toString()).toString());
		}
	}

	/**
	 * Resolves each code to an Fn number; codes with no mapping are skipped, so the result may be
	 * an empty list, which every caller treats like null.
	 */
	private List<Short> getFnsByCode(String protocolCode, StringBuffer dataType, List<Item> codes) {
		try {
			if ((codes == null) || (codes.size() <= 0))
				return null;
			int size = codes.size();
			List<Short> fnList = new ArrayList<Short>();
			for (int i = 0; i < size; i++) {
				String code = ((Item) codes.get(i)).getCode();
				String protocolNo = getFnString(protocolCode, dataType.toString(), code);
				if (protocolNo != null) {
					// The mapped string's first three characters are dropped and the rest is read
					// as hexadecimal, e.g. a tail of "1F" gives Fn 31.
					String fnString = protocolNo.substring(3);
					Short fn = new Short(Short.parseShort(fnString, 16));
					fnList.add(fn);
				}
			}
			return fnList;
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}

	/**
	 * Handles every function code for protocol "24" terminals by decoding each entry according to
	 * the request's function code and merging it into pnFuncs, then calling setTask with the
	 * mapped code and the local flag.
	 */
	private TaskTermRelations transferParam(TermTaskInfo chTaskInfo, TermTaskInfoLocal termTaskInfo, TaskInfo taskInfo,
			TerminalObject to) {
		TaskTermRelations taskRelation = new TaskTermRelations();
		taskRelation.setErrMsg(null);
		taskRelation.setTaskId(chTaskInfo.getKey());
		taskRelation.setTmpTermTaskInfo(null);
		taskRelation.setTmnlAssetNo(chTaskInfo.getTmnlAssetNo());
		List<Object> objList = chTaskInfo.getObjList();
		if ((objList == null) || (objList.isEmpty())) {
			taskRelation.setErrMsg("召测数据类型未定义");
			return taskRelation;
		}
		String tmnlAssetNo = chTaskInfo.getTmnlAssetNo();
		try {
			// Starts as the request's code; the event, real-time and 209 branches overwrite it,
			// and all other codes keep their value.
			short funccode = ((TermTaskInfo) chTaskInfo).getFuncCode();
			for (int i = 0; i < objList.size(); i++) {
				List<Item> items = null;
				short point = 0;
				short fn = 0;
				switch (((TermTaskInfo) chTaskInfo).getFuncCode()) {
				case 14: {
					funccode = 14;
					EventItem eventItem;
					if ((objList.get(i) instanceof JSONObject)) {
						eventItem = (EventItem) JSONObject.parseObject(objList.get(i).toString(), EventItem.class);
					} else {
						eventItem = (EventItem) objList.get(i);
					}
					fn = eventItem.getFn();
					items = eventItem.getCode();
					point = eventItem.getPoint();
					Date startTime = eventItem.getStartTime();
					Date endTime = eventItem.getEndTime();
					taskInfo.setStartTime(startTime);
					short interval = getFreezeCycleNum(to.getFreezeCyCleNum());
					// Only a null start is checked before computing the point count, so the end
					// time must be present whenever a start is given.
					if (taskInfo.getStartTime() != null) {
						short pointNum = getPoint(startTime, endTime, interval);
						taskInfo.setPointNum(pointNum);
					}
					taskInfo.setInteval(interval);
					break;
				}
				case 193: {
					// Real-time items carry no Fn, so fn stays 0 and several items at the same
					// point replace each other under key 0.
					funccode = 12;
					RealDataItem realDataItem;
					if ((objList.get(i) instanceof JSONObject)) {
						realDataItem = (RealDataItem) JSONObject.parseObject(objList.get(i).toString(),
								RealDataItem.class);
					} else {
						realDataItem = (RealDataItem) objList.get(i);
					}
					items = realDataItem.getCodes();
					point = realDataItem.getPoint();
					break;
				}
				case 209:
				case 20482:
				case 20483:
				case 20485: {
					if (((TermTaskInfo) chTaskInfo).getFuncCode().shortValue() == 209)
						funccode = 13;
					HisDataItem hisDataItem;
					if ((objList.get(i) instanceof JSONObject)) {
						hisDataItem = (HisDataItem) JSONObject.parseObject(objList.get(i).toString(), HisDataItem.class);
					} else {
						hisDataItem = (HisDataItem) objList.get(i);
					}
					// Historical codes are converted through the DL/T 698 object table before
					// being stored; fn stays 0 here as well.
					items = Dl698ObjectGlobal.getInstance().convertCodes(hisDataItem.getCodes());
					point = hisDataItem.getPoint();
					Date startTime = hisDataItem.getStartTime();
					Date endTime = hisDataItem.getEndTime();
					if ((startTime != null) && (endTime != null)) {
						taskInfo.setStartTime(startTime);
						short interval = getFreezeCycleNum(to.getFreezeCyCleNum());
						short pointNum = getPoint(startTime, endTime, interval);
						taskInfo.setPointNum(pointNum);
						taskInfo.setInteval(interval);
						break;
					}
					// items without a complete time range are skipped
					continue;
				}
				default: {
					ParamItem paramItem;
					if ((objList.get(i) instanceof JSONObject)) {
						paramItem = (ParamItem) JSONObject.parseObject(objList.get(i).toString(), ParamItem.class);
					} else {
						paramItem = (ParamItem) objList.get(i);
					}
					fn = paramItem.getFn();
					items = paramItem.getItems();
					point = paramItem.getPoint();
					break;
				}
				}
				// Same merge as in qstParamData: create the map on first use, otherwise setFnList
				// replaces the items for an existing point and Fn.
				Map<Short, Map<Short, List<Item>>> mPn = taskInfo.getPnFuncs();

				if (mPn == null) {
					Map<Short, List<Item>> mFn = new HashMap<>();
					mFn.put(new Short(fn), items);
					if (mPn == null)
						mPn = new HashMap<>();
					mPn.put(new Short(point), mFn);
				} else {
					Map<Short, List<Item>> mFnList = mPn.get(new Short(point));
					Map<Short, List<Item>> newFnList = setFnList(mFnList, fn, items);
					mPn.put(new Short(point), newFnList);
				}
				taskInfo.setPnFuncs(mPn);
			}
			taskInfo.setMeterInfos(((TermTaskInfo) chTaskInfo).getMeterInfos());
			// Meter info is copied only after all items are merged, so the logged task info shows
			// the complete state sent to setTask.
			log.info("终端:[{}]的任务信息[{}]", tmnlAssetNo, taskInfo.toString());
			return setTask(tmnlAssetNo, funccode, chTaskInfo.isLocal(), taskRelation, termTaskInfo);
		} catch (Exception e) {
			log.error("异常:", e);
			taskRelation.setErrMsg("召唤数据出错");
			return taskRelation;
		}
	}

}
