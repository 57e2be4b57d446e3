/*
 * Drives PursueTaskMain.callHisData and callRealData with two hand-built terminal tasks and two
 * template data items. It then reads the pursue topic back with a fresh Kafka consumer and checks
 * the TermTaskInfo each call produced. Asset numbers carry a nanoTime suffix, so records left on
 * the topic by earlier runs are not matched. The history task is expected to become one item per
 * measuring point, each carrying the start date and both data codes.
 */
package com.evmeren.fe.commdefine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplateDataId;
import com.evmeren.ami.database.map.terminalparam.TTmnlTask;
import com.evmeren.ami.database.map.terminalparam.TTmnlTaskId;
import com.evmeren.front.datapursue.PursueTaskMain;
import com.evmeren.msg.KafkaParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

/**
 * 补招模板转任务, 经其调用方 PursueTaskMain(模板补招工具): 终端任务的模板数据项 + 测量点 -> FuncAggregationImpl 生成的
 * 终端任务 -> TaskHandle 发到补招主题; 从主题读回的任务即前置机 TaskListenPursue 收到的任务. 需要 Kafka (bin/services.sh).
 */
class FuncAggregationImplTest {

	@Test
	void templateTasksReachThePursueTopicAsHistoryAndRealDataCalls() {
		String run = Long.toString(System.nanoTime());
		// MpSn "1,3-4" is expected to give three items, for points 1, 3 and 4; the third item is
		// checked below to have point 4.
		TTmnlTask his = task("H" + run, "1,3-4");
		TTmnlTask real = task("R" + run, "2");
		List<TTaskTemplateDataId> data = new ArrayList<>();
		for (String protocolNo : new String[] { "11365F", "1131FF" }) {
			TTaskTemplateDataId d = new TTaskTemplateDataId();
			d.setProtocolNo(protocolNo);
			data.add(d);
		}
		// Two days before now: 2 × 86,400,000 ms.
		Date date = new Date(System.currentTimeMillis() - 2 * 86400000L);

		PursueTaskMain.callHisData(his, data, date);
		PursueTaskMain.callRealData(real, data, date);

		// Records are keyed by terminal asset number, so each task is looked up by the asset
		// number given to it above.
		Map<String, TermTaskInfo> got = poll(KafkaParam.getInstance().getTaskTopicPurse(), "H" + run, "R" + run);
		TermTaskInfo hisTask = got.get("H" + run);
		assertEquals(209, hisTask.getFuncCode().shortValue());
		assertTrue(hisTask.isLocal());
		assertTrue(String.valueOf(hisTask.getKey()).startsWith("3"));
		assertEquals(3, hisTask.getObjList().size());
		// ImageFrontTask.callHisData 取任务项的方式
		HisDataItem item = JSONObject.parseObject(hisTask.getObjList().get(2).toString(), HisDataItem.class);
		assertEquals(4, item.getPoint());
		assertEquals(date, item.getStartTime());
		// The codes keep the order of the template data list.
		assertEquals(List.of("11365F", "1131FF"), List.of(item.getCodes().get(0).getCode(), item.getCodes().get(1).getCode()));
		TermTaskInfo realTask = got.get("R" + run);
		assertEquals(193, realTask.getFuncCode().shortValue());
		RealDataItem realItem = JSONObject.parseObject(realTask.getObjList().get(0).toString(), RealDataItem.class);
		assertEquals(2, realItem.getPoint());
		assertEquals(2, realItem.getCodes().size());
	}

	/**
	 * Builds a task with only the asset number and the measuring-point list set.
	 */
	private static TTmnlTask task(String tmnlAssetNo, String mpSn) {
		TTmnlTaskId id = new TTmnlTaskId();
		id.setTmnlAssetNo(tmnlAssetNo);
		TTmnlTask task = new TTmnlTask();
		task.setId(id);
		task.setMpSn(mpSn);
		return task;
	}

	/**
	 * Each call joins a new random consumer group with offset reset "earliest", so it reads the
	 * topic from its start instead of a committed position. Records with other keys are skipped,
	 * and a later record with the same key replaces an earlier one.
	 */
	private static Map<String, TermTaskInfo> poll(String topic, String... assetNos) {
		Properties p = new Properties();
		p.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
		p.put("group.id", "test-" + UUID.randomUUID());
		p.put("auto.offset.reset", "earliest");
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", StringDeserializer.class.getName());
		Map<String, TermTaskInfo> got = new HashMap<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p)) {
			consumer.subscribe(List.of(topic));
			// Gives up after 30 s even if keys are missing; the assertion after the loop then
			// fails with its message.
			long end = System.currentTimeMillis() + 30000;
			while (got.size() < assetNos.length && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					if (List.of(assetNos).contains(r.key())) {
						got.put(r.key(), JSON.parseObject(r.value(), TermTaskInfo.class));
					}
				}
			}
		}
		assertEquals(assetNos.length, got.size(), "补招主题上未收到全部任务");
		return got;
	}
}
