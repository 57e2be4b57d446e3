/*
 * Publishes generated pursue tasks to the pursue-task topic, one message per successful
 * TaskTermRelations, using the task's tmnlAssetNo as the key. Failed relations are logged and
 * skipped, and the producer is flushed once after the loop. Instances are shared per name through
 * a static map.
 */
package com.evmeren.ami.front.taskschedule;

import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.msg.KafkaParam;
import com.evmeren.msg.MsgProducer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补招任务投递: 生成的终端任务以TermTaskInfo发到补招任务主题, 由采集前置机(TaskListenPursue)接收执行
 */
public class TaskHandle {
	private static final Logger log = LoggerFactory.getLogger(TaskHandle.class);
	private static final Map<String, TaskHandle> instances = new ConcurrentHashMap<>();

	public static TaskHandle getSharedInstance(String name) {
		// computeIfAbsent on the ConcurrentHashMap creates at most one instance per name, even
		// when several threads race for it.
		return instances.computeIfAbsent(name, k -> new TaskHandle());
	}

	public void putPursueTaskIntoCache(List<TaskTermRelations> relations) {
		if (relations == null || relations.isEmpty()) {
			return;
		}
		KafkaParam param = KafkaParam.getInstance();
		MsgProducer producer = MsgProducer.getInstance();
		for (TaskTermRelations relation : relations) {
			TermTaskInfo task = relation.getTmpTermTaskInfo();
			// A relation counts as failed when errMsg is set or when no task was built, even if
			// the other part looks fine.
			if (relation.getErrMsg() != null || task == null) {
				log.error("终端[{}]补招任务生成失败:[{}]", relation.getTmnlAssetNo(), relation.getErrMsg());
				continue;
			}
			producer.send(param.getTaskTopicPurse(), task.getTmnlAssetNo(), task, param.isTaskTopicPurseType());
			log.debug("终端[{}]补招任务[{}]发送到主题[{}]", task.getTmnlAssetNo(), task.getKey(), param.getTaskTopicPurse());
		}
		producer.flush();
	}
}
