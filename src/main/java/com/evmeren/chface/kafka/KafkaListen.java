/*
 * Builds one MsgConsumer, attaches a listener to each of five topics read from the KafkaParam
 * singleton, and then starts consuming. Each addTopicProcess call pairs a topic name with its
 * JSON-format flag and the handler for that topic. Four handlers filter tasks into per-source
 * shared queues and tag each task key with a source digit from 1 to 4. The fifth handler applies
 * archive changes. Any exception during setup is logged and swallowed, so the caller gets no
 * signal that listening failed.
 */
package com.evmeren.chface.kafka;

import com.evmeren.msg.KafkaParam;
import com.evmeren.msg.MsgConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaListen {
    private static final Logger log = LoggerFactory.getLogger(KafkaListen.class);

    public void registerTaskListen() {
        try {
            KafkaParam kafkaParam = KafkaParam.getInstance();
            // These debug lines only echo the configured topic names and JSON flags, before any
            // listener is registered.
            log.debug("开始监听接口任务Topic为:[{}]JSON格式为[{}]", kafkaParam.getTaskTopicInterface(), kafkaParam.isTaskTopicInterfaceType());
            log.debug("开始监听页面任务Topic为:[{}]JSON格式为[{}]", kafkaParam.getTaskTopicWeb(), kafkaParam.isTaskTopicWebType());
            log.debug("开始监听后台任务Topic为:[{}]JSON格式为[{}]", kafkaParam.getTaskTopicBg(), kafkaParam.isTaskTopicBgType());
            log.debug("开始监听补招任务Topic为:[{}]JSON格式为[{}]", kafkaParam.getTaskTopicPurse(), kafkaParam.isTaskTopicPurseType());
            log.debug("开始档案变更任务Topic为:[{}]JSON格式为[{}]", kafkaParam.getMsgNotifyTopic(), kafkaParam.isMsgNotifyTopicType());
            MsgConsumer msgConsumer = new MsgConsumer();
            msgConsumer.addTopicProcess(kafkaParam.getTaskTopicInterface(), kafkaParam.isTaskTopicInterfaceType(), new TaskListenInterface());
            msgConsumer.addTopicProcess(kafkaParam.getTaskTopicWeb(), kafkaParam.isTaskTopicWebType(), new TaskListenWeb());
            msgConsumer.addTopicProcess(kafkaParam.getTaskTopicBg(), kafkaParam.isTaskTopicBgType(), new TaskListenBg());
            msgConsumer.addTopicProcess(kafkaParam.getTaskTopicPurse(), kafkaParam.isTaskTopicPurseType(), new TaskListenPursue());
            msgConsumer.addTopicProcess(kafkaParam.getMsgNotifyTopic(), kafkaParam.isMsgNotifyTopicType(), new ArchivesListen());
            msgConsumer.start();
        } catch (Exception e) {
            log.error("Kafka监听器注册异常", e);
        }
    }
}
