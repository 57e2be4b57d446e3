package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.codes;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Events and the link check through the started front: events read with AFN 0E, the terminal's own reports confirmed and stored. */
class GdwEventJobsTest {
	private static GdwTerminal t;

	@BeforeAll
	static void site() throws Exception {
		GdwSite.start();
		t = GdwTerminal.login();
	}

	@Test
	void importantEventsAreReadWithAfn0e() throws Exception {
		// EventItem: F1 重要事件, Pm 0 Pn 1
		long key = t.task(14, Map.of("point", 0, "fn", 1, "code", List.of(item("", "0"), item("", "1"))));
		t.down();
		assertTrue(t.lastUnits().startsWith("00000100" + "0001"), t.lastUnits());
		// EC1 1 EC2 0 Pm 0 Pn 1, ERC14 终端停/上电 (Le 10): 停电 10:30, 上电 10:35 (2026-12-10)
		t.answer("0E", "00000100" + "01000001" + "0E0A" + "3010101226" + "3510101226");
		JSONObject db = t.response(key, 10).getJSONArray("dbDatas").getJSONObject(0);
		assertEquals(2, db.getIntValue("dataType"));
		Map<String, Object> c = codes(db);
		assertEquals("2026-12-10 10:30:00", c.get("60E00E004"));
		assertEquals("2026-12-10 10:35:00", c.get("60E00E003"));
	}

	@Test
	void ownEventReportIsConfirmedAndStored() throws Exception {
		ShareGlobalObj.jdbcTemplate.update("DELETE FROM E_ERC12 WHERE TERMINAL_ID = ?", FrontSite.T376_ASSET);
		// 主动上报 (C4, SEQ 71: CON), ERC12 电能表时间超差: 10:30 2026-12-10, 测量点 1, 发生
		t.up(0xC4, "0E", 0x71, "00000100" + "01000001" + "0C07" + "3010101226" + "0180");
		// 确认 AFN 00 F1, SEQ 取上报帧的序号
		assertEquals("0061" + "00000100", t.down());
		JSONObject event = t.stored(KafkaParam.getInstance().getTmnlEventTopic(), "60E00C002", 10);
		assertEquals(2, event.getIntValue("dataType"));
		assertEquals("1", codes(event).get("60E00C002"));
		assertEquals(60001, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT METER_ID FROM E_ERC12 WHERE TERMINAL_ID = ? AND EVENT_TIME = TO_DATE('2026-12-10 10:30:00', 'YYYY-MM-DD HH24:MI:SS')",
				Long.class, FrontSite.T376_ASSET));
	}

	@Test
	void linkCheckIsAnsweredWithConfirmation() throws Exception {
		// 登录 (C9 链路测试, AFN 02 F1, SEQ 72)
		t.up(0xC9, "02", 0x72, "00000100");
		// AFN 00 F3 按数据单元确认: AFN 02, p0 F1, 结果 0
		assertEquals("0062" + "00000400" + "02" + "00000100" + "00", t.down());
	}
}
