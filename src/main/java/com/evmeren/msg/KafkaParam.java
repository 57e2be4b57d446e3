/*
 * Holds the task-channel Kafka settings, read once during class initialization through
 * kafka.KafkaParam.load, so both parameter classes read the same file: four task topics, three
 * response topics and one change-notice topic, each paired with a JSON flag. Values are not
 * checked; a missing entry gives a null topic and a false flag.
 */
package com.evmeren.msg;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务通道的Kafka参数: 任务主题、应答主题、档案变更主题及其JSON格式标志, 与 kafka.KafkaParam 读同一个 config/kafka.properties
 */
public class KafkaParam {
	private static final Logger log = LoggerFactory.getLogger(KafkaParam.class);
	/**
	 * Comes after log so the constructor's call to load receives a non-null logger.
	 */
	private static final KafkaParam instance = new KafkaParam();

	private String kafkaCluster;
	private String groupID;
	private String taskTopicInterface;	// 接口任务
	private boolean taskTopicInterfaceType;	// true:JSON格式
	private String taskTopicWeb;	// 页面任务
	private boolean taskTopicWebType;
	private String taskTopicBg;	// 后台任务
	private boolean taskTopicBgType;
	private String taskTopicPurse;	// 补招任务
	private boolean taskTopicPurseType;
	/**
	 * Response topics have no Purse counterpart, unlike the task topics above.
	 */
	private String responseTopicInterface;
	private boolean responseTopicInterfaceType;
	private String responseTopicWeb;
	private boolean responseTopicWebType;
	private String responseTopicBg;
	private boolean responseTopicBgType;
	private String msgNotifyTopic;	// 档案变更通知
	private boolean msgNotifyTopicType;

	private KafkaParam() {
		// The file is read again here rather than taken from kafka.KafkaParam's instance; edits
		// made after both classes initialize are not seen.
		Properties p = com.evmeren.kafka.KafkaParam.load(log);
		kafkaCluster = p.getProperty("kafkaCluster");
		// A base name: MsgConsumer appends _task and the host id, so fe with id 25 gives
		// fe_task25.
		groupID = p.getProperty("groupID");
		taskTopicInterface = p.getProperty("taskTopicInterface");
		// Only true, in any case, sets a flag; any other text, such as yes or 1, counts as false.
		taskTopicInterfaceType = Boolean.parseBoolean(p.getProperty("taskTopicInterfaceType"));
		taskTopicWeb = p.getProperty("taskTopicWeb");
		taskTopicWebType = Boolean.parseBoolean(p.getProperty("taskTopicWebType"));
		taskTopicBg = p.getProperty("taskTopicBg");
		taskTopicBgType = Boolean.parseBoolean(p.getProperty("taskTopicBgType"));
		taskTopicPurse = p.getProperty("taskTopicPurse");
		taskTopicPurseType = Boolean.parseBoolean(p.getProperty("taskTopicPurseType"));
		responseTopicInterface = p.getProperty("responseTopicInterface");
		responseTopicInterfaceType = Boolean.parseBoolean(p.getProperty("responseTopicInterfaceType"));
		responseTopicWeb = p.getProperty("responseTopicWeb");
		responseTopicWebType = Boolean.parseBoolean(p.getProperty("responseTopicWebType"));
		responseTopicBg = p.getProperty("responseTopicBg");
		responseTopicBgType = Boolean.parseBoolean(p.getProperty("responseTopicBgType"));
		msgNotifyTopic = p.getProperty("msgNotifyTopic");
		msgNotifyTopicType = Boolean.parseBoolean(p.getProperty("msgNotifyTopicType"));
	}

	public static KafkaParam getInstance() { return instance; }

	public String getKafkaCluster() { return kafkaCluster; }
	public String getGroupID() { return groupID; }
	public String getTaskTopicInterface() { return taskTopicInterface; }
	public boolean isTaskTopicInterfaceType() { return taskTopicInterfaceType; }
	public String getTaskTopicWeb() { return taskTopicWeb; }
	public boolean isTaskTopicWebType() { return taskTopicWebType; }
	public String getTaskTopicBg() { return taskTopicBg; }
	public boolean isTaskTopicBgType() { return taskTopicBgType; }
	public String getTaskTopicPurse() { return taskTopicPurse; }
	public boolean isTaskTopicPurseType() { return taskTopicPurseType; }
	public String getResponseTopicInterface() { return responseTopicInterface; }
	public boolean isResponseTopicInterfaceType() { return responseTopicInterfaceType; }
	public String getResponseTopicWeb() { return responseTopicWeb; }
	public boolean isResponseTopicWebType() { return responseTopicWebType; }
	public String getResponseTopicBg() { return responseTopicBg; }
	public boolean isResponseTopicBgType() { return responseTopicBgType; }
	public String getMsgNotifyTopic() { return msgNotifyTopic; }
	public boolean isMsgNotifyTopicType() { return msgNotifyTopicType; }
}
