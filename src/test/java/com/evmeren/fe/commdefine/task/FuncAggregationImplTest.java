package com.evmeren.fe.commdefine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplateDataId;
import com.evmeren.fe.commdefine.param.TaskTermRelations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 补招模板转任务, 按 PursueTaskMain.callHisData/callRealData 的调用方式(PursueTaskMain 尚未进入构建,
 * 经接口调用): 模板数据项 + 测量点 -> 每个终端一个本地任务, 经补招主题(JSON)到达前置机后仍解析出原数据项
 */
class FuncAggregationImplTest {
	private final IFuncAggregation func = FuncAggregationImpl.getSharedInstance();

	@Test
	void templateItemsBecomeOneHistoryTaskPerTerminal() {
		ArrayList<Item> codeItems = new ArrayList<>();
		for (String protocolNo : new String[] { "11365F", "1131FF" }) {
			TTaskTemplateDataId data = new TTaskTemplateDataId();
			data.setProtocolNo(protocolNo);
			codeItems.add(new Item(data.getProtocolNo(), ""));
		}
		Date start = new Date(1717171200000L);
		Date end = new Date(1717257600000L);
		List<HisDataItem> hisDataItems = new ArrayList<>();
		for (short pn : new short[] { 1, 2 }) {
			HisDataItem item = new HisDataItem();
			item.setStartTime(start);
			item.setEndTime(end);
			item.setCodes(codeItems);
			item.setPoint(pn);
			hisDataItems.add(item);
		}

		List<TaskTermRelations> relations = func.callHisData(List.of("3220000123", "3220000456"), hisDataItems);

		assertEquals(2, relations.size());
		assertNotEquals(relations.get(0).getTaskId(), relations.get(1).getTaskId());
		TaskTermRelations relation = relations.get(1);
		TermTaskInfo task = relation.getTmpTermTaskInfo();
		assertEquals(null, relation.getErrMsg());
		assertEquals("3220000456", relation.getTmnlAssetNo());
		assertEquals(relation.getTaskId(), task.getKey());
		assertTrue(String.valueOf(task.getKey()).startsWith("3"));
		assertEquals(209, task.getFuncCode().shortValue());
		assertTrue(task.isLocal());
		// TaskHandle 以 JSON 发到补招主题, TaskListenPursue 收到后 ImageFrontTask.callHisData 按 HisDataItem 解析
		TermTaskInfo received = JSON.parseObject(JSON.toJSONString(task), TermTaskInfo.class);
		assertEquals("3220000456", received.getTmnlAssetNo());
		assertTrue(received.isLocal());
		assertEquals(2, received.getObjList().size());
		HisDataItem item = JSONObject.parseObject(received.getObjList().get(1).toString(), HisDataItem.class);
		assertEquals(2, item.getPoint());
		assertEquals(start, item.getStartTime());
		assertEquals(end, item.getEndTime());
		assertEquals("1131FF", item.getCodes().get(1).getCode());
	}

	@Test
	void realDataCallIsFunctionCode193() {
		RealDataItem item = new RealDataItem();
		item.setPoint((short) 1);
		item.setCodes(new ArrayList<>(List.of(new Item("11010F", ""))));
		TermTaskInfo task = func.callRealData(List.of("3220000123"), List.of(item)).get(0).getTmpTermTaskInfo();
		assertEquals(193, task.getFuncCode().shortValue());
		assertEquals(List.of(item), task.getObjList());
	}
}
