/*
 * Watches a shared cluster-change flag in an endless loop and, when it reads 1 or 2, reloads
 * terminal archives to rebalance after the cluster changes. Before reloading, it clears the run
 * queue and resets the flag, and it writes a log entry to the database. In test mode it loads only
 * the configured test terminal addresses and starts the Kafka report consumer if needed; otherwise
 * it reloads all active archives in one call. The public static isLoadingArchives is true while a
 * reload runs.
 */
package com.evmeren.front.download;

import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.newconsumer.NewUpReportConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 档案自动加载，集群变化时重新加载档案并重平衡
 */
public class ArchivesAutoUpdate extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ArchivesAutoUpdate.class);
    //档案加载标识
    public static boolean isLoadingArchives = false;
    //刚启动
    private boolean isStart = true;
    //检测时间间隔(毫秒)
    private final int delay = 10;

    public void run(){
        while(true){
            try{
                if (isStart) {
                    log.info("刚启动时等待10秒");
                    sleep(0);
                    isStart = false;
                }
                // Values 1 and 2 both trigger a reload; any other value lets the loop just sleep.
                if(ShareGlobalObj.getInstance().getFrontChged() ==1||ShareGlobalObj.getInstance().getFrontChged()==2){
                    FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "集群变化,档案需要重新加载,即将进入恢复模式,重新平衡");
                    // 清空运行队列
                    GlobalResource.getInstance().getRunQueue().clear();
                    ShareGlobalObj.getInstance().resetFrontChged();

                    isLoadingArchives = true;
                    if (ShareGlobalObj.getInstance().isTest()) {
                        String[] testTmnlAddrs = ShareGlobalObj.getInstance().getTestTmnlAddr();
                        if(testTmnlAddrs != null){
                            for(int i=0; i<testTmnlAddrs.length; i++){
                                // A failure for one test address is swallowed, so the remaining
                                // addresses still load.
                                try {
                                    GlobalResource.getInstance().loadActiveParam(testTmnlAddrs[i]);
                                }catch(Exception e){
                                }
                            }

                            log.info("前置网关通讯方式为Kafka新连接方式");
                            // init runs only when the consumer reports it has not started, so
                            // repeated cluster changes do not start it again.
                            if(!NewUpReportConsumer.getInstance().isStart()){
                                log.info("前置网关通讯方式为Kafka,启动相关Kafka消费者线程");
                                //启动接收上报线程
                                NewUpReportConsumer.getInstance().init();
                            }
                        }
                        log.info("测试终端档案加载完毕");
                        FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "测试终端档案加载完毕,重平衡结束,进入正常模式");
                    } else {
                        // The completion entry is logged only when the full reload returns true;
                        // the loading flag is cleared either way.
                        if (GlobalResource.getInstance().loadActiveParam()) {//重平衡
                            log.info("前置动态档案加载完毕");
                            FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "集群变化后档案加载完成,重平衡结束,进入正常模式");
                        }
                    }
                    isLoadingArchives = false;
                }
                // Polls every 10 milliseconds.
                sleep(delay);
            }catch(Exception e){
                log.error("", e);
            }
        }
    }
}
