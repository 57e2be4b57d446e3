/*
 * Checks that events raised straight on EventLsnrManager reach Kafka and the database. A task
 * response must come out on its source's response topic, and result data must reach the data topic
 * and the E_MP_DATA table. raise() injects each event, and next() or an inline poll loop reads the
 * tailed topic until the matching record arrives or 20 seconds pass. The unique task ids and data
 * ids let records left over from earlier runs be told apart.
 */
package com.evmeren.event.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.evmeren.FrontSite;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.msg.KafkaParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Responses published on the response topic of their source, result data to Kafka and the database (writedbtype 2), on the started front. */
class ResponsePathTest {

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void webTaskResponseComesOutOnTheWebResponseTopic() throws Exception {
		// task id = original id * 10 + source (2: web); the published response carries the original id and the stored address
		long orig = System.currentTimeMillis() % 100000000L;
		Response r = new Response();
		// For example, orig 12345678 with source 2 gives 123456782, and the published response
		// should carry 12345678.
		r.setTaskId(orig * 10 + 2);
		r.setTerminalAddr(FrontSite.T376_ADDR);
		r.setTmnlAssetNo(FrontSite.T376_ASSET);
		r.setFuncCode((short) 12);
		r.setErrorCode(ErrorCode.OK);
		r.setTaskStatus((short) 3);
		TaskResultObject o = new TaskResultObject();
		o.setResultType(2);
		o.setTaskID(orig * 10 + 2);
		o.setTerminalAddr(FrontSite.T376_ADDR);
		o.setResultParaObj(r);
		// Tailing starts before the event is raised, and the record is picked out by the taskId
		// equal to orig.
		try (KafkaConsumer<String, String> web = FrontSite.tail(KafkaParam.getInstance().getResponseTopicWeb())) {
			raise(EventType.MSG_RESPONSE, o);
			ConsumerRecord<String, String> rec = next(web, v -> JSON.parseObject(v, Response.class).getTaskId() == orig);
			Response got = JSON.parseObject(rec.value(), Response.class);
			assertEquals(FrontSite.T376_ASSET, rec.key());
			// The response went in with the program address, but it is expected to come out with
			// the database form.
			assertEquals(FrontSite.T376_DB_ADDR, got.getTerminalAddr());
			assertEquals(ErrorCode.OK, got.getErrorCode());
		}
	}

	@Test
	void resultDataComesOutOnTheDataTopicAndInTheDatabase() throws Exception {
		// A nanoTime-based id keeps this run's rows and records apart from earlier ones.
		long dataId = System.nanoTime() % 1000000000000L;
		DbData d = new DbData();
		d.setTmnlAssetNo(FrontSite.T698_ASSET);
		d.setTmnlAddr(FrontSite.T698_ADDR);
		d.setPn((short) 1);
		d.setDataId(dataId);
		d.setMeterID(240001);
		d.setMetAddr(FrontSite.T698_METER);
		d.setAreaCode("01");
		d.setTime(new Date());
		d.setDataType(1);
		// The list is copied into a mutable ArrayList.
		d.setDataCodes(new ArrayList<>(List.of(new DataCode("00100200", 123.45, "正向有功电能"))));
		try (KafkaConsumer<String, String> data = FrontSite.tail(com.evmeren.kafka.KafkaParam.getInstance().getDataTopic())) {
			raise(EventType.MSG_RESPONSE2DB, new ArrayList<>(List.of(d)));
			ConsumerRecord<String, String> rec = next(data, v -> JSON.parseObject(v, DbData.class).getDataId() == dataId);
			assertEquals(FrontSite.T698_ASSET, rec.key());
			assertEquals("00100200", JSON.parseObject(rec.value(), DbData.class).getDataCodes().get(0).getName());
		}
		// The database write is checked by polling, and DATA_VALUE is compared as the text
		// '123.45'.
		assertTrue(FrontSite.await(10, () -> ShareGlobalObj.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM E_MP_DATA WHERE DATA_ID = ?"
				+ " AND TMNL_ASSET_NO = ? AND PN = 1 AND DATA_CODE = '00100200' AND DATA_VALUE = '123.45'", Integer.class, dataId, FrontSite.T698_ASSET) == 1));
	}

	@Test
	void aPastRecordWithoutTheReadingsActiveEnergyIsMarked() throws Exception {
		// two records of yesterday: the first holds 113110, the second another 113 code only, so only the second is marked -99
		long orig = System.currentTimeMillis() % 100000000L;
		long dataId = System.nanoTime() % 1000000000000L / 2 * 2;
		Response r = new Response();
		// Source digit 5 this time.
		r.setTaskId(orig * 10 + 5);
		r.setTerminalAddr(FrontSite.T698_ADDR);
		r.setTmnlAssetNo(FrontSite.T698_ASSET);
		r.setErrorCode(ErrorCode.OK);
		ArrayList<DbData> records = new ArrayList<>();
		for (String code : new String[] { "113110", "113001" }) {
			DbData d = new DbData();
			d.setTmnlAssetNo(FrontSite.T698_ASSET);
			d.setTmnlAddr(FrontSite.T698_ADDR);
			d.setPn((short) 1);
			d.setDataId(dataId + records.size());
			d.setMeterID(240001);
			d.setMetAddr(FrontSite.T698_METER);
			d.setAreaCode("01");
			d.setDataType(1);
			// Subtracting 86,400,000 ms dates both records one day back.
			d.setTime(new Date(System.currentTimeMillis() - 86_400_000L));
			d.setDataCodes(new ArrayList<>(List.of(new DataCode(code, 1.0, ""))));
			records.add(d);
		}
		r.setDbDatas(records);
		TaskResultObject o = new TaskResultObject();
		o.setResultType(2);
		o.setTaskID(orig * 10 + 5);
		o.setTerminalAddr(FrontSite.T698_ADDR);
		o.setResultParaObj(r);
		try (KafkaConsumer<String, String> data = FrontSite.tail(com.evmeren.kafka.KafkaParam.getInstance().getDataTopic())) {
			raise(EventType.MSG_RESPONSE, o);
			Map<Long, Integer> marks = new HashMap<>();
			// Polls until both records are seen or 20 seconds pass.
			for (long end = System.currentTimeMillis() + 20_000; marks.size() < 2 && System.currentTimeMillis() < end;) {
				for (ConsumerRecord<String, String> rec : data.poll(Duration.ofMillis(200))) {
					DbData d = JSON.parseObject(rec.value(), DbData.class);
					if (d.getDataId() / 2 == dataId / 2) {
						marks.put(d.getDataId(), d.getMark());
					}
				}
			}
			// Only the record holding 113001 and not 113110 is expected to carry -99.
			assertEquals(Map.of(dataId, 0, dataId + 1, -99), marks);
		}
	}

	private static void raise(EventType type, Object object) {
		// The payload travels under the attribute name "object" on an EventSource of the given
		// type.
		EventSource es = new EventSource(type);
		es.setAttribute("object", object);
		EventLsnrManager.onEvent(es);
	}

	/**
	 * Polls in 200 ms steps for up to 20 seconds and skips every record whose value fails the
	 * predicate.
	 */
	private static ConsumerRecord<String, String> next(KafkaConsumer<String, String> c, Predicate<String> match) {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			for (ConsumerRecord<String, String> r : c.poll(Duration.ofMillis(200))) {
				if (match.test(r.value())) {
					return r;
				}
			}
		}
		// fail always throws, and because it is generic its call can stand as the return value.
		return fail("主题上未收到所等的消息");
	}
}
