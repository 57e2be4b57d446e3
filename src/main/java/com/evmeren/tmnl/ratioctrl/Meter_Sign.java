/*
 * Runs one remote-control work order for a single meter through its terminal, as a Thread whose
 * run method dispatches on step. Steps 0 and 1 build and queue the control command; step 10 queues
 * a call for the meter's running status word. Each case picks its builder from the meter CommNo
 * (object-oriented or 645 meter) and from whether the terminal protocol code is "24". Builders
 * queue work in ShareGlobalObj, either through ImageFrontTask.ImageTask or through
 * qstTermParamTask, setTask and referTask. The answer comes back through returnResponse, which
 * writes results through Dao_Sign or Dao according to dataSource, reschedules status calls with
 * RatioCtrlTask_Sign, and ends the task by dropping it from that class's task map and call map.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.edasmain.ImageFrontTask;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries the whole state of one meter's work order. Fields written in run's builders
 * or in returnResponse (failureCode, statusCode, identitySuccess, callTime, callExecStatus,
 * backOrderStatus, sendCnt) stay in place between the control step and the later status-call step.
 * The step-10 logic depends on what the step-0/1 response left behind, above all statusCode and
 * failureCode.
 */
public class Meter_Sign extends Thread {

    private static final Logger log = LoggerFactory.getLogger(Meter_Sign.class);

     /**
      * Used by the builders that queue directly rather than through qstTermParamTask. Each such
      * builder passes a fresh TermTaskInfoLocal and TaskInfo to ImageTask and then reads the task
      * id from the first and queues the second, so the call is expected to fill both.
      */
     private  ImageFrontTask  imageFrontTask=new ImageFrontTask();

    // 终端资产号
    private String tmnlAssetNo = null;
    // 电表Id
    private long meterId;
    // 应用编号
    private String appNo;
    // 地市
    private String areaCode;
    // 控制标志位
    private String meterCtrlFlag;
    // 闸刀状态或告警状态,对应控制标志不同而不同
    private int flagValue;
    // 发送次数
    private int sendCnt;
    // 执行时间
    private Date execTime;

    // 准备第一次发送状态字
    private int startCall = 0;
    // 召测时间
    private Date callTime;
    // 执行状态
    private Integer callExecStatus;
    // 回路状态
    private Integer backOrderStatus;


    /**
     * Set from Status.s14 when the terminal accepts the control command and from Status.s15 on
     * failure. The step-10 handling compares it with the literal 14 and may assign 15 directly. It
     * is an Integer, so it stays null until a step-0/1 response or failProcess sets it.
     */
    private Integer statusCode;
    // 电表信息
    private CMeter cmeter;
    // 当前执行到第几步
    private int step;
    
    /**
     * Result writer used when dataSource is 1. Some writes (updateCallFinish, failProcess's
     * updateCtrlFinish and the closing updateCtrlInfoForSameMeterId in returnResponse) go through
     * it whatever dataSource holds.
     */
    private Dao_Sign dao = new Dao_Sign();
    /**
     * Result writer used when dataSource is not 1. It records outcomes through saveResult and
     * updateIMetCallStatus instead of the Dao_Sign final-result calls.
     */
    private Dao daoNoSign = new Dao();

    // 失败原因
    private String failureCode = "";

    // 电表时间
    private String meterDate;

    // 服务器时间
    private long serverTime;

    /**
     * Starts true. A step-0/1 response clears it when the note begins with "step:1", when it
     * begins with "step:4" but not "step:44", or on a runtime-format or authentication error code.
     * Nothing in this class sets it back to true. While it is false, failure texts get the
     * identity-failure prefix and no status call is scheduled.
     */
    private boolean identitySuccess = true;

    /**
     * Only read and written through isRunning and setRunning; no other method of this class
     * touches it.
     */
    private boolean isRunning = false;

    /**
     * Appended after a colon to the control note when meterCtrlFlag is "12" and flagValue is 3 or
     * 4. For example, delayTime 30 with flagValue 3 gives the note "09:30".
     */
    private int delayTime;

    /**
     * Selects the result-writing path. The default 1 uses Dao_Sign's updateFinalResult and
     * updateCtrlFinish family; any other value writes through Dao's saveResult and
     * updateIMetCallStatus.
     */
    private int dataSource = 1;
    

