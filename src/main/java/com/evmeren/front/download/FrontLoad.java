/*
 * Loads each terminal's EDATAMP records from the database into the cache by handing every terminal
 * in the shared terminal map to a fixed thread pool as an EDataMpLoad task. The static methods
 * share progress state between those tasks and run(): addEDataMp adds to a record count,
 * add2FailedList queues terminals for retry, and isFinishedLoad reports completion. run() waits
 * until no pool thread is active and the count stays unchanged for 30 seconds, then starts the
 * Kafka consumer, resubmits failed terminals once and shuts the pool down. If the front-change
 * flag reads 1 or 2 while tasks are being submitted, the shared state is reset and run() returns
 * false.
 */
package com.evmeren.front.download;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.newconsumer.NewUpReportConsumer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontLoad {

	private static final Logger log = LoggerFactory.getLogger(FrontLoad.class);


	private ThreadPoolExecutor	threadPool			= null;

	/**
	 * Running total of loaded records across all tasks; set back to 0 when a load completes or is
	 * abandoned.
	 */
	private static int loadEDataMpSize = 0;
	private static boolean isFinished = false;

	private static FrontLoad load = null;

	private static ConcurrentLinkedQueue<TerminalObject> failedList = new ConcurrentLinkedQueue<TerminalObject>();

	public static boolean isFinishedLoad() {
		return isFinished;
	}

	/**
	 * 加载失败终端放入重试队列
	 * @param to
	 */
	public synchronized static void add2FailedList(TerminalObject to) {
		failedList.add(to);
	}

	/**
	 * 加载EDATAMP记录数
	 * @param add
	 */
	public synchronized static void addEDataMp(int add, TerminalObject terminalObject) {
		// Synchronized so that concurrent calls to this method do not lose each other's additions.
		loadEDataMpSize += add;
		log.debug("终端地址[{}]终端资产号:[{}]加载EDATAMP记录数:[{}]", terminalObject.getSrcTerminalAddr(), terminalObject.getTmnlAssetNo(), add);
	}

	/**
	 * Lazily creates the single instance on first call, without locking.
	 */
	public static FrontLoad getInstance() {
		if(load == null) {
			load = new FrontLoad();
		}
		return load;
	}

	/**
	 * 加载数据库EDATAMP数据到缓存
	 */
	public boolean run() {
		// Latched flag shared by the parallel-stream lambdas: once any terminal sees a change,
		// every later terminal takes the reset branch instead of submitting a task.
		AtomicBoolean chged = new AtomicBoolean(false);
		try{
			// Example: 8 processors give 32 core and 32 maximum threads; the unbounded queue holds
			// any tasks beyond that.
			int maxSize = Runtime.getRuntime().availableProcessors() * 4;
			threadPool = new ThreadPoolExecutor(maxSize, maxSize, 10L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory("FrontLoad"));

			log.info("准备加载数据库EDATAMP数据到缓存-------------");
			Map<String, TerminalObject> toMap = ShareGlobalObj.getInstance().getTerminalMap();
			log.info("-----------准备加载EDATAMP记录---------------");
			FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "准备加载EDATAMP记录");
			Runnable load = null;
			long startTime = System.currentTimeMillis();
            // Copies the map values into a list so the parallel stream walks a fixed snapshot.
            ArrayList<TerminalObject> tmnls = new ArrayList<>(toMap.values());
            tmnls.parallelStream().forEach(obj->{
                if (chged.get() || ShareGlobalObj.getInstance().getFrontChged() == 1
                        || ShareGlobalObj.getInstance().getFrontChged() == 2) {
                    isFinished = false;
                    loadEDataMpSize = 0;
                    failedList.clear();
                    chged.set(true);
                } else {
                    try {
                        Runnable eDataMpLoad = new EDataMpLoad(obj);
                        threadPool.execute(eDataMpLoad);
                    } catch (Exception e) {
						log.error("", e);
					}
                }
            });
            // shutdown() lets tasks already submitted finish but accepts no new ones; false tells
            // the caller the load was abandoned.
            if (chged.get()) {
                threadPool.shutdown();
                return false;
            }
            FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "EDATAMP加载任务已全部发起");

			while (true) {
				while (threadPool.getActiveCount() > 0) {
					try {
						Thread.sleep(5 * 1000);
						log.info("----------当前加载EDATAMP记录条数:[{}]-------------", loadEDataMpSize);
					} catch (Exception e) {
						
					}
				}
				// 等待一段时间,检查记录数是否还在变化
				int curSize = loadEDataMpSize;
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e1) {
					
				}
				
				if(curSize - loadEDataMpSize == 0) {//等待期间记录数无变化,视为加载完成
					log.info("本机加载耗时:[{}],共加载EDATAMP记录数:[{}]", (System.currentTimeMillis()-startTime)/1000, loadEDataMpSize);
					
					 // The Kafka consumer is started before any failed terminal is retried.
					 connectKafkaNew();
					
					if(!failedList.isEmpty()) {
						// The size is captured first, so at most this many polls run, and
						// terminals added back during the pass are not retried in it.
						int size = failedList.size();
						log.info("------------------检查加载失败的终端列表: [{}]个,即将重试1次-------------------", size);
						TerminalObject ts = null;
						for (int p = 0; p < size; p++) {
							try {
								ts = failedList.poll();
								if(ts == null) {
									break;
								}
								
								Queue<?> queue = threadPool.getQueue();
								// Throttles resubmission by waiting in 1 ms steps until the pool's
								// queue holds fewer than 10 pending tasks.
								while(queue != null && queue.size() >= 10) {
									Thread.sleep(1);
								}
								load = new EDataMpLoad(ts);
								threadPool.execute(load);
								
							} catch (Exception e) {
								log.error("", e);
							}
						}
						
						log.info("----------当前加载EDATAMP记录条数:[{}]-------------", loadEDataMpSize);
					}
					isFinished = true;
					loadEDataMpSize = 0;
					threadPool.shutdown();
					return true;
				}
			}
			
		}catch(Exception e){
			log.error("FrontLoadError:", e);
			// An unexpected error still returns true; the finally block then marks the load
			// finished.
			return true;
		}finally{
			// Skipped after a change abort so that isFinishedLoad keeps reporting false.
			if (!chged.get()) {
				isFinished = true;
			}
		}
	}

	// 尝试连接kafka
	private void connectKafkaNew() {

			log.info("前置网关通讯方式为Kafka新连接方式");
			// Calls init() only when the consumer is not yet started, so a repeated load does not
			// start it twice.
			if(!NewUpReportConsumer.getInstance().isStart()) {
				log.info("前置网关通讯方式为Kafka,启动相关Kafka消费者线程");
				NewUpReportConsumer.getInstance().init();
			}

	}
}
