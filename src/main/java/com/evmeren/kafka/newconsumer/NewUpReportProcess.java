/*
 * Consumes upstream protocol frames, sent as JSON on a Kafka topic, and keeps those addressed to
 * this front station. The constructor subscribes and moves each assigned partition to its end, so
 * only frames produced after start-up are read. run polls until the consumer singleton reports
 * stopped, matches each ProtocolModel by station address, or for address 0 by the owner recorded
 * in Redis, and hands matches to dealTask. dealTask may store the frame through saveReport, then
 * builds a TaskQueueObject and fires a MSG_RECV event through EventLsnrManager.
 */
package com.evmeren.kafka.newconsumer;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.dbservice.DBConn;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.model.comm.ProtocolModel;
import com.evmeren.model.comm.ProtocolType;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.MathUtils;
import com.evmeren.util.HexDump;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUpReportProcess implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(NewUpReportProcess.class);
    
	/**
	 * Created and subscribed in the constructor, polled only by run, and closed when run's loop
	 * ends.
	 */
	private final KafkaConsumer<String, String> consumer;
	/**
	 * Assigned at the start of run; dealTask and saveReport read it, so they only work once run
	 * has begun.
	 */
	private ShareGlobalObj shareGlobalObj = null;
	
	public NewUpReportProcess() {
		String topicName = KafkaParam.getInstance().getFrontTopic();
		
        log.info("获得的上行报文的主题为[{}]", topicName);
		
		Properties properties = new Properties();
		properties.put("key.deserializer", StringDeserializer.class.getCanonicalName());
		properties.put("value.deserializer", StringDeserializer.class.getCanonicalName());
		properties.put("enable.auto.commit", true);
		properties.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
		// The group id joins groupID and ipId as strings, so instances with different ipId values
		// form separate groups and each reads the whole topic.
		properties.put("group.id", String.valueOf(KafkaParam.getInstance().getGroupID()) + KafkaParam.getInstance().getIpId());
		consumer = new KafkaConsumer<String, String>(properties);
		// Subscribing assigns no partitions by itself; assignment happens inside a poll, which
		// assignOffset triggers.
		consumer.subscribe(Arrays.asList(topicName));
		// 设置分区从末尾开始消费
		assignOffset(consumer);
	}
	@Override
	public void run() {
		shareGlobalObj = ShareGlobalObj.getInstance();
		// The start flag is checked once per poll, so a stop takes effect after the current batch
		// and at most one 100 ms poll.
		while (NewUpReportConsumer.getInstance().isStart()) {
			try {
				ConsumerRecords<String, String> records = consumer.poll(100);
				for (ConsumerRecord<String, String> record : records) {
					String json=record.value().toString();
					ProtocolModel model = JSONObject.parseObject(json, ProtocolModel.class);
					
					// 只处理主站号与本机一致的报文
					int needMasterNo = model.getStationAddr();
					// By default the station number is compared on its low eight bits; for Dl376_1
					// and Dl376_1_09 only the low seven bits count, e.g. master number 0x85 gives
					// 133 normally but 5 for those frames.
					int localMasterNo = shareGlobalObj.getMasterNo()& 0xFF;
				
					if(ProtocolType.Dl376_1.equals(model.getProtocolType())|| ProtocolType.Dl376_1_09.equals(model.getProtocolType())){
						localMasterNo = shareGlobalObj.getMasterNo()& 0x7F;
					}
					if (needMasterNo == localMasterNo) {
						byte[] message=model.getMessages();
						log.info("接收网关[{}]终端[{}]的数据:[{}],长度[{}]",
								new Object[]{model.getGateIp(),model.getTmnlAddr(), HexDump.toHexString(message).toString(), message.length});
						String tmnlAddr = model.getTmnlAddr();
				
						// A frame for this station is dropped with an error if no terminal record
						// exists for its address.
						TerminalObject terminalObj=shareGlobalObj.getTerminalPara(tmnlAddr);
						if (terminalObj == null){
							log.error("地址为[{}]在前置机[{}]没有档案", model.getTmnlAddr(),localMasterNo);
							continue;
						}
						dealTask(terminalObj, model);
								
					}else if (needMasterNo == 0 && shareGlobalObj.getFrontType() == 2) {
						// masterNo为0，一般为主动上送的报文，判断归属
						
						String keyName = new StringBuilder("TmnlInfo").append("+").append(model.getTmnlAddr().toUpperCase()).toString();
						
						// Address 0 is only considered when the front type is 2; its owner is read
						// from the Redis hash TmnlInfo+ADDRESS (address uppercased), field
						// FRONT_NO.
						String frontNo = RedisClient.getInfoFromMap(keyName, "FRONT_NO");
						if (frontNo == null || frontNo.isEmpty()) {
							
							// With no owner recorded, the frame is kept only if the terminal is
							// local; either way handling of this record ends at the continue.
							if (shareGlobalObj.isLocalTmnl(model.getTmnlAddr())) {
								log.debug("地址为[{}]的报文为主动上送,本机有档案可以操作", model.getTmnlAddr());
									TerminalObject terminalObj = shareGlobalObj.getTerminalPara(model.getTmnlAddr());
									if (terminalObj == null) {
										log.error("地址为[{}]在当前前置机[{}]没有档案", model.getTmnlAddr(), localMasterNo);
										continue;
									}
									dealTask(terminalObj, model);
								
							}
							continue;
						}
						
						// FRONT_NO is compared with the 8-bit master number and must be a decimal
						// integer; a non-numeric value throws, and the catch lies outside the for
						// loop, so the rest of that poll's records are skipped.
						if (Integer.parseInt(frontNo) == (ShareGlobalObj.getInstance().getMasterNo()&0xFF)) {
							log.debug("地址为[{}]的报文为主动上送,本机有档案可以操作", model.getTmnlAddr());
							TerminalObject terminalObj = shareGlobalObj.getTerminalPara(model.getTmnlAddr());
							if (terminalObj == null) {
								log.error("地址为[{}]在当前前置机[{}]没有档案", model.getTmnlAddr(), localMasterNo);
								continue;
							}
							dealTask(terminalObj, model);
								
						}
						
					}
					
				}
			
			} catch (Exception e) {
				// Any exception from parsing or dispatch lands here and abandons the rest of the
				// current batch; the loop then polls again.
				log.error("", e);
			}

		}
		consumer.close();
		
	}
	private void dealTask(TerminalObject terminalObj, ProtocolModel model) {
		//保存报文
		String afnStr = "";
		// Frames are stored only when DBConn reports storage enabled; the task event below fires
		// regardless.
		if (DBConn.isReport2Db()) {
			switch (model.getProtocolType()){
			case Dl376_1:
				// For Dl376_1 frames the afn value is byte 12 read as unsigned, e.g. 0x0C gives
				// "12"; a frame shorter than 13 bytes throws here, outside the save try block.
				afnStr = String.valueOf(model.getMessages()[12] & 0xFF);
				break;
			case Dl376_1_09:
				afnStr = String.valueOf(model.getMessages()[12] & 0xFF);
				break;
				
			case Dl698_45:
				// For Dl698_45 it is the low three bits of byte 3, e.g. 0x43 gives "3"; other
				// protocols leave it empty.
				afnStr = String.valueOf((model.getMessages()[3] & 7));
				break;	
			default:
				break;
			}
			
			try {
				// A save failure is logged with the frame and does not stop the task from being
				// queued.
				saveReport(model, afnStr, terminalObj);
			} catch (Exception e) {
				log.error("保存报文[{}]出错", MathUtils.parseBytes2Str(model.getMessages()));
			}
		}
		TaskQueueObject newTask = new TaskQueueObject();
		
		String protocolStr = terminalObj.getProtocolCode();
		
		newTask.setTaskMessage(model.getMessages());
		newTask.setBuflen(model.getMessages().length);
		newTask.setTaskSrcType(1);
		newTask.setTaskExecStatus(0);
				
		newTask.getTermTask().setCollMode(terminalObj.getCollMode());
		newTask.getTermTask().setProtocol(protocolStr);
		newTask.getTermTask().setTerminalAddr(model.getTmnlAddr());
		newTask.getTermTask().setTaskId(-1L);
		newTask.getTermTask().setGateIp(model.getGateIp());
		// The gate port is narrowed to short, so ports above 32767 wrap negative, e.g. 40000
		// becomes -25536.
		newTask.getTermTask().setGatePort((short) model.getGatePort());
		newTask.setFromAddr(model.getTmnlIp());
		newTask.setToAddr(shareGlobalObj.getLocalIp());
					
		EventSource es = new EventSource(EventType.MSG_RECV);
		es.setAttribute("object", newTask);
		// The task reaches the event manager under the attribute key "object".
		EventLsnrManager.onEvent(es);
	}
	private void saveReport(ProtocolModel model, String afn,TerminalObject terminalObj) {
		int tdlen = model.getMessages().length;

		StringBuffer valid_report = new StringBuffer();
		// The frame is stored as hex text together with its byte length.
		valid_report.append(HexDump.toHexString(model.getMessages()).toString());
		
		// Collection mode comes from the terminal record, falling back to the mode for comm type 1
		// when no record is given.
		shareGlobalObj.saveReport(model.getTmnlAddr(), (byte) 0, afn, model.getGateIp(),
				shareGlobalObj.getLocalIp(), (terminalObj == null) ? ShareGlobalObj.getInstance().getCollModebyCommType((byte) 1) : terminalObj.getCollMode(),
				tdlen,valid_report);

	}
	// 将各分区的消费位置直接偏移至末尾
		private void assignOffset(KafkaConsumer<String, String> consumer) {
			if (consumer == null) {
				return;
			}
			Map<TopicPartition, OffsetAndMetadata> offsetMap = new HashMap<TopicPartition, OffsetAndMetadata>();
			// This poll makes the consumer join the group so assignment() is filled; any records
			// it returns are discarded, and if no partitions are assigned yet the set is empty and
			// nothing is moved.
			consumer.poll(100);
			Set<TopicPartition> assignment = consumer.assignment();
			// seekToEnd is lazy; the position() call below forces the end-offset lookup for each
			// partition.
			consumer.seekToEnd(assignment);

			// 更新Offset
			for (TopicPartition topicPartition : assignment) {
				long position = consumer.position(topicPartition);
				offsetMap.put(topicPartition, new OffsetAndMetadata(position));
				// Each pass asynchronously commits the map built so far, with no callback, so
				// commit failures go unreported.
				consumer.commitAsync(offsetMap, null);
			}
		}

}
