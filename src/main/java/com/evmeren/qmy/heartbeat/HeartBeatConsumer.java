/*
 * Keeps one process-wide Kafka consumer for heartbeat messages. getInstance creates the single
 * instance on first use. init builds a consumer subscribed to the heartbeat topic and hands it to
 * a HeartBeatProcess running on a thread pool. stop shuts that pool down and closes the consumer,
 * and it also copes with an instance whose init never ran or failed, because it checks the pool
 * and the consumer for null. The start flag is set by init and stop and can also be read or
 * written through isStart and setStart.
 */
package com.evmeren.qmy.heartbeat;

import com.evmeren.kafka.KafkaParam;
import com.evmeren.edasmain.TaskThreadFactory;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳消息的kafka消费
 */
public class HeartBeatConsumer {
	
	private static final Logger log = LoggerFactory.getLogger(HeartBeatConsumer.class);
    /**
     * The shared instance, created on the first call to getInstance.
     */
    private static HeartBeatConsumer heartConsumer;
    private boolean start = false;

    private ExecutorService myPool = null;
    private String name = "KafkaHeartBeatPoolThread";
    //kafka的消费者对象
    private KafkaConsumer<String, String> consumer;
    public static HeartBeatConsumer getInstance()
    {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (heartConsumer == null)
        {
            synchronized (HeartBeatConsumer.class)
            {
            	HeartBeatConsumer tmp = heartConsumer;
                if (tmp == null)
                {
                    tmp = new HeartBeatConsumer();
                    heartConsumer = tmp;
                }
            }
        }
        return heartConsumer;
    }

    /**
     * 功能描述:创建consumer及其线程池,偏移量自动提交
     */
    public void init()
    {
        // The flag is set before setup starts, so it stays true even when a later step throws and
        // is only logged.
        start = true;
        try
        {
        	//获得心跳的主题
        	String topicName=KafkaParam.getInstance().getHeartBeatTopic();
        	log.info("获得的心跳的主题为[{}]分区数目为[{}]",topicName,KafkaParam.getInstance().getPartitionsNum());
        	//创建和主题分区数目相同的线程数
            myPool = Executors.newFixedThreadPool(KafkaParam.getInstance().getPartitionsNum(), new TaskThreadFactory(name));
            Properties properties=new Properties();
            //配置key/Value反序列化方式、集群以及组号
			properties.put("key.deserializer", StringDeserializer.class.getCanonicalName());
			properties.put("value.deserializer", StringDeserializer.class.getCanonicalName());
			// The client commits offsets on its own, so HeartBeatProcess never commits.
			properties.put("enable.auto.commit", true);
			properties.put("bootstrap.servers", KafkaParam.getInstance().getKafkaCluster());
			properties.put("group.id", KafkaParam.getInstance().getGroupID());
			//创建消费者
			consumer=new KafkaConsumer<String, String>(properties);
			//主题订阅
			consumer.subscribe(Arrays.asList(topicName));
			
			
			// Only one task is submitted, so a single pool thread polls this consumer.
			HeartBeatProcess heartBeatProcess = new HeartBeatProcess(consumer);
			myPool.execute(heartBeatProcess);
            
        }
        catch (Exception e)
        {
            // A setup failure is only logged, and myPool or consumer may stay null, which stop
            // tolerates.
            log.error("",e);
        }
    }

    public void stop()
    {
        start = false;
        try
        {
            // Pauses one second after clearing the flag; an interrupt during this sleep is
            // ignored.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
        if (myPool != null)
        {
            myPool.shutdown();
            try
            {
                // Waits at most one second for the running task and does not check whether it
                // finished.
                myPool.awaitTermination(1000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // 恢复当前线程的中断标志
                Thread.currentThread().interrupt();
                log.error("",e);
            }
        }
        log.info("线程池[{}]停止", name);

        // The consumer is closed only after the pool wait above.
        if (consumer != null)
        {
            consumer.close();
        }
        log.info("停止DownReportConsumer");
    }
    
    
    
	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
    
    
    
    
}
