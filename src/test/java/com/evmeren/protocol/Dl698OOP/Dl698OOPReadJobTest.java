/*
 * Posts read tasks through OopTerminal, checks the GET APDU the front builds, answers it with a
 * hand-built frame and checks the values in the task's Response. The real-time test uses a GET
 * list. The record tests read the task table 6012 with selector 10, 5 or 7 for the meter at
 * METER_TSA. The curve test also polls E_MP_DATA. The other test classes reuse METER_TSA, ENERGY
 * and at().
 */
package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.OopTerminal.dbData;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.item;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.number;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.param;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.global.ShareGlobalObj;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Through the protocol-24 plug-in: a read task on the web task topic, the GET at the gateway stand-in, the terminal's answer
 * laid out by hand, the Response on the web response topic. Needs the services.
 */
class Dl698OOPReadJobTest {
	/** the meter behind the terminal as TSA data and untagged, its 5 energies (total and 4 rates, scaler -2) */
	static final String METER_TSA = "0705000000000002";
	/**
	 * Each 06 item is a 4-byte value: 100, 20, 30, 20, 30, which at scaler -2 give 1.0, 0.2, 0.3,
	 * 0.2, 0.3.
	 */
	static final String ENERGY = "0105" + "0600000064" + "0600000014" + "060000001E" + "0600000014" + "060000001E";
	/**
	 * Date-times on the date of at(), at 00:00:00 and 00:01:00; record rows use them as their two
	 * time columns.
	 */
	static final String T_0000 = "1C07E80601000000";
	static final String T_0001 = "1C07E80601000100";

