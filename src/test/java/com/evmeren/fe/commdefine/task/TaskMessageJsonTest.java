package com.evmeren.fe.commdefine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.msg.AbstractMsgListen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 任务主题上的 TermTaskInfo 与应答主题上的 Response 的 JSON 形式 */
class TaskMessageJsonTest {

	@Test
	void realTimeReadTaskParsesIntoTheItemsTheListenersUse() {
		// 主站下发: 召测终端测量点1的两个实时数据项
		String msg = "{\"key\":20240601,\"tmnlAssetNo\":\"3220000123\",\"funcCode\":193,"
				+ "\"objList\":[{\"point\":1,\"codes\":[{\"code\":\"11010F\",\"value\":\"\"},{\"code\":\"11020F\",\"value\":\"\"}]}]}";
		// MsgConsumer 按监听器的消息类型解析
		AbstractMsgListen<TermTaskInfo> listener = new AbstractMsgListen<TermTaskInfo>() {
			@Override
			public void MsgHandler(TermTaskInfo msg) {
			}
		};
		TermTaskInfo task = JSON.parseObject(msg, listener.getMsgType());

		assertEquals(20240601L, task.getKey());
		assertEquals("3220000123", task.getTmnlAssetNo());
		assertEquals(193, task.getFuncCode().shortValue());
		// ImageFrontTask.callRealData: JSONObject 元素按 RealDataItem 解析
		Object obj = task.getObjList().get(0);
		assertInstanceOf(JSONObject.class, obj);
		RealDataItem item = JSONObject.parseObject(obj.toString(), RealDataItem.class);
		assertEquals(1, item.getPoint());
		assertEquals(2, item.getCodes().size());
		assertEquals("11010F", item.getCodes().get(0).getCode());
		assertEquals("11020F", item.getCodes().get(1).getCode());
	}

	@Test
	void responseSerialisesWithItemsAndData() {
		Response resp = new Response();
		resp.setTaskId(202406011L);
		resp.setTerminalAddr("41010001");
		resp.setTmnlAssetNo("3220000123");
		resp.setFuncCode((short) 12);
		resp.setErrorCode(ErrorCode.OK);
		resp.setTaskStatus((short) 3);
		for (String code : new String[] { "11010F", "11020F" }) {
			ResponseItem item = new ResponseItem();
			item.setPn((short) 1);
			item.setCode(code);
			item.setValue("220.1");
			item.setErrorCode((short) ErrorCode.OK.getId());
			resp.getResponseItems().add(item);
		}
		DbData db = new DbData();
		db.setTmnlAssetNo("3220000123");
		db.setTime(new Date(1717214400000L));
		db.setDataCodes(new ArrayList<>(List.of(new DataCode("11010F", 220.1, "A相电压"))));
		resp.setDbDatas(List.of(db));

		JSONObject json = JSON.parseObject(JSON.toJSONString(resp));
		assertEquals("OK", json.getString("errorCode"));
		assertEquals(1, json.getIntValue("errorCodeId"));
		assertEquals(false, json.getBoolean("continue"));
		JSONArray items = json.getJSONArray("responseItems");
		assertEquals(2, items.size());
		assertEquals("11020F", items.getJSONObject(1).getString("code"));
		assertEquals(1, items.getJSONObject(1).getIntValue("errorCode"));
		assertEquals(220.1, json.getJSONArray("dbDatas").getJSONObject(0).getJSONArray("dataCodes").getJSONObject(0).getDoubleValue("value"));
		// 非JSON类型的数据主题: DbData.toJSONString 写可读的时间
		String dbJson = db.toJSONString();
		assertTrue(dbJson.contains("\"time\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(db.getTime()) + "\""), dbJson);
	}
}
