package com.evmeren.fe.commdefine.task;

import com.evmeren.fe.commdefine.param.TaskTermRelations;

import java.util.List;

/** 召测请求(终端资产号列表 + 数据项)转为各终端的任务 */
public interface IFuncAggregation {
	/** 召测历史数据(功能码209) */
	List<TaskTermRelations> callHisData(List<String> tmnlAssetNos, List<HisDataItem> hisDataItems);

	/** 召测实时数据(功能码193) */
	List<TaskTermRelations> callRealData(List<String> tmnlAssetNos, List<RealDataItem> realDataItems);
}
