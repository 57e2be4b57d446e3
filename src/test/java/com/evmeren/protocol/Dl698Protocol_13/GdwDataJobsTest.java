package com.evmeren.protocol.Dl698Protocol_13;

import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.codes;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.f645;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.item;
import static com.evmeren.protocol.Dl698Protocol_13.GdwTerminal.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.model.comm.ProtocolType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the started front: a task on the web task topic, the 376.1 request at the gateway stand-in, the terminal's answer laid
 * out by hand, the Response with its DbData on the response topic and the results in the data topic and the database.
 */
class GdwDataJobsTest {
	/** AFN 0C F25 data: 抄表时间 10:15 2026-12-10, P total/A/B/C 1.5 kW (A.9), Q 0, PF 100.0 % (A.5), U 220.1/220.2/220.3 V (A.7), I -1.234/0.2/0.3 A and zero sequence invalid (A.25), S 0 */
	static final String F25 = "1510101226" + "005001".repeat(4) + "000000".repeat(4) + "0010".repeat(4) + "012202220322" + "341280002000003000EEEEEE"
			+ "000000".repeat(4);
	private static GdwTerminal t;

	@BeforeAll
	static void site() throws Exception {
		GdwSite.start();
		t = GdwTerminal.login();
	}

	private static double value(Map<String, Object> codes, String code) {
		return ((Number) codes.get(code)).doubleValue();
	}

	@Test
	void realTimeDataIsReadWithAfn0cAndStored() throws Exception {
		long since = System.currentTimeMillis() / 1000 * 1000;
		long key = t.task(193, Map.of("point", 1, "codes", List.of(item("0C19FF", ""))));
		assertEquals("0C", t.down().substring(0, 2));
		assertEquals("01010103", t.lastUnits());
		t.answer("0C", "01010103" + F25);
		JSONObject r = t.response(key, 10);
		assertEquals(12, r.getIntValue("funcCode"));
		JSONObject db = r.getJSONArray("dbDatas").getJSONObject(0);
		assertEquals(60001, db.getLongValue("dataId"));
		Map<String, Object> c = codes(db);
		assertEquals(1.5, value(c, "60C019002"));
		assertEquals(100.0, value(c, "60C019010"));
		assertEquals(220.1, value(c, "60C019014"));
		assertEquals(-1.234, value(c, "60C019017"));
		assertEquals(220.2, value(codes(t.stored(KafkaParam.getInstance().getDataTopic(), "60C019015", 10)), "60C019015"));
		assertEquals("220.3", ShareGlobalObj.jdbcTemplate.queryForObject("SELECT MAX(DATA_VALUE) FROM E_MP_DATA WHERE TMNL_ASSET_NO = ? AND DATA_CODE = ? AND REC_TIME >= ?",
				String.class, FrontSite.T376_ASSET, "60C019016", new java.sql.Timestamp(since)));
		// the read time (抄表时间) as text
		assertEquals("2026-12-10 10:15:00", ShareGlobalObj.jdbcTemplate.queryForObject("SELECT MAX(DATA_VALUE) FROM E_MP_DATA WHERE TMNL_ASSET_NO = ? AND DATA_CODE = ? AND REC_TIME >= ?",
				String.class, FrontSite.T376_ASSET, "60C019001", new java.sql.Timestamp(since)));
	}

	@Test
	void protocol5TerminalReadsTariffEnergyThroughTheSamePlugin() throws Exception {
		GdwTerminal t5 = GdwTerminal.login(GdwSite.T5_ASSET, GdwSite.T5_ADDR, ProtocolType.Dl376_1_09);
		long key = t5.task(193, Map.of("point", 1, "codes", List.of(item("0C81FF", ""))));
		t5.down();
		assertEquals(ProtocolType.Dl376_1_09, t5.downType());
		assertEquals("01010110", t5.lastUnits());
		// F129: 抄表时间, 费率数 4, 总 12345.6789 kWh, 费率1 10000.0 kWh, 费率2~4 0 (A.14)
		t5.answer("0C", "01010110" + "1510101226" + "04" + "8967452301" + "0000000001" + "0000000000".repeat(3));
		Map<String, Object> c = codes(t5.response(key, 10).getJSONArray("dbDatas").getJSONObject(0));
		assertEquals(4, value(c, "50C081002"));
		assertEquals(12345.6789, value(c, "50C081003"));
		assertEquals(10000.0, value(c, "50C081004"));
	}

