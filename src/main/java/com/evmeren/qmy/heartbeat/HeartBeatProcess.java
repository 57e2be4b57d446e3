/*
 * Polls the consumer it is given without end and parses each record value as a HeartBeatModel
 * JSON. It then overwrites that terminal's LOGIN_INFO field in Redis, which HeartBeatJob reads
 * later.
 */
package com.evmeren.qmy.heartbeat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.model.link.HeartBeatModel;
import com.evmeren.qmy.redis.RedisClient;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费心跳消息并写入redis
 */
public class HeartBeatProcess implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(HeartBeatProcess.class);
    private KafkaConsumer<String,String> consumer;
    public HeartBeatProcess(KafkaConsumer<String,String> consumer)
    {
        this.consumer=consumer;
    }

    /**
     * This constructor leaves consumer null.
     */
    public HeartBeatProcess()
    {
    }
	@Override
	public void run() {
		// The loop has no exit condition and runs until its thread ends.
		while (true) {
			try {
				// Waits up to 100 ms for records.
				ConsumerRecords<String, String> records =consumer.poll(100);
    			for (ConsumerRecord<String, String> record : records) {
    				String json=((String) record.value()).toString();
    				HeartBeatModel heartBeatmodel=(HeartBeatModel) JSONObject.parseObject(json, HeartBeatModel.class);
    				String tmnlAddr =heartBeatmodel.getTmnlAddr();
    				write2Redis(heartBeatmodel, tmnlAddr);
    			}
			} catch (Exception e) {
				log.error("",e);
			}
		}		
		
		
	}
	/**
	 * 将心跳信息写入redis中终端的HASH表
	 * @param heartBeatmodel,tmnlAllAddr
	 */
	private void write2Redis(HeartBeatModel heartBeatmodel,String tmnlAllAddr){
		StringBuilder keyName =new StringBuilder("TmnlInfo+");
		// Uses the same key format as HeartBeatJob, so both read and write the same hash.
		keyName.append(tmnlAllAddr.toUpperCase());
		//向redis的当前终端的HASH表放入心跳登录信息,旧的value被替代
		RedisClient.putInfoIntoMap(keyName.toString(), "LOGIN_INFO",JSON.toJSONString(heartBeatmodel));
	}
}
