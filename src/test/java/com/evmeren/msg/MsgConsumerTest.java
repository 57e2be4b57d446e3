/*
 * Checks MsgConsumer.dispatch without Kafka. A topic added with the flag true hands its listener
 * an object parsed into the listener's type parameter, and one added with false hands over the raw
 * string. A topic with no listener is dropped without calling any listener.
 */
package com.evmeren.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.fe.commdefine.task.TermTaskInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MsgConsumerTest {

	static class TaskListen extends AbstractMsgListen<TermTaskInfo> {
		final List<TermTaskInfo> got = new ArrayList<>();
		@Override
		public void MsgHandler(TermTaskInfo msg) { got.add(msg); }
	}

	static class RawListen extends AbstractMsgListen<String> {
		final List<String> got = new ArrayList<>();
		@Override
		public void MsgHandler(String msg) { got.add(msg); }
	}

	@Test
	void jsonTopicIsParsedIntoListenerType() {
		MsgConsumer consumer = new MsgConsumer();
		TaskListen web = new TaskListen();
		RawListen other = new RawListen();
		// The flag true makes this topic's messages parse as JSON into TermTaskInfo.
		consumer.addTopicProcess("TASK_WEB", true, web);
		consumer.addTopicProcess("OTHER", false, other);

		consumer.dispatch("TASK_WEB", "{\"key\":12,\"tmnlAssetNo\":\"A1\",\"funcCode\":13,\"objList\":[{\"point\":1}]}");
		// An unknown topic must neither throw nor reach either listener.
		consumer.dispatch("UNKNOWN", "{}");

		assertEquals(1, web.got.size());
		TermTaskInfo task = web.got.get(0);
		assertEquals(12L, task.getKey());
		assertEquals("A1", task.getTmnlAssetNo());
		assertEquals((short) 13, task.getFuncCode().shortValue());
		assertInstanceOf(JSONObject.class, task.getObjList().get(0));	// ImageFrontTask 按 JSONObject 取任务项
		assertEquals(0, other.got.size());
	}

	@Test
	void nonJsonTopicHandsOverRawString() {
		MsgConsumer consumer = new MsgConsumer();
		RawListen raw = new RawListen();
		consumer.addTopicProcess("RAW", false, raw);

		// The raw listener gets the text unchanged, even though it is valid JSON.
		consumer.dispatch("RAW", "{\"key\":12}");

		assertEquals(List.of("{\"key\":12}"), raw.got);
	}
}
