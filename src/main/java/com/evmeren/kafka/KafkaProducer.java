/*
 * Holds one shared Kafka string producer for front-end messages; init creates it once, and Send
 * queues records asynchronously and only logs failures.
 */
package com.evmeren.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 前置机的Kafka生产者: 网关运维请求、下行报文、数据与事件
 */
public class KafkaProducer {
	private static final Logger log = LoggerFactory.getLogger(KafkaProducer.class);
	private static final KafkaProducer instance = new KafkaProducer();
	private volatile org.apache.kafka.clients.producer.KafkaProducer<String, String> producer;

	public static KafkaProducer getInstance() { return instance; }

	/**
	 * synchronized together with the volatile field keeps concurrent callers to one producer; a
	 * failed construction, such as a missing cluster address making Properties.put throw, returns
	 * false and leaves producer null so a later call can retry.
	 */
	public synchronized boolean init() {
		if (producer != null) {
			return true;
		}
		try {
			Properties properties = new Properties();
			properties.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
			properties.put("key.serializer", StringSerializer.class.getCanonicalName());
			properties.put("value.serializer", StringSerializer.class.getCanonicalName());
			producer = new org.apache.kafka.clients.producer.KafkaProducer<>(properties);
			log.info("【配置】Kafka生产者已建立,集群地址[{}]", KafkaParam.getInstance().getKafkaCluster());
			return true;
		} catch (Exception e) {
			log.error("【配置】建立Kafka生产者失败", e);
			return false;
		}
	}

	public boolean isCreated() { return producer != null; }

	public void Send(String topic, String key, String value) {
		// Before a successful init, messages are dropped with a log line rather than queued.
		if (producer == null) {
			log.error("Kafka生产者未建立,丢弃主题[{}]键[{}]的消息", topic, key);
			return;
		}
		producer.send(new ProducerRecord<>(topic, key, value), (meta, e) -> {
			if (e != null) {
				log.error("发送到主题[{}]键[{}]的消息失败", topic, key, e);
			}
		});
	}
}
