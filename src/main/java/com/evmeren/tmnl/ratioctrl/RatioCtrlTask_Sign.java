/*
 * Runs a polling loop that, on the main front-end node only, gathers pending meter switch-off and
 * switch-on orders from the database, fails or verifies them, and sends the chosen ones to a
 * thread pool. Each round in doJob retires batches, times out stale tasks, promotes waiting
 * status-call tasks, reads and checks orders (MAC1 via SMService when the soft switch is on),
 * filters them in filterTask, then keeps one candidate per terminal. The static meterMap (tasks
 * being executed) and callMap (tasks waiting for a status call) are shared with task threads
 * through the static add, remove and response methods. Both maps are keyed by meter id, so a meter
 * has at most one entry in each. taskInit runs once before the first round to settle orders left
 * pending at startup.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.TaskThreadFactory;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.dbservice.FrontDBService;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.rpc.SMService;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioCtrlTask_Sign extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RatioCtrlTask_Sign.class);

    /**
     * Filled from the Spring context each time checkSwitch or verifyOpenMac1 runs, not at
     * construction, so it is null until the first switch check.
     */
    private SMService smService;
    
    /**
     * 是否开始了本轮任务
     */
    private static boolean isStarted = false;

    /**
     * While true, doJob skips its "previous round unfinished" warning; the backup-node branch sets
     * it back to true.
     */
    private static boolean isFirstRun = true;
    
    /**
     * Used for orders whose data source is 1; orders with any other data source are written
     * through daoNoSign instead.
     */
    private Dao_Sign dao = new Dao_Sign();
    
    private Dao daoNoSign = new Dao();

    /**
     * 正在执行命令的电表任务列表
     */
    private static ConcurrentHashMap<Long, Meter_Sign> meterMap = new ConcurrentHashMap<Long, Meter_Sign>();
    
    /**
     * 准备执行 召测命令的电表任务列表
     */
    private static ConcurrentHashMap<Long, Meter_Sign> callMap = new ConcurrentHashMap<Long, Meter_Sign>();
    
    /**
     * Holds 8 threads until the 10000-slot queue fills, and only then grows toward 32. When both
     * are full, the default abort policy throws RejectedExecutionException, which the per-meter
     * catch in doJob logs.
     */
    public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(8, 32,
            100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10000),
            new TaskThreadFactory("--ratio control --"));
    
    /**
     * 清除召测的任务
     * @param meterId
     */
    public static void removeCallMap(long meterId){
        callMap.remove(meterId);
    }
    
    /**
     * 电表任务加入电表等待召测集合中
     * @param meter
     */
    public static void appendCallMap(Meter_Sign meter) {
        log.info("【低压费控】meterId=[{}],稍后下发召测状态任务", meter.getMeterId());
        // Keyed by meter id, so appending the same meter again replaces the earlier entry instead
        // of queueing a second call.
        callMap.put(meter.getMeterId(), meter);
    }
    
    /**
     * 判断某电表是否已经在callMap中
     * return:true=包含，false=不包含
     */
    public static boolean isCallMapContains(long meterId){
        if(callMap.containsKey(meterId)){
            return true;
        }else{
            return false;
        }    
    }
    
    /**
     * Order matters: the database is initialised, shared threads are started, and the archives are
     * loaded. A failed load returns before any task starts, and on success a RatioCtrlTask thread
     * is started.
     */
    public static void main(String[] args) {
        log.info("建立数据库连接-----");
        FrontDBService.getInstance().init();

        log.info("启动系统运行线程池-----");
        GlobalResource.getInstance().startThreads();

        log.info("加载全局档案-----");
        if (!(GlobalResource.getInstance().loadQuietParam())) {
            return;
        }
        
        RatioCtrlTask task = new RatioCtrlTask();
        task.start();
    }
    
    @Override
    public void run() {
        
        try {
            // If startup cleanup throws, run returns and the polling loop never starts.
            taskInit();
        } catch (Exception e) {
            log.error("【低压费控】费控任务初始化出错",e);
            return;
        }

        // Paces rounds about 15 s apart, start to start. A 4000 ms round sleeps 11000 ms; a round
        // of 15000 ms or more sleeps only 10 ms.
        while (true) {
            try {
                long start = System.currentTimeMillis();
                try {
                    doJob();
                } catch (Exception e) {
                    log.error("【低压费控】费控执行异常",e);
                }
                long delay = System.currentTimeMillis() - start;
                if (delay < 15000L) {
                    Thread.sleep(15000L - delay);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Also catches an InterruptedException from sleep, so an interrupt is logged and
                // the loop goes on.
                log.error("",e);
            }
        }

    }    

    public void doJob() {
        LocalTime time = LocalTime.now();
        log.info("**********[{}]:[{}]:[{}]启动费控任务**************", time.getHour(), time.getMinute(), time.getSecond());
        // 上一轮任务未结束则本轮不执行
        if (isStarted) {
            if (!isFirstRun) {
                log.error("【低压费控】------当前电表费控任务未完成,等待....");
            }
            return;
        }

        isStarted = true;
        
        // Finds the highest front number registered with this node's front type. Masking with 0xFF
        // compares bytes as unsigned, so byte -2 counts as 254 and beats 127.
        int max = 0;
        ShareGlobalObj.getInstance().setFrontChged((byte) 0);
        Iterator<Byte> iter = ShareGlobalObj.getInstance().getFrontNoMap().keySet().iterator();
        Byte no = 0;
        byte frontType = ShareGlobalObj.getInstance().getFrontType();
        while (iter.hasNext()) {
            no = iter.next();
            if ((ShareGlobalObj.getInstance().getFrontNoMap().get(no) == frontType) && (((int) 0xFF & no) > max)) {
                max = 0xFF & no;
            }
        }

        // This node acts as main only when its own master number equals that maximum. ImFrontMng
        // is written only when the role changes.
        if (max == (0xFF & ShareGlobalObj.getInstance().getMasterNo())) {
            if (!ImFrontMng.isMain()) {
                ImFrontMng.setMain(true);
            }
        } else {
            if (ImFrontMng.isMain()) {
                ImFrontMng.setMain(false);
            }
        }
        
        // A backup node drops all in-memory tasks. It must clear isStarted itself because it
        // returns before the try/finally that normally does it.
        if (!ImFrontMng.isMain()) {
            log.info("【低压费控】****************本机作为费控备用前置机***********");
            meterMap.clear();
            callMap.clear();
            isFirstRun = true;
            isStarted = false;
            return;
        }
        
        // Terminal asset numbers that already hold a task this round. Every value stored is true,
        // and any terminal present here gets no further task this round.
        Map<String, Boolean> tmnlMap = new HashMap<>();
        List<Meter_Sign> prepareExecMeterList = new ArrayList<>();

        try {

            // 判断完成批次
            updateFinishBatch();
            log.info("【低压费控】更新已完成的任务批次");

            /**
             * 检查准备下发任务以及等待召测状态下电表的存活时间
             */
            // 电表任务是否存活
            for (Entry<Long, Meter_Sign> entry :meterMap.entrySet()) {
                // Tasks older than 15 minutes are removed from meterMap inside this loop. A
                // ConcurrentHashMap iterator tolerates that removal without throwing.
                checkTmnlTime(entry.getValue()); 
            }
            
            /**
             * 获取电表任务中的终端资产号
             */
            for (Entry<Long, Meter_Sign> entry :meterMap.entrySet()) {
                // Terminals with a task still running are claimed first, so new orders on those
                // terminals are skipped below.
                tmnlMap.put(entry.getValue().getTmnlAssetNo(), true);
            }
            
            /**
             * 分析电表等待召测状态
             */
            for (Entry<Long, Meter_Sign> entry :callMap.entrySet()) {
                Meter_Sign meter = entry.getValue();
              //判断电表等待召测
                if(meter.getStartCall() == 0){
                
                    //判断电表任务的执行时间
                    if(meter.getCallTime() != null && ((System.currentTimeMillis() - meter.getCallTime().getTime()) < 0)){
                        log.info("【低压费控】电表:[{}]终端:[{}]召测任务时间未到",meter.getMeterId(),meter.getTmnlAssetNo());
                        continue;
                    }
                    
                    //判断终端是否忙
                    String tmnlAssetNo = meter.getTmnlAssetNo();
                    if(ShareGlobalObj.getInstance().isTmnlBusy(tmnlAssetNo)){
                        log.info("【低压费控】电表:[{}]终端:[{}]召测任务时间已到,但终端正忙",meter.getMeterId(),meter.getTmnlAssetNo());
                        continue;
                    }
                    
                    //终端没有其他任务，则下发召测
                    if(tmnlMap.get(meter.getTmnlAssetNo()) == null){
                        tmnlMap.put(meter.getTmnlAssetNo(), true);
                        meter.setStartCall(1);      //设置成正在召测状态
                        meter.setStep(10);
                        prepareExecMeterList.add(meter);
                    }
                }else{
                    log.info("【低压费控】电表:[{}] 终端:[{}]召测任务正在执行",meter.getMeterId(),meter.getTmnlAssetNo(),meter.getExecTime());
                }
            }
            
            List<Meter_Sign> taskList = new ArrayList<>();
            List<String> openList = new ArrayList<>();
            Map<String, List<Order>> openMap = new HashMap<>();
            List<Order> mac1FailList = new ArrayList<>();
            List<Meter_Sign> openTaskList = new ArrayList<>();
            List<Meter_Sign> closeTaskList = new ArrayList<>();

            /*
             * 查询分闸任务
             */
            try{

                // 查询分闸任务汇总
                openList = dao.queryOpenTask();
                // Each summary string carries its batch number before the first ':'. If the query
                // throws, openList stays empty and the detail query below receives the empty list.
                log.info("【低压费控】从 R_WS_RCA_CTRLINFO_SIGN 取分闸任务(汇总),获取到共[{}]个批次的控制任务",openList.size());
                StringBuffer batchList = new StringBuffer();
                if(openList.size() > 0){
                    for(String s : openList){
                        batchList.append(s.split(":")[0]).append(",");
                    }
                    log.debug("【低压费控】获取到工单批次号为:[{}]",batchList.toString());
                }
                // Runs after the summary is logged and before details are read.
                dao.updateRead(openList);
            }catch(Exception e){
                log.error("【低压费控】分闸任务(汇总)获取异常:",e);
            }
            
            try{

                // 遍历分闸工单查询明细
                openMap = dao.queryOpenTaskDetail(openList);
                int size = 0;
                int batch = 0;
                if (!openMap.isEmpty()) {
                    batch = openMap.size();
                    for (Entry<String, List<Order>> entry : openMap.entrySet()) {
                        size += entry.getValue().size();
                    }
                }
                log.info("【低压费控】从 R_WS_RCA_CTRLINFO 取<分闸>任务明细,获取到[{}]个批次,共[{}]个分闸任务",batch,size);
            }catch(Exception e){
                log.error("【低压费控】分闸任务明细获取异常:",e);
            }
            
            // Stays -1 when checkSwitch throws. checkSwitch returns 0 when the service reports the
            // switch on and 1 when off, so both -1 and 1 fail the open orders and only 0 leads to
            // MAC1 verification.
            int switchVal = -1;
            /**
             * 查询费控软开关
             */
            try{
                // 调用CheckSwitchStat()查询软开关状态
                log.info("【低压费控】*****开始查询费控软开关状态*****");
                switchVal = checkSwitch();
            }catch(Exception e){
                log.error("【低压费控】费控软开关状态查询异常:", e);
            }
            
            // 软开关状态查询失败时工单置为失败
            if (switchVal < 0) {
                log.error("【低压费控】费控软开关状态查询失败,更新工单为失败");
                // This call is outside any inner try, so an exception here reaches the outer catch
                // and ends the round.
                dao.failBySwitchOff(openMap);
            }

            if (switchVal == 0) {
                // 软开关为开启状态

                log.info("【低压费控】费控软开关为开启状态");
                /**
                 * 分闸任务验签
                 */
                try {
                    log.info("【低压费控】开始验签MAC1");
                    // 验签MAC1
                    openTaskList = verifyOpenMac1(openMap, mac1FailList);

                    // 更新验签失败的工单
                    dao.failByMac1(mac1FailList);
                } catch (Exception e) {
                    log.error("【低压费控】验签分闸任务MAC1异常", e);
                }

            } else if (switchVal > 0) {
                try {
                    log.info("【低压费控】费控软开关为关闭状态");
                    dao.failBySwitchOff(openMap);
                } catch (Exception e) {
                    log.error("【低压费控】费控软开关为关闭状态,更改汇总表状态异常:", e);
                }
            }

            /**
             * 查询用采自建工单
             */
            if(RatioCtrl.isLocalAutoOn()){
                try{
                    List<Meter_Sign> localOnTaskList = new ArrayList<>();
                    
                    // 查询用采自建工单任务
                    localOnTaskList = dao.queryLocalOnTaskDetail();
                    log.info("【低压费控】从I_MET_CTRL_STATUS 取用采自建工单任务明细,获取到[{}]个自建任务",localOnTaskList.size());
                    // Locally created orders are appended to the open list without passing MAC1
                    // verification.
                    openTaskList.addAll(localOnTaskList);
                }catch(Exception e){
                    log.error("【低压费控】合闸任务明细获取异常:",e);
                }
            }
            
            try{

                // 查询合闸任务明细
                closeTaskList = dao.queryCloseTaskDetail();
                log.info("【低压费控】从 R_WS_RCA_CTRLINFO 取<合闸/预警/保电>任务明细,获取到[{}]个合闸/预警/保电任务",closeTaskList.size());
            }catch(Exception e){
                log.error("【低压费控】合闸任务明细获取异常:",e);
            }

            // Open tasks are placed before close tasks. Order matters below: the first task seen
            // for a terminal claims it, and later ones are compared only against that one.
            taskList.addAll(openTaskList);
            taskList.addAll(closeTaskList);

            // Drops tasks already queued or running, resolves open/close pairs on the same meter,
            // and fails tasks with no archive or an offline terminal.
            taskList = filterTask(taskList);
            log.info("【低压费控】查询并验签任务,获得有效分合闸任务[{}]个",taskList.size());

            // 分析任务
            l:for (Meter_Sign meter : taskList) {
                try {
                    /**
                     * 校验终端档案中规约类型
                     */
                    String tmnlAssetNo = meter.getTmnlAssetNo();
                    
                    // Reloads the terminal archive once if it is missing. If it is still missing,
                    // getProtocolCode throws and the per-meter catch skips the meter this round.
                    if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo) == null) {
                        GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                    }
                    TerminalObject tempTerminalObject = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
                    // Only protocol codes "24", "5" and "6" are sent. Any other code gets a final
                    // failure result and is not retried.
                    if (!(tempTerminalObject.getProtocolCode().equals("24")
                            || tempTerminalObject.getProtocolCode().equals("5")
                            || tempTerminalObject.getProtocolCode().equals("6"))) {
                        if (meter.getDataSource() != 1) {
                            Status status = Status.s16;
                            daoNoSign.saveResult(status, meter.getSendCnt(), meter.getAppNo(), meter.getMeterId(), "终端规约不支持远程下发,请核实");
                            daoNoSign.updateIMetCallStatus(meter.getCallTime(), -1, -1, 0, 1, meter.getAppNo(), meter.getMeterId());
                        } else {
                            dao.updateFinalResult("0", "06", "终端规约不支持远程下发,请核实", "15", meter.getAppNo(), meter.getMeterId());
                        }
                        log.info("【低压费控】终端:[{}]规约不支持远程下发,请核实", tmnlAssetNo);
                        continue;
                    }

                    /**
                     * 校验电表档案中规约类型
                     */
                    if (!(ShareGlobalObj.getInstance().is645Meter(meter.getCmeter().getCommNo())
                            || ShareGlobalObj.getInstance().isOOPMeter(meter.getCmeter().getCommNo()))) {
                        if (meter.getDataSource() != 1) {
                            Status status = Status.s16;
                            daoNoSign.saveResult(status, meter.getSendCnt(), meter.getAppNo(), meter.getMeterId(), "电能表规约不支持远程下发,请核实");
                            daoNoSign.updateIMetCallStatus(meter.getCallTime(), -1, -1, 0, 1, meter.getAppNo(), meter.getMeterId());
                        } else {
                            dao.updateFinalResult("0", "06", "电能表规约不支持远程下发,请核实", "15", meter.getAppNo(), meter.getMeterId());
                        }

                        log.info("【低压费控】电能表:[{}]规约不支持远程下发,请核实", meter.getMeterId());
                        continue;
                    }

                    /**
                     * 校验终端是否忙
                     */
                    if (ShareGlobalObj.getInstance().isTmnlBusy(tmnlAssetNo)) {
                        log.info("【低压费控】电表:[{}]终端:[{}]正忙",meter.getMeterId(),meter.getTmnlAssetNo());
                        continue;
                    }
                    
                    /**
                     * 判断终端是否存在任务
                     */
                    if (tmnlMap.get(tmnlAssetNo) == null) {

                        tmnlMap.put(tmnlAssetNo, true);
                        prepareExecMeterList.add(meter);
                    } else {

                        // Values are always true, so this branch runs whenever the terminal is
                        // already claimed. If the claim came from a running task in meterMap, no
                        // entry in prepareExecMeterList matches, and the candidate is left
                        // unscheduled this round.
                        if (tmnlMap.get(tmnlAssetNo)) {
                            for (Meter_Sign tmpMeter : prepareExecMeterList) {
                                if (tmpMeter.getTmnlAssetNo().equals(tmnlAssetNo)) {
                                    /**
                                     * 同一终端下的电表任务逻辑： 1.优先召测
                                     */
                                    if (tmpMeter.getStartCall() == 1) {
                                        log.info("同一终端:[{}]下,优先执行电表:[{}]的召测任务电表:[{}]的任务延后",tmnlAssetNo,tmpMeter.getMeterId(),meter.getMeterId());
                                        break;
                                    }
                                    if (tmpMeter.getMeterId() == meter.getMeterId()) {

                                        // 2. 同一电表同时存在跳闸和复电工单时,跳闸工单强制成功,执行复电工单
                                        if (tmpMeter.getMeterCtrlFlag().equals("12") && tmpMeter.isPowerOff() &&
                                                meter.getMeterCtrlFlag().equals("12")
                                                && ((meter.getFlagValue() == 1) || (meter.getFlagValue() == 2))) {
                                                        log.info("【低压费控】同一终端:[{}]下,电表:[{}]同时存在待执行状态的跳闸和复电工单时,"
                                                                + "将待执行的跳闸工单强制成功,跳闸失败原因【电表存在复电工单,不执行】",tmnlAssetNo,tmpMeter.getMeterId());
                                                        if (tmpMeter.getDataSource() != 1) {
                                                            Status status = Status.s14;
                                                            daoNoSign.saveResult(status, tmpMeter.getSendCnt(), tmpMeter.getAppNo(), tmpMeter.getMeterId(), "电表存在复电工单,不执行");
                                                            daoNoSign.updateIMetCallStatus(tmpMeter.getCallTime(), -1, -1, 1, 1, tmpMeter.getAppNo(), tmpMeter.getMeterId());
                                                        }else {
                                                            dao.updateFinalResult("1", "", "电表存在复电工单,不执行", "14", tmpMeter.getAppNo(),
                                                                    tmpMeter.getMeterId());
                                                        }
                                                        // Changing the list inside its own for-each is safe
                                                        // here only because continue l follows at once, so
                                                        // the inner iterator is never advanced again.
                                                        prepareExecMeterList.remove(tmpMeter);
                                                        prepareExecMeterList.add(meter);
                                                        continue l;
                                                }
                                                else if (meter.getMeterCtrlFlag().equals("12") &&meter.isPowerOff() &&
                                                        tmpMeter.getMeterCtrlFlag().equals("12")
                                                        && ((tmpMeter.getFlagValue() == 1) || (tmpMeter.getFlagValue() == 2))) {
                                                        log.info("【低压费控】同一终端:[{}]下,电表:[{}]同时存在待执行状态的跳闸和复电工单时,"
                                                                + "将待执行的跳闸工单强制成功,跳闸失败原因【电表存在复电工单,不执行】",tmnlAssetNo,tmpMeter.getMeterId());

                                                        if (meter.getDataSource() != 1) {
                                                            Status status = Status.s14;
                                                            daoNoSign.saveResult(status, meter.getSendCnt(), meter.getAppNo(), meter.getMeterId(), "电表存在复电工单,不执行");
                                                            daoNoSign.updateIMetCallStatus(meter.getCallTime(), -1, -1, 1, 1, meter.getAppNo(), meter.getMeterId());
                                                        }else {
                                                            dao.updateFinalResult("1", "", "电表存在复电工单,不执行", "14", meter.getAppNo(),
                                                                    meter.getMeterId());
                                                        }

                                                        continue l;
                                                }

                                        // Any other duplicate on the same meter reaches the break
                                        // below, so only the first task is scheduled.
                                        log.info("【低压费控】同一终端:[{}]下,电表:[{}]存在多条合闸任务或多条分闸任务,"
                                                + "只执行一条任务,其余工单执行结果和失败原因与执行的工单保持一致.",tmnlAssetNo,tmpMeter.getMeterId());
                                    }
                                    else {
                                        // 分闸合闸互斥,优先合闸
                                        if (tmpMeter.getMeterCtrlFlag().equals("12") && tmpMeter.isPowerOff() &&
                                                meter.getMeterCtrlFlag().equals("12")
                                                && ((meter.getFlagValue() == 1) || (meter.getFlagValue() == 2))) {
                                                prepareExecMeterList.remove(tmpMeter);
                                                prepareExecMeterList.add(meter);
                                                log.info("【低压费控】同一终端:[{}]下,优先执行电表:[{}]的合闸任务,电表:[{}]的跳闸任务延后",tmnlAssetNo,meter.getMeterId(),tmpMeter.getMeterId());

                                                continue l;
                                        } else if (tmpMeter.getMeterCtrlFlag().equals("12") &&
                                                ((tmpMeter.getFlagValue() == 1) || (tmpMeter.getFlagValue() == 2))
                                                && meter.getMeterCtrlFlag().equals("12") && meter.isPowerOff()) {
                                                    log.info("【低压费控】同一终端:[{}]下,优先执行电表:[{}]的合闸任务,电表:[{}]的跳闸任务延后",tmnlAssetNo,tmpMeter.getMeterId(),meter.getMeterId());

                                            continue l;
                                        }

                                        // Between tasks of the same kind, the lower send count
                                        // wins and ties keep the task already chosen. Chosen 2 vs
                                        // candidate 3 keeps the chosen one; chosen 3 vs candidate
                                        // 1 swaps them.
                                        if (tmpMeter.getSendCnt() <= meter.getSendCnt()) {
                                            log.info("【低压费控】同一终端:[{}]的同类任务,电表:[{}]的任务执行轮次为[{}],优先执行;"
                                                    + "电表:[{}]的任务执行轮次为[{}],延后",tmnlAssetNo,tmpMeter.getMeterId(),tmpMeter.getSendCnt(),meter.getMeterId(),meter.getSendCnt());

                                            continue l;
                                        } else {
                                            prepareExecMeterList.remove(tmpMeter);
                                            prepareExecMeterList.add(meter);

                                            log.info("【低压费控】同一终端:[{}]的同类任务,电表:[{}]的任务执行轮次为[{}],优先执行;"
                                                    + "电表:[{}]的任务执行轮次为[{}],延后",tmnlAssetNo,meter.getMeterId(),meter.getSendCnt(),tmpMeter.getMeterId(),tmpMeter.getSendCnt());
                                        }
                                    }
                                    // 只与同一终端下的第一个待执行任务比较
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("【低压费控】电表:[{}]终端:[{}]分析任务异常",meter.getMeterId(),meter.getTmnlAssetNo(),e);
                }
            }

            for (Meter_Sign meter:prepareExecMeterList) {
                try {
                    /**
                     * 更新终端的费控状态
                     */
                    if(updateTmnlTask(meter)){
                        threadPool.execute(meter);
                    }

                } catch (Exception e) {
                    log.error("【低压费控】电表:[{}]终端:[{}]执行任务异常",meter.getMeterId(),meter.getTmnlAssetNo(),e);
                }
            }
            
        } catch (Exception e) {
            log.error("【低压费控】RatioCtrlTask ERROR:", e);
        } finally {
            // 重置启动标志
            isStarted = false;
        }

    }


    //系统启动时待处理的工单处理
    private void taskInit(){
        // On startup, pending orders set within the last day get STATUS_CODE '17' and EXEC_NUM
        // '0'.
        String sql = "UPDATE R_WS_RCA_CTRLINFO R\n" +
                "   SET R.STATUS_CODE = '17',\n" +
                "       R.EXEC_NUM = '0'\n" +
                " WHERE R.APP_STATUS = '0'\n" +
                "   AND SET_TIME >= SYSDATE - 1" +//剔除超过24小时工单
                "   AND R.STATUS_CODE != '17'";
        dao.justExeSql(sql);

        // Pending orders older than a day are closed with a fixed memo. An order set exactly
        // SYSDATE - 1 matches both statements; because this one runs second, it ends closed.
        sql = "UPDATE R_WS_RCA_CTRLINFO\n" +
                "   SET APP_STATUS = '1',\n" +
                "       RLT_FLAG   = '1',\n" +
                "       FAIL_TYPE  = '',\n" +
                "       FAIL_MEMO  = '费控工单超过24小时,不执行',\n" +
                "       WRITE_TIME = SYSDATE,\n" +
                "\t\tSTATUS_CODE = '14'\n" +
                " WHERE APP_STATUS = '0'\n" +
                "   AND SET_TIME <= SYSDATE - 1";
        dao.justExeSql(sql);


        // A pending TYPE_CODE '03' order is closed with status '14' when the same meter also has a
        // pending '04' order.
        sql = "UPDATE R_WS_RCA_CTRLINFO R\n" +
                "   SET R.WRITE_TIME = SYSDATE,\n" +
                "       R.APP_STATUS = '1',\n" +
                "       R.RLT_FLAG   = '1',\n" +
                "       R.FAIL_TYPE  = '',\n" +
                "       R.FAIL_MEMO  = '电表存在复电工单,不执行',\n" +
                "\t\tR.STATUS_CODE = '14'\n" +
                " WHERE R.TYPE_CODE = '03'\n" +
                "   AND R.APP_STATUS = '0'\n" +
                "   AND EXISTS (SELECT A.METER_ID\n" +
                "                 FROM R_WS_RCA_CTRLINFO A\n" +
                "                WHERE A.APP_STATUS = '0'\n" +
                "                  AND A.TYPE_CODE = '04'" +
                "\t\t\t\t   AND A.METER_ID = R.METER_ID)";
        dao.justExeSql(sql);

    }

    public static void removeMeterTask(long meterId) {
        meterMap.remove(meterId);
    }
    
    /**
     * Finds the running task whose terminal asset number matches the response and hands the
     * response to it. The running flag makes a second response that arrives while the first is
     * being handled get logged and dropped.
     */
    public static void returnResponse(Response resp) {

        String tmnlAssetNo = resp.getTmnlAssetNo();

        // 匹配tmnlAssetNo
        Meter_Sign meter = null;
        Iterator<Long> iter = meterMap.keySet().iterator();
        while (iter.hasNext()) {
            meter = meterMap.get(iter.next());

            // Stops at the first match. One task per terminal is dispatched per round, so the
            // terminal number identifies the task.
            if ((meter.getTmnlAssetNo() != null) && (meter.getTmnlAssetNo().equals(tmnlAssetNo))) {
                if (!meter.isRunning()) {
                    try {
                        meter.setRunning(true);
                        meter.returnResponse(resp);
                    } catch (Exception e) {
                        log.error("费控任务处理response错误!tmnlAssetNo:[{}],meterid:[{}],response:[{}]",
                                tmnlAssetNo, meter.getMeterId(), resp, e);
                    } finally {
                        meter.setRunning(false);
                    }
                } else {
                    log.error("警告!终端对单个下行任务上报多条报文!本条将被丢弃!tmnlAssetNo:[{}],meterid:[{}],response:[{}]",
                            tmnlAssetNo, meter.getMeterId(), resp);
                }
                return;
            }
        }
        log.error("【低压费控】终端资产号:[{}]在MAP中找不到METER",tmnlAssetNo);
    }

    /**
     * 
     * 检查等待时间
     * 
     * @param task 任务
     * 
     */
    private void checkTmnlTime(Meter_Sign task) {

        // 判断是否超时
        int delaysec = 900;

        Date startTime = null;

        // A status call (step 10) is timed from its call time, and a control task from its exec
        // time.
        if(task.getStep() == 10){
            startTime = task.getCallTime();
        }else{
            startTime = task.getExecTime();
        }
        
        // 计算任务已经执行时间
        long execMSec = System.currentTimeMillis() - startTime.getTime();
        
        //超过最大时间结束任务，超时任务强制为失败
        if(execMSec > (delaysec * 1000)){
            log.error("【低压费控】电表:[{}],在[{}]秒内仍未完成任务,强制结束",task.getMeterId(),delaysec);
            //1:移除费控任务
            meterMap.remove(task.getMeterId());
            callMap.remove(task.getMeterId());
            log.info("【低压费控】清除终端:[{}]执行中状态",task.getTmnlAssetNo());
            //2:清除终端执行中状态
            ShareGlobalObj.getInstance().getTmnlExecStatus().remove(task.getTmnlAssetNo());

            //3:更新任务为失败
            log.info("statuscode:[{}] failurecode:[{}] appno:[{}] meterId:[{}]",task.getStatusCode(),task.getFailureCode(),task.getAppNo(),task.getMeterId());
            //4:修改表
            if(task.getDataSource() != 1){
                Status status = Status.s16;
                log.error("statuscode:[{}] failurecode:[{}] appno:[{}] meterId:[{}]",task.getStatusCode(),task.getFailureCode(),task.getAppNo(),task.getMeterId());
                if(task.getCallTime() == null){
                    // updateIMetCallStatus receives the call time, so a missing one is replaced by
                    // the current time first.
                    task.setCallTime(new Date());
                }
                // A task already carrying status code 14 keeps status s14 and the success flag 1.
                // Any other task is written as s16 with flag 0.
                if(task.getStatusCode() != null && task.getStatusCode() == 14){
                    status = Status.s14;
                }
                daoNoSign.saveResult(status, task.getSendCnt(), task.getAppNo(), task.getMeterId(), task.getFailureCode());
                if(task.getStatusCode() != null && task.getStatusCode() == 14){
                    daoNoSign.updateIMetCallStatus(task.getCallTime(), -1, -1, 1, 1, task.getAppNo(), task.getMeterId());    //修改召测状态,同时更新重要失败日志
                }else{
                    daoNoSign.updateIMetCallStatus(task.getCallTime(), -1, -1, 0, 1, task.getAppNo(), task.getMeterId());    //修改召测状态,同时更新重要失败日志
                }
            }else{
                // Orders with data source 1 get a fixed timeout memo. updateCtrlInfoForSameMeterId
                // is also called with the timed-out task.
                dao.updateFinalResult("0", "06", "任务下发超时,在" + delaysec + "秒内仍未完成任务,强制结束", "16", task.getAppNo(), task.getMeterId());
                dao.updateCtrlInfoForSameMeterId(task);
            }
            
            removeMeterTask(task.getMeterId());
            removeCallMap(task.getMeterId());
        } else {
            log.info("【低压费控】当前任务已执行:[{}] S,电表:[{}] ,所在终端:[{}]",execMSec / 1000,task.getMeterId(),task.getTmnlAssetNo());
        }
    }

    /**
     * 
     * 更新任务状态为执行中
     * 
     * @param task
     */
    private boolean updateTmnlTask(Meter_Sign task) {

        // 构造任务结构
        meterMap.put(task.getMeterId(), task);

        /**
         * 计算任务执行次数
         */
        if (task.getStep() != 10) {
            // Status calls (step 10) do not count as sends. A control task with sendCnt 2 becomes
            // 3 here before the limit check.
            task.setSendCnt(task.getSendCnt() + 1);
        }

        // 检查任务发送次数是否超过最大值
        if(!isBeyondSentCnt(task)){

            if (task.getStep() == 10) {
                task.setCallTime(new Date());
                dao.updateCallStart(task.getSendCnt(), task.getAppNo(), task.getMeterId());
                log.debug("【低压费控】meterId=[{}],tmnlassetno=[{}]启动召测任务,启动时间:[{}]",task.getMeterId(),task.getTmnlAssetNo(),task.getCallTime());
            }else{
                task.setExecTime(new Date());
                // The in-memory status becomes 8 at the same time the start is written to the
                // database.
                task.setStatusCode(8);     //执行中
                dao.updateCtrlStart(task.getSendCnt(), task.getAppNo(), task.getMeterId());
                log.debug("【低压费控】meterId=[{}],tmnlassetno=[{}]启动费控任务,启动时间:[{}]",task.getMeterId(),task.getTmnlAssetNo(),task.getExecTime());
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * 费控软开关检查
     */
    private int checkSwitch() {
        smService = (SMService) ShareGlobalObj.context.getBean("smService");
        // The service's boolean becomes 0 (switch on) or 1 (off). Any exception propagates to
        // doJob, which then keeps -1.
        boolean result = smService.CheckSwitchStat();
        if (result) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 校验分闸命令中的MAC1
     */
    private List<Meter_Sign> verifyOpenMac1(Map<String, List<Order>> oMap, List<Order> failList) {
        List<Meter_Sign> succList = new ArrayList<Meter_Sign>();
        List<Order> list = null;

        try {
            for (Entry<String, List<Order>> entry : oMap.entrySet()) {
                list = entry.getValue();
                if (list.isEmpty()) {
                    continue;
                }

                // 待校验的MAC信息
                for (Order o : list) {
                    StringBuilder data = new StringBuilder();
                    // The string sent for verification is the order's user data, a '|', and then
                    // the order's MAC1.
                    data.append(o.toUserData()).append("|");
                    data.append(o.getMac1());

                    smService = (SMService) ShareGlobalObj.context.getBean("smService");
                    boolean result = smService.VerifyMac1(data.toString());
                    
                    // 验签正确加入成功数组，否则失败
                    if (result) {
                        Meter_Sign m = o.toMeter();
                        succList.add(m);
                    } else {
                        failList.add(o);
                    }
                }
            }
        } catch (Exception e) {
            log.error("",e);
        }

        return succList;
    }

    /**
     * 过滤任务: 同一电表下同时存在分闸和合闸任务时优先合闸,
     * 剔除无档案、终端不在线及终端有等待召测合闸任务的分闸任务
     * 
     */
    public List<Meter_Sign> filterTask(List<Meter_Sign> tmpList){
        List<Meter_Sign> removeMeter = new ArrayList<>();
        
        //检查电表编号是否存在
        Map<Long, Meter_Sign> tmpMeterMap = new HashMap<>();        

        /**
         * 剔除已在等待召测或执行中的任务
         */
        tmpList = removePrepareCallTask(tmpList); 
        
        tmpList = removeExecTask(tmpList);
        
        Iterator<Meter_Sign> iterator = tmpList.iterator();
        while (iterator.hasNext()) {
            Meter_Sign meterSign = iterator.next();
            // tmpMeterMap keeps the task kept so far for each meter. Removals are collected in
            // removeMeter and applied after the loop, so the list is never changed while its
            // iterator is in use.
            if (tmpMeterMap.containsKey(meterSign.getMeterId())) {
                Meter_Sign mapMeterSign = tmpMeterMap.get(meterSign.getMeterId());
                // The current task is an open and the kept one is a close: the open is completed
                // with status 14 and dropped.
                if(meterSign.getMeterCtrlFlag().equals("12") && meterSign.isPowerOff() &&
                        mapMeterSign.getMeterCtrlFlag().equals("12")
                        && (mapMeterSign.getFlagValue() == 1 || mapMeterSign.getFlagValue() == 2)){
                        log.info("【低压费控】电表:[{}]同时存在待执行状态的跳闸和复电工单时,"
                                + "将待执行的跳闸工单强制成功,跳闸失败原因【电表存在复电工单,不执行】",meterSign.getMeterId());
                        if (meterSign.getDataSource() != 1) {
                            Status status = Status.s14;
                            daoNoSign.saveResult(status, meterSign.getSendCnt(), meterSign.getAppNo(), meterSign.getMeterId(), "电表存在复电工单,不执行");
                            daoNoSign.updateIMetCallStatus(meterSign.getCallTime(), -1, -1, 1, 1, meterSign.getAppNo(), meterSign.getMeterId());
                        }else {
                            dao.updateFinalResult("1", "", "电表存在复电工单,不执行", "14", meterSign.getAppNo(),
                                    meterSign.getMeterId());
                        }

                        removeMeter.add(meterSign);
                }else if(mapMeterSign.getMeterCtrlFlag().equals("12") && mapMeterSign.isPowerOff() &&
                        meterSign.getMeterCtrlFlag().equals("12")
                        && (meterSign.getFlagValue() == 1 || meterSign.getFlagValue() == 2)){
                        log.info("【低压费控】电表:[{}]同时存在待执行状态的跳闸和复电工单时,"
                                + "将待执行的跳闸工单强制成功,跳闸失败原因【电表存在复电工单,不执行】",meterSign.getMeterId());
                        if (mapMeterSign.getDataSource() != 1) {
                            Status status = Status.s14;
                            daoNoSign.saveResult(status, mapMeterSign.getSendCnt(), mapMeterSign.getAppNo(), mapMeterSign.getMeterId(), "电表存在复电工单,不执行");
                            daoNoSign.updateIMetCallStatus(mapMeterSign.getCallTime(), -1, -1, 1, 1, mapMeterSign.getAppNo(),
                                    mapMeterSign.getMeterId());
                        }else {
                            dao.updateFinalResult("1", "", "电表存在复电工单,不执行", "14", mapMeterSign.getAppNo(),
                                    mapMeterSign.getMeterId());
                        }

                        tmpMeterMap.put(meterSign.getMeterId(), meterSign);
                        removeMeter.add(mapMeterSign);
                }
            } else {
                tmpMeterMap.put(meterSign.getMeterId(), meterSign);
            }
        }
        
        if (!removeMeter.isEmpty()) {
            for (Meter_Sign task : removeMeter) {
                tmpList.remove(task);
            }
        }
        removeMeter.clear();
        
        // 剔除无电能表档案信息或无终端资产号的任务
        for (Meter_Sign meter : tmpList) {
            try {
                // queryCMeter throws when the meter has no archive record. A null terminal asset
                // number also removes the task; both cases get status 52 or the data-source-1
                // failure.
                dao.queryCMeter(meter);
            } catch (Exception e) {
                log.error("【低压费控】meter:[{}]在表CMETER中无档案记录",meter.getMeterId());
                removeMeter.add(meter);
            }
            if(meter.getTmnlAssetNo() == null){
                log.error("【低压费控】查询档案终端资产号为空");
                removeMeter.add(meter);
            }
        }
        
        if (!removeMeter.isEmpty()) {
            for (Meter_Sign task : removeMeter) {
                tmpList.remove(task);
                if (task.getDataSource() != 1) {
                    daoNoSign.updateIMetStatus1(task.getAppNo(), task.getMeterId(), Status.s52, 1);
                }
                else {
                    dao.updateFinalResult("0", "01", "电能表暂未接入采集系统,请接入后再进行费控操作", "52", task.getAppNo(), task.getMeterId());
                }
                log.info("【低压费控】任务:[{}],meterId:[{}]电能表暂未接入采集系统,请接入后再进行费控操作",task.getAppNo(),task.getMeterId());
            }
        }
        removeMeter.clear();

        //查实时表中终端是否在线,不在线的任务置为失败
        for (Meter_Sign meter : tmpList) {
            try{
                // A query failure is only logged. The online check below then uses whatever entry
                // the shared real-time map already holds.
                dao.queryRealTime(meter.getTmnlAssetNo());
            }catch(Exception e){
                log.error("【低压费控】终端:[{}]查询ATMNLREALTIME失败",meter.getTmnlAssetNo());
            }
            // The terminal must have an entry in the real-time map and report online; a missing
            // entry counts as offline.
            if(!(ShareGlobalObj.getInstance().getAtmnlrealtimeMap().containsKey(meter.getTmnlAssetNo())&&
                    ((ATmnlRealTime) ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(meter.getTmnlAssetNo())).getIsOnline())){
                log.error("【低压费控】终端:[{}]不在线等报文不能下发,电表:[{}]的工单执行结果为失败",meter.getTmnlAssetNo(),meter.getMeterId());
                if (meter.getDataSource() != 1) {
                    daoNoSign.updateIMetStatus1(meter.getAppNo(), meter.getMeterId(), Status.s52, 1);
                }
                else {
                    dao.updateFinalResult("0", "06", "终端不在线或频繁上下线,无法通信,请调试上线后再下发", "15", meter.getAppNo(), meter.getMeterId());
                }
                removeMeter.add(meter);
            }
        }

        if (!removeMeter.isEmpty()) {
            for (Meter_Sign task : removeMeter) {
                tmpList.remove(task);
            }
        }
        removeMeter.clear();

        //查找终端是否存在等待召测的合闸任务,存在的,为了防止分闸在合闸之前下发,将分闸工单延后到合闸工单后执行
        Map<String,Boolean> closeTaskTmnlMap = new HashMap<String, Boolean>();
        
        //封装合闸任务的终端Map
        for(Entry<Long,Meter_Sign> entry : callMap.entrySet()){
            // Only waiting calls with flag "12" and value 1 or 2 mark their terminal.
            if(entry.getValue().getMeterCtrlFlag().equals("12") &&
                    (entry.getValue().getFlagValue() == 1||entry.getValue().getFlagValue() == 2)){
                closeTaskTmnlMap.put(entry.getValue().getTmnlAssetNo(), true);
            }
        }

        //终端下有等待召测的合闸任务时,分闸任务本轮跳过
        for(Meter_Sign meter:tmpList){
            // Only open tasks are deferred on those terminals. They are not failed and return in a
            // later round.
            if(closeTaskTmnlMap.containsKey(meter.getTmnlAssetNo()) && meter.getMeterCtrlFlag().equals("12") && meter.isPowerOff()){
                removeMeter.add(meter);
                log.error("【低压费控】终端:[{}]有等待召测的合闸任务,电表:[{}]的分闸任务延后执行", meter.getTmnlAssetNo(),meter.getMeterId());
            }
        }

        if(!removeMeter.isEmpty()){
            for(Meter_Sign task:removeMeter){
                tmpList.remove(task);
            }
        }
        removeMeter.clear();        

        return tmpList;
    }
    
    /**
     * 更新已完成批次
     */
    public void updateFinishBatch(){

        List<String> finTask = new ArrayList<String>();
        
        //查询所有未完成批次
        List<String> unFinTask = dao.queryUnfinishedBatch();
                
        //遍历批次,判断是否执行完成
        for(String t:unFinTask){
            // Each unfinished batch is checked on its own. updateFinishBatch receives the finished
            // ones, even when the list is empty.
            boolean isFinished = dao.checkFinish(t);
            if(isFinished){
                finTask.add(t);
            }
           
        }
        
        //修改完成批次为完成
        dao.updateFinishBatch(finTask);
        StringBuilder str = new StringBuilder();
        for(String f:finTask){
            str.append(f).append("\n");
        }
        log.info("【低压费控】已更新以下批次任务状态为完成:\n [{}]",str.toString());
    }

    /**
     * 删除已在等待召测集合中的任务
     * @param taskList
     * @return
     */
    private List<Meter_Sign> removePrepareCallTask(List<Meter_Sign> taskList){
        List<Meter_Sign> delList = new ArrayList<>();
        for(Meter_Sign meter:taskList){
            // The passed list is changed in place and also returned. Matches are collected first
            // and removed afterwards, so the for-each never sees a change.
            if(callMap.containsKey(meter.getMeterId())){
                delList.add(meter);
            }
        }
        
        for(Meter_Sign m:delList){
            taskList.remove(m);
        }

        return taskList;
    }
    
    /**
     * 删除已经在执行中的任务
     * @param taskList
     * @return
     */
    private List<Meter_Sign> removeExecTask(List<Meter_Sign> taskList){
        List<Meter_Sign> delList = new ArrayList<>();
        
        for(Meter_Sign meter:taskList){
            // Same collect-then-remove pattern, matched against the tasks currently running.
            if(meterMap.containsKey(meter.getMeterId())){
                delList.add(meter);
            }
        }

        for(Meter_Sign m:delList){
            taskList.remove(m);
        }
        return taskList;
    }

    /**
     * 任务超过配置的次数后,任务失败
     * @param task
     * @return
     */
    public boolean isBeyondSentCnt(Meter_Sign task){
        // The comparison is strict. With a total send limit of 3, an open task is sent at counts 1
        // to 3 and fails when updateTmnlTask raises it to 4.
        if(task.getMeterCtrlFlag().equals("12") && task.isPowerOff() 
                && task.getSendCnt() > RatioCtrl.getTotalSendCnt()){
            log.info("meterId:[{}]分闸任务超过最大次数:[{}]结束任务!",task.getMeterId(),RatioCtrl.getTotalSendCnt());
            if(task.getDataSource() != 1){
                daoNoSign.saveResult(Status.s16, task.getSendCnt(), task.getAppNo(), task.getMeterId(), task.getFailureCode());
                daoNoSign.updateIMetCallStatus(task.getCallTime(), -1, -1, 0, 1, task.getAppNo(), task.getMeterId());    //修改召测状态,同时更新重要失败日志
            }else{
                dao.updateFinalResult("0", "06", task.getFailureCode(), "16", task.getAppNo(), task.getMeterId());
                dao.updateCtrlInfoForSameMeterId(task);
            }
            
            // 从MAP中删除EXEC状态的位置
            removeMeterTask(task.getMeterId());
            removeCallMap(task.getMeterId());
            return true;
        } else if(task.getMeterCtrlFlag().equals("12") && !task.isPowerOff() && 
                task.getSendCnt() > RatioCtrl.getOnTaskSendCnt()){
            log.info("meterId:[{}]合闸任务超过最大次数:[{}]结束任务!",task.getMeterId(),RatioCtrl.getOnTaskSendCnt());
            if(task.getDataSource() != 1){
                daoNoSign.saveResult(Status.s16, task.getSendCnt(), task.getAppNo(), task.getMeterId(), task.getFailureCode());
                daoNoSign.updateIMetCallStatus(task.getCallTime(), -1, -1, 0, 1, task.getAppNo(), task.getMeterId());    //修改召测状态,同时更新重要失败日志
            }else{
                dao.updateFinalResult("0", "06", task.getFailureCode(), "16", task.getAppNo(), task.getMeterId());
                dao.updateCtrlInfoForSameMeterId(task);
            }
            // 从MAP中删除EXEC状态的位置
            removeMeterTask(task.getMeterId());
            removeCallMap(task.getMeterId());
            return true;
        }
        
        return false;
    }
}
