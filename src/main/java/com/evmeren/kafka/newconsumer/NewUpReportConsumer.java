/*
 * Lazily created singleton that runs one NewUpReportProcess per configured Kafka partition on a
 * fixed thread pool and later shuts that pool down. init sets the start flag and fills the pool.
 * stop clears the flag, waits a second, then shuts the pool down and waits up to one more second.
 */
package com.evmeren.kafka.newconsumer;

import com.evmeren.kafka.KafkaParam;
import com.evmeren.edasmain.TaskThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUpReportConsumer {
	 private static final Logger log = LoggerFactory.getLogger(NewUpReportConsumer.class);
	 private static NewUpReportConsumer upReportConsumer=null;
	 private boolean start = false;
	 private ExecutorService myPool = null;//消费线程池
	
	 private String name = "KafkaConsPoolThread";
	 
	public static NewUpReportConsumer getInstance(){
		if (upReportConsumer == null){
			synchronized(NewUpReportConsumer.class){
				NewUpReportConsumer tmp = upReportConsumer;
				if(tmp == null){
					tmp = new NewUpReportConsumer();
					upReportConsumer = tmp;
				}
			}
		}
		return upReportConsumer;
	}
    
	
	public void init() {
		start = true;
		
		try {
			int size = KafkaParam.getInstance().getPartitionsNum();
			// Pool size equals the partition count, so each consumer task gets its own thread. A
			// failure here is only logged and leaves start set to true.
			myPool = Executors.newFixedThreadPool(size, new TaskThreadFactory(name));
			for (int i = 0; i < size; i++) {
				
				NewUpReportProcess upReportProcess = new NewUpReportProcess();
				
				myPool.execute(upReportProcess);
			}
			
		} catch (Exception e) {
			log.error("", e);
		}

	}

	public void stop() {
		start = false;
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {

		}
		if (myPool != null) {
			// shutdown lets already running tasks continue, and awaitTermination returns after at
			// most one second whether or not they have finished.
			myPool.shutdown();
			try {
				myPool.awaitTermination(1000, TimeUnit.MILLISECONDS);// 最多等待1秒
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.error("", e);
			}
		}
		log.info("线程池[{}]停止", name);
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
    
}
