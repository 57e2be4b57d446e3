/*
 * Sends task-channel messages through one lazily created Kafka string producer: send builds it on
 * first use, encodes the message as JSON or with String.valueOf, and sends asynchronously with
 * failures only logged; flush blocks until queued records finish.
 */
package com.evmeren.msg;

import com.alibaba.fastjson.JSON;
import com.evmeren.fe.commdefine.task.Response;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务通道生产者: 任务应答, 补招工具生成的任务
 */
public class MsgProducer {
	private static final Logger log = LoggerFactory.getLogger(MsgProducer.class);
	private static final MsgProducer instance = new MsgProducer();
	private volatile KafkaProducer<String, String> producer;

	public static MsgProducer getInstance() { return instance; }

	public synchronized void init() {
		if (producer != null) {
			return;
		}
		Properties properties = new Properties();
		properties.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
		properties.put("key.serializer", StringSerializer.class.getCanonicalName());
		properties.put("value.serializer", StringSerializer.class.getCanonicalName());
		producer = new KafkaProducer<>(properties);
		log.info("【配置】任务通道生产者已建立,集群地址[{}]", KafkaParam.getInstance().getKafkaCluster());
	}

	public void sendResponse(Response response, String topic, boolean jsonType) {
		// Keyed by terminal asset number, so with Kafka's default partitioner one terminal's
		// responses share a partition.
		send(topic, response.getTmnlAssetNo(), response, jsonType);
	}

	/**
	 * jsonType为true时发送对象的JSON, 否则发送其toString()
	 */
	public void send(String topic, String key, Object msg, boolean jsonType) {
		if (producer == null) {
			// If init throws, for instance because the cluster address is missing, the exception
			// leaves send.
			init();
		}
		// A null message with jsonType false is sent as the text null.
		String value = jsonType ? JSON.toJSONString(msg) : String.valueOf(msg);
		producer.send(new ProducerRecord<>(topic, key, value), (meta, e) -> {
			if (e != null) {
				log.error("发送到主题[{}]键[{}]的消息失败", topic, key, e);
			}
		});
	}

	/**
	 * 等待已发送的消息全部送达(补招工具生成任务后即可能退出)
	 */
	public void flush() {
		if (producer != null) {
			producer.flush();
		}
	}
}
