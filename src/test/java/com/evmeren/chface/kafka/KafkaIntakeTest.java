/*
 * Checks how the started front takes in Kafka messages, by sending them to the notify and web task
 * topics and then watching the shared ShareGlobalObj state or tailing output topics. The helpers
 * archives and task build each message with fastjson and key it by terminal asset number. Every
 * test relies on the single front started in site() and on its global state. For that reason the
 * stop test restores the consumers in a finally block, so later tests still have them.
 */
package com.evmeren.chface.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.FrontSite;
import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.newconsumer.NewUpReportConsumer;
import com.evmeren.msg.KafkaParam;

import java.time.Duration;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archive change from the archive-notify topic, task intake from the web task topic, the gateway-ops task, on the started front. */
class KafkaIntakeTest {
	/**
	 * Same singleton the running front updates, so the tests read its terminal maps and counters
	 * directly.
	 */
	private static final ShareGlobalObj share = ShareGlobalObj.getInstance();

	@BeforeAll
	static void site() {
		FrontSite.start();
	}

	@Test
	void archiveChangeRemovesAndReloadsTheTerminal() throws Exception {
		// the message carries the address as stored (decimal for protocol 6): removal (optType 3), then reload from the database (optType 1)
		archives((byte) 3);
		// The notify message is consumed on another thread, so the removal is polled for rather
		// than read once.
		assertTrue(FrontSite.await(20, () -> share.getTerminalPara(FrontSite.T376_ADDR) == null));
		assertTrue(share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET) == null);
		archives((byte) 1);
		// The reload counts as done only once the terminal is back with both of its entries in the
		// emp map.
		assertTrue(FrontSite.await(20, () -> share.getTerminalPara(FrontSite.T376_ADDR) != null
				&& share.getTerminalPara(FrontSite.T376_ADDR).getEmpMap().size() == 2));
		// The terminal is looked up by its program address, yet it keeps the database form it was
		// sent with as its source address.
		assertEquals(FrontSite.T376_DB_ADDR, share.getTerminalPara(FrontSite.T376_ADDR).getSrcTerminalAddr());
		assertTrue(share.getAtmnlrealtimeMap().get(FrontSite.T376_ASSET) != null);
	}

	@Test
	void webTaskForALocalTerminalIsQueuedAndOthersAreDropped() throws Exception {
		// Baseline taken first because other tests on the same front may already have raised the
		// web task counter.
		long before = share.getTaskCntWeb().get();
		task("9999999999999", (short) 12);
		task(FrontSite.T698_ASSET, (short) 12);
		assertTrue(FrontSite.await(20, () -> share.getTaskCntWeb().get() > before));
		// The pause lets a late second increment show up, so ending at exactly before + 1 proves
		// the unknown asset's task was not queued.
		Thread.sleep(1000);
		assertEquals(before + 1, share.getTaskCntWeb().get());
	}

	@Test
	void gatewayOpsTaskGoesToTheOpsTopicAndIsAnsweredAtOnce() throws Exception {
		// The ops topic comes from com.evmeren.kafka.KafkaParam, while the response topic comes
		// from the imported com.evmeren.msg.KafkaParam.
		String ops = com.evmeren.kafka.KafkaParam.getInstance().getOpsTopic();
		// Both topics are tailed before the task is sent, and one consumer serves both.
		try (KafkaConsumer<String, String> topics = FrontSite.tail(ops, KafkaParam.getInstance().getResponseTopicWeb())) {
			long key = task(FrontSite.T376_ASSET, (short) 0x77);
			JSONObject model = null, response = null;
			for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && (model == null || response == null);) {
				for (ConsumerRecord<String, String> r : topics.poll(Duration.ofMillis(200))) {
					// The ops record is recognised by its asset key, and the response by a taskId
					// equal to the key that task() returned.
					if (r.topic().equals(ops) && FrontSite.T376_ASSET.equals(r.key())) {
						model = JSON.parseObject(r.value());
					} else if (!r.topic().equals(ops) && JSON.parseObject(r.value()).getLongValue("taskId") == key) {
						response = JSON.parseObject(r.value());
					}
				}
			}
			// the gateway is asked about the terminal by its address as the program holds it
			assertEquals(FrontSite.T376_ADDR, model.getString("key"));
			assertEquals(0, model.getIntValue("opsType"));
			assertEquals("OK", response.getString("errorCode"));
		}
	}

	@Test
	void upReportConsumersEndWhenStoppedAndRunAgainAfterInit() throws Exception {
		NewUpReportConsumer consumers = NewUpReportConsumer.getInstance();
		consumers.stop();
		try {
			assertTrue(FrontSite.await(5, () -> upReportThreads() == 0));
		} finally {
			// Runs even if the wait fails, so the consumers are restarted for the tests that
			// follow.
			consumers.init();
		}
		// After init there should be one consumer thread for each configured partition.
		assertTrue(FrontSite.await(5, () -> upReportThreads() == com.evmeren.kafka.KafkaParam.getInstance().getPartitionsNum()));
	}

	private static long upReportThreads() {
		// Counts the live threads whose names carry the consumer pool prefix.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("KafkaConsPoolThread")).count();
	}

	private static void archives(byte optType) throws Exception {
		Archives a = new Archives();
		a.setTerminalAddr(FrontSite.T376_DB_ADDR);
		a.setTerminalAssetNo(FrontSite.T376_ASSET);
		a.setProtocolNo("6");
		a.setCollMode("02");
		a.setOptType(optType);
		FrontSite.send(KafkaParam.getInstance().getMsgNotifyTopic(), FrontSite.T376_ASSET, JSON.toJSONString(a));
	}

	private static long task(String tmnlAssetNo, short funcCode) throws Exception {
		TermTaskInfo t = new TermTaskInfo();
		// Keeps the key below 100000000; for example, millis 1234567890123 gives 67890123.
		t.setKey(System.currentTimeMillis() % 100000000L);
		t.setTmnlAssetNo(tmnlAssetNo);
		t.setFuncCode(funcCode);
		FrontSite.send(KafkaParam.getInstance().getTaskTopicWeb(), tmnlAssetNo, JSON.toJSONString(t));
		return t.getKey();
	}
}
