/*
 * Holds the shared state of a front node that serves terminals and their meters. That state covers
 * terminal and measuring-point registries, protocol parsers and rules, task queues, online status,
 * cluster membership and many configuration flags, all reached through the single instance
 * returned by getInstance. Queued tasks in chTaskInfo are converted by chTask: some are handed to
 * worker pools or Kafka, and the rest go through ImageFrontTask into a TaskInfo kept by id plus a
 * TermTaskInfoLocal placed on one of four priority queues. getTermTaskInfo later drains those
 * queues in priority order, releases at most one task per terminal through the tmnlExecStatus busy
 * marks, and drops tasks that waited over 15 minutes. sectionTaskInfo and subsectionTaskInfo cut a
 * TaskInfo into sections by point count, time and Fn. The remaining methods log frames, track
 * online status and pick the front node that owns a terminal through a consistent-hash locator
 * over the live nodes.
 */
package com.evmeren.global;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.ami.database.map.log.LDownCommMsgLog;
import com.evmeren.ami.database.map.log.LHisOnLineMsg;
import com.evmeren.ami.database.map.log.LUpCommMsgLog;
import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataMpId;
import com.evmeren.ami.database.map.measurepoint.EDataTotal;
import com.evmeren.ami.database.map.measurepoint.EDataTotalId;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.ami.database.map.terminalparam.TTaskTemplate;
import com.evmeren.commObjectPara.ProtocolPara;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.ImageFrontTask;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.Archives;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TaskInfoItem;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.hash.KetamaNodeLocator;
import com.evmeren.kafka.KafkaParam;
import com.evmeren.kafka.KafkaProducer;
import com.evmeren.protocol.Dl698Protocol_13.CtPtChgProcess;
import com.evmeren.protocol.Dl698Protocol_13.ElecPriceProcess;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;
import com.evmeren.protocol.Dl698Protocol_13.RemoteAccountOpenProcess;
import com.evmeren.protocol.Dl698Protocol_13.WhiteListProcess;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocolBase.ProtoDataItem;
import com.evmeren.protocolBase.ProtocolBaseClass;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.heartbeat.OperateModel;
import com.evmeren.qmy.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.framework.CuratorFramework;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * @ClassName ShareGlobalObj
 * @Description 全局变量
 */
public class ShareGlobalObj {

    private static final Logger log = LoggerFactory.getLogger(ShareGlobalObj.class);

    /**
     * Field initializers run in declaration order, so this call sees frontType still at 0 and
     * frontNoMap not yet created. getAliveList therefore takes its non-2 branch and returns an
     * empty list, and the locator starts with no nodes until resetFrontChged or calcTmnlInFrontNo
     * rebuilds it.
     */
    private KetamaNodeLocator<Byte> locator = new KetamaNodeLocator<>(getAliveList());
    /**
     * ------------------------对象 begin-----------------
     */
    // 组织信息数组
    private HashMap<String, OOrg> oOrgMap = new HashMap<>();

    /**
     * Totals keyed by asset number and total number, read by getEDataTotal and filled by callers
     * through getTotalMap; being a plain HashMap it has no locking of its own.
     */
    private HashMap<EDataTotalId, EDataTotal> totalMap = new HashMap<>();

    private Map<Long, TTaskTemplate> templateMap = new HashMap<>();

    private Map<Long, ArrayList<String>> templateDataMap = new HashMap<>();

    // 协议规约处理插件
    private HashMap<String, ProtocolBaseClass> protoParserObj = new HashMap<>();

    // 终端状态
    private ConcurrentHashMap<String, ATmnlRealTime> atmnlrealtimeMap =
            new ConcurrentHashMap<>();

    // 任务转换处理类
    private ImageFrontTask imageFrontTask = new ImageFrontTask();

    // 更新档案数据，存放数据库操作对象
    private Map<String, Archives> archivesUpdateMap = new ConcurrentHashMap<>();

    // 终端信息
    private ConcurrentMap<String, TerminalObject> terminalMap = new ConcurrentHashMap<>();

    /**
     * Second index over the same TerminalObject instances as terminalMap, keyed by asset number
     * instead of address. appendToTerminalQueue and removeTerminal keep both maps in step, and
     * getAddrByAssetNo, getTmnlByAssetNo and updateTmnlStatus read through this one.
     */
    private ConcurrentMap<String, TerminalObject> assetNoParamMap = new ConcurrentHashMap<>();

    /**
     * Exposed only through accessors; setTmnlAssetNo2Addr swaps in a whole new map, so a caller
     * still holding the previous map no longer sees what others put into the current one.
     */
    private ConcurrentHashMap<String, String> tmnlAssetNo2Addr = new ConcurrentHashMap<>();
    /**
     * Asset numbers whose funcCode 16 tasks chTask may route to the dedicated process classes;
     * only key membership is checked, and the Boolean value is never read here.
     */
    private ConcurrentMap<String, Boolean> NPterminalParaMap = new ConcurrentHashMap<>();
    // 响应缓存队列
    private ConcurrentMap<Long, BlockingQueue<Response>> responseMap = new ConcurrentHashMap<Long, BlockingQueue<Response>>();

    // 存放各种对象及连接
    public static ApplicationContext context = null;
    /**
     * These static handles are shared by the whole process and stay null until assigned from
     * outside; nothing in this class reads them.
     */
    public static JdbcTemplate jdbcTemplate = null;
    public static CuratorFramework curator = null;
    public static Scheduler scheduler = null;
    public static JaxWsServerFactoryBean svrFactory = null;

    //集群服务列表
    private ConcurrentHashMap<Byte, Byte> clusterNodeMap = new ConcurrentHashMap<>();
    // 协议类型对象
    private HashMap<String, ProtocolPara> protocolParaMap = new HashMap<>();

    // 协议解析规则对象
    private HashMap<String, ArrayList<ProtoDataItem>> protoDataItemMap = new HashMap<>();

    /**
     * ------基础数据 begin-------
     */
    private HashMap<String, String> protoDataMap = new HashMap<String, String>();// 基础数据协议库

    /**
     * Source of ids for getTaskId, starting at 1.
     */
    private AtomicInteger taskId = new AtomicInteger(1);


    /**
     * Returns the current counter value and then advances it, so the first call yields 1;
     * AtomicInteger wraps, so the call after Integer.MAX_VALUE yields a negative id.
     */
    public synchronized int getTaskId(){
        return this.taskId.getAndIncrement();
    }
    /**
     * ------基础数据 end-------
     */

    /**
     * ------------------------对象 end-----------------
     */
    // 获得本地实例
    private static ShareGlobalObj globalVar;

    private String localIp = null;
    /**
     * Node number of this front machine. isLocalTmnl compares it with the hashed owner of a
     * terminal, and isMaxFront treats it as unsigned, so the default -1 compares as 255.
     */
    private byte masterNo = -1;// 前置主机ID
    // 主集群或容灾，默认主集群
    private byte frontType = 2;

    private boolean isSmUsed = false;

    /**
     * When set, both isLocalTmnl overloads report every terminal as local without consulting the
     * hash ring.
     */
    private boolean isDummy = false;

    /**
     * Per-address byte buffer replaced wholesale by setTransBuf; getTransBuf returns null for an
     * address never set.
     */
    private ConcurrentMap<String, byte[]> transBuf = new ConcurrentHashMap<>();

    // 将命令下发时将数据缓存下来
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<TaskQueueObject>> taskQueueMap =
            new ConcurrentHashMap<>(1024);

    /**
     * Inbound tasks waiting for chTask, which converts every queued task and then clears this
     * queue.
     */
    private ConcurrentLinkedQueue<TermTaskInfo> chTaskInfo =
            new ConcurrentLinkedQueue<>();

    /**
     * These extra task queues are only exposed through getters; chTask drains chTaskInfo alone.
     */
    private ConcurrentLinkedQueue<TermTaskInfo> chTaskInfoInterface =
            new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TermTaskInfo> chTaskInfoWeb =
            new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TermTaskInfo> chTaskInfoBg =
            new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TermTaskInfo> chTaskInfoPursue =
            new ConcurrentLinkedQueue<>();

    // 国密加密
    private Encryptor encryptor = null;
    //动态负载最大任务数
    private long maxTaskSize = 2000L;//默认
    /**
     * ---------------------参数列表 begin--------------
     */
    private static Map<Short, String> splitFnNoMap = new HashMap<Short, String>();

    static {
        // Builds a reverse lookup in which every Fn number in the array maps to the protocol key
        // it was listed under, e.g. 575 maps to "1". subsectionTaskInfo only tests for a non-null
        // entry, so membership, not the stored value, decides whether a section is cut at 48
        // points.
        Map<String, Short[]> tmpMap = new HashMap<String, Short[]>();
        tmpMap.put("1", new Short[]{575, 576, 597, 598, 599, 600, 601, 602, 603, 604});
        Iterator<String> keys = tmpMap.keySet().iterator();
        while (keys.hasNext()) {
            String protocolNo = keys.next();
            Short[] fnNoList = tmpMap.get(protocolNo);
            for (int i = 0; i < fnNoList.length; i++) {
                splitFnNoMap.put(fnNoList[i], protocolNo);
            }
        }
    }

    /**
     * Flag for a change in the set of front nodes; resetFrontChged sets it back to 0 and rebuilds
     * the hash locator in the same step.
     */
    private byte frontChged = 0;// 有前置机节点改变，需要重算
    /**
     * Maps each front node number to a type code that getAliveFrontList filters on, with 2, 8 and
     * 9 used by its public wrappers; the hash locator is built from the type-2 entries only.
     */
    private ConcurrentHashMap<Byte, Byte> frontNoMap = new ConcurrentHashMap<>();
    // 前置任务队列
    private ConcurrentLinkedQueue<TermTaskInfoLocal> frontTaskQueue1 = new ConcurrentLinkedQueue<>();//最高优先级
    /**
     * Queues 1 to 4 are drained in that order by getTermTaskInfo(), and appendFrontTermTaskInfo
     * decides which one a task enters.
     */
    private ConcurrentLinkedQueue<TermTaskInfoLocal> frontTaskQueue2 = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TermTaskInfoLocal> frontTaskQueue3 = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TermTaskInfoLocal> frontTaskQueue4 = new ConcurrentLinkedQueue<>();
    /**
     * TaskInfo by task id, stored by chTask just before the matching TermTaskInfoLocal is queued
     * and removed by getTermTaskInfo when that task expires.
     */
    private ConcurrentMap<Long, TaskInfo> frontTaskInfo = new ConcurrentHashMap<>();

    // 终端是否在执行
    private ConcurrentHashMap<String, Date> tmnlExecStatus = new ConcurrentHashMap<>();
    // ------前置相关业务--begin--------------------------------------
    private int updateCnt = 3;
    private boolean isRatioCtrlOpenForcedEnd = false;
    private boolean ratioCtrlReport2 = false;

    private boolean isCallStatus = true;
    /**
     * 给前置的超时时间 如果大于0,则使用此时间作为超时 默认是180s
     */
    private int ratioFrontOvertime = 180 * 1000;
    /**
     * 给电表的超时时间 默认90s
     */
    private int ratioMeterOvertime = 90;
    /**
     * 多长时间没有执行完，被认为是超时任务，然后剔除掉 单位小时 默认12小时
     */
    private int ratioTaskOverhour = 12;
    /**
     * 0-表示库自动保表写 默认0
     */
    private int writeDbType = 0;

    private int writeOracleType = 0;

    private int purseTable = 0;