    /**
     * Dispatches on step: 0 and 1 queue the control command, 10 queues the status-word call, and
     * any other value is turned into an error. Only RcException is caught here and handed to
     * excpProc; other runtime exceptions from the builders leave run without touching the task
     * maps.
     */
    @Override
    public void run() {
        log.debug("meterId:[{}],current exec step:[{}]", meterId, step);
        try{
            switch (step) {
                case 0:
                case 1: {
                    // Called before any terminal lookup in this step. The object-oriented branch
                    // below calls it again right before building its task.
                    GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                    // The meter kind comes from CommNo, and the terminal protocol code then picks
                    // the builder. Protocol "24" uses downOOPRcTask (function code 4103); any
                    // other code uses downRcTask (function code 16). The 645 branch makes the same
                    // choice. If getTmnlByAssetNo returns null, getProtocolCode throws a
                    // NullPointerException, which the RcException catch does not handle.
                    if(ShareGlobalObj.getInstance().isOOPMeter(getCmeter().getCommNo())){
                        //面向对象电表
                        if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")) {
                            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                            downOOPRcTask();
                        } else{
                            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                            downRcTask();
                        }
                    }
                    else if(ShareGlobalObj.getInstance().is645Meter(getCmeter().getCommNo())){
                        //645规约电表
                        if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")) {
                            downOOPRcTask();
                        } else {
                            downRcTask();
                        }
                    }
                    else{
                        // A CommNo that is neither object-oriented nor 645 ends the order: the
                        // RcException raised next reaches excpProc.
                        log.error("未匹配到正确的CommNo, CMeter中为:[{}]",getCmeter().getCommNo());
                        throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + getCmeter().getCommNo());
                    }
                    break;
                }
                // Status-word call after the control step. An object-oriented meter on a "24"
                // terminal goes through callOOPVerMeterStatus (direct ImageTask path). A 645 meter
                // on a "24" terminal goes through callOOPMeterStatus (qstTermParamTask with 4103).
                // Any other terminal uses callMeterStatus (function code 16).
                case 10: {
                        if (ShareGlobalObj.getInstance().isOOPMeter(getCmeter().getCommNo())) {
                            if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")) {
                                callOOPVerMeterStatus();
                            } else {
                                callMeterStatus();
                            }
                        } else if (ShareGlobalObj.getInstance().is645Meter(getCmeter().getCommNo())) {
                            GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
                            if (ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo).getProtocolCode().equals("24")) {
                                callOOPMeterStatus();
                            } else {
                                callMeterStatus();
                            }
                        }else{
                            log.error("未匹配到正确的CommNo, CMeter中为:[{}]",getCmeter().getCommNo());
                            throw new RcException(RcError.ERROR1, "未匹配到正确的CommNo:" + getCmeter().getCommNo());
                        }
                    break;
                }
                // Any step other than 0, 1 or 10 is logged and raised as ERROR1, so excpProc
                // closes the order.
                default:
                    log.error("MeterId:[{}] 错误的STEP:[{}]", meterId, step);
                    throw new RcException(RcError.ERROR1, "未知STEP=" + step);
            }
        } catch (RcException e) {
            log.error("工单执行错误,meterid:[{}]", meterId, e);
            excpProc(e);
        }

    }

    /**
     * Drops the meter from both RatioCtrlTask_Sign maps first, then records failure. With
     * dataSource other than 1 it writes the call status with result 0 through Dao. Otherwise
     * Dao_Sign gets final result "0", code "06", the exception message and status "15", and then
     * updateCtrlInfoForSameMeterId with this task.
     */
    private void excpProc(RcException e) {
        log.debug("移除meterId:[{}]", meterId);
        RatioCtrlTask_Sign.removeMeterTask(meterId);
        RatioCtrlTask_Sign.removeCallMap(meterId);
        if(dataSource!=1){
            log.info("update db record: callExecStatus = [{}] backOrderStatus= [{}] " +
                    "result [{}] meterId: [{}] appNo:[{}]",callExecStatus,backOrderStatus,0,meterId,appNo);
            // Passes callTime, callExecStatus and backOrderStatus as they stand. Before any
            // step-0/1 or step-10 response has set them, they are still null.
            daoNoSign.updateIMetCallStatus(callTime, callExecStatus, backOrderStatus, 0, 1, appNo, meterId);
        }else{
            dao.updateFinalResult("0","06",e.getErrMsg(),"15",appNo,meterId);
            dao.updateCtrlInfoForSameMeterId(this);

        }

    }


    /**
     * 	召测电表运行状态字
     *
     * @throws RcException
     */
    public void callMeterStatus() throws RcException {

        // Builds a status-word call for a meter behind a terminal whose protocol is not "24". The
        // request is one terminal and one ParamItem with fn 1 and point 0, whose items describe
        // port, serial settings and framing. It is queued through qstTermParamTask with function
        // code 16.
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);
        // The item list is attached to the ParamItem first and filled below, once the protocol
        // code is known.
        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);
        paramItems.add(pi);

        String protcolCode = null;

        // Any exception in the lookup, including the NullPointerException from a missing terminal,
        // is only logged. protcolCode then stays null and falls back to "5".
        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        // Item codes are the protocol code followed by a fixed suffix "1001001" to "1001006". For
        // example, protocol "5" gives "51001001" for this first item, whose value becomes the
        // collection port.
        Item item = new Item("");
        items.add(item);

        if (protcolCode == null) {
            protcolCode = "5";
        }
        item.setCode(protcolCode + "1001001");
        Integer collPort = null;
            collPort = getCmeter().getCollPort();
        // collPort is used as the value text directly, for example port 2 gives "2". A null port
        // makes toString throw here.
        item.setValue(collPort.toString());

        String brate;
            brate = getCmeter().getBandRate();
        // A missing band rate is treated as 2400 bps.
        if (brate == null) {
            brate = "2400";
        }

        // Maps the bps text to an index: 300→0, 600→1, 1200→2, 2400→3, 4800→4, 7200→5, 9600→6,
        // 19200→7. Any other text keeps the default 3, the same as 2400.
        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        // The index goes into bits 5 to 7 above the low value 0x0b. For 2400 bps: 3<<5 = 96, plus
        // 11 gives 107. For 9600 bps: 6<<5 = 192, plus 11 = 203, which the byte cast turns into
        // -53, so the item value text is "-53".
        byte ctrlCode = (byte) (0x0b + (bandrate << 5));
        item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
        items.add(item);

        item = new Item(protcolCode + "1001003","188");
        items.add(item);

        item = new Item(protcolCode + "1001004","188");
        items.add(item);

        item = new Item(protcolCode + "1001005", "1");
        items.add(item);

        item = new Item(protcolCode + "1001006", "高");
        items.add(item);

        // Identifies the meter for the front end: communication address, asset number as the
        // backup string, meter id and the meter's encryption type as identity type.
        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setMeterID(getMeterId());

                mi.setIdentityType(getCmeter().getEncryptType());

        // The 645 status-word request is command type 12 with note "03050004". For an
        // object-oriented meter these are replaced by command type 10, note "2014010200FF" and a
        // version parsed from CommNo. A non-numeric CommNo throws NumberFormatException from
        // Integer.valueOf.
        mi.setCmdType(12);
        // 运行状态字
        mi.setNote("03050004");
        if (ShareGlobalObj.getInstance().isOOPMeter(getCmeter().getCommNo())){
            mi.setCmdType(10);
            mi.setNote("2014010200FF");
            mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));
        }

        meterInfos.add(mi);

        // Exceptions from building or queueing are logged and leave relationsList null, which the
        // check below turns into an ERROR3 RcException.
        List<TaskTermRelations> relationsList = null;
        try {
             relationsList = qstTermParamTask(tmnlAssetNos,
                        (short) 16, paramItems, meterInfos);
        } catch (Exception e) {
            log.error("", e);
        }

        if (relationsList == null || relationsList.size() == 0) {
            log.error("meterId:[{}], gettaskerror", meterId);
            throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
        }

        // Only one terminal was passed in, so only the first relation matters. A task id of 0 or
        // less means referTask refused the task, and its accumulated reason becomes the exception
        // message.
        long taskId = relationsList.get(0).getTaskId();

        if (taskId <= 0) {
            throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
        } else {
            log.info("终端:[{}]任务:[{}]放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
        }


    }



    /**
     * 	召测面向对象电表运行状态字
     *
     * @throws RcException
     */
    public void callOOPVerMeterStatus() throws RcException {
        // Status-word call for an object-oriented meter on a "24" terminal. Port and band rate are
        // encoded as in the other object-oriented builders. The task uses function code 4103 and
        // goes straight to ImageTask and the front queues instead of through qstTermParamTask.
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);

        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);

        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);

        // Unlike the 645-style builders, a failed protocol lookup falls back to "24" here.
        if (protcolCode == null) {
            protcolCode = "24";
        }
        item.setCode(protcolCode + "1001001");

        Integer collPort = null;
        collPort = getCmeter().getCollPort();

        // Ports 2, 3 and 31 each select a fixed port string as the first item's value. Any other
        // port leaves that value unset. collPort is unboxed here, so a null port throws.
        if (collPort == 2) {
            item.setValue("F201010200FF,1");
        } else if (collPort == 3) {
            item.setValue("F201010200FF,2");
        } else if (collPort == 31) {
            item.setValue("F209010200FF,1");
        }

        String brate;
        brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        // Object-oriented items carry the plain band index, for example "6" for 9600 bps, not the
        // control byte built in the 645-style builders.
        item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
        items.add(item);

        // Items 3 and 4 both carry the configured ratio meter overtime, unmodified.
        item = new Item(protcolCode + "1001003", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        item = new Item(protcolCode + "1001004", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setCmdType(10);
        mi.setMeterID(getMeterId());

        mi.setIdentityType(getCmeter().getEncryptType());
        mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));

        String note = "2014010200FF";
        mi.setNote(note);
        meterInfos.add(mi);
        // Function code 4103 goes with terminal protocol "24" in every builder in this class.
        // Function code 16 is used for the others.
        TermTaskInfo taskInfo = new TermTaskInfo();
        taskInfo.setFuncCode((short) 4103);

        List<Object> objList = new ArrayList();
        // Draws a new id from ShareGlobalObj for the task key. Queueing below uses
        // termTaskInfo.getTaskId() as ImageTask filled it, not this key.
        long key = ShareGlobalObj.getInstance().getTaskId();
        taskInfo.setKey(key);
        int size = paramItems.size();
        // Copies the ParamItems into the untyped object list the TermTaskInfo expects; here that
        // is a single element.
        for (int i = 0; i < size; i++) {
            objList.add(paramItems.get((i)));
        }
        taskInfo.setObjList(objList);
        taskInfo.setMeterInfos(meterInfos);
        taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
        TermTaskInfo chTask = taskInfo;

        TermTaskInfoLocal termTaskInfo=new  TermTaskInfoLocal();
        TaskInfo tInfo=new TaskInfo();
        TaskTermRelations chRet= imageFrontTask.ImageTask(chTask,termTaskInfo,tInfo);
        // A non-null error message from ImageTask is treated as failure and raised as ERROR3, so
        // run's catch ends the order through excpProc.
        if (chRet.getErrMsg() != null) {
            log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg());
            throw new RcException(RcError.ERROR3, "生产任务失败");
        }


        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }


    /**
     * 	面向对象终端召测645电表运行状态字
     * 	波特率 ：
     *           00----300bps
     * 			 01-----600bps
     *           02-----1200bps
     *           03-----2400bps
     *           04-----4800bps
     *           05-----7200bps
     *           06-----9600bps
     *           07-----19200bps
     *
     * @throws RcException
     */
    public void callOOPMeterStatus() throws RcException {

        // Status-word call for a 645 meter behind a "24" terminal. Port and band rate are encoded
        // as in the object-oriented builders, but the meter request is 645-style: command type 12,
        // note "03050004", plus a version from CommNo. It is queued through qstTermParamTask with
        // function code 4103.
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);

        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);

        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);

        if (protcolCode == null) {
            protcolCode = "24";
        }
        item.setCode(protcolCode + "1001001");

        Integer collPort = null;
            collPort = getCmeter().getCollPort();

        // Same port mapping as the other object-oriented builders: 2, 3 and 31 pick a fixed
        // string, and other ports leave the value unset.
        if (collPort == 2) {
            item.setValue("F201010200FF,1");
        } else if (collPort == 3) {
            item.setValue("F201010200FF,2");
        } else if (collPort == 31) {
            item.setValue("F209010200FF,1");
        }

        String brate;
            brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
        items.add(item);

        item = new Item(protcolCode + "1001003", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        item = new Item(protcolCode + "1001004", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setMeterID(getMeterId());

        mi.setIdentityType(getCmeter().getEncryptType());
        mi.setCmdType(12);
        mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));

        mi.setNote("03050004");
        meterInfos.add(mi);

        // A null or empty result, or a first task id of 0 or less, raises ERROR3, the same checks
        // callMeterStatus uses.
        List<TaskTermRelations> relationsList = null;
        try{
            relationsList = qstTermParamTask(tmnlAssetNos,
                    (short) 4103, paramItems, meterInfos);
        } catch (Exception e) {
            log.error("", e);
        }

        if (relationsList == null || relationsList.size() == 0) {
            log.error("meterId:[{}], gettaskerror", meterId);
            throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
        }

        long taskId = relationsList.get(0).getTaskId();

        if (taskId <= 0) {
            throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
        } else {
            log.info("终端:[{}]任务:[{}]放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
        }
    }


    /**
     * 	远程控制闸门
     * @throws RcException
     */
    public void downRcTask() throws RcException {

        // Builds the control command for a terminal whose protocol is not "24" and queues it
        // directly through ImageTask with function code 16. The items carry port, control byte,
        // overtime and fixed framing. The meter note is chosen from meterCtrlFlag and flagValue.
        log.debug("meterId = [{}],资产号:[{}]下发费控任务",meterId,tmnlAssetNo);

        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);
        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);
        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);
        if (protcolCode == null) {
            protcolCode = "5";
        }
        item.setCode(protcolCode + "1001001");

        Integer collPort = null;
            collPort = getCmeter().getCollPort();
        // As in callMeterStatus, the raw port number text is the first item's value, and a null
        // port throws.
        item.setValue(collPort.toString());

        String brate;
            brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        // Same control byte as callMeterStatus, for example 107 for 2400 bps.
        byte ctrlCode = (byte) (0x0b + (bandrate << 5));
        item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
        items.add(item);

        // Sets bit 7 on the configured overtime. For example, an overtime of 20 becomes 20 | 128 =
        // 148. A value that already has bit 7 set stays unchanged.
        int overtime = ShareGlobalObj.getInstance().getRatioMeterOvertime() | 0x80;
        item = new Item(protcolCode + "1001003", String.valueOf(overtime));
        items.add(item);

        item = new Item(protcolCode + "1001004", "188");
        items.add(item);

        item = new Item(protcolCode + "1001005", "1");
        items.add(item);

        item = new Item(protcolCode + "1001006", "高");
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        // Command type 0 marks the control request. The status-word builders use 10 or 12.
        mi.setCmdType(0);
        mi.setMeterID(getMeterId());

        mi.setIdentityType(getCmeter().getEncryptType());
        // Only object-oriented meters get a version, parsed from CommNo; 645 meters leave it
        // unset.
        if (ShareGlobalObj.getInstance().isOOPMeter(getCmeter().getCommNo()))
            mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));
        // Note table. Flag "10" gives "06" for flagValue 0 and "05" for any other value. Flag "11"
        // gives "02" or "01" the same way. Flag "12" gives "04", "03" or "07" for 0, 1 or 2, and
        // "09:" or "08:" followed by delayTime for 3 or 4. Any other flag, or a flag "12" value
        // outside 0 to 4, leaves the note empty.
        String note = "";
        if (getMeterCtrlFlag().equals("10")) {
            //保电
            if (getFlagValue() == 0) {
                note = "06";
            } else {
                note = "05";
            }
        } else if (getMeterCtrlFlag().equals("11")) {
            //告警
            if (getFlagValue() == 0) {
                note = "02";
            } else {
                note = "01";
            }
        } else if (getMeterCtrlFlag().equals("12")) {
            //远程控制
            if (getFlagValue() == 0) {
                note = "04";
            } else if (getFlagValue() == 1) {
                note = "03";
            } else if (getFlagValue() == 2) {
                note = "07";
            } else if (getFlagValue() == 3) {
                note = "09:" + delayTime;
            } else if (getFlagValue() == 4) {
                note = "08:" + delayTime;
            }
        }
        mi.setNote(note);
        meterInfos.add(mi);

        TermTaskInfo taskInfo = new TermTaskInfo();
        taskInfo.setFuncCode((short) 16);

        List<Object> objList = new ArrayList();
        long key = ShareGlobalObj.getInstance().getTaskId();
        taskInfo.setKey(key);
        int size = paramItems.size();
        for (int i = 0; i < size; i++) {
            objList.add(paramItems.get((i)));
        }
        taskInfo.setObjList(objList);
        taskInfo.setMeterInfos(meterInfos);
        taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
        TermTaskInfo chTask = taskInfo;

        TermTaskInfoLocal termTaskInfo=new  TermTaskInfoLocal();
        TaskInfo tInfo=new TaskInfo();
        // Failure is raised as ERROR3 before anything is queued. On success, both the TaskInfo and
        // the terminal task go into the front queues.
        TaskTermRelations chRet= imageFrontTask.ImageTask(chTask,termTaskInfo,tInfo);
        if (chRet.getErrMsg() != null) {
            log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg());
            throw new RcException(RcError.ERROR3, "生产任务失败");
        }


        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }

    /**
     * 	远程控制闸门
     * @throws RcException
     */
    public void downOOPRcTask() throws RcException {

        // Object-oriented form of downRcTask for "24" terminals. It uses the same note table and
        // command type 0, but object-oriented port strings, the plain band index and the
        // unmodified overtime in both items 3 and 4. It always sets the version and uses function
        // code 4103.
        log.debug("meterId = [{}],资产号:[{}]下发面向对象费控任务",meterId,tmnlAssetNo);

        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);
        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);
        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);
        if (protcolCode == null) {
            protcolCode = "24";
        }
        item.setCode(protcolCode + "1001001");

        Integer collPort = null;
            collPort = getCmeter().getCollPort();

        // Ports other than 2, 3 and 31 leave the first item's value unset, as in the other
        // object-oriented builders.
        if (collPort == 2) {
            item.setValue("F201010200FF,1");
        } else if (collPort == 3) {
            item.setValue("F201010200FF,2");
        } else if (collPort == 31) {
            item.setValue("F209010200FF,1");
        }

        String brate;
            brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
        items.add(item);

        item = new Item(protcolCode + "1001003", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        item = new Item(protcolCode + "1001004", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setCmdType(0);
        mi.setMeterID(getMeterId());

        mi.setIdentityType(getCmeter().getEncryptType());
        mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));

        // Same flag-to-note table as downRcTask, so both paths send identical notes for the same
        // meterCtrlFlag, flagValue and delayTime.
        String note = "";
        if (getMeterCtrlFlag().equals("10")) {
            //保电
            if (getFlagValue() == 0) {
                note = "06";
            } else {
                note = "05";
            }
        } else if (getMeterCtrlFlag().equals("11")) {
            //告警
            if (getFlagValue() == 0) {
                note = "02";
            } else {
                note = "01";
            }
        } else if (getMeterCtrlFlag().equals("12")) {
            //远程控制
            if (getFlagValue() == 0) {
                note = "04";
            } else if (getFlagValue() == 1) {
                note = "03";
            } else if (getFlagValue() == 2) {
                note = "07";
            } else if (getFlagValue() == 3) {
                note = "09:" + delayTime;
            } else if (getFlagValue() == 4) {
                note = "08:" + delayTime;
            }
        }

        mi.setNote(note);
        meterInfos.add(mi);

        TermTaskInfo taskInfo = new TermTaskInfo();
        taskInfo.setFuncCode((short) 4103);

        List<Object> objList = new ArrayList();
        long key = ShareGlobalObj.getInstance().getTaskId();
        taskInfo.setKey(key);
        int size = paramItems.size();
        for (int i = 0; i < size; i++) {
            objList.add(paramItems.get((i)));
        }
        taskInfo.setObjList(objList);
        taskInfo.setMeterInfos(meterInfos);
        taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
        TermTaskInfo chTask = taskInfo;

        TermTaskInfoLocal termTaskInfo=new  TermTaskInfoLocal();
        TaskInfo tInfo=new TaskInfo();
        TaskTermRelations chRet= imageFrontTask.ImageTask(chTask,termTaskInfo,tInfo);
        if (chRet.getErrMsg() != null) {
            log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg());
            throw new RcException(RcError.ERROR3, "生产任务失败");
        }
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }

    /**
     * 	召测电表时钟
     * @throws RcException
     */
    public void downMeterClockTask() throws RcException {
        // Queues two meter requests in one task for a 645-style terminal: note "01010004" and, as
        // the existing comment says, "02010004" for the clock, both with command type 12. Item
        // encoding and overtime handling match downRcTask, with function code 16. run does not
        // call it.
        log.debug("meterId = [{}] ,资产号:[{}]下发召测时钟任务",meterId,tmnlAssetNo);
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);
        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);
        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);

        if (protcolCode == null) {
            protcolCode = "5";
        }
        item.setCode(protcolCode + "1001001");


        Integer collPort = null;
            collPort = getCmeter().getCollPort();
        item.setValue(collPort.toString());

        String brate;
            brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }

        byte ctrlCode = (byte) (0x0b + (bandrate << 5));
        item = new Item(protcolCode + "1001002", String.valueOf(ctrlCode));
        items.add(item);

        // Same bit-7 marking of the overtime as downRcTask, for example 20 becomes 148.
        int outtime = (ShareGlobalObj.getInstance().getRatioMeterOvertime() | 0x80);
        item = new Item(protcolCode + "1001003", String.valueOf(outtime));
        items.add(item);

        item = new Item(protcolCode + "1001004", "188");
        items.add(item);

        item = new Item(protcolCode + "1001005", "1");
        items.add(item);

        item = new Item(protcolCode + "1001006", "高");
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setCmdType(12);

        mi.setMeterID(getMeterId());
        mi.setIdentityType(getCmeter().getEncryptType());

        String note = "01010004";
        mi.setNote(note);
        meterInfos.add(mi);

        // 另外的一路报文为召时钟
        MeterInfo miTime = new MeterInfo();
        miTime.setMeterAddr(getCmeter().getCommAddr1());
        miTime.setBakString(getCmeter().getAssetNo());
        miTime.setCmdType(12);
        miTime.setMeterID(getMeterId());
        miTime.setIdentityType(getCmeter().getEncryptType());
        String clockNote = "02010004";
        miTime.setNote(clockNote);
        meterInfos.add(miTime);

        TermTaskInfo taskInfo = new TermTaskInfo();
        taskInfo.setFuncCode((short) 16);

        List<Object> objList = new ArrayList();
        long key = ShareGlobalObj.getInstance().getTaskId();
        taskInfo.setKey(key);
        int size = paramItems.size();
        for (int i = 0; i < size; i++) {
            objList.add(paramItems.get((i)));
        }
        taskInfo.setObjList(objList);
        taskInfo.setMeterInfos(meterInfos);
        taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
        TermTaskInfo chTask = taskInfo;

        TermTaskInfoLocal termTaskInfo=new  TermTaskInfoLocal();
        TaskInfo tInfo=new TaskInfo();
        TaskTermRelations chRet= imageFrontTask.ImageTask(chTask,termTaskInfo,tInfo);
        // Unlike the control and status builders, an ImageTask error here is only logged and the
        // method returns normally, so callers see no RcException and nothing is queued.
        if (chRet.getErrMsg() != null) {
            log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg());
            return ;
        }

        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }

    /**
     * 	面向对象终端召测电表时钟
     * @throws RcException
     */
    public void downOOPMeterClockTask() throws RcException {
        // Object-oriented-terminal form of downMeterClockTask. It sends the same two notes, both
        // with command type 12 and a version from CommNo, uses function code 4103, and its
        // ImageTask failure is likewise only logged.
        log.debug("meterId = [{}],资产号:[{}]下发面向对象终端召测时钟任务",meterId,tmnlAssetNo);
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);
        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);
        paramItems.add(pi);

        String protcolCode = null;

        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            protcolCode = to.getProtocolCode();
        } catch (Exception e1) {
            log.error("", e1);
        }

        Item item = new Item("");
        items.add(item);

        if (protcolCode == null) {
            protcolCode = "24";
        }
        item.setCode(protcolCode + "1001001");
        Integer collPort = null;
            collPort = getCmeter().getCollPort();
        // Ports other than 2, 3 and 31 leave the first item's value unset.
        if (collPort == 2) {
            item.setValue("F201010200FF,1");
        } else if (collPort == 3) {
            item.setValue("F201010200FF,2");
        } else if (collPort == 31) {
            item.setValue("F209010200FF,1");
        }

        String brate;
            brate = getCmeter().getBandRate();
        if (brate == null) {
            brate = "2400";
        }

        int bandrate = 3;
        if (brate.equals("2400")) {
            bandrate = 3;
        } else if (brate.equals("300")) {
            bandrate = 0;
        } else if (brate.equals("600")) {
            bandrate = 1;
        } else if (brate.equals("1200")) {
            bandrate = 2;
        } else if (brate.equals("4800")) {
            bandrate = 4;
        } else if (brate.equals("7200")) {
            bandrate = 5;
        } else if (brate.equals("9600")) {
            bandrate = 6;
        } else if (brate.equals("19200")) {
            bandrate = 7;
        }
        item = new Item(protcolCode + "1001002", String.valueOf(bandrate));
        items.add(item);

        item = new Item(protcolCode + "1001003", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        item = new Item(protcolCode + "1001004", String.valueOf(ShareGlobalObj.getInstance().getRatioMeterOvertime()));
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setCmdType(12);

        mi.setMeterID(getMeterId());
        mi.setIdentityType(getCmeter().getEncryptType());
        mi.setVersion(Integer.valueOf(getCmeter().getCommNo()));
        String note = "01010004";
        mi.setNote(note);
        meterInfos.add(mi);

        // 另外的一路报文为召时钟
        MeterInfo miTime = new MeterInfo();
        miTime.setMeterAddr(getCmeter().getCommAddr1());
        miTime.setBakString(getCmeter().getAssetNo());
        miTime.setCmdType(12);
        miTime.setMeterID(getMeterId());
        miTime.setIdentityType(getCmeter().getEncryptType());
        miTime.setVersion(Integer.valueOf(getCmeter().getCommNo()));
        String clockNote = "02010004";
        miTime.setNote(clockNote);
        meterInfos.add(miTime);

        TermTaskInfo taskInfo = new TermTaskInfo();
        taskInfo.setFuncCode((short) 4103);
        List<Object> objList = new ArrayList();
        long key = ShareGlobalObj.getInstance().getTaskId();
        taskInfo.setKey(key);
        int size = paramItems.size();
        for (int i = 0; i < size; i++) {
            objList.add(paramItems.get((i)));
        }
        taskInfo.setObjList(objList);
        taskInfo.setMeterInfos(meterInfos);
        taskInfo.setTmnlAssetNo(tmnlAssetNos.get(0));
        TermTaskInfo chTask = taskInfo;

        TermTaskInfoLocal termTaskInfo=new  TermTaskInfoLocal();
        TaskInfo tInfo=new TaskInfo();
        TaskTermRelations chRet= imageFrontTask.ImageTask(chTask,termTaskInfo,tInfo);
        if (chRet.getErrMsg() != null) {
            log.error("缓存任务Id:[{}],错误代码:[{}]", chRet.getTaskId(), chRet.getErrMsg());
            return ;
        }

        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), tInfo);
        //放入前置队列
        ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }

    /**
     * 	召测面向对象电表时钟
     * @throws RcException
     */
    public void callOOPVerMeterClock() throws RcException {

        // Clock call for an object-oriented meter. The single item keeps its empty code and gets
        // no port or serial settings. The meter request is command type 10 with note
        // "4000010200FF", queued through qstTermParamTask with function code 4097.
        List<String> tmnlAssetNos = new ArrayList<String>();
        tmnlAssetNos.add(tmnlAssetNo);

        List<ParamItem> paramItems = new ArrayList<ParamItem>();
        ParamItem pi = new ParamItem();
        pi.setFn((short) 1);
        pi.setPoint((short) 0);

        ArrayList<Item> items = new ArrayList<Item>();
        pi.setItems(items);

        paramItems.add(pi);

        Item item = new Item("");
        items.add(item);

        ArrayList<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
        MeterInfo mi = new MeterInfo();
        mi.setMeterAddr(getCmeter().getCommAddr1());
        mi.setBakString(getCmeter().getAssetNo());
        mi.setMeterID(getMeterId());

        mi.setIdentityType(getCmeter().getEncryptType());
        mi.setCmdType(10);
        mi.setNote("4000010200FF");
        meterInfos.add(mi);
        List<TaskTermRelations> relationsList = null;
        try {
            relationsList = qstTermParamTask(tmnlAssetNos,
                    (short) 4097, paramItems, meterInfos);
        } catch (Exception e) {
            log.error("", e);
        }

        // A null or empty relation list, or a task id of 0 or less, raises ERROR3 with the same
        // checks as the status-call builders.
        if (relationsList == null || relationsList.size() == 0) {
            log.error("meterId:[{}], gettaskerror", meterId);
            throw new RcException(RcError.ERROR3, "生产任务返回RELATIONLIST为空");
        }

        long taskId = relationsList.get(0).getTaskId();

        if (taskId <= 0) {
            throw new RcException(RcError.ERROR3, relationsList.get(0).getErrMsg());
        } else {
            log.info("终端:[{}]任务:[{}]放入前置队列", getTmnlAssetNo(), relationsList.get(0).getTaskId());
        }
    }

    /**
     * Returns a fn-to-items map that holds items under fn. A null or empty map is replaced by a
     * new HashMap. Otherwise the given map is updated in place, and any list already stored for
     * the same fn is overwritten. Exceptions are rethrown with a prefixed message.
     */
    private Map<Short, List<Item>> setFnList(Map<Short, List<Item>> mFn, short fn,
                                             List<Item> items) throws Exception {
        try {
            if (mFn == null || mFn.size() <= 0) {
                mFn = new HashMap<Short, List<Item>>();
                mFn.put(new Short(fn), items);
            } else {
                List<Item> tmpmFn = mFn.get(new Short(fn));
                if (tmpmFn == null) {
                    mFn.put(new Short(fn), items);
                } else {
                    mFn.put(new Short(fn), items);
                }
            }
        } catch (Exception e) {
            throw new Exception("接口调用设置FN出错," + e.toString());
        }
        return mFn;
    }

    /**
     * Builds a TaskInfo whose pnFuncs map is nested as point → fn → items, then hands it to
     * setTask without a computer name. For the single ParamItem the builders pass (fn 1, point 0),
     * the map becomes {0: {1: items}}. An empty terminal list returns an empty list, and an empty
     * ParamItem list returns null; callers turn both into ERROR3.
     */
    private List<TaskTermRelations> qstTermParamTask(List<String> tmnlAssetNos, short funccode,
                                                     List<ParamItem> paramItems, List<MeterInfo> meterInfos) throws Exception {
        List<TaskTermRelations> relations = new ArrayList<TaskTermRelations>();
        if (relations.size() > 0) {
            Iterator<TaskTermRelations> iterators = relations.iterator();
            while (iterators.hasNext()) {
                TaskTermRelations r = iterators.next();
                tmnlAssetNos.remove(r.getTmnlAssetNo());
            }
        }
        int size;
        if (tmnlAssetNos.size() <= 0) {
            return relations;
        } else {
            TaskInfo taskInfo = new TaskInfo();
            log.debug("开始下发费控参数 !");
            try {
                boolean ok = false;
                size = paramItems.size();
                for (int i = 0; i < size; ++i) {
                    short fn = paramItems.get(i).getFn();
                    List<Item> items = paramItems.get(i).getItems();
                    short point = paramItems.get(i).getPoint();
                    // When the TaskInfo has no pnFuncs yet, fresh maps are created. Otherwise the
                    // point's fn map is merged through setFnList, so a later ParamItem with the
                    // same point and fn replaces the earlier items.
                    Map<Short, Map<Short, List<Item>>> mPn = taskInfo.getPnFuncs();
                    Map<Short, List<Item>> mFn = null;
                    if (mPn == null) {
                        mFn = new HashMap<Short, List<Item>>();
                        mFn.put(new Short(fn), items);
                        mPn = new HashMap<Short, Map<Short, List<Item>>>();
                        mPn.put(new Short(point), mFn);
                    } else {
                        Map<Short, List<Item>> mFnList = mPn.get(new Short(
                                point));
                        Map<Short, List<Item>> newFnList = setFnList(mFnList, fn,
                                items);
                        mPn.put(new Short(point), newFnList);
                    }

                    taskInfo.setPnFuncs(mPn);
                    ok = true;
                }
                // ok is true only if at least one ParamItem was processed. Meter requests are
                // attached only in that case.
                if (ok) {
                    taskInfo.setMeterInfos(meterInfos);
                    List<TaskTermRelations> retRelations = setTask(tmnlAssetNos,
                            funccode, taskInfo, null);
                    return retRelations;
                } else {
                    return null;
                }
            } catch (Exception e) {
                log.error("", e);
                throw new Exception("召唤参数错," + e.toString());
            }
        }
    }

    /**
     * Produces one TaskTermRelations per terminal, in input order. Each holds the task id from
     * referTask, or -1 if referTask threw, plus the text referTask appended to msg. msg is created
     * for every terminal, so the error message is always set and is empty when queueing succeeded.
     */
    private List<TaskTermRelations> setTask(List<String> tmnlAssetNos, short funccode,
                                            TaskInfo taskinfo, String computerName) throws Exception {
        int size = tmnlAssetNos.size();
        List<TaskTermRelations> relationsList = new ArrayList();
        long taskId = -1L;
        try {
            String tmnlAssetNo;
            for (int i = 0; i < size; ++i) {
                ArrayList<TermTaskInfoLocal> termTaskInfoList = new ArrayList();
                StringBuffer msg = new StringBuffer();
                tmnlAssetNo = tmnlAssetNos.get(i);
                TaskTermRelations trelations = new TaskTermRelations();
                trelations.setTmnlAssetNo(tmnlAssetNo);
                if (taskinfo == null) {
                    log.debug("终端号:[{}] taskinfo == null!", tmnlAssetNo);
                }

                try {
                    // computerName is null in every call from this class, so the short referTask
                    // overload is the one used.
                    if (computerName == null) {
                        taskId = referTask(tmnlAssetNo, funccode, taskinfo, msg, termTaskInfoList);
                        log.debug("computerName == null");
                    } else {
                        taskId = referTask(tmnlAssetNo, funccode, taskinfo, computerName, msg,
                                termTaskInfoList);
                        log.debug("computerName != null,节点名:[{}]", computerName);
                    }
                } catch (Exception e) {
                    taskId = -1L;
                    log.error("Exception::::终端号:[{}] 获得任务号:[{}]", new Object[]{tmnlAssetNo,
                            taskId, e});
                }

                log.debug("终端号:[{}]获得任务号:[{}]", tmnlAssetNo, taskId);
                trelations.setTaskId(taskId);
                // A failed terminal gets no temporary terminal task info.
                if (taskId <= 0L) {
                    trelations.setTmpTermTaskInfo(null);
                }

                if (msg != null) {
                    trelations.setErrMsg(msg.toString());
                }

                relationsList.add(trelations);
            }

            return relationsList;
        } catch (Exception e) {
            log.error("", e);
            throw new Exception(e.toString());
        }
    }

    /**
     * Delegates with a null computer name. The result and msg are exactly those of the longer
     * overload.
     */
    public long referTask(String tmnlAssetNo, short funcCode, TaskInfo taskInfo, StringBuffer msg,
                          ArrayList<TermTaskInfoLocal> termTaskInfoList) throws Exception {
        return this.referTask(tmnlAssetNo, funcCode, taskInfo, null, msg, termTaskInfoList);
    }

    /**
     * Validates in order, and the first failing check appends its reason to msg and returns -1.
     * The checks are: the terminal exists, taskInfo is non-null, collMode is set, a real-time
     * status entry exists, the gate IP is set, the gate port is positive, and funcCode is
     * positive. On success it builds a type-5 terminal task under a new id, adds it to
     * termTaskInfoList, queues both the TaskInfo and the terminal task, and returns the id.
     */
    public long referTask(String tmnlAssetNo, short funcCode, TaskInfo taskInfo, String compterName,
                          StringBuffer msg, ArrayList<TermTaskInfoLocal> termTaskInfoList) throws Exception {
        try {
            TerminalObject to = ShareGlobalObj.getInstance().getTmnlByAssetNo(tmnlAssetNo);
            if (to == null) {
                msg.append("终端为空,");
                return -1L;
            } else if (taskInfo == null) {
                msg.append("任务信息为空,");
                return -1L;
            } else {
                String collMode = to.getCollMode();
                if (collMode == null) {
                    msg.append("通讯类型为空,");
                    return -1L;
                } else {
                    String protocolCode = to.getProtocolCode();
                    // The terminal's real-time status supplies the gateway address and port copied
                    // into the task below. Without an entry the task is refused.
                    ATmnlRealTime tstatus = (ATmnlRealTime) ShareGlobalObj.getInstance().getAtmnlrealtimeMap().get(tmnlAssetNo);
                    if (tstatus == null) {
                        msg.append("服务端方式,上线状态为空,");
                        return -1L;
                    } else {
                        TermTaskInfoLocal info = new TermTaskInfoLocal();
                        long taskId = ShareGlobalObj.getInstance().getTaskId();
                        info.setTaskId(taskId);
                        info.setTaskType((short) 5);
                        info.setTmnlAssetNo(tmnlAssetNo);
                        info.setTerminalAddr(to.getSrcTerminalAddr());
                        info.setProtocol(protocolCode);
                        info.setTaskStartTimeForApp(new Date());
                        info.setCollMode(collMode);
                        if (tstatus.getGateIp() == null) {
                            msg.append("服务端方式,网关IP为空,");
                            return -1L;
                        } else if (tstatus.getGatePort().shortValue() <= 0) {
                            msg.append("服务端方式,网关端口为空,");
                            return -1L;
                        } else if (funcCode <= 0) {
                            msg.append("服务端方式,funcCode<=0,");
                            return -1L;
                        } else {
                            info.setGateIp(tstatus.getGateIp());
                            info.setGatePort(tstatus.getGatePort());
                            info.setFuncCode(funcCode);
                            termTaskInfoList.add(info);

                            //放入前置队列
                            ShareGlobalObj.getInstance().appendFrontTaskInfo(taskId, taskInfo);
                            //放入前置队列
                            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(info);

                            return taskId;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return -1L;
        }
    }

    /**
     * 返回报文处理逻辑
     *
     * @param resp
     */
    public void returnResponse(Response resp) {

        // Handles the answer to whichever request step last queued. For step 0/1 it classifies the
        // control result and usually schedules a status call. For step 10 it reads the relay state
        // and decides whether the order is finished, must be called again, or waits for the next
        // round. The closing block then updates shared records and the send counter.
        log.debug("MeterId:[{}];Response:[{}]", meterId, resp.toString());

        // Of these settings, only delayCall is used directly here, as the number of seconds added
        // to now to get callTime. The four flags are passed on to failProcess.
        boolean isCall = RatioCtrl.isCall();
        boolean isCallOOP = RatioCtrl.isCallOOP();
        int delayCall = RatioCtrl.getCallDelay();
        boolean isOpenOnce = RatioCtrl.isOpenOnce();
        boolean isOpenRelay = RatioCtrl.isOpenRelay();

        // callAgain asks for another status call after a failed read. execAgain becomes false once
        // the order has reached a final result. Together they choose the bookkeeping at the end.
        boolean callAgain = false;
        boolean execAgain = true;
        //确保表地址与终端上行报文中的表地址相同
        boolean isSameMeter = true;
        // Checked only when the first response item has a code. A response error of TimeOut, or
        // that code being the wrong-address text, marks the answer as not from this meter, and
        // both later branches then treat it as a failure.
        if(!resp.getResponseItems().isEmpty() && resp.getResponseItems().get(0)!=null
                && resp.getResponseItems().get(0).getCode()!=null){
            if(resp.getErrorCode() == ErrorCode.TimeOut || resp.getResponseItems().get(0).getCode().equals("表地址不正确"))
            {
                log.error("下行任务与上行报文中的电表地址不同!本次指令失败!");
                isSameMeter = false;
            }
        }
        // Sets the time for the follow-up status call. For example, delayCall 60 puts callTime one
        // minute after now.
        if (step == 0 || step == 1) {
            LocalDateTime dateTime = LocalDateTime.now();
            dateTime = dateTime.plusSeconds(delayCall);
            callTime = DateTimeUtil.LocalDateTime2Date(dateTime);

            List<ResponseItem> items = resp.getResponseItems();
            String note = resp.getNote();
            log.debug("费控指令返回,meterId:[{}] note:[{}]", meterId, note);
            // The note prefix tells how far the terminal got. "step:1..." clears identitySuccess,
            // and so does "step:4..." unless it is "step:44". For example, "step:44" keeps it,
            // "step:43" clears it, and "step:12" clears it through the first test.
            if (note.startsWith("step:1")) {
                identitySuccess = false;
            } else if (note.startsWith("step:4")) {
                if (!note.startsWith("step:44")) {
                    identitySuccess = false;
                }
            }

            // An empty answer or a wrong-meter answer goes to failProcess, which sets status s15
            // and decides whether a status call still follows.
            if (items == null || items.size() <= 0 || !isSameMeter) {
                //无返回项或表地址不符时按失败处理
                failProcess(isCall, isCallOOP, isOpenOnce, isOpenRelay, resp, isSameMeter);
            } else {
                ResponseItem item = items.get(0);
                if (item == null) {
                    failProcess(isCall, isCallOOP, isOpenOnce, isOpenRelay, resp, isSameMeter);
                } else {
                    // A positive item error code counts as the terminal accepting the command.
                    if (item.getErrorCode() > 0) {
                        //终端返回成功

                        log.debug("终端:[{}]任务返回成功,meterId:[{}]", resp.getTmnlAssetNo(), meterId);

                        failureCode = "费控指令下发成功";
                        statusCode = Integer.parseInt(Status.s14.getId());
                        if(dataSource!=1){
                            daoNoSign.saveResult(Status.s14, sendCnt, appNo, meterId, failureCode);
                        }else{
                            dao.updateCtrlFinish("",failureCode,statusCode.toString(),appNo,meterId);
                        }
                        // After a successful write, the task is queued for the step-10 status
                        // call, which later confirms the relay state.
                        RatioCtrlTask_Sign.appendCallMap(this);
                    } else {
                        // Failure texts are chosen in order, and the first match wins. The order
                        // is: a NakAnswer on the response; a runtime-format error; an
                        // authentication error (by code or note suffix); a password error or the
                        // negative-frame code; a no-data error or the "DAR:33" note suffix; no
                        // answer; anything else. Most texts change prefix with identitySuccess.
                        // The runtime-format and authentication cases also clear it.
                        log.debug("item.getErrorCode:[{}]", item.getErrorCode());
                        // 返回项错误
                        if (resp.getErrorCode() != null && resp.getErrorCode()==ErrorCode.NakAnswer) {
                            log.debug("resp.getErrorCode():[{}]", resp.getErrorCode());
                            if (identitySuccess) {
                                failureCode = "费控指令下发失败,终端回复否认报文";
                            } else {
                                failureCode = "身份认证失败,终端回复否认报文";
                            }
                        } else if (item.getErrorCode() == ErrorCode.B_RuntimeErr.getId()) {
                            failureCode = "身份认证失败,终端上行报文格式错误";
                            identitySuccess = false;
                        } else if (item.getErrorCode() == ErrorCode.Authentication_Err.getId() ||
                                note.endsWith("Authentication_Err")) {
                            failureCode = "身份认证失败,请核实电能表密钥状态";
                            identitySuccess = false;
                        } else if (item.getErrorCode() == ErrorCode.Password_Err.getId() ||
                                item.getCode().equals("否定报文")) {
                            if (identitySuccess) {
                                failureCode = "费控指令下发失败,电能表异常应答";
                            } else {
                                failureCode = "身份认证失败,电能表异常应答";
                            }

                        } else if (item.getErrorCode() == ErrorCode.NoData_Err.getId() ||
                                note.endsWith("DAR:33")) {
                            if (identitySuccess) {
                                failureCode = "费控指令下发失败,未在有效时间内收到电能表的正确应答";
                            } else {
                                failureCode = "身份认证失败,未在有效时间内收到电能表的正确应答";
                            }
                        } else if (item.getErrorCode() == ErrorCode.NoAnswer.getId()) {
                            if (identitySuccess) {
                                failureCode = "费控指令下发失败,未在有效时间内收到终端的回复";
                            } else {
                                failureCode = "身份认证失败,未在有效时间内收到终端的回复";
                            }
                        } else {
                            if (identitySuccess) {
                                failureCode = "费控指令下发失败,电能表异常应答";
                            } else {
                                failureCode = "身份认证失败,请核实电能表密钥状态";
                            }
                        }
                        // Every failure path here records s15 with code "06", through Dao or
                        // Dao_Sign according to dataSource.
                        statusCode = Integer.parseInt(Status.s15.getId());
                        if(dataSource!=1){
                            daoNoSign.saveResult(Status.s15, sendCnt, appNo, meterId, failureCode);
                        }else{
                            dao.updateCtrlFinish("06",failureCode,statusCode.toString(),appNo,meterId);
                        }


                        // identitySuccess may have been cleared just above, so the status call is
                        // skipped for authentication failures even though the terminal answered.
                        if (identitySuccess) {
                            RatioCtrlTask_Sign.appendCallMap(this);
                            log.info("appNo:[{}],meterId:[{}],prepare to call ", appNo, meterId);
                        } else {
                            log.debug("meterId:[{}]身份认证失败不召测状态字,直接等待下一轮执行", meterId);
                        }
                    }
                }
            }
        } else if (step == 10) {
            // 多次召测时去掉上次的继电器状态描述
            int tmpIndex = failureCode.indexOf("继电器");
            // Removes the relay text that an earlier status call appended, together with the comma
            // before it. For example, "费控指令下发成功,继电器状态不符" has "继电器" at index 9, and substring(0, 8)
            // leaves "费控指令下发成功".
            if (tmpIndex != -1) {
                log.debug("多次召测继电器状态,上次召测结果为:[{}];即将覆盖\n", failureCode);
                failureCode = failureCode.substring(0, tmpIndex - 1);
            }
            log.debug("召测状态字返回,meterId:[{}]", meterId);
            // Object-oriented meters answer with DbData codes. 645 meters answer with a delimited
            // text in the first response item.
            if (ShareGlobalObj.getInstance().isOOPMeter(getCmeter().getCommNo())) {
                List<DbData> dbs = resp.getDbDatas();
                if (dbs != null && dbs.size() > 0 && isSameMeter) {
                    try {
                        int result = 0;
                        if (dbs.get(0).getDataCodes() != null && dbs.get(0).getDataCodes().size() > 0) {
                            // The two relay-state names map value 1 to backOrderStatus 0 and value
                            // 0 to 1. The two relay-command names map value 1 to callExecStatus 0
                            // and value 0 to 1. Other values leave the field as it was. A value
                            // that is not an Integer throws ClassCastException, which the catch
                            // below only logs.
                            for (DataCode data : dbs.get(0).getDataCodes()) {
                                if (data.getName().equalsIgnoreCase("20140102000303")
                                        || data.getName().equalsIgnoreCase("201401020003500003")) {
                                    // 继电器状态
                                    log.debug("面向对象电表运行状态字继电器状态:[{}]", (Integer) data.getValue());
                                    if ((Integer) data.getValue() == 1) {
                                        backOrderStatus = 0;
                                    } else if ((Integer) data.getValue() == 0) {
                                        backOrderStatus = 1;
                                    }
                                } else if (data.getName().equalsIgnoreCase("20140102000304")
                                        || data.getName().equalsIgnoreCase("201401020003500004")) {
                                    // 继电器命令状态
                                    log.debug("面向对象电表运行状态字继电器命令状态:[{}]", (Integer) data.getValue());
                                    if ((Integer) data.getValue() == 1) {
                                        callExecStatus = 0;
                                    } else if ((Integer) data.getValue() == 0) {
                                        callExecStatus = 1;
                                    }
                                }
                            }
                            // A result is worked out only for flag "12"; for other flags result
                            // stays 0. Power-off values 0, 3 and 4 need backOrderStatus 0, value 1
                            // needs callExecStatus 1, value 2 needs backOrderStatus 1, and any
                            // other value gives -1.
                            if (getMeterCtrlFlag().equals("12")) {
                                switch (flagValue) {
                                    case 0:
                                    case 3:
                                    case 4:
                                        if (backOrderStatus == 0) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    case 1:
                                        if (callExecStatus == 1) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    case 2:
                                        if (backOrderStatus == 1) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    default:
                                        result = -1;
                                        break;
                                }
                            }
                            log.debug("statusCode:[{}] result:[{}] sendCnt:[{}]", statusCode, result, sendCnt);
                            // result 1 appends the matching text and result 0 the mismatch text,
                            // whatever statusCode is. result -1 appends nothing. For example,
                            // statusCode 14 with result 1 gives "费控指令下发成功,继电器状态相符".
                            if (statusCode == 14 && result == 0) {
                                failureCode = failureCode + ",继电器状态不符";
                            } else if (statusCode == 14 && result == 1) {
                                failureCode = failureCode + ",继电器状态相符";
                            } else if (statusCode != 14 && result == 1) {
                                failureCode = failureCode + ",继电器状态相符";
                            } else if (statusCode != 14 && result == 0) {
                                failureCode = failureCode + ",继电器状态不符";
                            }
                            // A relay state that matches is final success whether the control step
                            // succeeded or not: final result "1", execAgain false, and the meter
                            // is dropped from both maps.
                            if (result == 1) {
                                if(dataSource!=1){
                                    log.info("update db record: callExecStatus = [{}] backOrderStatus= [{}] " +
                                            "result [{}] meterId: [{}] appNo:[{}]",callExecStatus,backOrderStatus,result,meterId,appNo);
                                    daoNoSign.updateIMetCallStatus(callTime, callExecStatus, backOrderStatus, result, 1, appNo, meterId);
                                }else{
                                    dao.updateCallFinish("", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                                    dao.updateFinalResult("1", "", failureCode, statusCode.toString(), appNo, meterId);
                                    dao.updateCtrlInfoForSameMeterId(this);
                                }
                                execAgain = false;
                                RatioCtrlTask_Sign.removeMeterTask(meterId);
                                RatioCtrlTask_Sign.removeCallMap(meterId);
                            } else if (statusCode == 14 && result == 0) {
                                statusCode = Integer.parseInt(Status.s15.getId());
                                execAgain = false;
                                if(dataSource!=1){
                                    log.info("update db record: callExecStatus = [{}] backOrderStatus= [{}] " +
                                            "result [{}] meterId: [{}] appNo:[{}]",callExecStatus,backOrderStatus,result,meterId,appNo);
                                    daoNoSign.updateIMetCallStatus(callTime, callExecStatus, backOrderStatus, result, 1, appNo, meterId);
                                }else{
                                    dao.updateCallFinish("06", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                                    dao.updateFinalResult("0", "06", failureCode, statusCode.toString(), appNo, meterId);
                                    dao.updateCtrlInfoForSameMeterId(this);
                                }
                                RatioCtrlTask_Sign.removeMeterTask(meterId);
                                RatioCtrlTask_Sign.removeCallMap(meterId);
                            } else {
                                dao.updateCallFinish("06", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                            }
                        } else {
                            // No data codes. After a successful control step, the status call is
                            // repeated with a fresh text. Otherwise status 15 is kept with a
                            // suffix. Both relay fields become -1 and the call is recorded with
                            // "0".
                            if (statusCode == 14) {
                                callAgain = true;
                                failureCode = "费控指令下发成功,继电器状态未召测成功";
                            } else {
                                statusCode = 15;
                                failureCode = failureCode + ",继电器状态未召测成功";
                            }
                            callExecStatus = -1;
                            backOrderStatus = -1;
                            log.info("召测状态字3无结果,meterId:[{}],appNo:[{}]", meterId, appNo);
                            dao.updateCallFinish("06", failureCode, statusCode.toString(), "0", callExecStatus, backOrderStatus, appNo, meterId);
                        }
                    } catch (Exception e) {
                        log.error("面向对象费控召测状态字处理异常", e);
                    }
                } else {
                    // Same handling as an empty DbData list. In addition, a wrong-meter answer
                    // after a failed control step gets the address-mismatch suffix.
                    if (statusCode == 14) {
                        callAgain = true;
                        failureCode = "费控指令下发成功,继电器状态未召测成功";
                    } else {
                        statusCode = 15;
                        if (isSameMeter) {
                            failureCode = failureCode + ",继电器状态未召测成功";
                        } else {
                            failureCode = failureCode + ",继电器状态未召测成功,下行任务与终端上行报文中的表地址不符";
                        }
                    }
                    callExecStatus = -1;
                    backOrderStatus = -1;
                    log.info("召测状态字3无结果,meterId:[{}],appNo:[{}]", meterId, appNo);
                    dao.updateCallFinish("06", failureCode, statusCode.toString(), "0", callExecStatus, backOrderStatus, appNo, meterId);
                }
                // Always leaves the call map first. A repeat call rejoins it with callTime pushed
                // delayCall seconds ahead and startCall back to 0.
                RatioCtrlTask_Sign.removeCallMap(meterId);
                if (callAgain) {
                    LocalDateTime dateTime = LocalDateTime.now();
                    dateTime = dateTime.plusSeconds(delayCall);
                    callTime = DateTimeUtil.LocalDateTime2Date(dateTime);
                    startCall = 0;
                    RatioCtrlTask_Sign.appendCallMap(this);
                    log.info("meterId:[{}],费控指令下发成功,继电器状态未召测成功,如未超次数将等待下一轮召测继电器状态", meterId);
                }
            } else if (ShareGlobalObj.getInstance().is645Meter(getCmeter().getCommNo())) {
                // A 645 answer needs a code with text after the first ':' that splits into at
                // least four ';' fields: alarm, switch, relay on/off, and power-keep. Anything
                // shorter takes the no-result path below.
                List<ResponseItem> items = resp.getResponseItems();
                if (items != null && items.size() > 0 && isSameMeter) {
                    try {
                        ResponseItem item = items.get(0);
                        if (item.getCode() != null && item.getCode().split(":").length > 1
                                && item.getCode().split(":")[1].split(";").length >= 4) {
                            // 返回内容依次为: 告警;闸刀;继电器通断;保电
                            String[] val = item.getCode().split(":");
                            String v = val[1];
                            String[] vv = v.split(";");
                            int gaojing = -1;
                            int hezha = -1;
                            int baodian = -1;
                            int orderstatus = -1;
                            int result = 0;
                            // Each field maps its two known texts to 1 or 0. Unknown text leaves
                            // -1. For example, the fields 未告警;合闸;通;非保电 give gaojing 0, hezha 1,
                            // orderstatus 1, baodian 0.
                            if (vv[0].equals("已告警")) {
                                gaojing = 1;
                            } else if (vv[0].equals("未告警")) {
                                gaojing = 0;
                            }
                            if (vv[1].equals("断闸")) {
                                hezha = 0;
                            } else if (vv[1].equals("合闸")) {
                                hezha = 1;
                            }
                            if (vv[2].equals("通")) {
                                orderstatus = 1;
                            } else if (vv[2].equals("断")) {
                                orderstatus = 0;
                            }
                            if (vv[3].equals("保电")) {
                                baodian = 1;
                            } else if (vv[3].equals("非保电")) {
                                baodian = 0;
                            }
                            // Flag "10" sets result directly from baodian, inverted when flagValue
                            // is 0. Flag "11" only sets ctrlstatus from gaojing, so its result
                            // stays 0. Flag "12" sets ctrlstatus from orderstatus, inverted for
                            // power-off values 0, 3 and 4.
                            int ctrlstatus = -1;
                            if (getMeterCtrlFlag().equals("10")) {
                                if (getFlagValue() == 0) {
                                    if (baodian == 1) {
                                        result = 0;
                                    } else if (baodian == 0) {
                                        result = 1;
                                    }
                                } else {
                                    result = baodian;
                                }
                            } else if (getMeterCtrlFlag().equals("11")) {
                                if (getFlagValue() == 0) {
                                    if (gaojing == 1) {
                                        ctrlstatus = 0;
                                    } else if (gaojing == 0) {
                                        ctrlstatus = 1;
                                    }
                                } else {
                                    ctrlstatus = gaojing;
                                }
                            } else if (getMeterCtrlFlag().equals("12")) {
                                if (isPowerOff()) {
                                    if (orderstatus == 1) {
                                        ctrlstatus = 0;
                                    } else if (orderstatus == 0) {
                                        ctrlstatus = 1;
                                    }
                                } else {
                                    ctrlstatus = orderstatus;
                                }
                            }
                            // For flag "12": power-off values need ctrlstatus 1 and the switch
                            // open (hezha 0); value 1 needs only ctrlstatus 1; value 2 needs
                            // ctrlstatus 1 and the switch closed. For example, flagValue 2 with 通
                            // and 合闸 gives ctrlstatus 1 and hezha 1, so result is 1.
                            if (getMeterCtrlFlag().equals("12")) {
                                switch (flagValue) {
                                    case 0:
                                    case 3:
                                    case 4:
                                        if (ctrlstatus == 1 && hezha == 0) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    case 1:
                                        if (ctrlstatus == 1) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    case 2:
                                        if (ctrlstatus == 1 && hezha == 1) {
                                            result = 1;
                                        } else {
                                            result = 0;
                                        }
                                        break;
                                    default:
                                        result = -1;
                                        break;
                                }
                            }
                            // The stored fields are the raw parsed relay and switch values, -1
                            // when the text was not recognised, not the inverted ctrlstatus.
                            callExecStatus = orderstatus;
                            backOrderStatus = hezha;
                            log.debug("statusCode:[{}] result:[{}] sendCnt:[{}]", statusCode, result, sendCnt);
                            if (statusCode == 14 && result == 0) {
                                failureCode = failureCode + ",继电器状态不符";
                            } else if (statusCode == 14 && result == 1) {
                                failureCode = failureCode + ",继电器状态相符";
                            } else if (statusCode != 14 && result == 1) {
                                failureCode = failureCode + ",继电器状态相符";
                            } else if (statusCode != 14 && result == 0) {
                                failureCode = failureCode + ",继电器状态不符";
                            }
                            // Finishing rules match the object-oriented branch: result 1 ends in
                            // success, statusCode 14 with result 0 ends in failure s15, and other
                            // cases only record the call.
                            if (result == 1) {
                                execAgain = false;
                                if(dataSource!=1){
                                    log.info("update db record: callExecStatus = [{}] backOrderStatus= [{}] " +
                                            "result [{}] meterId: [{}] appNo:[{}]",callExecStatus,backOrderStatus,result,meterId,appNo);
                                    daoNoSign.updateIMetCallStatus(callTime, callExecStatus, backOrderStatus, result, 1, appNo, meterId);
                                }else{
                                    dao.updateCallFinish("", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                                    dao.updateFinalResult("1", "", failureCode, statusCode.toString(), appNo, meterId);
                                    dao.updateCtrlInfoForSameMeterId(this);
                                }
                                RatioCtrlTask_Sign.removeMeterTask(meterId);
                                RatioCtrlTask_Sign.removeCallMap(meterId);
                            } else if (statusCode == 14 && result == 0) {
                                execAgain = false;
                                statusCode = Integer.parseInt(Status.s15.getId());
                                if(dataSource!=1){
                                    log.info("update db record: callExecStatus = [{}] backOrderStatus= [{}] " +
                                            "result [{}] meterId: [{}] appNo:[{}]",callExecStatus,backOrderStatus,result,meterId,appNo);
                                    daoNoSign.updateIMetCallStatus(callTime, callExecStatus, backOrderStatus, result, 1, appNo, meterId);
                                }else{
                                    dao.updateCallFinish("06", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                                    dao.updateFinalResult("0", "06", failureCode, statusCode.toString(), appNo, meterId);
                                    dao.updateCtrlInfoForSameMeterId(this);
                                }
                                RatioCtrlTask_Sign.removeMeterTask(meterId);
                                RatioCtrlTask_Sign.removeCallMap(meterId);
                            } else {
                                dao.updateCallFinish("06", failureCode, statusCode.toString(), "1", callExecStatus, backOrderStatus, appNo, meterId);
                            }
                        } else {
                            // Same no-result handling as the object-oriented branch: repeat the
                            // call after a successful control step, otherwise status 15 with a
                            // suffix and relay fields set to -1.
                            if (statusCode == 14) {
                                callAgain = true;
                                failureCode = "费控指令下发成功,继电器状态未召测成功";
                            } else {
                                statusCode = 15;
                                failureCode = failureCode + ",继电器状态未召测成功";
                            }
                            callExecStatus = -1;
                            backOrderStatus = -1;
                            log.info("召测状态字3无结果,meterId:[{}],appNo:[{}]", meterId, appNo);
                            dao.updateCallFinish("06", failureCode, statusCode.toString(), "0", callExecStatus, backOrderStatus, appNo, meterId);
                        }
                    } catch (Exception e) {
                        log.error("召测任务返回分析结果异常:", e);
                    }
                } else {
                    if (statusCode == 14) {
                        callAgain = true;
                        failureCode = "费控指令下发成功,继电器状态未召测成功";
                    } else {
                        statusCode = 15;
                        if (isSameMeter) {
                            failureCode = failureCode + ",继电器状态未召测成功";
                        } else {
                            failureCode = failureCode + ",继电器状态未召测成功,下行任务与终端上行报文中的表地址不符";
                        }
                    }
                    callExecStatus = -1;
                    backOrderStatus = -1;
                    log.info("召测状态字3无结果,meterId:[{}],appNo:[{}]", meterId, appNo);
                    dao.updateCallFinish("06", failureCode, statusCode.toString(), "0", callExecStatus, backOrderStatus, appNo, meterId);
                }
                RatioCtrlTask_Sign.removeCallMap(meterId);
                if (callAgain) {
                    LocalDateTime dateTime = LocalDateTime.now();
                    dateTime = dateTime.plusSeconds(delayCall);
                    callTime = DateTimeUtil.LocalDateTime2Date(dateTime);
                    startCall = 0;
                    RatioCtrlTask_Sign.appendCallMap(this);
                    log.info("meterId:[{}],费控指令下发成功,继电器状态未召测成功,如未超次数将等待下一轮召测继电器状态", meterId);
                }
            } else {
                // A CommNo of neither kind only leaves the call map. The answer is not parsed.
                log.error("未匹配到正确的CommNo, CMeter中为:[{}]",getCmeter().getCommNo());
                RatioCtrlTask_Sign.removeCallMap(meterId);
            }
        }
        // Always leaves the task map. The shared record is refreshed either when the order is
        // final or when it waits in the call map without a repeat. Otherwise isBeyondSentCnt
        // decides first. Within the limit, the record is refreshed and sendCnt grows only for a
        // repeat status call. For example, after a successful control step, appendCallMap put the
        // meter in the call map and callAgain is false, so the first branch applies.
        RatioCtrlTask_Sign.removeMeterTask(meterId);
        if ((!callAgain && RatioCtrlTask_Sign.isCallMapContains(meterId)) || !execAgain) {
            dao.updateCtrlInfoForSameMeterId(this);
        } else if (!isBeyondSentCnt(this)) {
            // 超次数的任务在isBeyondSentCnt中结束
            dao.updateCtrlInfoForSameMeterId(this);
            if(callAgain){
                sendCnt++;
            }
        }
        // Runs at the end of every return through this method, for steps 0, 1, 10 and any other
        // value.
        ShareGlobalObj.getInstance().getTmnlExecStatus().remove(this.tmnlAssetNo);
    }

    /**
     * Records a control-step failure as s15 with code "06" through Dao_Sign, whatever dataSource
     * holds. With identity intact the status call is still scheduled. Otherwise it is not. The
     * text picks one of four messages from identitySuccess and isSameMeter. The four flag
     * arguments are not read.
     */
    private void failProcess(boolean isCall, boolean isCallOOP, boolean isOpenOnce,
                             boolean isOpenRelay, Response response, boolean isSameMeter) {
        statusCode = Integer.parseInt(Status.s15.getId());

        if (identitySuccess) {
            RatioCtrlTask_Sign.appendCallMap(this);
            if(isSameMeter){
                failureCode = "费控指令下发失败,未在有效时间内收到终端的回复";
            }else{
                failureCode = "费控指令下发失败,下行任务与终端上行报文中的表地址不符";
            }
        } else {
            log.debug("meterId:[{}]身份认证失败不召测状态字,直接等待下一轮执行", meterId);
            if(isSameMeter){
                failureCode = "身份认证失败,未在有效时间内收到终端的回复";
            }else{
                failureCode = "身份认证失败,下行任务与终端上行报文中的表地址不符";
            }
        }
        dao.updateCtrlFinish("06",failureCode,statusCode.toString(),appNo,meterId);

    }

    /**
     * Applies only to flag "12". Power-off orders (flagValue 0, 3, 4) compare sendCnt with the
     * total send limit, and other orders with the power-on limit. For example, a limit of 3 with
     * sendCnt 3 ends the order with status "16" and removes it from both maps. callTime, appNo and
     * meterId are read from this instance, which is the same object as task when returnResponse
     * calls it.
     */
    public boolean isBeyondSentCnt(Meter_Sign task) {
        if (task.getMeterCtrlFlag().equals("12") && task.isPowerOff()
                && task.getSendCnt() >= RatioCtrl.getTotalSendCnt()) {
            log.info("meterId:[{}]分闸任务超过最大次数:[{}]结束任务!", task.getMeterId(), RatioCtrl.getTotalSendCnt());
            if(dataSource!=1){
                daoNoSign.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
            }else{
                dao.updateFinalResult("0","06", task.getFailureCode(),"16", task.getAppNo(), task.getMeterId());
                dao.updateCtrlInfoForSameMeterId(task);
            }
            RatioCtrlTask_Sign.removeMeterTask(task.getMeterId());
            RatioCtrlTask_Sign.removeCallMap(task.getMeterId());

            return true;
        } else if (task.getMeterCtrlFlag().equals("12") && !task.isPowerOff()
                && task.getSendCnt() >= RatioCtrl.getOnTaskSendCnt()) {
            log.info("meterId:[{}]合闸任务超过最大次数:[{}]结束任务!", task.getMeterId(), RatioCtrl.getOnTaskSendCnt());
            if(dataSource!=1){
                daoNoSign.updateIMetCallStatus(callTime, -1, -1, 1, 1, appNo, meterId);
            }else{
                dao.updateFinalResult("0","06", task.getFailureCode(),"16", task.getAppNo(), task.getMeterId());
                dao.updateCtrlInfoForSameMeterId(task);
            }

            RatioCtrlTask_Sign.removeMeterTask(task.getMeterId());
            RatioCtrlTask_Sign.removeCallMap(task.getMeterId());

            return true;
        }
        return false;

    }

    /**
     * Values 0, 3 and 4 are the ones whose control notes are "04", "09:…" and "08:…", and they
     * share the same relay check in returnResponse.
     */
    protected boolean isPowerOff() {

        if (flagValue == 0 || flagValue == 3 || flagValue == 4) {
            return true;
        }
        return false;
    }

    public String getTmnlAssetNo() {
        return tmnlAssetNo;
    }

    public void setTmnlAssetNo(String tmnlAssetNo) {
        this.tmnlAssetNo = tmnlAssetNo;
    }

    public long getMeterId() {
        return meterId;
    }

    public void setMeterId(long meterId) {
        this.meterId = meterId;
    }

    public String getAppNo() {
        return appNo;
    }

    public void setAppNo(String appNo) {
        this.appNo = appNo;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getMeterCtrlFlag() {
        return meterCtrlFlag;
    }

    public void setMeterCtrlFlag(String meterCtrlFlag) {
        this.meterCtrlFlag = meterCtrlFlag;
    }

    public int getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(int flagValue) {
        this.flagValue = flagValue;
    }

    public int getSendCnt() {
        return sendCnt;
    }

    /**
     * returnResponse increments it only when a status call is repeated, and isBeyondSentCnt
     * compares it with RatioCtrl's limits.
     */
    public void setSendCnt(int sendCnt) {
        this.sendCnt = sendCnt;
    }

    public Date getExecTime() {
        return execTime;
    }

    public void setExecTime(Date execTime) {
        this.execTime = execTime;
    }

    public int getStartCall() {
        return startCall;
    }

    /**
     * returnResponse resets it to 0 each time it reschedules a status call. No other method here
     * reads it.
     */
    public void setStartCall(int startCall) {
        this.startCall = startCall;
    }

    public Date getCallTime() {
        return callTime;
    }

    public void setCallTime(Date callTime) {
        this.callTime = callTime;
    }

    public Integer getCallExecStatus() {
        return callExecStatus;
    }

    public void setCallExecStatus(Integer callExecStatus) {
        this.callExecStatus = callExecStatus;
    }

    public Integer getBackOrderStatus() {
        return backOrderStatus;
    }

    public void setBackOrderStatus(Integer backOrderStatus) {
        this.backOrderStatus = backOrderStatus;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Step-10 handling unboxes this value, so a step-10 response must follow a step-0/1 response
     * or an explicit set.
     */
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public CMeter getCmeter() {
        return cmeter;
    }

    /**
     * Must be set before run or any builder. Every builder reads CommNo, the address, the asset
     * number, the encryption type and, on most paths, the port and band rate from it.
     */
    public void setCmeter(CMeter cmeter) {
        this.cmeter = cmeter;
    }

    public int getStep() {
        return step;
    }

    /**
     * Must be set before run. Values 0 and 1 send the control command, 10 sends the status call,
     * and returnResponse branches on the same value.
     */
    public void setStep(int step) {
        this.step = step;
    }

    public String getFailureCode() {
        return failureCode;
    }

    /**
     * returnResponse appends relay texts to this value and strips earlier relay text before each
     * new status read.
     */
    public void setFailureCode(String failureCode) {
        this.failureCode = failureCode;
    }

    public String getMeterDate() {
        return meterDate;
    }

    public void setMeterDate(String meterDate) {
        this.meterDate = meterDate;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public int getDelayTime() {
        return delayTime;
    }

    /**
     * Only used by the control builders, after a colon in the note for flag "12" values 3 and 4.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getDataSource() {
        return dataSource;
    }

    /**
     * 1 keeps Dao_Sign's final-result writes. Any other value switches the main result writes to
     * Dao.
     */
    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }
}
