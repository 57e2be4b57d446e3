package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.codes;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.item;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.global.ShareGlobalObj;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the started front: parameters set and queried (values coded by B_COMM_PROTOCOL_ITEM), reset,
 * cascade, configuration, task data and control; a denial (AFN 00 F2) and a terminal that never answers.
 */
class GdwParamJobsTest {
	/**
	 * A single terminal, logged in once, serves every test in this class, so each test must
	 * consume its own downlinks and Response.
	 */
	private static GdwTerminal t;

	@BeforeAll
	static void site() throws Exception {
		GdwSite.start();
		t = GdwTerminal.login();
	}

	/** Answers the last downlink with AFN 00 F1 (全部确认) and returns the Response */
	private static JSONObject confirm(long key) throws Exception {
		// Must follow a down() or downPastAuth(), because the answer repeats the PSEQ of the last
		// downlink; "00000100" is p0 F1.
		t.answer("00", "00000100");
		return t.response(key, 10);
	}

	/**
	 * Gives the value of the first item with the code, or null when no item has it.
	 */
	private static String value(JSONArray items, String code) {
		for (Object i : items) {
			if (code.equals(((JSONObject) i).getString("code"))) {
				return ((JSONObject) i).getString("value");
			}
		}
		return null;
	}

	@Test
	void parametersAreSetWithTheirDictionaryFormats() throws Exception {
		// F1 终端上行通信口通信参数: RTS 10, 延时 5 min, 超时 30 s 重发 3 次 (3<<12|30), 确认标志 01, 心跳 15 min
		long key = t.task(4, param(0, 1, item("60401001", "10"), item("60401002", "5"), item("60401003", "12318"), item("60401004", "1"), item("60401005", "15")));
		// 12318 = 3<<12|30 = 0x301E, sent low byte first as 1E30; the other values are single BIN
		// bytes (10 → 0A, 15 → 0F). downPastAuth is used because AFN 04 may be preceded by the
		// authentication query.
		assertTrue(t.downPastAuth().startsWith("04"));
		// 数据单元 p0 F1 0A 05 1E30 01 0F, 消息认证码 PW 16 字节, 时间标签
		assertTrue(t.lastUnits().startsWith("00000100" + "0A051E30010F" + "00".repeat(16)), t.lastUnits());
		assertEquals("AckAnswer", confirm(key).getString("errorCode"));
	}

	@Test
	void parametersAreQueriedWithAfn0aUnderTheSetCodes() throws Exception {
		long key = t.task(10, param(0, 1));
		assertEquals("0A", t.down().substring(0, 2));
		assertEquals("00000100", t.lastUnits());
		// The answer carries the same bytes the set test sends, so each field must decode back
		// under the code it was set with.
		t.answer("0A", "00000100" + "0A051E30010F");
		JSONArray items = t.response(key, 10).getJSONArray("responseItems");
		assertEquals("10", value(items, "60401001"));
		assertEquals("12318", value(items, "60401003"));
		assertEquals("15", value(items, "60401005"));
	}

	@Test
	void queryConditionsAreCodedByTheDictionary() throws Exception {
		// F10 终端电能表配置: 本次查询数量 1, 装置序号 1 (各 BIN 2 字节)
		long key = t.task(10, param(0, 10, item("6040A001", "1"), item("6040A002", "1")));
		t.down();
		// Each condition is 2 BIN bytes sent low byte first, so 1 becomes 0100.
		assertEquals("00000201" + "0100" + "0100", t.lastUnits());
		t.answer("0A", "00000201" + "0100" + "0100" + "0100" + "0102" + "0100000000000000" + "0000000000000000" + "04" + "00" + "000000000000" + "00");
		assertEquals("OK", t.response(key, 10).getString("errorCode"));
	}