    private boolean isHaveF306 = false;
    //0-同时保存报文内容及大字段 1-只保存报文内容 2-只保存大字段
    private int saveMsg = 0;
    // 0-使用A_表 1-使用E_表
    private int usingYXTable = 0;
    /**
     * Comm protocol numbers that is645Meter accepts, with commNoOOP playing the same role for
     * isOOPMeter. Both stay null until set, and while null or empty the checks log an error and
     * return false.
     */
    private String[] commNo645;
    private String[] commNoOOP;
    //终端心跳间隔
    private int heartBeatTime = 15;
    private int esamValidTime = 20;
    private boolean esamInRedis = false;
    private boolean test = false;
    private String[] testTmnlAddr = null;
    //是否使用签名
    private boolean isUsedSign = false;
    //高压过电压告警时间
    private String highVoltWarnTime = "";
    //省份代码
    private String sysProvince = "";
    //终端透传
    private boolean isSendTransData = false;
    //批量控制报警
    private boolean isMeterFeeCtrlGroupMode = false;
    /**
     * When 0, convertRealAddr2VirtualAddr does nothing and getRealTmnlAddr returns its argument
     * unchanged; any other value turns the address mapping on.
     */
    private int usingVirtualAddr = 0;
    /**
     * Static strings shared by every caller, set and read through the static accessors near the
     * end of the class.
     */
    public static String binCode;
    public static String configCode;
    public static String libCode;
    public static String thirdLibCode;

    //并发执行任务
    private boolean isParallel = false;
    private int frontGroup = 0;
    /**
     * 定时任务线程池大小
     */
    private String quartzThreadPoolSize = "20";
    /**
     * 定时任务是否采用cron表达式 默认不开启
     */
    private boolean taskTimeCron = false;
    /**
     * 系统启动初始化完成后指定日志等级 0:不修改任何设置，按照设置的来。 1:修改日志等级为debug 2:修改日志等级为info
     */
    private int afterInitLogLevel = 0;

    /**
     * 接口模块当前总任务数
     */
    private AtomicLong taskCntIface = new AtomicLong(0L);
    /**
     * 前台模块当前总任务数
     */
    private AtomicLong taskCntWeb = new AtomicLong(0L);
    /**
     * 后台模块当前总任务数
     */
    private AtomicLong taskCntBg = new AtomicLong(0L);
    /**
     * 采集模块当前总任务数
     */
    private AtomicLong taskCntPurse = new AtomicLong(0L);

    /**
     * 接口模块当前总响应数
     */
    private AtomicLong respCntIface = new AtomicLong(0L);
    /**
     * 前台模块当前总响应数
     */
    private AtomicLong respCntWeb = new AtomicLong(0L);
    /**
     * 后台模块当前总响应数
     */
    private AtomicLong respCntBg = new AtomicLong(0L);
    /**
     * 采集模块当前总响应数
     */
    private AtomicLong respCntPurse = new AtomicLong(0L);


    /**
     * Each configured entry is compared first as text ignoring case, then as a decimal number, so
     * "07" matches an entry "7". The loop never breaks early, so every entry is checked. If met or
     * an entry is non-numeric and the text differs, Integer.parseInt throws NumberFormatException
     * to the caller.
     */
    public boolean is645Meter(String met) {
        boolean result = false;
        if (commNo645 != null && commNo645.length > 0) {
            for (String s : commNo645) {
                if (met.equalsIgnoreCase(s)) {
                    result = true;
                } else if (Integer.parseInt(met) == Integer.parseInt(s)) {
                    result = true;
                }
            }
            return result;
        } else {
            log.error("CommNo645为空,无法判断电表版本");
            return result;
        }
    }

    /**
     * Same matching as is645Meter but against commNoOOP: text first, then numeric, with
     * NumberFormatException reaching the caller for non-numeric values that differ as text.
     */
    public boolean isOOPMeter(String met) {
        boolean result = false;
        if (commNoOOP != null && commNoOOP.length > 0) {
            for (String s : commNoOOP) {
                if (met.equalsIgnoreCase(s)) {
                    result = true;
                } else if (Integer.parseInt(met) == Integer.parseInt(s)) {
                    result = true;
                }
            }
            return result;
        } else {
            log.error("CommNoOOP为空,无法判断电表版本");
            return result;
        }
    }

    /**
     * The parallel stream runs conversions concurrently on the common fork-join pool and in no
     * fixed order. Everything the lambda touches, such as the priority queues and frontTaskInfo,
     * has to stay safe for concurrent use.
     */
    public void chTask() {
        chTaskInfo.parallelStream().forEach(chTask -> {
            log.debug("准备转化任务[{}],任务参数[{}]", chTask.getKey(), JSONObject.toJSONString(chTask));
            TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
            TaskInfo taskInfo = new TaskInfo();
            // Only funcCode 16 tasks for terminals registered in NPterminalParaMap take this
            // route. If no meter note matches a prefix below, isContinue stays false and the task
            // falls through to the normal conversion.
            if (ShareGlobalObj.getInstance().getNPterminalParaMap().containsKey(chTask.getTmnlAssetNo()) && chTask.getFuncCode().equals((short) 16)) {
                List<MeterInfo> meterInfos = chTask.getMeterInfos();
                boolean isContinue = false;
                for (int i = 0; i < meterInfos.size(); i++) {
                    MeterInfo meterInfo = meterInfos.get(i);
                    // Meters with these command types are passed over, so a match can only come
                    // from another meter in the same task.
                    if (meterInfo.getCmdType() == 17|| meterInfo.getCmdType()==18|| meterInfo.getCmdType()==19|| meterInfo.getCmdType()==12) {
                        continue;
                    }
                    // Branches are tested in order and the first match wins, which matters where
                    // prefixes overlap. "07030004" satisfies both the CT/PT test and the price
                    // branch's startsWith("07"), and it goes to CT/PT because that test comes
                    // first. Each branch hands the whole chTask, not just this meter, to the NP
                    // executor pool and stops the scan.
                    String note = meterInfo.getNote();
                    
                    // 远程开户
                    if (note.startsWith("FF010107")) {
                        isContinue = true;
                        RemoteAccountOpenProcess process = new RemoteAccountOpenProcess(chTask);
                        GlobalResource.getInstance().getFrontNPTasksExecutePool().execute(process);
                        break;
                    }

                    //CT/PT变比变更
                    else if (note.startsWith("06030004") || note.startsWith("07030004")) {
                        isContinue = true;
                        CtPtChgProcess process = new CtPtChgProcess(chTask);
                        GlobalResource.getInstance().getFrontNPTasksExecutePool().execute(process);
                        break;
                    }
                    //白名单控制
                    else if (note.startsWith("0111C004") || note.startsWith("0211C004")
                            || note.startsWith("0110C004") || note.startsWith("0210C004")
                            || note.startsWith("0310C004") || note.startsWith("0410C004")
                            || note.startsWith("0510C004") || note.startsWith("0610C004")
                            || note.startsWith("0710C004") || note.startsWith("0810C004")
                            || note.startsWith("0910C004") || note.startsWith("0A10C004")
                            || note.startsWith("0B10C004") || note.startsWith("0C10C004")
                            || note.startsWith("0D10C004") || note.startsWith("0E10C004")
                            || note.startsWith("0F10C004") || note.startsWith("1010C004")
                            || note.startsWith("1110C004") || note.startsWith("1210C004")
                            || note.startsWith("1310C004") || note.startsWith("1410C004")) {
                        isContinue = true;
                        WhiteListProcess process = new WhiteListProcess(chTask);
                        GlobalResource.getInstance().getFrontNPTasksExecutePool().execute(process);
                        break;
                    }
                    // 电价
                    else if (note.startsWith("CLASS") || note.startsWith("20")||note.startsWith("07")||note.endsWith("020504") || note.endsWith("010504") || note.equals("08010004") || note.endsWith("020004") || note.endsWith("000204")) {
                        isContinue = true;
                        ElecPriceProcess process = new ElecPriceProcess(chTask);
                        GlobalResource.getInstance().getFrontNPTasksExecutePool().execute(process);
                        break;
                    }
                }
                // Inside the stream lambda, return ends work on this element only, acting as
                // continue for the other tasks.
                if (isContinue) {
                    return;
                }
            }
            // Function code 0x77 (119) never reaches ImageFrontTask. An OperateModel carrying the
            // terminal address is published to the Kafka ops topic with the asset number as
            // message key, and an OK response is raised at once. If sending throws, the error is
            // logged and no response is raised.
            if(chTask.getFuncCode().shortValue() == 0x77) {
				try{
					OperateModel model = new OperateModel();
					model.setKey(ShareGlobalObj.getInstance().getAddrByAssetNo(chTask.getTmnlAssetNo()));
					model.setKeyType(0);
					model.setOpsType(0);
					KafkaProducer.getInstance().Send(KafkaParam.getInstance().getOpsTopic(), chTask.getTmnlAssetNo(), JSON.toJSONString(model));
					makeResponse(chTask, null, taskInfo, ErrorCode.OK);
				} catch(Exception e) {
					log.error("",e);
				}
				return;
			}
            // ImageTask receives the empty termTaskInfo and taskInfo built above. A null error
            // message in the result means success; anything else marks failure.
            TaskTermRelations chRet = imageFrontTask.ImageTask(chTask, termTaskInfo, taskInfo);
            if (chRet.getErrMsg() == null) {
                // The TaskInfo is stored before the TermTaskInfoLocal is queued, so any thread
                // that takes the queued task can already find its TaskInfo by id.
                this.appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
                this.appendFrontTermTaskInfo(termTaskInfo);
            } else {
                log.error("缓存任务ID:[{}] 资产号:[{}] 功能码:[{}]  错误代码:[{}]", chRet.getTaskId(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), chRet.getErrMsg());
                // On conversion failure nothing is queued, and the requester gets a failed
                // response whose note carries the error text.
                makeResponse(chTask, chRet, taskInfo, ErrorCode.B_ISSUED_COMMAND_FAILS);
            }
        });
        // 把所有接口命令置空
        chTaskInfo.clear();
    }

    /**
     * Builds a final Response (task status 3, not continued) for chTask and publishes it as an
     * MSG_RESPONSE event, wrapped in a TaskResultObject of result type 2 with no raw frame. chRet
     * may be null, in which case no note is set. taskInfo must not be null, because its pnFuncs
     * are copied into the response.
     */
    private void makeResponse(TermTaskInfo chTask, TaskTermRelations chRet, TaskInfo taskInfo,
                              ErrorCode errorCode) {
        String tmnlAddr = null;
        try {
            // A failed address lookup is logged and leaves the address null instead of stopping
            // the response.
            tmnlAddr = ShareGlobalObj.getInstance().getAddrByAssetNo(chTask.getTmnlAssetNo());
        } catch (Exception e) {
            log.error("", e);
        }
        Response resp = new Response();
        resp.setTaskId(chTask.getKey());
        resp.setTerminalAddr(tmnlAddr);
        resp.setFuncCode(chTask.getFuncCode());
        resp.setTmnlAssetNo(chTask.getTmnlAssetNo());
        resp.setContinue(false);
        resp.setErrorCode(errorCode);
        resp.setTaskStatus((short) 3);
        if (chRet != null) {
            resp.setNote(chRet.getErrMsg());
        }
        resp.setPnFuncs(taskInfo.getPnFuncs());
        log.debug("准备发送到总线的响应Response为[{}]", resp.toString());
        TaskResultObject resultObj = new TaskResultObject();// 构建返回结构
        resultObj.setResultParaObj(resp);
        resultObj.setResultType(2);// 对象类型
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(chTask.getKey());

        // 抛出事件，通知任务监听者得到终端任务结果
        EventSource es = null;

        es = new EventSource(EventType.MSG_RESPONSE);
        es.setAttribute("object", resultObj);

        EventLsnrManager.onEvent(es);
    }

