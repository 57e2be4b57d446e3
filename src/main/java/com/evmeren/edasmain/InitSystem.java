/*
 * Boots the front-end server once the Spring context is refreshed, in a fixed order. It publishes
 * the Spring-managed JDBC template and Quartz scheduler into static holders and optionally exposes
 * a SOAP service. It then opens the database and Kafka, hashes the deployment folders, starts
 * background pools, registers with ZooKeeper, connects to Redis and loads the archives. Finally it
 * starts the worker threads that match the configured front type and lowers logging to the
 * configured after-init level.
 */
package com.evmeren.edasmain;

import com.evmeren.chface.kafka.KafkaListen;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.ArchivesAutoUpdate;
import com.evmeren.front.download.ArchivesUpdate;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.front.download.SaveTmnlOnlineThread;
import com.evmeren.frontinfo.FrontInfoJob;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.kafka.KafkaProducer;
import com.evmeren.kafka.newconsumer.NewUpReportConsumer;
import com.evmeren.qmy.heartbeat.HeartBeatConsumer;
import com.evmeren.qmy.heartbeat.HeartBeatOffTime;
import com.evmeren.qmy.logCtrl.LogUtil;
import com.evmeren.qmy.redis.RedisClient;
import com.evmeren.qmy.util.FileUtil;
import com.evmeren.qmy.util.SiteInfo;
import com.evmeren.qmy.util.SpringContextUtil;
import com.evmeren.qmy.zk.curator.CuratorClient;
import com.evmeren.taskautoschedule.TaskDispatch;
import com.evmeren.tmnl.ratioctrl.RatioCtrl;
import com.evmeren.tmnl.update.TmnlUpdate;
import com.evmeren.tmnlonlinecurve.TmnlOnlineCurve;
import com.evmeren.webservice.FrontService;
import com.evmeren.webservice.FrontServiceImpl;

import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that it receives ContextRefreshedEvent; Spring injects both
 * fields before the event arrives.
 */