	@Test
	void dailyFrozenEnergyIsReadWithAfn0d() throws Exception {
		long key = t.task(209, Map.of("point", 1, "codes", List.of(item("1131FF", "")), "startTime", "2026-12-09 00:00:00", "endTime", "2026-12-10 00:00:00"));
		t.down();
		// p1 F161, Td_d 2026-12-09, then the time tag of the request
		assertTrue(t.lastUnits().startsWith("01010114" + "091226"), t.lastUnits());
		t.answer("0D", "01010114" + "091226" + "1000091226" + "04" + "8967452301" + "0000000001" + "0000000000".repeat(3));
		JSONObject db = t.response(key, 10).getJSONArray("dbDatas").getJSONObject(0);
		Map<String, Object> c = codes(db);
		assertEquals(12345.6789, value(c, "60D0A1001"));
		assertEquals(10000.0, value(c, "60D0A1002"));
		assertEquals(60001, db.getLongValue("dataId"));
	}

	@Test
	void f306TaskDataCarriesTheMeterAnswerWhichIsParsedAndStored() throws Exception {
		String meter = f645(GdwSite.METER, 0x91, "00000100" + "56341200");
		long key = t.task(125, param(1, 306, item("60D132001", "1"), item("60D132002", "2026-12-10 00:00:00"), item("60D132003", "2026-12-10 10:00:00")));
		t.down();
		// p1 F306: 任务号 1, 开始 00:00 2026-12-10, 结束 10:00
		assertTrue(t.lastUnits().startsWith("01010226" + "01" + "0000101226" + "0010101226"), t.lastUnits());
		// 任务号, 点数 1, 时间点 10:00, 上报标志, 报文长度(完成时刻+645帧), 完成时刻 10:05, 电表应答帧 (正向有功总 1234.56 kWh)
		// with the other table layout (usingYXTable 1) the stored rows carry the measuring point's organisation in ORG_NO
		ShareGlobalObj.jdbcTemplate.update("DELETE FROM E_METER_DATA WHERE TERMINAL_ID = ?", FrontSite.T376_ASSET);
		int layout = ShareGlobalObj.getInstance().getUsingYXTable();
		ShareGlobalObj.getInstance().setUsingYXTable(1);
		JSONObject r;
		try {
			t.answer("0D", "01010226" + "01" + "01" + "0010101226" + "00" + String.format("%02X", meter.length() / 2 + 5) + "0510101226" + meter);
			r = t.response(key, 10);
		} finally {
			ShareGlobalObj.getInstance().setUsingYXTable(layout);
		}
		boolean meterData = false;
		for (Object db : r.getJSONArray("dbDatas")) {
			Map<String, Object> c = codes((JSONObject) db);
			if (c.containsKey("00000100001")) {
				assertEquals(1234.56, value(c, "00000100001"));
				meterData = true;
			}
		}
		assertTrue(meterData, r.toJSONString());
		assertEquals(1234.56, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT MAX(DATA_VALUE) FROM E_METER_DATA WHERE TERMINAL_ID = ? AND DATA_CODE = ?"
				+ " AND ORG_NO = '33101'", Double.class, FrontSite.T376_ASSET, "00000100001"));
	}

	@Test
	void farmDrainageUsageRecordsAreReadWithAfn1eAndMerged() throws Exception {
		long key = t.task(30, param(1, 1, item("start", "7"), item("end", "7")));
		t.down();
		// p1 F1, 1 record: 序号 7
		assertEquals("01010100" + "01" + "07000000", t.lastUnits());
		// 记录数 1: 序号 7, 类型 1, 开始 10:00:00 与结束 10:30:00 (2026-12-10), 卡号, 剩余金额 10.00 / 90.00 元, 示值 150.00 / 160.00 kWh
		t.answer("1E", "01010100" + "0100" + "07000000" + "01" + "000010101226" + "003010101226" + "0100000000000012" + "00100000" + "00500100" + "00900000" + "00600100");
		Map<String, Object> c = codes(t.response(key, 10).getJSONArray("dbDatas").getJSONObject(0));
		assertEquals(7, value(c, "1E7712"));
		assertEquals(160.0, value(c, "1E771A"));
		assertEquals(90.0, ShareGlobalObj.jdbcTemplate.queryForObject("SELECT END_AMOUNT FROM E_USED_INFO WHERE TERMINAL_ID = ? AND METER_ID = ? AND USED_SN = 7",
				Double.class, FrontSite.T376_ASSET, 60001));
	}
}