    /**
     * @return 是否成功
     * @Title appendFrontTermTaskInfo
     * @Description 分类存放采集任务
     */
    public boolean appendFrontTermTaskInfo(TermTaskInfoLocal termTask) {
        // 按照优先级放入队列
        if (termTask.getTaskType() == 4) {
            // Task type 4 with funcCode 4 or 5 goes to the highest-priority queue and other type-4
            // tasks go to queue 2. Type 5 goes to queue 3 and every other type to queue 4. No task
            // is rejected, so the result is always true.
            if (termTask.getFuncCode() != 4 && termTask.getFuncCode() != 5) {
                frontTaskQueue2.add(termTask);
            } else {
                frontTaskQueue1.add(termTask);
            }
        } else if (termTask.getTaskType() == 5) {
            frontTaskQueue3.add(termTask);// 启停,取消主动上报
        } else {
            frontTaskQueue4.add(termTask);// 异常，异常确认
        }
        return true;
    }

    /**
     * True only when all four priority queues are empty; getTermTaskInfo() uses it to skip the
     * scan.
     */
    private boolean isTaskEmpty() {
        if (frontTaskQueue1.isEmpty() && frontTaskQueue2.isEmpty()
                && frontTaskQueue3.isEmpty() && frontTaskQueue4.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Takes the runnable tasks out of one queue. A task's first visit stamps its start time, and
     * after 15 minutes it is dropped together with its TaskInfo and its terminal's busy mark.
     * Tasks without an asset number stay queued and are logged on every visit. The first free task
     * for a terminal sets that terminal's mark, so at most one task per terminal leaves per call
     * and the rest wait.
     */
    private Collection<TermTaskInfoLocal> getTermTaskInfo(ConcurrentLinkedQueue<TermTaskInfoLocal> frontTaskQueue) {
        Collection<TermTaskInfoLocal> tasks = new ArrayList<>();
        Collection<TermTaskInfoLocal> tmpTasks = new ArrayList<>();

        TermTaskInfoLocal termTaskInfo;
        Iterator<TermTaskInfoLocal> iter = frontTaskQueue.iterator();
        try {
            while (iter.hasNext()) {
                try {
                    termTaskInfo = iter.next();

                    if (termTaskInfo.getTaskStartTimeForApp() == null) {
                        termTaskInfo.setTaskStartTimeForApp(new Date());
                    }
                    // 15分钟为超时
                    if ((System.currentTimeMillis() - termTaskInfo.getTaskStartTimeForApp().getTime()) > (15L * 60 * 1000)) {
                        tmpTasks.add(termTaskInfo);
                        log.error("终端:[{}]任务:[{}]因超时未执行被删除", termTaskInfo.getTmnlAssetNo(), termTaskInfo.getTaskId());
                        continue;
                    }
                    if (termTaskInfo.getTmnlAssetNo() == null) {
                        log.info("任务信息异常[{}]", termTaskInfo.toString());
                        continue;
                    }
                    Date execTime = getTmnlExecStatus().get(termTaskInfo.getTmnlAssetNo());
                    // A mark older than 20 minutes is treated as stale and overwritten, so a
                    // terminal whose previous task never cleared its mark becomes available again
                    // after that time.
                    if (execTime != null && (System.currentTimeMillis() - execTime.getTime()) < 20L * 60 * 1000) {
                        continue;
                    } else {
                        getTmnlExecStatus().put(termTaskInfo.getTmnlAssetNo(), new Date());
                    }
                    tasks.add(termTaskInfo);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
            // Expired tasks are removed after the scan, not through the iterator, and each also
            // loses its stored TaskInfo and its terminal's busy mark.
            if (tmpTasks.size() > 0) {
                iter = tmpTasks.iterator();
                while (iter.hasNext()) {
                    TermTaskInfoLocal info = iter.next();
                    frontTaskQueue.remove(info);
                    removeFrontTaskInfo(info.getTaskId());
                    removeTmnlExecStatus(info.getTmnlAssetNo());
                }
            }
            // Taken tasks are removed from the queue by equality and now belong to the caller.
            // Their busy marks stay set until removeTmnlExecStatus clears them or they age past 20
            // minutes.
            if (tasks.size() > 0) {
                iter = tasks.iterator();
                while (iter.hasNext()) {
                    termTaskInfo = iter.next();
                    // 删除已经取出来的
                    frontTaskQueue.remove(termTaskInfo);
                }
                return tasks;
            }
        } catch (Exception e) {
            // A failure outside the per-task try is logged, and whatever was collected so far is
            // still returned.
            log.error("前置任务获取异常:", e);
        }
        return tasks;
    }

    /**
     * Collects tasks from queues 1 to 4 in that order, so higher-priority tasks come first in the
     * list. The busy marks are shared across queues: once a terminal's task is taken from queue 1,
     * its tasks in queues 2 to 4 are skipped in the same call. Returns an empty list, never null.
     */
    public Collection<TermTaskInfoLocal> getTermTaskInfo() {
        Collection<TermTaskInfoLocal> tasks = new ArrayList<>();
        // 没有任务直接返回空list
        if (isTaskEmpty()) {
            return tasks;
        }
        // --------------------取出采集任务
        Collection<TermTaskInfoLocal> tasks1 = getTermTaskInfo(frontTaskQueue1);
        if (tasks1 != null && !tasks1.isEmpty()) {
            tasks.addAll(tasks1);
        }
        Collection<TermTaskInfoLocal> tasks2 = getTermTaskInfo(frontTaskQueue2);
        if (tasks2 != null && !tasks2.isEmpty()) {
            tasks.addAll(tasks2);
        }
        Collection<TermTaskInfoLocal> tasks3 = getTermTaskInfo(frontTaskQueue3);
        if (tasks3 != null && !tasks3.isEmpty()) {
            tasks.addAll(tasks3);
        }
        Collection<TermTaskInfoLocal> tasks4 = getTermTaskInfo(frontTaskQueue4);
        if (tasks4 != null && !tasks4.isEmpty()) {
            tasks.addAll(tasks4);
        }
        return tasks;
    }

    /**
     * @return void
     * @Title appendFrontTaskInfo
     * @Description 将前置任务数据追加到缓存中
     */
    public void appendFrontTaskInfo(long taskId, TaskInfo taskInfo) {
        // A second put with the same id replaces the earlier TaskInfo.
        frontTaskInfo.put(taskId, taskInfo);
    }


    /**
     * Returns null for an id never stored or already removed.
     */
    public TaskInfo getFrontTaskInfoByTaskId(long taskId) {
        return frontTaskInfo.get(taskId);
    }

    /**
     * Clears a terminal's busy mark, so getTermTaskInfo can hand out that terminal's next task on
     * its following call.
     */
    public void removeTmnlExecStatus(String tmnlAssetNo) {
        tmnlExecStatus.remove(tmnlAssetNo);
    }

    /**
     * @param taskId 任务Id
     * @return TaskInfo
     * @Title removeFrontTaskInfo
     * @Description 将缓存中的taskInfo对象移除
     */
    public TaskInfo removeFrontTaskInfo(long taskId) {
        // Returns the removed TaskInfo, or null if the id was absent.
        return frontTaskInfo.remove(taskId);
    }

    /**
     * Returns a TreeMap copy keyed by point number in ascending numeric order, e.g. keys 12, 3, 7
     * come out as 3, 7, 12. The inner maps are the same objects as in the input.
     */
    private static Map<Short, Map<Short, List<Item>>> sortedByPns(Map<Short, Map<Short, List<Item>>> unsort_map) {

        Map<Short, Map<Short, List<Item>>> retMap = new TreeMap<>();

        Object[] unsort_key = unsort_map.keySet().toArray();
        Arrays.sort(unsort_key);
        for (int i = 0; i < unsort_key.length; i++) {
            retMap.put((Short) unsort_key[i], unsort_map.get(unsort_key[i]));
        }
        return retMap;
    }

    /**
     * For each data item, walks its points in ascending order and packs max_count points into each
     * section. Every section shares the item's start time and the task's interval and point count.
     * With points 1 to 5 and max_count 2 the sections are {1,2}, {3,4} and {5}. Items with an
     * empty point map are skipped with an error log, and null is returned instead of an empty
     * list.
     */
    public List<TaskInfoSection> sectionTaskInfo(String protocol, int funcCode, TaskInfo taskinfo, int max_count, boolean isFnSection) {
        List<TaskInfoSection> taskInfoSections = new ArrayList<>();

        List<TaskInfoItem> callDataItem = taskinfo.getDataItems();
        log.debug("TaskInfoItemList.size:[{}]", callDataItem.size());
        for (TaskInfoItem dataItem : callDataItem) {
            Date start = dataItem.getStartTime();

            Map<Short, Map<Short, List<Item>>> pnfnListMap = dataItem.getPnFnListMap();
            Set<Map.Entry<Short, Map<Short, List<Item>>>> pnFuncsEntry = sortedByPns(pnfnListMap).entrySet();

            if (pnFuncsEntry.size() <= 0) {
                log.error("未组织域pnFuncsList");
                continue;
            } else {
                Iterator<Map.Entry<Short, Map<Short, List<Item>>>> it = pnFuncsEntry.iterator();
                short pn = 0;
                int count = 1;
                // PN 循环开始
                TaskInfoSection taskInfoSection = null;
                taskInfoSection = new TaskInfoSection();
                taskInfoSection.setInteval(taskinfo.getInteval());
                taskInfoSection.setPointNum(taskinfo.getPointNum());
                taskInfoSection.setStartTime(start);
                boolean flag = false;
                while (it.hasNext()) {
                    Map.Entry<Short, Map<Short, List<Item>>> pnInfoEntry = it.next();
                    pn = pnInfoEntry.getKey();
                    log.debug("测量点号:[{}] count:[{}] max_count:[{}]", pn, count, max_count);
                    Map<Short, List<Item>> fnInfo = pnInfoEntry.getValue();

                    // flag records that the current section holds at least one point. It resets
                    // after a full section is added, so a point count that divides evenly by
                    // max_count leaves no empty trailing section.
                    flag = true;
                    // 产生新段
                    taskInfoSection.getPointMap().put(new Short(pn), fnInfo);
                    if (count == max_count) {
                        count = 1;
                        log.info("按Pn分包,组装为一段:[{}]", taskInfoSection.toString());
                        taskInfoSections.add(taskInfoSection);
                        taskInfoSection = new TaskInfoSection();
                        taskInfoSection.setInteval(taskinfo.getInteval());
                        taskInfoSection.setPointNum(taskinfo.getPointNum());
                        taskInfoSection.setStartTime(start);
                        flag = false;
                    } else {
                        count++;
                    }
                } // PN 循环结束

                // 还有剩余未组装 的一段
                if (count <= max_count && flag) {
                    log.debug("按Pn分包,剩余组装为一段:[{}]", taskInfoSection.toString());
                    taskInfoSections.add(taskInfoSection);
                }
            }
        }
        if (taskInfoSections.size() > 0)
            return taskInfoSections;
        else
            return null;
    }

    /**
     * Groups the task's own pnFuncs by max_count points like sectionTaskInfo, but with one start
     * time for all groups, and splits any group whose point count exceeds 96 into consecutive time
     * slices. With isFnSection each group becomes one section per point and Fn entry instead.
     * Falls back to sectionTaskInfo when pnFuncs is null or empty, and returns null instead of an
     * empty list.
     */
    public List<TaskInfoSection> subsectionTaskInfo(String protocol, int funcCode, TaskInfo taskinfo, int max_count, boolean isFnSection) {
        if (taskinfo.getPnFuncs() == null || taskinfo.getPnFuncs().size() <= 0) {
            return sectionTaskInfo(protocol, funcCode, taskinfo, max_count, isFnSection);
        }
        List<TaskInfoSection> taskInfoSections = new ArrayList<>();
        Set<Map.Entry<Short, Map<Short, List<Item>>>> pnFuncsEntry = sortedByPns(taskinfo.getPnFuncs()).entrySet();
        Iterator<Map.Entry<Short, Map<Short, List<Item>>>> it = pnFuncsEntry.iterator();
        short pn = 0;
        int count = 1;
        // PN 循环开始
        TaskInfoSection taskInfoSection = new TaskInfoSection();
        boolean flag = false;
        // Largest point count per section; larger counts are split into ceil(pointNum / 96)
        // slices.
        short maxpoint = 96;
        while (it.hasNext()) {
            Map.Entry<Short, Map<Short, List<Item>>> pnInfoEntry = it.next();
            pn = pnInfoEntry.getKey();
            Map<Short, List<Item>> fnInfo = pnInfoEntry.getValue();

            flag = true;
            // Interval, point count and start time are set on every pass, so a fresh section gets
            // them as soon as its first point is added.
            taskInfoSection.setInteval(taskinfo.getInteval());
            taskInfoSection.setPointNum(taskinfo.getPointNum());
            taskInfoSection.setStartTime(taskinfo.getStartTime());
            // 产生新段
            taskInfoSection.getPointMap().put(new Short(pn), fnInfo);
            if (count == max_count) {
                count = 1;
                if (taskInfoSection.getPointNum() > maxpoint) {
                    // 按点数拆分,最后一段为剩余点数
                    for (int i = 0; i < (taskInfoSection.getPointNum() + maxpoint - 1) / maxpoint; i++) {
                        TaskInfoSection tmptaskInfoSection = new TaskInfoSection();
                        tmptaskInfoSection.setInteval(taskinfo.getInteval());
                        tmptaskInfoSection.setPointNum(maxpoint);

                        // Only the slice whose index equals the whole quotient, the final partial
                        // slice, takes the remainder, which is read from taskinfo and equals the
                        // section's own point count set above.
                        if (i == (taskInfoSection.getPointNum() / maxpoint)) {
                            tmptaskInfoSection.setPointNum((short) (taskinfo.getPointNum() % maxpoint));
                        }
                        tmptaskInfoSection.setStartTime(new Date(taskinfo.getStartTime().getTime() + (maxpoint * (i)) * taskinfo.getInteval() * 1000));
                        tmptaskInfoSection.setPointMap(taskInfoSection.getPointMap());
                        taskInfoSections.add(tmptaskInfoSection);
                    }
                } else {
                    taskInfoSections.add(taskInfoSection);
                }
                taskInfoSection = new TaskInfoSection();
                flag = false;
            } else {
                count++;
            }
        } // PN 循环结束

        // 还有剩余未组装 的一段
        if (count <= max_count && flag) {
            if (taskInfoSection.getPointNum() > maxpoint) {
                log.info("曲线数据按点数分包:分包点数[{}]", maxpoint);
                for (int i = 0; i < (taskInfoSection.getPointNum() + maxpoint - 1) / maxpoint; i++) {
                    TaskInfoSection tmptaskInfoSection = new TaskInfoSection();
                    tmptaskInfoSection.setInteval(taskinfo.getInteval());
                    tmptaskInfoSection.setPointNum(maxpoint);

                    if (i == (taskInfoSection.getPointNum() / maxpoint)) {
                        tmptaskInfoSection.setPointNum((short) (taskinfo.getPointNum() % maxpoint));
                    }
                    tmptaskInfoSection.setStartTime(new Date(taskinfo.getStartTime().getTime() + (maxpoint * (i)) * taskinfo.getInteval() * 1000));
                    tmptaskInfoSection.setPointMap(taskInfoSection.getPointMap());
                    taskInfoSections.add(tmptaskInfoSection);
                }

            } else
                taskInfoSections.add(taskInfoSection);
        }

        // In Fn mode the point and time split above is not carried over. Each new section takes
        // taskinfo's own point count and start time, except for the 48-point split below.
        if (isFnSection) {// 不同Fn的拆分成不同段
            List<TaskInfoSection> fnInfoSections = new ArrayList<>();
            TaskInfoSection tmpFnSection = null;
            TaskInfoSection fnSection = null;
            for (int i = 0; i < taskInfoSections.size(); i++) {
                tmpFnSection = taskInfoSections.get(i);
                Map<Short, Map<Short, List<Item>>> pointMap = tmpFnSection.getPointMap();
                Set<Short> pnSet = pointMap.keySet();
                Short[] pnArray = pnSet.toArray(new Short[pnSet.size()]);
                // 以Fn循环开始
                for (Map.Entry<Short, Map<Short, List<Item>>> pEntry : pointMap.entrySet()) {
                    // 外层是PN
                    Map<Short, List<Item>> fnMap = pEntry.getValue();
                    for (Map.Entry<Short, List<Item>> fnMapEntry : fnMap.entrySet()) {
                        // 内层是Fn
                        Short fn = fnMapEntry.getKey();
                        List<Item> items = fnMapEntry.getValue();

                        // The new section maps every point of the source section to a map holding
                        // only this Fn's items, so each point and Fn entry of the source yields
                        // its own section.
                        Map<Short, List<Item>> newMap = new HashMap<Short, List<Item>>();
                        newMap.put(fn, items);
                        // 不同Fn的都拆分成各自段
                        fnSection = new TaskInfoSection();
                        short nextPointNum = 0;
                        fnSection.setInteval(taskinfo.getInteval());
                        int fnno = fn;
                        // For funcCode 13 the Fn is offset by 500 before the split lookup, e.g. Fn
                        // 75 becomes 575, which is in splitFnNoMap.
                        if (funcCode == 13) {
                            fnno = fn + 500;
                        }
                        // 根据协议类型+Fn拆分点数
                        if ((protocol.equals("5") || protocol.equals("6")) && splitFnNoMap.get((short) fnno) != null) {
                            // 超过48点的拆为两段
                            if (taskinfo.getPointNum() > 48) {
                                // With protocol "5" or "6" and an Fn found in splitFnNoMap, a task
                                // over 48 points is cut in two. For pointNum 96 and interval 900,
                                // the first section has 48 points at the start time and the second
                                // has the other 48, starting 48 * 900 = 43200 s later. A task of
                                // 48 points or fewer stays whole.
                                nextPointNum = (short) (taskinfo.getPointNum() - 48);
                                fnSection.setPointNum((short) 48);
                            } else {
                                fnSection.setPointNum(taskinfo.getPointNum());
                            }
                        } else {
                            fnSection.setPointNum(taskinfo.getPointNum());
                        }

                        fnSection.setStartTime(taskinfo.getStartTime());
                        for (int k = 0; k < pnArray.length; k++) {
                            Short tmpPn = pnArray[k];
                            fnSection.getPointMap().put(tmpPn, newMap);
                        }
                        fnInfoSections.add(fnSection);
                        // The remainder section reuses the same single-Fn map and the same point
                        // set as the first half.
                        if (nextPointNum > 0) {// 剩余部分
                            fnSection = new TaskInfoSection();
                            fnSection.setInteval(taskinfo.getInteval());
                            fnSection.setPointNum(nextPointNum);

                            LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(taskinfo.getStartTime());
                            dateTime = dateTime.plusSeconds(taskinfo.getInteval() * 48);

                            fnSection.setStartTime(DateTimeUtil.LocalDateTime2Date(dateTime));
                            for (int k = 0; k < pnArray.length; k++) {
                                Short tmpPn = pnArray[k];
                                fnSection.getPointMap().put(tmpPn, newMap);
                            }
                            fnInfoSections.add(fnSection);
                        }
                    }
                }
            }
            if (fnInfoSections.size() > 0)
                return fnInfoSections;
            else
                return null;
        } else {
            if (taskInfoSections.size() > 0)
                return taskInfoSections;
            else
                return null;
        }
    }

    /**
     * Creates and registers an empty queue the first time an address is looked up, so the result
     * is never null. Even read-style callers such as resetTimeOutTime therefore leave an entry
     * behind for an unknown address.
     */
    public ConcurrentLinkedQueue<TaskQueueObject> getTmnlTaskQueue(String tmnlAddr) {
        ConcurrentLinkedQueue<TaskQueueObject> taskQueue = taskQueueMap.get(tmnlAddr);
        if (taskQueue == null) {
            taskQueue = new ConcurrentLinkedQueue<>();
            taskQueueMap.put(tmnlAddr, taskQueue);
        }
        return taskQueue;
    }

    /**
     * Reads sm.frontType through PropertiesUtils. A missing property leaves the field's default of
     * 2, and a value that fails to parse also sets 2. Values outside the byte range are narrowed
     * by the cast, e.g. 258 becomes 2.
     */
    private ShareGlobalObj() {
        try {
            if (PropertiesUtils.getProperty("sm.frontType") != null) {
                frontType = (byte) Integer.parseInt(PropertiesUtils.getProperty("sm.frontType"));
            }
        } catch (Exception e) {
            frontType = 2; // 默认主集群
        }
    }

    /**
     * @return ShareGlobalObj
     * @Title getInstance
     * @Description 获得本地实例对象
     */
    public static ShareGlobalObj getInstance() {
        // Creates the single instance on first use; the rest of the class reaches shared state
        // through this accessor.
        if (globalVar == null) {
            globalVar = new ShareGlobalObj();
        }
        return globalVar;
    }


    /**
     * Registers the parser under the protocol code, replacing any earlier one, and then calls its
     * initial method. A null parser is stored as a null mapping and is not initialised, so
     * getProtoParser then returns null for that code.
     */
    public void updateProtoParserArray(String protocolCode, ProtocolBaseClass pParser) {
        protoParserObj.put(protocolCode, pParser);
        if (pParser != null) {
            pParser.initial();
        }
    }


    /**
     * 获得规约处理类的引用
     *
     * @param protocolCode
     * @return ProtocolBaseClass
     */
    public ProtocolBaseClass getProtoParser(String protocolCode) {
        return protoParserObj.get(protocolCode);
    }

    /**
     * @param oneTask
     * @param taskExecStatus 任务执行状态 0正在发送给总线，1总线已经收到，2终端已经收到，3终端已确认接收，等待返回结果，4任务完成，5结果已经返回给应用服务器，6通信失败，终端未收到，7执行结果失败
     * @return void
     * @Title updateTaskStatus
     * @Description 更新任务队列状态
     */
    private void updateTaskStatus(TaskQueueObject oneTask, int taskExecStatus) {
        // Null tasks are ignored; status codes follow the list in the doc comment above.
        if (oneTask == null) {
            return;
        }
        oneTask.setTaskExecStatus(taskExecStatus);
    }

    /**
     * Finds the first entry in the terminal's queue with the same task id and restarts its timer
     * at the current time; with no match nothing changes.
     */
    public void resetTimeOutTime(TermTaskInfoLocal taskinfo) {
        if (taskinfo == null) {
            return;
        }
        String tmnlAddr = taskinfo.getTerminalAddr();
        ConcurrentLinkedQueue<TaskQueueObject> queue = getTmnlTaskQueue(tmnlAddr);
        for (TaskQueueObject o : queue) {
            if (o.getTermTask().getTaskId() == taskinfo.getTaskId()) {
                o.setStartTime(System.currentTimeMillis());
                break;
            }
        }
    }

    /**
     * Ids of 0 or below are ignored, and only the first queued entry with a matching id is
     * updated.
     */
    public void updateTaskStatus(String tmnlAddr, long taskId, int pri, int taskExecStatus) {
        if (taskId <= 0) {
            return;
        }
        ConcurrentLinkedQueue<TaskQueueObject> queue = getTmnlTaskQueue(tmnlAddr);
        for (TaskQueueObject o : queue) {
            if (o.getTermTask().getTaskId() == taskId) {
                updateTaskStatus(o, taskExecStatus);
                break;
            }
        }
    }

    /**
     * @param oneTask
     * @param finType 0-任务正常完成 1-任务超时，数据可能不完整2：已发送转发任务3任务超时，无转发任务
     * @return void
     * @Title setTaskResultObjFinish
     * @Description 设置任务完成
     */
    public void setTaskResultObjFinish(TaskResultObject oneTask, int finType) {
        // Maps the finish type to a queue status: 0 to 4, 1 to 3 and 2 to 2. Any other finType,
        // such as 3, leaves the queued task unchanged. The queue is found by the result's terminal
        // address.
        if (oneTask == null) {
            return;
        }
        long taskId = oneTask.getTaskID();
        if (finType == 0) {
            log.debug("任务完成,并查找关联命令任务,任务ID: [{}]", taskId);
            String terminalAddr = oneTask.getTerminalAddr();
            updateTaskStatus(terminalAddr, taskId, 0, 4);
        } else if (finType == 1) {
            log.debug("结果任务超时,并查找关联命令任务,任务ID: [{}]", taskId);
            String terminalAddr = oneTask.getTerminalAddr();
            updateTaskStatus(terminalAddr, taskId, 0, 3);
        } else if (finType == 2) {
            String terminalAddr = oneTask.getTerminalAddr();
            updateTaskStatus(terminalAddr, taskId, 0, 2);
        }
    }

    /**
     * Indexes the same object under the address in terminalMap and under its asset number in
     * assetNoParamMap. Re-adding an asset number under a new address leaves the old address entry
     * in place.
     */
    public void appendToTerminalQueue(String termAddr, TerminalObject para) {
        if (para == null) {
            return;
        }
        terminalMap.put(termAddr, para);
        assetNoParamMap.put(para.getTmnlAssetNo(), para);
    }

    /**
     * A null address returns null instead of reaching the map.
     */
    public TerminalObject getTerminalPara(String termAddr) {
        if (termAddr != null) {
            return terminalMap.get(termAddr);
        } else {
            return null;
        }
    }

    /**
     * Uses the stored object to drop the asset-number entry first and then removes the address
     * entry, so both indexes stay in step.
     */
    public void removeTerminal(String termAddr) {
        if (termAddr != null) {
            TerminalObject obj = terminalMap.get(termAddr);
            if (obj != null) {
                assetNoParamMap.remove(obj.getTmnlAssetNo());
            }
            terminalMap.remove(termAddr);
        }
    }

    /**
     * @param termAddr
     * @return void
     * @Title removeMp
     * @Description 删除测量点参数
     */
    public void removeMp(String termAddr) {
        // Clears the measuring points held by both the asset-number entry and the address entry.
        // The asset-number entry is assumed to exist, since get on a missing key returns null
        // before clear is called.
        if (termAddr != null) {
            TerminalObject obj = terminalMap.get(termAddr);
            if (obj != null) {
                assetNoParamMap.get(obj.getTmnlAssetNo()).getEmpMap().clear();
                obj.getEmpMap().clear();
            }
        }

    }

    /**
     * Null organisations are ignored rather than stored.
     */
    public void appendToOrgQueue(String orgNo, OOrg org) {
        if (org == null)
            return;
        oOrgMap.put(orgNo, org);
    }

    public OOrg getOrgPara(String orgNo) {
        return oOrgMap.get(orgNo);
    }

    public void clearOrgParaMap() {
        oOrgMap.clear();
    }

    public void appendToProtocolParaMap(String id, ProtocolPara para) {
        protocolParaMap.put(id, para);
    }

    public ProtocolPara getFrontProtocolPara(String id) {
        return protocolParaMap.get(id);
    }

    public int getProtocolParaMapSize() {
        return protocolParaMap.size();
    }

    public void clearProtocolParaMap() {
        protocolParaMap.clear();
    }

    public void appendToProtoDataItemMap(String id, ArrayList<ProtoDataItem> para) {
        protoDataItemMap.put(id, para);
    }

    public ArrayList<ProtoDataItem> getProtoDataItem(String id) {
        return protoDataItemMap.get(id);
    }

    public void clearProtoDataItemMap() {
        protoDataItemMap.clear();
    }


    /**
     * @return List<ProtocolPara>
     * @Title getProtocolList
     * @Description 通信协议专家库相应数据列表
     */
    public List<ProtocolPara> getProtocolList() {

        // Returns a new list of all registered protocol parameters in HashMap iteration order,
        // which is not sorted.
        List<ProtocolPara> list = new ArrayList<ProtocolPara>();
        for (Map.Entry<String, ProtocolPara> protocol : protocolParaMap.entrySet()) {

            list.add(protocol.getValue());
        }

        return list;
    }

    /**
     * Builds an up-frame log record when dir is 0 and a down-frame record otherwise, then offers
     * it to a FrontDBService queue so the database write happens later. For a known terminal it
     * also adds the frame length and a count of one to its flow counters. saveMsg picks the
     * columns: 0 fills both the full-text field and the message, 1 only the message, 2 only the
     * full text. Failures are logged and the result is always 1.
     */
    public int saveReportLog(String termAddr, byte dir, String afn,
                             String fromAddr, String toAddr, String commType, int reportLen,
                             StringBuffer report) {
        try {
            String srcAddr = null;
            TerminalObject to = getTerminalPara(termAddr);
            // Unknown terminals get their source address by converting the address from hex to
            // decimal, e.g. "123400FF" becomes "1234255"; an address that is not 8 characters long
            // gives null.
            if (to == null) {
                srcAddr = transTmnlAddrHexToDec(termAddr);
            } else {
                srcAddr = to.getSrcTerminalAddr();
            }
            if (dir == 0) {
                LUpCommMsgLog uplog = new LUpCommMsgLog();
                log.info("终端地址:[{}] 上行[{}] 长度:[{}]", termAddr, report, reportLen);
                if (to != null) {
                    to.getUpFlow().addAndGet(reportLen);
                    to.getUpMsg().addAndGet(1);
                }
                // The full-text copy is made before the truncation below, so it keeps the whole
                // frame.
                if (ShareGlobalObj.getInstance().getSaveMsg() == 0 || ShareGlobalObj.getInstance().getSaveMsg() == 2)
                    uplog.setMessageClob(new StringBuffer(report));
                else uplog.setMessageClob(new StringBuffer());
                uplog.setCommTime(new java.util.Date());
                if (ShareGlobalObj.getInstance().getSaveMsg() == 0 || ShareGlobalObj.getInstance().getSaveMsg() == 1) {
                    // The caller's StringBuffer is shortened in place to 3900 characters, so the
                    // caller sees the truncated frame after this call.
                    if (report.length() >= 3900)
                        report.setLength(3900);
                    uplog.setMessage(report.toString());
                } else uplog.setMessage("");
                uplog.setToAddr(toAddr);
                uplog.setFromAddr(fromAddr);
                uplog.setCtrlCode(afn);
                // The length is cast to short, so values above 32767 wrap to negative, e.g. 40000
                // becomes -25536.
                uplog.setMsgLen((short) reportLen);
                // termAddr needs at least 4 characters. A shorter one throws, is caught below, and
                // the log record is dropped.
                uplog.setTmnlCode(termAddr.substring(0, 4));
                uplog.setCommType(commType);
                uplog.setTerminalAddr(srcAddr);
                FrontDBService.getInstance().getGExecUpSQLs().offer(uplog);
            } else {
                LDownCommMsgLog downlog = new LDownCommMsgLog();
                downlog.setCommTime(new java.util.Date());
                log.info("终端地址:[{}] 下行[{}] 长度:[{}]", termAddr, report, reportLen);
                if (to != null) {
                    to.getDownFlow().addAndGet(reportLen);
                    to.getDownMsg().addAndGet(1);
                }
                if (ShareGlobalObj.getInstance().getSaveMsg() == 0 || ShareGlobalObj.getInstance().getSaveMsg() == 2)
                    downlog.setMessageClob(new StringBuffer(report));
                else downlog.setMessageClob(new StringBuffer());
                if (ShareGlobalObj.getInstance().getSaveMsg() == 0 || ShareGlobalObj.getInstance().getSaveMsg() == 1) {
                    if (report.length() >= 3900)
                        report.setLength(3900);
                    downlog.setMessage(report.toString());
                } else downlog.setMessage("");
                downlog.setToAddr(toAddr);
                downlog.setFromAddr(fromAddr);
                downlog.setCtrlCode(afn);
                downlog.setMsgLen((short) reportLen);
                downlog.setTmnlCode(termAddr.substring(0, 4));
                downlog.setCommType(commType);
                downlog.setTerminalAddr(srcAddr);
                FrontDBService.getInstance().getGExecDownSQLs().offer(downlog);
            }
        } catch (Exception e) {
            log.error("报文入库失败", e);
        }
        return 1;
    }

    /**
     * Records an online or offline event. The on/off-line time field gets the current time, while
     * recordTime gets the passed onOffTime. The record is queued to FrontDBService for a later
     * write, and the result is always 1.
     */
    public int saveOnOffLineReportLog(String tmnlAssertNo, String tmnlAddr, String commMode, String tmnlIp, short isOnLine,
                                      String gateIp, short gatePort, String frotnIp, Date onOffTime) {

        LHisOnLineMsg hisOnOffLinelog;

        try {
            hisOnOffLinelog = new LHisOnLineMsg();
            hisOnOffLinelog.setTmnlAssertNo(tmnlAssertNo);
            hisOnOffLinelog.setTmnlAddr(tmnlAddr);
            hisOnOffLinelog.setCommMode(commMode);
            hisOnOffLinelog.setTmnlIp(tmnlIp);
            hisOnOffLinelog.setIsOnLine(isOnLine);
            hisOnOffLinelog.setGateIp(gateIp);
            hisOnOffLinelog.setGatePortNo(gatePort);
            hisOnOffLinelog.setOnOffLineTime(new java.util.Date());
            hisOnOffLinelog.setRecordTime(onOffTime);
            hisOnOffLinelog.setFrontIp(frotnIp);
            FrontDBService.getInstance().getGHisOnLineSQLs().offer(hisOnOffLinelog);

        } catch (Exception e) {
            log.error("", e);
        }

        return 1;
    }

    public int saveReport(String termAddr, byte dir, String afn,
                          String fromAddr, String toAddr, String commType, int reportLen,
                          StringBuffer report) {
        // Frames for the all-F address are not logged at all; other frames go to saveReportLog,
        // and the result is always 1.
        if (!termAddr.equalsIgnoreCase("FFFFFFFFFFFF")) {
            saveReportLog(termAddr, dir, afn, fromAddr, toAddr, commType,
                    reportLen, report);
        }
        return 1;
    }

    /**
     * @param tmnlAddress
     * @param mpSn
     * @return 测量点的实体对象
     * @throws Exception
     * @Title getMp
     * @Description 获取电表对象
     */
    public EDataMp getMp(String tmnlAddress, short mpSn) throws Exception {
        // Point 0 is looked up with data source "0" only. Any other point tries data sources 1, 2,
        // 3 and 5 in that order and returns the first hit, or null; source 4 is left to getDcMp.
        // An address unknown to terminalMap logs an error and returns null.
        TerminalObject to = getTerminalPara(tmnlAddress);
        if (to == null) {
            log.error("终端地址:[{}]在采集服务器未定义", tmnlAddress);
            return null;
        }
        String tmnlAssetNo = to.getTmnlAssetNo();
        // One id object is reused, and only its data source changes between the successive
        // lookups.
        EDataMpId id = new EDataMpId();
        if (mpSn == 0) {
            id.setDataSrc(Integer.toString(0));
            id.setMpSn(mpSn);
            id.setTmnlAssetNo(tmnlAssetNo);
            return to.getEmpMap().get(id);
        }
        id.setDataSrc(Integer.toString(1));
        id.setMpSn(mpSn);
        id.setTmnlAssetNo(tmnlAssetNo);
        EDataMp mp = to.getEmpMap().get(id);
        if (mp == null) {
            id.setDataSrc(Integer.toString(2));
            mp = to.getEmpMap().get(id);
            if (mp == null) {
                id.setDataSrc(Integer.toString(3));
                mp = to.getEmpMap().get(id);
                if (mp == null) {
                    id.setDataSrc(Integer.toString(5));
                    mp = to.getEmpMap().get(id);
                    return mp;
                } else {
                    return mp;
                }
            } else {
                return mp;
            }
        } else {
            return mp;
        }
    }

    /**
     * Looks only at data source 4 and logs an error when no point is found; an unknown terminal
     * returns null without a log.
     */
    public EDataMp getDcMp(String tmnlAddress, short mpSn) throws Exception {
        TerminalObject to = getTerminalPara(tmnlAddress);
        if (to == null) {
            return null;
        }
        String tmnlAssetNo = to.getTmnlAssetNo();
        EDataMpId id = new EDataMpId();
        id.setMpSn(mpSn);
        id.setDataSrc("4");// 4直流模拟量
        id.setTmnlAssetNo(tmnlAssetNo);
        EDataMp mp = to.getEmpMap().get(id);
        if (mp == null) {
            log.error("终端资产号:[{}]测量点号:[{}] 没有找到!", tmnlAssetNo, mpSn);
            return null;
        } else {
            return mp;
        }
    }

    /**
     * @param commAddr
     * @return EDataMp
     * @throws Exception
     * @Title getMpByCommAddr
     * @Description 根据通信地址查找
     */
    public EDataMp getMpByCommAddr(String tmnlAddress, String commAddr) throws Exception {

        // Keys in the address map have the form "assetNo:commAddr". If the exact address misses,
        // leading zeros are stripped and the lookup is tried again, e.g. "000123456789" becomes
        // "123456789"; an all-zero address leaves nothing after the colon.
        TerminalObject to = getTerminalPara(tmnlAddress);
        if (to == null) {
            return null;
        }
        String tmnlAssetNo = to.getTmnlAssetNo();
        EDataMp vo = to.getAddrMap().get(tmnlAssetNo + ":" + commAddr);
        if (vo == null) {
            vo = to.getAddrMap().get(tmnlAssetNo + ":" + commAddr.replaceFirst("^0*", ""));
        }
        return vo;
    }

    /**
     * Looks up data source 1 only, through the asset-number index. The asset number has to be
     * registered, because a missing entry makes the chained getEmpMap call throw.
     */
    public EDataMp getCMeterByMpsn(String tmnlAssetNo, short mpsn) throws Exception {
        EDataMpId id = new EDataMpId();
        id.setDataSrc(Integer.toString(1));
        id.setMpSn(mpsn);
        id.setTmnlAssetNo(tmnlAssetNo);
        return this.assetNoParamMap.get(tmnlAssetNo).getEmpMap().get(id);
    }

    public TerminalObject getTmnlByAssetNo(String tmnlAssetNo) {
        return assetNoParamMap.get(tmnlAssetNo);
    }

    /**
     * Returns the terminal's full address, or null when the asset number is not indexed.
     */
    public String getAddrByAssetNo(String tmnlAssetNo) {
        if (assetNoParamMap.get(tmnlAssetNo) != null)
            return assetNoParamMap.get(tmnlAssetNo).getTerminalAllAddr();
        return null;
    }

    public EDataTotal getEDataTotal(String tmnlAddress, short totalNo)
            throws Exception {
        // The address is resolved to an asset number first, because totals are keyed by asset
        // number and total number.
        TerminalObject terminalObj = getTerminalPara(tmnlAddress);
        if (terminalObj == null) {
            return null;
        }
        String tmnlAssetNo = terminalObj.getTmnlAssetNo();
        EDataTotalId totalId = new EDataTotalId();
        totalId.setTmnlAssetNo(tmnlAssetNo);
        totalId.setTotalNo(totalNo);
        return (EDataTotal) totalMap.get(totalId);
    }

    /**
     * Only "04" maps to 5; every other code, unknown ones included, maps to 1.
     */
    public byte getGateCommType(String commType) {
        // 1.2.3 都为 01 GPRS
        // 3.10为 10 自定义电力线通讯
        // 4.4 为 04 GSM
        // 5.11为 11 宽带通讯
        if (commType.equalsIgnoreCase("02")) {
            return 1;
        } else if (commType.equalsIgnoreCase("03")) {
            return 1;
        } else if (commType.equalsIgnoreCase("04")) {
            return 5;
        } else if (commType.equalsIgnoreCase("10")) {
            return 1;
        } else if (commType.equalsIgnoreCase("11")) {
            return 1;
        } else if (commType.equalsIgnoreCase("14")) {
            return 1;
        } else if (commType.equalsIgnoreCase("20")) {
            return 1;
        } else {
            return 1;// 默认gprs
        }
    }

    /**
     * Maps 1, 5, 10, 11 and 14 back to two-digit codes and other values to null. This is not the
     * inverse of getGateCommType: "10" becomes 1 there, and 1 maps back to "02".
     */
    public String getCollModebyCommType(byte commType) {
        if (commType == 1) {
            return "02";
        } else if (commType == 5) {
            return "04";
        } else if (commType == 10) {
            return "10";
        } else if (commType == 11) {
            return "11";
        } else if (commType == 14) {
            return "14";
        } else
            return null;
    }

    /**
     * An empty string returns true, and Character.isDigit also accepts non-ASCII digits.
     */
    public boolean allDigits(String s) {
        for (int i = 0; i < s.length(); ++i)
            if (!Character.isDigit(s.charAt(i)))
                return false;
        return true;
    }

    /**
     * Keeps the first 4 characters and rewrites the rest, read as decimal, as uppercase hex padded
     * to at least 4 digits: "12340255" becomes "123400FF". "123470000" becomes "123411170" because
     * 70000 needs five hex digits. Inputs of 4 or fewer or more than 9 characters come back
     * unchanged, and a non-numeric tail gives null.
     */
    public String transTmnlAddrDecToHex(String tmnlAddr) {
        int tmpAddr;
        String tmpStr = null;
        try {
            int length = tmnlAddr.length();
            if (length <= 4 || length > 9) {
                return tmnlAddr;
            }
            tmpAddr = Integer.parseInt(tmnlAddr.substring(4, length));
            tmpStr = tmnlAddr.substring(0, 4).concat(String.format("%04X", tmpAddr));
            return tmpStr;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Accepts exactly 8 characters, keeps the first 4 and turns the hex tail into an unpadded
     * decimal, so "123400FF" gives "1234255". Other lengths give null without a log, while a bad
     * hex tail is logged and also gives null.
     */
    public String transTmnlAddrHexToDec(String tmnlAddr) {
        try {
            int tmpAddr;
            String tmpStr = null;
            int length = tmnlAddr.length();
            if (length != 8) {
                return null;
            }
            tmpAddr = Integer.parseInt(tmnlAddr.substring(4, length), 16);
            tmpStr = tmnlAddr.substring(0, 4).concat(Integer.toString(tmpAddr));
            return tmpStr;
        } catch (Exception e) {
            log.error("-----终端地址十六进制转十进制失败:[{}]", tmnlAddr, e);
            return null;
        }
    }

    /**
     * Keeps the real-time status per asset number and tells the caller whether anything changed;
     * changed records get chged set and a fresh receive time. The result is true for a first
     * report, a switch between online and offline, or an online report with a new gateway IP or
     * terminal IP. A repeat online report with the same addresses, or one that differs only in
     * gate port, returns false, as does an offline report for an offline terminal.
     */
    public boolean updateTmnlStatus(String tmnl_asset_no, String gateIp, Short gatePort, Boolean status, String tmnlIp, String collMode, Date onOffTime)
            throws Exception {
        ATmnlRealTime tstatus = atmnlrealtimeMap.get(tmnl_asset_no);
        TerminalObject to = (TerminalObject) ShareGlobalObj.getInstance().getAssetNoParamMap().get(tmnl_asset_no);
        if (to != null) {
            // Online time is kept on the terminal object. Each online report restarts the span at
            // now, and an offline report adds the time since that start to the online counter and
            // clears the start, so a second offline report adds nothing.
            if (status == true) {
                to.setTmnlLastOnlineTime(new AtomicLong(System.currentTimeMillis()));
            } else {
                if (to.getTmnlLastOnlineTime() != null) {
                    to.getTmnlOnlineTimeCnt().addAndGet(System.currentTimeMillis() - to.getTmnlLastOnlineTime().get());
                    to.setTmnlLastOnlineTime(null);
                }
            }
        }
        if (tstatus == null) { // 缓存中暂未存储此终端的对象,装置此终端的状态
            tstatus = new ATmnlRealTime();
            tstatus.setIsOnline(status);
            tstatus.setGateIp(gateIp);
            tstatus.setTmnlAssetNo(tmnl_asset_no);
            tstatus.setTmnlIp(tmnlIp);
            tstatus.setGatePort(gatePort);
            tstatus.setCommMode(collMode);
            tstatus.setOnoffTime(onOffTime);
            tstatus.setReceiveTime(new Date());
            log.info("第一次上线:[{}]在网关[{}][{}]", tmnl_asset_no, gateIp, status ? "上线" : "离线");
            tstatus.setChged(true);
            atmnlrealtimeMap.put(tmnl_asset_no, tstatus);
            // Login counts rise on every online report for a known terminal, including repeats
            // that return false.
            if (status && to != null) {
                to.getLoginNum().incrementAndGet();
            }
            return true;
        } else {
            if (status) { // 上线
                if (to != null)
                    to.getLoginNum().incrementAndGet();
                if (!tstatus.getIsOnline()) {
                    // On a switch back online the terminal IP is replaced only by a value longer
                    // than 2 characters, while the gateway and time fields are always replaced.
                    if (tmnlIp != null && tmnlIp.length() > 2)
                        tstatus.setTmnlIp(tmnlIp);
                    tstatus.setIsOnline(true);
                    tstatus.setGatePort(gatePort);
                    tstatus.setGateIp(gateIp);
                    tstatus.setOnoffTime(onOffTime);
                    tstatus.setReceiveTime(new Date());
                    tstatus.setChged(true);
                    atmnlrealtimeMap.put(tmnl_asset_no, tstatus);
                    log.info("终端上线,资产号:[{}]", tmnl_asset_no);
                    return true;
                }
                // While already online, a missing or different stored gateway IP counts as a
                // change. gateIp is dereferenced here, so it must not be null once a gateway IP is
                // stored.
                if (tstatus.getGateIp() == null || tstatus.getGateIp().isEmpty() || !gateIp.equals(tstatus.getGateIp())) {
                    if (tmnlIp != null) {
                        tstatus.setTmnlIp(tmnlIp);
                    }
                    log.info("终端上线,资产号:[{}]因原网关IP地址:[{}],现IP地址:[{}]不同更新", tmnl_asset_no, tstatus.getGateIp(), gateIp);
                    tstatus.setGatePort(gatePort);
                    tstatus.setGateIp(gateIp);
                    tstatus.setOnoffTime(onOffTime);
                    tstatus.setReceiveTime(new Date());
                    tstatus.setChged(true);// 终端ip或网关Ip改变
                    atmnlrealtimeMap.put(tmnl_asset_no, tstatus);
                    return true;
                }
                // A non-null terminal IP that differs from the stored one, or arrives when none is
                // stored, also counts as a change; a null tmnlIp never does.
                if ((tmnlIp != null && tstatus.getTmnlIp() == null)
                        || (tmnlIp != null && tstatus.getTmnlIp() != null && !tmnlIp.equals(tstatus.getTmnlIp()))) {
                    log.info("终端上线,资产号:[{}] 因原终端IP地址:[{}],现IP地址:[{}]不同更新", tmnl_asset_no, tstatus.getTmnlIp(), tmnlIp);
                    if (tmnlIp != null)
                        tstatus.setTmnlIp(tmnlIp);
                    tstatus.setGatePort(gatePort);
                    tstatus.setGateIp(gateIp);
                    tstatus.setOnoffTime(onOffTime);
                    tstatus.setReceiveTime(new Date());
                    tstatus.setChged(true);// 终端ip或网关Ip改变
                    atmnlrealtimeMap.put(tmnl_asset_no, tstatus);
                    return true;
                }
            } else { // 离线
                // An offline report only changes an online record. The IP is replaced only by a
                // value longer than 2 characters, and the gateway fields are kept.
                if (tstatus.getIsOnline()) {
                    if (tmnlIp != null && tmnlIp.length() > 2)
                        tstatus.setTmnlIp(tmnlIp);
                    tstatus.setOnoffTime(onOffTime);
                    tstatus.setIsOnline(false);
                    tstatus.setReceiveTime(new Date());
                    tstatus.setChged(true);
                    atmnlrealtimeMap.put(tmnl_asset_no, tstatus);
                    return true;
                }
            }
        }
        return false;
    }

    public byte[] getTransBuf(String tmnlAddr) {
        return transBuf.get(tmnlAddr);
    }

    public void setTransBuf(String tmnlAddr, byte[] transBuf) {
        this.transBuf.put(tmnlAddr, transBuf);
    }

    /**
     * @return long
     * @Title getFrontTaskQueueSize
     * @Description 获取前置机任务表大小
     */
    public long getFrontTaskQueueSize() {
        // Sum of the four priority queues' sizes; ConcurrentLinkedQueue.size walks each queue, so
        // the cost grows with queue length.
        return frontTaskQueue1.size() + frontTaskQueue2.size() + frontTaskQueue3.size() + frontTaskQueue4.size();
    }

    /**
     * Adds the number of terminals holding a busy mark, stale marks included, to the queued count.
     */
    public long totalFrontTaskSize() {
        return getFrontTaskQueueSize() + this.getTmnlExecStatus().mappingCount();
    }

    /**
     * Any mark counts, however old, whereas getTermTaskInfo ignores marks older than 20 minutes.
     */
    public boolean isTmnlBusy(String tmnlAssetNo) {
        boolean busy = false;
        Date execTime = getTmnlExecStatus().get(tmnlAssetNo);
        if (execTime != null) {
            busy = true;
        }
        return busy;
    }

    /**
     * @param type 8采集 9任务下发
     * @return
     * @Title getAliveFrontList
     * @Description 获取存活前置列表
     */
    private List<Byte> getAliveFrontList(byte type) {

        // Returns the node numbers whose type value in frontNoMap equals type; the Byte value is
        // unboxed, so the comparison is by number.
        List<Byte> frontList = new ArrayList<Byte>();

        Iterator<Byte> iter = frontNoMap.keySet().iterator();
        Byte cp = null;

        while (iter.hasNext()) {
            cp = iter.next();
            if (frontNoMap.get(cp) == type) {
                frontList.add(cp);
            }
        }
        return frontList;

    }

    public List<Byte> getAliveUpFrontList() {
        return getAliveFrontList((byte) 9);
    }

    public List<Byte> getAliveImFrontList() {
        return getAliveFrontList((byte) 8);
    }

    public List<Byte> getAliveFrontList() {
        return getAliveFrontList((byte) 2);
    }

    /**
     * Checks membership regardless of the node's type value.
     */
    public boolean isExistFrontNo(Byte front) {
        if (frontNoMap.containsKey(front)) {
            return true;
        }
        return false;
    }

    /**
     * @return List<Byte>
     * @Title getAliveList
     * @Description 获取全部存活前置列表
     */
    public List<Byte> getAliveList() {
        // When this machine's frontType is 2 the list holds the type-2 nodes of frontNoMap; any
        // other frontType gives an empty list.
        List<Byte> byes = new ArrayList<>();
        if (frontType == 2) {
            return getAliveFrontList();
        }
        return byes;
    }

    /**
     * Rebuilds the locator from the current live list while clearing the change flag, so later
     * lookups use the new membership.
     */
    public void resetFrontChged() {
        frontChged = 0;
        this.locator = new KetamaNodeLocator<>(getAliveList());
    }

    /**
     * @return
     * @Title isMaxFront
     * @Description 检查是否有效前置中最大的
     */
    public boolean isMaxFront() {
        // Node numbers are compared as unsigned bytes, so with live nodes 3 and -1 the maximum is
        // 255, which matches the default masterNo of -1. An empty live list returns false.
        List<Byte> frontList = getAliveFrontList();
        if (frontList.isEmpty()) {
            return false;
        }
        int max = 0;
        for (Byte b : frontList) {
            if ((b & 0xff) > max) {
                max = (b & 0xff);
            }
        }
        if (max == (masterNo & 0xff)) {
            return true;
        }
        return false;
    }

    /**
     * @return Byte
     * @Title calcTmnlInFrontNo
     * @Description 通过终端地址计算所属前置机
     */
    public Byte calcTmnlInFrontNo(String tmnlAddr) {
        // Rebuilds the Ketama locator from getAliveList on every call, so changes to frontNoMap
        // take effect at once, and returns the primary node for the address. With no type-2 nodes
        // it returns null, and a locator failure is logged and also gives null.
        if (getAliveFrontList().isEmpty()) {
            return null;
        }
        Byte frontNo = null;
        try {
            this.locator = new KetamaNodeLocator<>(getAliveList());
            frontNo = locator.getPrimary(tmnlAddr);
        } catch (Exception e) {
            log.error("", e);
        }
        return frontNo;
    }

    /**
     * @return boolean
     * @Title isLocalTmnl
     * @Description 由本机处理该终端
     */
    public boolean isLocalTmnl(Byte frontNo) {
        // frontNo is unboxed for the comparison with masterNo, so equal values match whatever Byte
        // instance is passed.
        if (this.isDummy) {//伪测试用
            log.error("伪前置任务全部分布在此机器上");
            return true;
        }
        if (frontNo == null) {
            return false;
        }
        if (frontNo != getInstance().getMasterNo()) {
            return false;
        }
        return true;
    }

    /**
     * @return boolean
     * @Title isLocalTmnl
     * @Description 由本机处理该终端
     */
    public boolean isLocalTmnl(String tmnlAddr) {
        // Hashes the address to its owner through calcTmnlInFrontNo and compares that owner with
        // masterNo by value; a null owner means not local.
        if (this.isDummy) {//伪测试用
            log.error("伪前置任务全部分布在此机器上");
            return true;
        }
        Byte frontNo = this.calcTmnlInFrontNo(tmnlAddr);
        if (frontNo == null) {
            return false;
        }
        if (frontNo != getInstance().getMasterNo()) {
            return false;
        }
        return true;
    }

    /**
     * Loads the real-time row for one asset number from the A_ or E_ table chosen by usingYXTable
     * and stores each row in atmnlrealtimeMap, replacing any cached entry. Errors are logged, not
     * thrown, and the result set, statement and connection go back to FrontDBService in finally.
     */
    public void queryRealTime(String tmnlAssetNo) throws Exception {

        StringBuffer sf = new StringBuffer();

        sf.append("SELECT A.TMNL_ASSET_NO,A.TMNL_IP,A.IS_ONLINE,A.ONOFF_TIME,A.GATE_IP,A.GATE_PORT FROM ");
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("A_TMNL_REAL_TIME A ");
        } else {
            sf.append("E_TMNL_REAL_TIME A ");
        }
        sf.append("where tmnl_asset_no=:1");
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = FrontDBService.getInstance().getConn();
            ps = conn.prepareStatement(sf.toString());
            ps.setString(1, tmnlAssetNo);
            rs = ps.executeQuery();
            if (rs.isClosed() || rs.isAfterLast()) {
                return;
            }

            while (rs.next()) {
                ATmnlRealTime art = new ATmnlRealTime();
                art.setTmnlAssetNo(rs.getString(1));
                art.setTmnlIp(rs.getString(2));
                art.setIsOnline(rs.getBoolean(3));
                art.setOnoffTime(rs.getDate(4));
                art.setGateIp(rs.getString(5));
                art.setGatePort(rs.getShort(6));
                getInstance().getAtmnlrealtimeMap().put(art.getTmnlAssetNo(), art);
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            FrontDBService.freeConn(rs);
            FrontDBService.freeConn(conn, ps);
        }

    }

    /**
     * Does nothing when usingVirtualAddr is 0. Otherwise it writes virtualAddr into the frame's
     * address field unless that field already matches, ignoring case.
     */
    public void convertRealAddr2VirtualAddr(Dl698Object dl698object, String virtualAddr) {
        if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 0) {
            return;
        }
        if (dl698object.getAf().getAddr().equalsIgnoreCase(virtualAddr)) {
            return;
        } else {
            dl698object.getAf().setAddr(virtualAddr);
        }
    }

    /**
     * With virtual addressing off the address is returned as given. Otherwise the terminal
     * registered under the virtual address supplies its message address, and an unknown address
     * gives null.
     */
    public String getRealTmnlAddr(String virtualAddr) {
        if (ShareGlobalObj.getInstance().getUsingVirtualAddr() == 0) {
            return virtualAddr;
        }
        TerminalObject terminalObject = getTerminalPara(virtualAddr);
        if (terminalObject != null) {
            return terminalObject.getMsgTmnlAddr();
        }
        return null;
    }

    //-------------------------get --------------------------

    public HashMap<EDataTotalId, EDataTotal> getTotalMap() {
        return totalMap;
    }


    public Map<Long, TTaskTemplate> getTemplateMap() {
        return templateMap;
    }

    public Map<Long, ArrayList<String>> getTemplateDataMap() {
        return templateDataMap;
    }

    /**
     * Returns the live map, which updateTmnlStatus and queryRealTime also write into.
     */
    public ConcurrentHashMap<String, ATmnlRealTime> getAtmnlrealtimeMap() {
        return atmnlrealtimeMap;
    }

    public ImageFrontTask getImageFrontTask() {
        return imageFrontTask;
    }

    public Map<String, Archives> getArchivesUpdateMap() {
        return archivesUpdateMap;
    }

    /**
     * Returns the live address map; entries put here directly bypass the asset-number index that
     * appendToTerminalQueue keeps.
     */
    public ConcurrentMap<String, TerminalObject> getTerminalMap() {
        return terminalMap;
    }

    public ConcurrentMap<String, TerminalObject> getAssetNoParamMap() {
        return assetNoParamMap;
    }

    public ConcurrentHashMap<String, String> getTmnlAssetNo2Addr() {
        return tmnlAssetNo2Addr;
    }

    public void setTmnlAssetNo2Addr(ConcurrentHashMap<String, String> tmnlAssetNo2Addr) {
        this.tmnlAssetNo2Addr = tmnlAssetNo2Addr;
    }

    public ConcurrentMap<String, Boolean> getNPterminalParaMap() {
        return NPterminalParaMap;
    }

    public void setNPterminalParaMap(ConcurrentMap<String, Boolean> NPterminalParaMap) {
        this.NPterminalParaMap = NPterminalParaMap;
    }

    public ConcurrentMap<Long, BlockingQueue<Response>> getResponseMap() {
        return responseMap;
    }

    /**
     * Replacing the map means response queues held only in the old one are no longer found through
     * getResponseMap.
     */
    public void setResponseMap(ConcurrentMap<Long, BlockingQueue<Response>> responseMap) {
        this.responseMap = responseMap;
    }

    public ConcurrentHashMap<Byte, Byte> getClusterNodeMap() {
        return clusterNodeMap;
    }

    public void setClusterNodeMap(ConcurrentHashMap<Byte, Byte> clusterNodeMap) {
        this.clusterNodeMap = clusterNodeMap;
    }

    public HashMap<String, ArrayList<ProtoDataItem>> getProtoDataItemMap() {
        return protoDataItemMap;
    }

    public HashMap<String, String> getProtoDataMap() {
        return protoDataMap;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public byte getMasterNo() {
        return masterNo;
    }

    /**
     * Changing masterNo changes which terminals isLocalTmnl accepts and what isMaxFront reports.
     */
    public void setMasterNo(byte masterNo) {
        this.masterNo = masterNo;
    }

    public byte getFrontType() {
        return frontType;
    }

    /**
     * frontType decides in getAliveList whether this node sees any ring members. Changing it does
     * not rebuild the locator until resetFrontChged or calcTmnlInFrontNo runs.
     */
    public void setFrontType(byte frontType) {
        this.frontType = frontType;
    }

    public boolean isSmUsed() {
        return isSmUsed;
    }

    public void setSmUsed(boolean isSmUsed) {
        this.isSmUsed = isSmUsed;
    }

    public boolean isDummy() {
        return isDummy;
    }

    /**
     * Turning this on makes both isLocalTmnl overloads return true for every terminal.
     */
    public void setDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

    /**
     * Per-address task queues; getTmnlTaskQueue adds missing entries on lookup.
     */
    public ConcurrentHashMap<String, ConcurrentLinkedQueue<TaskQueueObject>> getTaskQueueMap() {
        return taskQueueMap;
    }

    /**
     * The queue that chTask drains; producers add tasks here, and chTask clears it after each run.
     */
    public ConcurrentLinkedQueue<TermTaskInfo> getChTaskInfo() {
        return chTaskInfo;
    }

    public ConcurrentLinkedQueue<TermTaskInfo> getChTaskInfoInterface() {
        return chTaskInfoInterface;
    }

    public ConcurrentLinkedQueue<TermTaskInfo> getChTaskInfoWeb() {
        return chTaskInfoWeb;
    }

    public ConcurrentLinkedQueue<TermTaskInfo> getChTaskInfoBg() {
        return chTaskInfoBg;
    }

    public ConcurrentLinkedQueue<TermTaskInfo> getChTaskInfoPursue() {
        return chTaskInfoPursue;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public long getMaxTaskSize() {
        return maxTaskSize;
    }

    public void setMaxTaskSize(long maxTaskSize) {
        this.maxTaskSize = maxTaskSize;
    }

    /**
     * The map is static and shared, so adding an Fn here changes which sections subsectionTaskInfo
     * cuts at 48 points.
     */
    public static Map<Short, String> getSplitFnNoMap() {
        return splitFnNoMap;
    }

    public byte getFrontChged() {
        return frontChged;
    }

    public void setFrontChged(byte frontChged) {
        this.frontChged = frontChged;
    }

    /**
     * The live membership map that getAliveFrontList filters; changes reach the hash ring on the
     * next calcTmnlInFrontNo or resetFrontChged.
     */
    public ConcurrentHashMap<Byte, Byte> getFrontNoMap() {
        return frontNoMap;
    }

    /**
     * Busy marks by asset number, set by getTermTaskInfo and read by isTmnlBusy and
     * totalFrontTaskSize.
     */
    public ConcurrentHashMap<String, Date> getTmnlExecStatus() {
        return tmnlExecStatus;
    }

    public int getUpdateCnt() {
        return updateCnt;
    }

    public void setUpdateCnt(int updateCnt) {
        this.updateCnt = updateCnt;
    }

    public boolean isRatioCtrlOpenForcedEnd() {
        return isRatioCtrlOpenForcedEnd;
    }

    public void setRatioCtrlOpenForcedEnd(boolean isRatioCtrlOpenForcedEnd) {
        this.isRatioCtrlOpenForcedEnd = isRatioCtrlOpenForcedEnd;
    }

    public boolean isRatioCtrlReport2() {
        return ratioCtrlReport2;
    }

    public void setRatioCtrlReport2(boolean ratioCtrlReport2) {
        this.ratioCtrlReport2 = ratioCtrlReport2;
    }

    public boolean isCallStatus() {
        return isCallStatus;
    }

    public void setCallStatus(boolean isCallStatus) {
        this.isCallStatus = isCallStatus;
    }

    public int getRatioFrontOvertime() {
        return ratioFrontOvertime;
    }

    /**
     * Stored as given; the default is 180 * 1000 = 180000.
     */
    public void setRatioFrontOvertime(int ratioFrontOvertime) {
        this.ratioFrontOvertime = ratioFrontOvertime;
    }

    public int getRatioMeterOvertime() {
        return ratioMeterOvertime;
    }

    public void setRatioMeterOvertime(int ratioMeterOvertime) {
        this.ratioMeterOvertime = ratioMeterOvertime;
    }

    public int getRatioTaskOverhour() {
        return ratioTaskOverhour;
    }

    public void setRatioTaskOverhour(int ratioTaskOverhour) {
        this.ratioTaskOverhour = ratioTaskOverhour;
    }

    public int getWriteDbType() {
        return writeDbType;
    }

    public void setWriteDbType(int writeDbType) {
        this.writeDbType = writeDbType;
    }

    public int getWriteOracleType() {
        return writeOracleType;
    }

    public void setWriteOracleType(int writeOracleType) {
        this.writeOracleType = writeOracleType;
    }

    public int getPurseTable() {
        return purseTable;
    }

    public void setPurseTable(int purseTable) {
        this.purseTable = purseTable;
    }

    public boolean isHaveF306() {
        return isHaveF306;
    }

    public void setHaveF306(boolean isHaveF306) {
        this.isHaveF306 = isHaveF306;
    }

    public int getSaveMsg() {
        return saveMsg;
    }

    /**
     * Any value other than 0, 1 or 2 makes saveReportLog store both an empty message and an empty
     * full text.
     */
    public void setSaveMsg(int saveMsg) {
        this.saveMsg = saveMsg;
    }

    public int getUsingYXTable() {
        return usingYXTable;
    }

    /**
     * 0 makes queryRealTime read A_TMNL_REAL_TIME, and any other value selects E_TMNL_REAL_TIME.
     */
    public void setUsingYXTable(int usingYXTable) {
        this.usingYXTable = usingYXTable;
    }

    public String[] getCommNo645() {
        return commNo645;
    }

    /**
     * A null or empty array makes is645Meter log an error and return false for every meter.
     */
    public void setCommNo645(String[] commNo645) {
        this.commNo645 = commNo645;
    }

    public String[] getCommNoOOP() {
        return commNoOOP;
    }

    public void setCommNoOOP(String[] commNoOOP) {
        this.commNoOOP = commNoOOP;
    }

    public int getHeartBeatTime() {
        return heartBeatTime;
    }

    public void setHeartBeatTime(int heartBeatTime) {
        this.heartBeatTime = heartBeatTime;
    }

    public int getEsamValidTime() {
        return esamValidTime;
    }

    public void setEsamValidTime(int esamValidTime) {
        this.esamValidTime = esamValidTime;
    }

    public boolean isEsamInRedis() {
        return esamInRedis;
    }

    public void setEsamInRedis(boolean esamInRedis) {
        this.esamInRedis = esamInRedis;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public String[] getTestTmnlAddr() {
        return testTmnlAddr;
    }

    public void setTestTmnlAddr(String[] testTmnlAddr) {
        this.testTmnlAddr = testTmnlAddr;
    }

    public boolean isUsedSign() {
        return isUsedSign;
    }

    public void setUsedSign(boolean isUsedSign) {
        this.isUsedSign = isUsedSign;
    }

    public String getHighVoltWarnTime() {
        return highVoltWarnTime;
    }

    public void setHighVoltWarnTime(String highVoltWarnTime) {
        this.highVoltWarnTime = highVoltWarnTime;
    }

    public String getSysProvince() {
        return sysProvince;
    }

    public void setSysProvince(String sysProvince) {
        this.sysProvince = sysProvince;
    }

    public boolean isSendTransData() {
        return isSendTransData;
    }

    public void setSendTransData(boolean isSendTransData) {
        this.isSendTransData = isSendTransData;
    }

    public boolean isMeterFeeCtrlGroupMode() {
        return isMeterFeeCtrlGroupMode;
    }

    public void setMeterFeeCtrlGroupMode(boolean isMeterFeeCtrlGroupMode) {
        this.isMeterFeeCtrlGroupMode = isMeterFeeCtrlGroupMode;
    }

    public int getUsingVirtualAddr() {
        return usingVirtualAddr;
    }

    /**
     * Takes effect on the next call to convertRealAddr2VirtualAddr or getRealTmnlAddr, since
     * neither caches the setting.
     */
    public void setUsingVirtualAddr(int usingVirtualAddr) {
        this.usingVirtualAddr = usingVirtualAddr;
    }

    public static String getBinCode() {
        return binCode;
    }

    public static void setBinCode(String binCode) {
        ShareGlobalObj.binCode = binCode;
    }

    public static String getConfigCode() {
        return configCode;
    }

    public static void setConfigCode(String configCode) {
        ShareGlobalObj.configCode = configCode;
    }

    public static String getLibCode() {
        return libCode;
    }

    public static void setLibCode(String libCode) {
        ShareGlobalObj.libCode = libCode;
    }

    public static String getThirdLibCode() {
        return thirdLibCode;
    }

    public static void setThirdLibCode(String thirdLibCode) {
        ShareGlobalObj.thirdLibCode = thirdLibCode;
    }

    public boolean isParallel() {
        return isParallel;
    }

    public void setParallel(boolean isParallel) {
        this.isParallel = isParallel;
    }

    public int getFrontGroup() {
        return frontGroup;
    }

    public void setFrontGroup(int frontGroup) {
        this.frontGroup = frontGroup;
    }

    public String getQuartzThreadPoolSize() {
        return quartzThreadPoolSize;
    }

    public void setQuartzThreadPoolSize(String quartzThreadPoolSize) {
        this.quartzThreadPoolSize = quartzThreadPoolSize;
    }

    public boolean isTaskTimeCron() {
        return taskTimeCron;
    }

    public void setTaskTimeCron(boolean taskTimeCron) {
        this.taskTimeCron = taskTimeCron;
    }

    public int getAfterInitLogLevel() {
        return afterInitLogLevel;
    }

    public void setAfterInitLogLevel(int afterInitLogLevel) {
        this.afterInitLogLevel = afterInitLogLevel;
    }

    public AtomicLong getTaskCntIface() {
        return taskCntIface;
    }

    /**
     * Each counter setter swaps the AtomicLong object, so code holding the previous object keeps
     * counting into it, apart from what the getter now returns.
     */
    public void setTaskCntIface(AtomicLong taskCntIface) {
        this.taskCntIface = taskCntIface;
    }

    public AtomicLong getTaskCntWeb() {
        return taskCntWeb;
    }

    public void setTaskCntWeb(AtomicLong taskCntWeb) {
        this.taskCntWeb = taskCntWeb;
    }

    public AtomicLong getTaskCntBg() {
        return taskCntBg;
    }

    public void setTaskCntBg(AtomicLong taskCntBg) {
        this.taskCntBg = taskCntBg;
    }

    public AtomicLong getTaskCntPurse() {
        return taskCntPurse;
    }

    public void setTaskCntPurse(AtomicLong taskCntPurse) {
        this.taskCntPurse = taskCntPurse;
    }

    public AtomicLong getRespCntIface() {
        return respCntIface;
    }

    public void setRespCntIface(AtomicLong respCntIface) {
        this.respCntIface = respCntIface;
    }

    public AtomicLong getRespCntWeb() {
        return respCntWeb;
    }

    public void setRespCntWeb(AtomicLong respCntWeb) {
        this.respCntWeb = respCntWeb;
    }

    public AtomicLong getRespCntBg() {
        return respCntBg;
    }

    public void setRespCntBg(AtomicLong respCntBg) {
        this.respCntBg = respCntBg;
    }

    public AtomicLong getRespCntPurse() {
        return respCntPurse;
    }

    public void setRespCntPurse(AtomicLong respCntPurse) {
        this.respCntPurse = respCntPurse;
    }
}
