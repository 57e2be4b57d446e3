package com.evmeren.protocol.Dl698OOP;

import static com.evmeren.protocol.Dl698OOP.OopTerminal.item;
import static com.evmeren.protocol.Dl698OOP.OopTerminal.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.kafka.KafkaParam;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Through the protocol-24 plug-in: events read by task, and the terminal's own REPORT-Notification, confirmed with a REPORT-Response
 * and stored as terminal event data (DbData type 2 on the terminal event topic). Needs the services.
 */
class Dl698OOPEventJobTest {
	/** power-off event record 3104: columns number 2022, start 201E, end 2020 */
	static final String COLUMNS = "03" + "0020220200" + "00201E0200" + "0020200200";

	@Test
	void eventsAreReadAsTheLastRecords() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			long key = t.task(14, Map.of("point", 0, "fn", 0x3104, "code", List.of(item("", "1"))));
			String apdu = t.downApdu();
			// selector 9: the last record, all columns
			assertEquals("0503" + t.piid() + "31040200" + "0901" + "00" + "00", apdu);
			// COLUMNS is shared with the report test, so both decode the same three columns.
			t.answer("8503" + t.piid() + "31040200" + COLUMNS + "0101" + "0600000005" + "1C07E80601080000" + "1C07E80601080500" + "0000");
			// This waits up to 20 for the task response. The record's number and time come back in
			// dbDatas.
			JSONObject resp = t.response(key, 20);
			assertEquals("OK", resp.getString("errorCode"));
			JSONObject db = resp.getJSONArray("dbDatas").getJSONObject(0);
			assertEquals(2, db.getIntValue("dataType"));
			assertEquals(5, number(db, "202201020001"));
			assertEquals(Dl698OOPReadJobTest.at(8, 0), db.getLongValue("time"));
		}
	}

	@Test
	void aReportIsConfirmedAndStoredAsEventData() throws Exception {
		try (OopTerminal t = OopTerminal.login()) {
			// There is no task here, so the data is read back from the terminal event topic
			// instead of from a task response.
			t.report("8802" + "05" + "01" + "31040200" + COLUMNS + "0101" + "0600000006" + "1C07E80601090000" + "1C07E80601090500" + "00");
			// REPORT-Response with the report's PIID and the record's OAD
			assertEquals("0802" + "05" + "01" + "31040200" + "00", t.downApdu());
			// This waits up to 20 for a record on the topic that holds code 202201020001.
			JSONObject db = t.stored(KafkaParam.getInstance().getTmnlEventTopic(), "202201020001", 20);
			assertNotNull(db);
			assertEquals(2, db.getIntValue("dataType"));
			assertEquals(6, number(db, "202201020001"));
			assertEquals(Dl698OOPReadJobTest.at(9, 0), db.getLongValue("time"));
		}
	}
}