	@Test
	void realTimeEnergyAndVoltageAreReadWithAGetList() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(10, param(0, 0, item("0010010200FF", ""), item("2000010200FF", "")));
			String apdu = t.downApdu();
			assertEquals("0502" + t.piid() + "02" + "00100200" + "20000200" + "00", apdu);
			t.answer("8502" + t.piid() + "02" + "00100200" + "01" + ENERGY + "20000200" + "01" + "0103" + "120898" + "120899" + "12089A" + "0000");
			JSONObject resp = t.response(key, 20);
			assertEquals("OK", resp.getString("errorCode"));
			// leaves named code + OI + leaf number, scaled by the OI's scaler
			assertEquals(1.0, number(resp, "0010010200001001"));
			// Leaf 5 is the fifth energy, 0x1E = 30, so 0.3 after scaler -2.
			assertEquals(0.3, number(resp, "0010010200001005"));
			// Leaf 2 of 2000 is the second voltage, 0x0899 = 2201, read as 220.1.
			assertEquals(220.1, number(resp, "2000010200200002"));
		}
	}

	@Test
	void lastRecordOfAMeterIsReadThroughTheTaskTable() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(12, param(1, 0, item("0010010200FF", "1")));
			String columns = "04" + "00202A0200" + "0060420200" + "0060410200" + "0000100200";
			// task table 6012 attribute 3, selector 10: the last record of meter 000000000002
			String apdu = t.downApdu();
			assertEquals("0503" + t.piid() + "60120300" + "0A01" + "0301" + METER_TSA + columns + "00", apdu);
			t.answer("8503" + t.piid() + "60120300" + columns + "0101" + "55" + METER_TSA + T_0000 + T_0001 + ENERGY + "0000");
			// The data code is the item code 0010010200, then OI 6012, then leaf 01.
			JSONObject db = dbData(t.response(key, 20), "0010010200601201");
			assertNotNull(db);
			assertEquals(1, db.getIntValue("pn"));
			assertEquals(240001L, db.getLongValue("dataId"));
			// Leaf 2 is the second energy, 0x14 = 20, so 0.2.
			assertEquals(0.2, number(db, "0010010200601202"));
			// The row's first time column, T_0000, sets the DbData time.
			assertEquals(at(0, 0), db.getLongValue("time"));
		}
	}

	@Test
	void dayFreezeIsReadByStoreTimeAndCurveOverATimeRange() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			// funcCode 209 -> 13: day freeze 5004 of 2024-06-01, selector 5
			long key = t.task(209, Map.of("point", 1, "codes", List.of(item("0010010200FF", "")), "startTime", "2024-06-01 00:00:00",
					"endTime", "2024-06-02 00:00:00"));
			String head = "04" + "00202A0200" + "0060420200" + "0060410200";
			String columns = head + "01" + "50040200" + "01" + "00100200";
			String apdu = t.downApdu();
			// Selector 5 carries only startTime as the store time; endTime does not appear in the
			// APDU.
			assertEquals("0503" + t.piid() + "60120300" + "05" + "07E80601000000" + "0301" + METER_TSA + columns + "00", apdu);
			t.answer("8503" + t.piid() + "60120300" + columns + "0101" + "55" + METER_TSA + T_0000 + T_0001 + "0101" + ENERGY + "0000");
			JSONObject db = dbData(t.response(key, 20), "0010010200500401");
			assertNotNull(db);
			assertEquals(1.0, number(db, "0010010200500401"));
			assertEquals(at(0, 0), db.getLongValue("time"));

			// Database time is taken before the task, so the E_MP_DATA query below matches only
			// rows written after this point.
			Timestamp since = ShareGlobalObj.jdbcTemplate.queryForObject("SELECT SYSDATE FROM DUAL", Timestamp.class);
			// funcCode 0x5002: minute freeze from 00:00 to 00:30 every 15 minutes, selector 7; two rows by freeze time 2021
			key = t.task(0x5002, Map.of("point", 1, "codes", List.of(item("0010010200FF", "")), "startTime", "2024-06-01 00:00:00",
					"endTime", "2024-06-01 00:30:00"));
			columns = head + "01" + "50020200" + "02" + "20210200" + "00100200";
			apdu = t.downApdu();
			// Selector 7 carries startTime, endTime and the step 01000F, which this test expects
			// to be 15 minutes.
			assertEquals("0503" + t.piid() + "60120300" + "07" + "07E80601000000" + "07E80601001E00" + "01000F" + "0301" + METER_TSA
					+ columns + "00", apdu);
			String row1 = "55" + METER_TSA + "1C07E80601000F00" + T_0001 + "0102" + "1C07E80601000F00" + ENERGY;
			// The second row's first energy is 0x6E = 110 instead of 100, so the curve reads 1.0
			// then 1.1.
			String row2 = "55" + METER_TSA + "1C07E80601001E00" + T_0001 + "0102" + "1C07E80601001E00" + ENERGY.replace("0600000064", "060000006E");
			t.answer("8503" + t.piid() + "60120300" + columns + "0102" + row1 + row2 + "0000");
			db = dbData(t.response(key, 20), "0010010200500201");
			assertNotNull(db);
			assertEquals(1, db.getIntValue("dataType"));
			// 900 seconds is the 15-minute step of the request.
			assertEquals(900, db.getIntValue("interval"));
			// The curve starts at the first row's freeze time, 00:15, not at startTime.
			assertEquals(at(0, 15), db.getLongValue("time"));
			// The curve holds one value per row, in row order.
			assertEquals(List.of(1.0, 1.1), ((JSONArray) value(db, "0010010200500201")).toJavaList(Double.class));
			// E_MP_DATA: one row per point, at the curve's time + i x interval
			assertTrue(FrontSite.await(10, () -> List.of("1.0", "1.1").equals(ShareGlobalObj.jdbcTemplate.queryForList("SELECT DATA_VALUE FROM E_MP_DATA"
					+ " WHERE TMNL_ASSET_NO = ? AND DATA_CODE = ? AND DATA_TIME IN (?, ?) AND REC_TIME >= ? ORDER BY DATA_TIME", String.class,
					FrontSite.T698_ASSET, "0010010200500201", new Timestamp(at(0, 15)), new Timestamp(at(0, 30)), since))));
		}
	}

	/** 2024-06-01 hh:mm in this zone, as epoch milliseconds */
	static long at(int hour, int minute) {
		// For example, at(0, 15) is 00:15 on 2024-06-01 in the system zone, the first curve point.
		return LocalDateTime.of(2024, 6, 1, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
