/*
 * Turns a terminal list and a list of data items into one local TermTaskInfo per terminal, each
 * wrapped in a TaskTermRelations that carries the same task number and asset number. One shared
 * instance owns the counter, so numbers stay unique across calls within a process.
 */
package com.evmeren.fe.commdefine.task;

import com.evmeren.fe.commdefine.param.TaskTermRelations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补招任务生成: 每个终端一个 TermTaskInfo(本地任务, 数据项放入 objList), 由 TaskHandle 投递到补招任务主题,
 * 前置机再按功能码转换(ImageFrontTask: 209 历史数据, 193 实时数据).
 * 任务号以3开头(同 AutoTaskJob 的补招任务), 序号从启动时刻的毫秒数起, 补招工具重启后不与前次重复.
 */
public class FuncAggregationImpl implements IFuncAggregation {
	private static final Logger log = LoggerFactory.getLogger(FuncAggregationImpl.class);
	private static final FuncAggregationImpl instance = new FuncAggregationImpl();
	/**
	 * AtomicLong lets several threads draw numbers at once without repeats.
	 */
	private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

	public static IFuncAggregation getSharedInstance() {
		return instance;
	}

	@Override
	public List<TaskTermRelations> callHisData(List<String> tmnlAssetNos, List<HisDataItem> hisDataItems) {
		return makeTasks(tmnlAssetNos, (short) 209, hisDataItems);
	}

	@Override
	public List<TaskTermRelations> callRealData(List<String> tmnlAssetNos, List<RealDataItem> realDataItems) {
		return makeTasks(tmnlAssetNos, (short) 193, realDataItems);
	}

	/**
	 * An empty terminal list yields an empty result; a null items list throws NullPointerException
	 * when it is copied.
	 */
	private List<TaskTermRelations> makeTasks(List<String> tmnlAssetNos, short funcCode, List<?> items) {
		List<TaskTermRelations> relations = new ArrayList<>();
		for (String tmnlAssetNo : tmnlAssetNos) {
			TermTaskInfo task = new TermTaskInfo();
			// E.g. a counter of 1700000000000 gives key 31700000000000.
			task.setKey(Long.parseLong("3" + seq.getAndIncrement()));
			task.setTmnlAssetNo(tmnlAssetNo);
			task.setFuncCode(funcCode);
			task.setLocal(true);
			// Each task gets its own list, but the item objects themselves are shared by all
			// terminals' tasks.
			task.setObjList(new ArrayList<Object>(items));
			TaskTermRelations relation = new TaskTermRelations();
			relation.setTaskId(task.getKey());
			relation.setTmnlAssetNo(tmnlAssetNo);
			relation.setTmpTermTaskInfo(task);
			relations.add(relation);
			log.debug("终端[{}]生成补招任务[{}],功能码[{}],数据项[{}]个", tmnlAssetNo, task.getKey(), funcCode, items.size());
		}
		return relations;
	}
}