@Component
public class InitSystem implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger log = LoggerFactory.getLogger(InitSystem.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private Scheduler scheduler;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("【配置】开始初始化中");

        SpringContextUtil.printAllBeans();

        // The bean looked up by name replaces the injected field and is copied into static
        // holders, so code outside Spring reaches the same template.
        jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean("jdbcTemplate", jdbcTemplate);
        ShareGlobalObj.jdbcTemplate = jdbcTemplate;
        FrontDBService.jdbcTemplate = jdbcTemplate;
        FrontDBService.usingYXTable = ShareGlobalObj.getInstance().getUsingYXTable();
        ShareGlobalObj.scheduler = (Scheduler) SpringContextUtil.getBean("scheduler", scheduler);

        if (SiteInfo.webservicePort != 0) {
            try {
                String address = new StringBuilder("http://localhost:").append(SiteInfo.webservicePort).append("/frontService").toString();
                FrontServiceImpl implementor = new FrontServiceImpl();
                JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
                svrFactory.setServiceClass(FrontService.class);
                svrFactory.setAddress(address);
                svrFactory.setServiceBean(implementor);
                svrFactory.create();
                ShareGlobalObj.svrFactory = svrFactory;
            } catch (Exception e) {
                log.error("", e);
            }
        }

        log.info("【配置】建立数据库连接");
        FrontDBService.getInstance().init();

        // Only write types 1 and 2 need Kafka here. If the producer does not exist yet and its
        // init returns false, the method returns and everything after this point is skipped. Other
        // types take no case.
        switch (ShareGlobalObj.getInstance().getWriteDbType()) {
            case 1:
            case 2:
                log.info("【配置】建立Kafka连接");
                if (!KafkaProducer.getInstance().isCreated() && !KafkaProducer.getInstance().init()) {
                    log.error("【配置】连接Kafka异常,程序退出");
                    return;
                }
                break;
        }
        FrontDBService.getInstance().addSeaFrontLog(ShareGlobalObj.getInstance().getLocalIp(), "[20210427]v7.2.8");

        log.info("【配置】开始计算各文件夹的校验码");
        // Each folder is read and turned into a hex code that other code can compare. Only bin is
        // filtered by the .sh suffix; the other three pass an empty suffix.
        ShareGlobalObj.binCode = FileUtil.bufferToHex(FileUtil.readDefaultFile("../bin",".sh"));
        log.info("【配置】BIN目录文件夹下的校验码为[{}]", ShareGlobalObj.binCode );

        ShareGlobalObj.configCode = FileUtil.bufferToHex(FileUtil.readDefaultFile("../config",""));
        log.info("【配置】CONFIG目录文件夹下的校验码为[{}]", ShareGlobalObj.configCode );

        ShareGlobalObj.libCode = FileUtil.bufferToHex(FileUtil.readDefaultFile("../lib",""));
        log.info("【配置】LIB目录文件夹下的校验码为[{}]", ShareGlobalObj.libCode );

        ShareGlobalObj.thirdLibCode = FileUtil.bufferToHex(FileUtil.readDefaultFile("../third_lib",""));
        log.info("【配置】THIRD_LIB目录文件夹下的校验码为[{}]", ShareGlobalObj.thirdLibCode );


        log.info("【配置】启动系统运行线程池");
        GlobalResource.getInstance().startThreads();    // 后台线程启动

        // The Curator client is registered and stored globally before this machine registers
        // itself.
        CuratorClient curatorClient = new CuratorClient();
        //注册zk curator 客户端
        ShareGlobalObj.curator=curatorClient.registerCurator();
        curatorClient.registerMachine();


        // Front type 2 takes its upstream data from the heartbeat consumer, and its off-time check
        // is scheduled only when that consumer was not already running. Every other type uses the
        // new up-report Kafka consumer instead.
        if(ShareGlobalObj.getInstance().getFrontType() ==2) {
            if (!HeartBeatConsumer.getInstance().isStart()) {
                log.info("【配置】即将开始初始化心跳系统消费者");
                HeartBeatConsumer.getInstance().init();
                HeartBeatOffTime.schedule();
            }
        }else {
            log.info("【配置】前置网关通讯方式为Kafka新连接方式");
            if (!NewUpReportConsumer.getInstance().isStart()){
                log.info("【配置】前置网关通讯方式为Kafka,启动相关Kafka消费者线程");
                NewUpReportConsumer.getInstance().init();
            }
        }
        if (!KafkaProducer.getInstance().isCreated()) {
            log.info("【配置】启动KAFKA生产者");
            KafkaProducer.getInstance().init();
        }
        log.info("【配置】启动与REDIS连线");
        // The Redis address and password must both be loaded before RedisClient.init, which reads
        // them through the shared settings.
        GlobalResource.getInstance().loadRedisServerIP();
        log.info("【配置】获取REDIS地址为[{}]",SiteInfo.redisAddr);
        GlobalResource.getInstance().loadRedisServerPWD();
        log.info("【配置】已获取REDIS密码");
        log.info("【配置】即将开始初始化REDIS系统");
        RedisClient.init();
        log.info("【配置】启动集群管理线程");
        FrontMemberMng fmMng = new FrontMemberMng();
        fmMng.start(); // 集群管理服务启动

        log.info("【配置】加载全局档案");
        // If the archive load fails the method returns. No task threads or type-specific threads
        // start, and the after-init log level is never applied.
        if (!GlobalResource.getInstance().loadQuietParam()) {   // 档案下载
            return;
        }

        log.info("【配置】启动任务获取线程");
        QueryFrontTasksService query = new QueryFrontTasksService();
        query.start();
        if(ShareGlobalObj.getInstance().getFrontType() ==2) {
            // Dispatch runs outside test mode, and in parallel mode only when the group is not 24.
            // So parallel with group 24 skips dispatch, while non-parallel starts it for any
            // group.
            if (!ShareGlobalObj.getInstance().isTest()
                    && (!ShareGlobalObj.getInstance().isParallel() || ShareGlobalObj.getInstance().getFrontGroup() != 24)) {   // 测试模式无需调度任务执行
                log.info("【配置】启动任务下发线程");
                TaskDispatch taskDisp = new TaskDispatch(GlobalResource.getInstance().getFrontTasksExecutePool());
                taskDisp.start();
            }
            log.info("【配置】启动档案通知更新线程");
            ArchivesUpdate archivesUpdate = new ArchivesUpdate();
            archivesUpdate.start();

            log.info("【配置】启动档案定时更新线程");
            ArchivesAutoUpdate archAutoUpdate = new ArchivesAutoUpdate();
            archAutoUpdate.start();

            log.info("【配置】启动终端在线状态同步线程");
            SaveTmnlOnlineThread stoThread = new SaveTmnlOnlineThread();
            stoThread.start();

            log.info("【配置】启动Kafka任务监听");
            KafkaListen kafkaListen = new KafkaListen();
            kafkaListen.registerTaskListen();

            log.info("【配置】启动终端状态监测线程");
            TmnlExecStatusCheckThread tmnlExecStatusCheckThread = new TmnlExecStatusCheckThread();
            tmnlExecStatusCheckThread.start();

            log.info("【配置】启动终端在线曲线任务");
            TmnlOnlineCurve.getInstance().setStartUpTask(true);
            TmnlOnlineCurve.getInstance().startUpdateTask();

            log.info("【配置】启动前置任务的执行回复状态任务");
            FrontInfoJob.getInstance().setStartUpTask(true);
            FrontInfoJob.getInstance().startUpdateTask();
            // The two F306 threads, one for sending and one for querying, start only outside test
            // mode and when F306 support is configured.
            if(!ShareGlobalObj.getInstance().isTest() && ShareGlobalObj.getInstance().isHaveF306()) {
                    Tmnl04F306Thread tmnlF306SendThread = new Tmnl04F306Thread();
                    tmnlF306SendThread.start();

                    Tmnl0DF306Thread tmnlF306QueryThread = new Tmnl0DF306Thread();
                    tmnlF306QueryThread.start();
            }
        } else if(ShareGlobalObj.getInstance().getFrontType() ==6) {
            log.info("启动终端密钥下装的线程--------");
            TmnlEncryptionKeySendThread encryptionKeySend = new TmnlEncryptionKeySendThread();
            encryptionKeySend.start();
        } else if(ShareGlobalObj.getInstance().getFrontType() ==8){
            RatioCtrl.getInstance().setStartUpTask(true);
            RatioCtrl.getInstance().startUpdateTask();
        } else if(ShareGlobalObj.getInstance().getFrontType() ==9){
            TmnlUpdate.getInstance().setStartUpTask(true);
            TmnlUpdate.getInstance().startUpdateTask();
        } else if(ShareGlobalObj.getInstance().getFrontType() ==11){
            MeterOpsThread meterOpsThread=new MeterOpsThread();
            meterOpsThread.start();
        }else if(ShareGlobalObj.getInstance().getFrontType() ==20){
            // Type 20 runs in dummy mode. The change flag is set before ArchivesAutoUpdate starts,
            // so its first pass sees it already set.
            ShareGlobalObj.getInstance().setDummy(true);
            log.info("【配置】启动档案定时更新线程");
            log.info("【配置】指挥平台单例模式,启动时先加载一次全量档案");
            ShareGlobalObj.getInstance().setFrontChged((byte)1);    // 本地档案序号置为1
            ArchivesAutoUpdate archAutoUpdate = new ArchivesAutoUpdate();
            archAutoUpdate.start();

            log.info("【配置】启动Kafka任务监听");
            KafkaListen kafkaListen = new KafkaListen();
            kafkaListen.registerTaskListen();

            log.info("【配置】启动终端状态监测线程");
            TmnlExecStatusCheckThread tmnlExecStatusCheckThread = new TmnlExecStatusCheckThread();
            tmnlExecStatusCheckThread.start();
        }else {
            log.error("【配置】错误的前置机类型");
        }
        log.info("【配置】初始化结束开始正常运行,日志级别按照SM配置文件下logLevelAfterInit=off/error/info/debug进行");
        // Maps 0 to off, 1 to error, 2 to info and 3 to debug. Any other value leaves the current
        // log level unchanged.
        switch (ShareGlobalObj.getInstance().getAfterInitLogLevel()){
            case 0:
                LogUtil.logOff();
                break;
            case 1:
                LogUtil.logError();
                break;
            case 2:
                LogUtil.logInfo();
                break;
            case 3:
                LogUtil.logDebug();
                break;
        }

    }


}