	@Test
	void terminalConfigurationIsReadWithAfn09() throws Exception {
		long key = t.task(9, param(0, 1));
		assertEquals("09", t.down().substring(0, 2));
		// F1 终端版本信息: 厂商 EVMR, 设备编号, 软件版本 V1.0, 发布日期 10-12-26, 容量信息码, 协议版本 V2.0, 硬件版本 V3.0, 发布日期 01-12-26
		t.answer("09", "00000100" + "45564D52" + "3030303030303031" + "56312E30" + "101226" + "3030303030303030303030" + "56322E30" + "56332E30" + "011226");
		JSONArray items = t.response(key, 10).getJSONArray("responseItems");
		assertEquals("EVMR", value(items, "60901001"));
		assertEquals("V1.0", value(items, "60901003"));
		// The date arrives as 10 12 26, low byte first, and is stored year first as 261210.
		assertEquals("261210", value(items, "60901004"));
	}

	@Test
	void resetIsSentWithAfn01AndConfirmed() throws Exception {
		long key = t.task(1, param(0, 2));
		assertTrue(t.downPastAuth().startsWith("01"));
		// F2 数据区初始化, PW 16 字节
		assertTrue(t.lastUnits().startsWith("00000200" + "00".repeat(16)), t.lastUnits());
		assertEquals("AckAnswer", confirm(key).getString("errorCode"));
	}

	@Test
	void cascadedTerminalsAreAskedWithAfn08() throws Exception {
		long key = t.task(8, param(0, 1));
		assertEquals("08", t.down().substring(0, 2));
		assertEquals("00000100", t.lastUnits());
		assertEquals("AckAnswer", confirm(key).getString("errorCode"));
	}

	@Test
	void taskDataIsRequestedWithAfn0bAndAnsweredAsClassTwoData() throws Exception {
		// F2 请求定时上报2类数据任务 1, 数据时间 10:00 2026-12-10 (A.15)
		long key = t.task(11, param(1, 2, item("60B02001", "2026-12-10 10:00")));
		assertEquals("0B", t.down().substring(0, 2));
		// Units are p1 F2, then the data time as minute, hour, day, month, year: 10:00 2026-12-10
		// → 00 10 10 12 26.
		assertEquals("01010200" + "0010101226", t.lastUnits());
		t.answer("0D", "01010114" + "091226" + "1000091226" + "04" + "8967452301" + "0000000001" + "0000000000".repeat(3));
		JSONObject r = t.response(key, 10);
		// This assertion expects the bytes 89 67 45 23 01, read low byte first, to come out as
		// 12345.6789.
		assertEquals(12345.6789, ((Number) codes(r.getJSONArray("dbDatas").getJSONObject(0)).get("60D0A1001")).doubleValue());
	}

	@Test
	void controlIsSentWithAfn05AndConfirmed() throws Exception {
		// F25 终端保电投入, 保电持续时间 2 (0.5 h)
		long key = t.task(5, param(0, 25, item("60519001", "2")));
		assertTrue(t.downPastAuth().startsWith("05"));
		// For F25 DT1 = 1 << (24 % 8) = 01 and DT2 = 24 / 8 = 03; then 02 is the duration,
		// followed by the 16-byte PW.
		assertTrue(t.lastUnits().startsWith("00000103" + "02" + "00".repeat(16)), t.lastUnits());
		assertEquals("AckAnswer", confirm(key).getString("errorCode"));
	}

	@Test
	void denialReachesTheResponse() throws Exception {
		long key = t.task(10, param(0, 3));
		t.down();
		// p0 F2 in AFN 00 is the denial; it must surface as NakAnswer with taskStatus 3.
		t.answer("00", "00000200");
		JSONObject r = t.response(key, 10);
		assertEquals("NakAnswer", r.getString("errorCode"));
		assertEquals(3, r.getIntValue("taskStatus"));
	}

	@Test
	void silentTerminalTimesOut() throws Exception {
		// 规约的超时时间 (fdb.xml timeout) 缩为 3 秒
		ShareGlobalObj.getInstance().getFrontProtocolPara("6").timeOut = 3000;
		try {
			long key = t.task(193, Map.of("point", 1, "codes", List.of(item("0C19FF", ""))));
			t.down();
			// Waits 30 s, well past the 3 s timeout, because nothing ever answers this downlink.
			JSONObject r = t.response(key, 30);
			assertEquals("TimeOut", r.getString("errorCode"));
			assertFalse(r.getBooleanValue("continue"));
		} finally {
			ShareGlobalObj.getInstance().getFrontProtocolPara("6").timeOut = 60_000;
		}
	}
}
