/*
 * Runs the task-channel consumer: topics are registered with a listener and a JSON flag, then
 * start subscribes one consumer to the registered topics and starts a thread that polls in a loop
 * with a 100 ms timeout, passing each record to dispatch. Topics added after start are not
 * subscribed.
 */
package com.evmeren.msg;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务通道消费者: 一个消费线程订阅所有登记的主题, 每条消息交给该主题的监听器
 */
public class MsgConsumer {
	private static final Logger log = LoggerFactory.getLogger(MsgConsumer.class);
	private final Map<String, AbstractMsgListen<?>> listeners = new HashMap<>();
	private final Map<String, Boolean> jsonTypes = new HashMap<>();

	public void addTopicProcess(String topic, boolean jsonType, AbstractMsgListen<?> listener) {
		listeners.put(topic, listener);
		jsonTypes.put(topic, jsonType);
	}

	public void start() {
		Properties properties = new Properties();
		properties.put("key.deserializer", StringDeserializer.class.getCanonicalName());
		properties.put("value.deserializer", StringDeserializer.class.getCanonicalName());
		// Offsets are committed automatically, so a record whose handling fails is not delivered
		// again.
		properties.put("enable.auto.commit", true);
		properties.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
		// 每台前置机都要收到全部任务(各自过滤本机终端), 消费组按本机区分
		String groupId = KafkaParam.getInstance().getGroupID() + "_task" + com.evmeren.kafka.KafkaParam.getInstance().getIpId();
		properties.put("group.id", groupId);
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);
		consumer.subscribe(listeners.keySet());
		log.info("任务消费者订阅主题[{}],消费组[{}]", listeners.keySet(), groupId);
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
						dispatch(record.topic(), record.value());
					}
				} catch (Exception e) {
					// Any poll error is logged and the loop polls again; the thread never ends.
					log.error("", e);
				}
			}
		}, "MsgConsumer");
		thread.start();
	}

	/**
	 * JSON格式的主题按监听器的消息类型解析, 否则原样交给监听器
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void dispatch(String topic, String value) {
		AbstractMsgListen listener = listeners.get(topic);
		// Records from unregistered topics and null values are dropped.
		if (listener == null || value == null) {
			return;
		}
		try {
			// For non-JSON topics the raw string is passed, so the listener's T must accept a
			// String; otherwise the resulting ClassCastException is logged below.
			Object msg = jsonTypes.get(topic) ? JSON.parseObject(value, listener.getMsgType()) : value;
			listener.MsgHandler(msg);
		} catch (Exception e) {
			log.error("主题[{}]的消息处理失败:[{}]", topic, value, e);
		}
	}
}
