/*
 * Reads the front end's Kafka and ZooKeeper settings once, during class initialization, and serves
 * them through getters; the static load method that finds and reads the file is shared with
 * msg.KafkaParam.
 */
package com.evmeren.kafka;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 前置机自身的Kafka与ZOOKEEPER参数, 读取工作目录上一级的 config/kafka.properties
 */
public class KafkaParam {
	private static final Logger log = LoggerFactory.getLogger(KafkaParam.class);
	/**
	 * Declared after log, so the constructor already has a logger when class initialization runs
	 * it.
	 */
	private static final KafkaParam instance = new KafkaParam();

	private String kafkaCluster;	// Kafka集群地址
	private String groupID;	// 消费组
	private int ipId;	// 本机标识: 本机IP末段(与FrontPropInit的主机号相同), 使每台前置机的上行和任务消费组各不相同
	private int partitionsNum;	// 上行/心跳主题分区数(消费线程数)
	private String frontTopic;	// 网关上行报文
	private String downTopic;	// 下行报文(发往网关)
	private String heartBeatTopic;	// 网关心跳
	private String opsTopic;	// 网关运维请求
	private String dataTopic;	// 数据
	private boolean dataTopicType;	// true:JSON格式
	private String tmnlEventTopic;	// 终端事件
	private boolean tmnlEventTopicType;
	private String meterEventTopic;	// 电能表事件
	private boolean meterEventTopicType;
	private String oracleTopic;	// 入Oracle的数据
	private String zkUrl;
	private int zkTimeout;
	private String zkNameSpace;

	private KafkaParam() {
		Properties p = load(log);
		kafkaCluster = p.getProperty("kafkaCluster");
		groupID = p.getProperty("groupID");
		// A missing partitionsNum defaults to 1 and a missing zkTimeout to 10000; a non-numeric
		// value throws during class initialization, so the class fails to load.
		partitionsNum = Integer.parseInt(p.getProperty("partitionsNum", "1"));
		frontTopic = p.getProperty("frontTopic");
		downTopic = p.getProperty("downTopic");
		heartBeatTopic = p.getProperty("heartBeatTopic");
		opsTopic = p.getProperty("opsTopic");
		dataTopic = p.getProperty("dataTopic");
		// Boolean.parseBoolean is true only for true in any case; a missing entry leaves the flag
		// false.
		dataTopicType = Boolean.parseBoolean(p.getProperty("dataTopicType"));
		tmnlEventTopic = p.getProperty("tmnlEventTopic");
		tmnlEventTopicType = Boolean.parseBoolean(p.getProperty("tmnlEventTopicType"));
		meterEventTopic = p.getProperty("meterEventTopic");
		meterEventTopicType = Boolean.parseBoolean(p.getProperty("meterEventTopicType"));
		oracleTopic = p.getProperty("oracleTopic");
		zkUrl = p.getProperty("zkUrl");
		zkTimeout = Integer.parseInt(p.getProperty("zkTimeout", "10000"));
		zkNameSpace = p.getProperty("zkNameSpace");
		try {
			// Takes the fourth byte of the local address unsigned, so a byte of 200 stays 200
			// instead of the signed -56; if the lookup fails ipId stays 0.
			ipId = InetAddress.getLocalHost().getAddress()[3] & 0xFF;
		} catch (Exception e) {
			log.error("【配置】获取本机IP失败", e);
		}
	}

	/**
	 * 读取 config/kafka.properties (与 sm.properties 同目录), msg.KafkaParam 也读这个文件
	 */
	public static Properties load(Logger logger) {
		Properties p = new Properties();
		// The file is looked up in a config folder beside the working directory, not inside it.
		File file = new File(new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile(), "config" + File.separator + "kafka.properties");
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
			// Properties.load keeps trailing whitespace in values; trimming keeps it out of topic
			// names and number parsing.
			p.replaceAll((k, v) -> v.toString().trim());
			logger.info("【配置】读取Kafka配置文件[{}]", file);
		} catch (Exception e) {
			// On failure the empty or partly filled Properties is still returned, so callers get
			// nulls and defaults instead of an exception.
			logger.error("【配置】读取Kafka配置文件[{}]失败", file, e);
		}
		return p;
	}

	public static KafkaParam getInstance() { return instance; }

	public String getKafkaCluster() { return kafkaCluster; }
	public String getGroupID() { return groupID; }
	public int getIpId() { return ipId; }
	public int getPartitionsNum() { return partitionsNum; }
	public String getFrontTopic() { return frontTopic; }
	public String getDownTopic() { return downTopic; }
	public String getHeartBeatTopic() { return heartBeatTopic; }
	public String getOpsTopic() { return opsTopic; }
	public String getDataTopic() { return dataTopic; }
	public boolean isDataTopicType() { return dataTopicType; }
	public String getTmnlEventTopic() { return tmnlEventTopic; }
	public boolean isTmnlEventTopicType() { return tmnlEventTopicType; }
	public String getMeterEventTopic() { return meterEventTopic; }
	public boolean isMeterEventTopicType() { return meterEventTopicType; }
	public String getOracleTopic() { return oracleTopic; }
	public String getZkUrl() { return zkUrl; }
	public int getZkTimeout() { return zkTimeout; }
	public String getZkNameSpace() { return zkNameSpace; }
}
