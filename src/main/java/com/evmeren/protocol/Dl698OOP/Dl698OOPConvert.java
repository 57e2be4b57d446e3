/*
 * Turns a decoded protocol result (terminal address, control field, APDU and a list of MsgData)
 * into a Response that holds DbData records, filled in from measurement-point, organisation and
 * terminal archives held in the shared global object. convert chooses the path by the first
 * MsgData: non-curve items go one by one through initEventDbData or initDbData, and initDbData
 * then picks initRegularDb or initNullDb. Curve items go through initCurveDb as a whole batch,
 * which packs the samples into fixed-size per-code arrays and trims them with removeHeadAndTail. A
 * missing archive gives a placeholder record from initAchiveNullDb. The value -9999 marks a
 * missing reading throughout, and power-factor-style codes are scaled by 0.001.
 */
package com.evmeren.protocol.Dl698OOP;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ResultRecord;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.result.DataItem;
import com.evmeren.protocol.dl698oop.result.MsgData;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 协议逻辑部分转换表结构等工作
 */
public class Dl698OOPConvert {

    //日志
    private static final Logger log = LoggerFactory.getLogger(Dl698OOPConvert.class);
    // 共享全局对象
    private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();

    /**
     * 转换
     *
     * @param exResult
     * @return
     */
    public Response convert(Dl698Object exResult) {
        // The Response is always returned. When the message list is null or empty, it has no
        // DbDatas and keeps whatever error code Response starts with.
        Response response = new Response();
        List<ResponseItem> responseItems = new ArrayList<>();
        //终端地址
        String tmnlAddress = exResult.getAf().getAddr();
        //数据部分
        List<MsgData> msgDatas = exResult.getMsgDataList();

        //是否需要构建responseItem
        boolean isNeedResponseItems = false;
        // ResponseItems are collected only when the APDU tag is 0x87. A failed cast or a null APDU
        // is only logged and leaves the flag false, so the conversion still goes on.
        try {
            //APDU部分
            APDU apdu = (APDU) exResult.getApdu();
            log.debug("apdu.getApduTag()=[{}]", apdu.getApduTag());
            isNeedResponseItems = apdu.getApduTag() == 0x87;
        } catch (Exception e) {
            log.error("判断isNeedResponseItems异常", e);
        }

        ArrayList<DbData> tmpDbDataList = null;
        boolean isCall = false;
        // isCall is true for an upward frame whose PRM equals E_PRM.CLIENT. The event and curve
        // builders pass it on, and an event record then gets dataGroup 1 instead of 0.
        if (exResult.getControlField().getDir() == E_DIR.UP.getDir() && exResult.getControlField().getPrm() == E_PRM.CLIENT.getPrm()) {
            isCall = true;
        }

        if (msgDatas != null && !msgDatas.isEmpty()) {
            //DbData(电表数据封装对象)生成
            ArrayList<DbData> dbDatas = new ArrayList<>();
            // Only the first MsgData's isCurve flag decides the branch, so a mixed list is handled
            // entirely as curve data or entirely as non-curve data.
            if (msgDatas.get(0).isCurve() == false) {
                for (MsgData msgData : msgDatas) {
                    if (msgData.isEvent() == true) {
                        tmpDbDataList = initEventDbData(tmnlAddress, msgData, isCall);
                    } else {
                        tmpDbDataList = initDbData(tmnlAddress, msgData);
                    }
                    if (tmpDbDataList != null && !tmpDbDataList.isEmpty()) {
                        dbDatas.addAll(tmpDbDataList);
                    } else {
                        log.error("终端[{}]db初始化失败[{}]", tmnlAddress, msgData.toString());
                    }
                    // In the non-curve branch there is one ResponseItem per MsgData, in message
                    // order, and each carries that message's status as a short.
                    if (isNeedResponseItems) {
                        ResponseItem responseItem = new ResponseItem();
                        responseItem.setErrorCode((short) (msgData.getStatus()));
                        responseItems.add(responseItem);
                    }
                    // The error code is overwritten on every pass, so the Response ends up with
                    // the status of the last MsgData.
                    response.setErrorCode(ErrorCode.getErrorCodeById(msgData.getStatus()));
                }

            } else {
                // interval is in seconds. It stays 0 when a call has no matching curve task or
                // TaskInfo.
                short interval = 0;
                boolean isCurveCall = false;
                //1.获取一日的曲线数据点及间隔
                ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObj.getTmnlTaskQueue(tmnlAddress);
                // peek leaves the head task in the terminal's queue. Only its function code and
                // task id are read here.
                TaskQueueObject task = queue.peek();
                if (isCall == true) {
                    //2.召测时从采集任务队列取数据间隔
                    if (task != null && (task.getTermTask().getFuncCode() == 0x5003 || task.getTermTask().getFuncCode() == 0x5002)) {
                        TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(task.getTermTask().getTaskId());
                        if (taskInfo != null && taskInfo.getInteval() > 0) {
                            isCurveCall = true;
                            interval = taskInfo.getInteval();
                        } else {
                            log.error("曲线数据通过TaskInfo获取Interval失败,终端地址:[{}]", tmnlAddress);
                        }
                    } else {
                        log.error("曲线数据召测结果处理流程,但获取到终端任务并非曲线召测,终端地址:[{}]", tmnlAddress);
                    }
                } else {
                    // Spontaneously reported curves derive the interval from the number of freeze
                    // points per day. The default of 96 is kept when no archive value is found.
                    EDataMp eDataMp = null;
                    int freezeNum = 96;
                    // 根据参数取积分数
                    if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
                        TerminalObject terminalObject = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddress);
                        freezeNum = terminalObject.getFreezeCyCleNum();
                    } else {
                        try {
                            if (msgDatas.get(0).isMeterData() == false) {
                                // 终端地址
                                eDataMp = shareGlobalObj.getMp(tmnlAddress, (short) 0);
                            } else {
                                // 电表
                                eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddress, msgDatas.get(0).getMeterAddr());
                            }
                        } catch (Exception e) {
                            log.error("终端地址[{}]获取eDataMp出错", tmnlAddress, e);
                        }
                        if (eDataMp != null) {
                            freezeNum = eDataMp.getFreezeCycleNum();
                        }
                    }
                    try {
                        // Seconds per day divided by the number of points, for example 96 gives
                        // 900 s and 288 gives 300 s. A freezeNum of 0 throws ArithmeticException,
                        // which falls back to 900.
                        interval = (short) (86400 / freezeNum);
                    } catch (Exception e) {
                        interval = (short) 900;
                    }
                    log.debug("终端地址:[{}], 主动上报曲线数据,默认设置数据间隔为[{}]秒", tmnlAddress, interval);
                }

                // The whole message list goes to initCurveDb in a single call, and the error code
                // is then taken from the first message only.
                tmpDbDataList = initCurveDb(tmnlAddress, msgDatas, isCurveCall, interval);
                response.setErrorCode(ErrorCode.getErrorCodeById(msgDatas.get(0).getStatus()));

                if (tmpDbDataList != null && !tmpDbDataList.isEmpty()) {
                    dbDatas.addAll(tmpDbDataList);
                } else {
                    log.error("终端[{}]曲线db初始化失败", tmnlAddress);
                }
            }

            // Both branches join here, and the combined list is passed through
            // ConvertUtils.getSplitHplc before it is stored on the Response.
            dbDatas = ConvertUtils.getSplitHplc(dbDatas);
            response.setDbDatas(dbDatas);
            // Only the non-curve branch adds ResponseItems, so a curve frame with tag 0x87 sets an
            // empty list.
            if (isNeedResponseItems) {
                response.setResponseItems(responseItems);
            }
        }

        return response;
    }

    /**
     * 初始化透传专用
     *
     * @param exResult
     * @param tmnlAddr
     * @return
     */
    public Response convertTrans(Dl698Object exResult, String tmnlAddr) {
        // Pass-through variant: the caller supplies the terminal address, events are always built
        // as calls (dataGroup 1), and there is no curve branch and no ResponseItems.
        Response response = new Response();
        //终端地址
        String tmnlAddress = tmnlAddr;
        //数据部分
        List<MsgData> msgDatas = exResult.getMsgDataList();
        // A null or empty message list returns a Response with no DbDatas set.
        if (msgDatas == null || msgDatas.isEmpty()) {
            return response;
        }
        //DbData(电表数据封装对象)生成
        ArrayList<DbData> dbDatas = new ArrayList<>();
        ArrayList<DbData> tmpDbDataList = null;
        for (MsgData msgData : msgDatas) {
            if (msgData.isEvent() == true) {
                tmpDbDataList = initEventDbData(tmnlAddress, msgData, true);
            } else {
                tmpDbDataList = initDbData(tmnlAddress, msgData);
            }
            if (tmpDbDataList != null && !tmpDbDataList.isEmpty()) {
                dbDatas.addAll(tmpDbDataList);
            } else {
                log.error("终端[{}]db初始化失败[{}]", tmnlAddress, msgData.toString());
            }
            // As in convert, the last message's status wins.
            response.setErrorCode(ErrorCode.getErrorCodeById(msgData.getStatus()));
        }
        response.setDbDatas(dbDatas);
        return response;
    }

    /**
     * 普通数据组装,数据项全为空时生成空Db
     *
     * @param tmnlAddress
     * @param msgData
     * @return
     */
    public ArrayList<DbData> initDbData(String tmnlAddress, MsgData msgData) {
        // The choice between a full record set and an empty record depends on whether any item has
        // a non-null value. Any exception returns null, which convert logs as an initialisation
        // failure.
        try {
            List<DataItem> msgDataItems = msgData.getDataItems();
            ArrayList<DbData> dbDataList = new ArrayList<>();

            boolean isMsgDataItemsNoData = true;
            // A null or empty item list leaves the flag true, so it goes to initNullDb in the same
            // way as an all-null list.
            if (msgDataItems != null && !msgDataItems.isEmpty()) {
                for (DataItem dataItem : msgDataItems) {
                    if (dataItem.getValue() != null) {
                        isMsgDataItemsNoData = false;
                    }
                }
            }

            if (isMsgDataItemsNoData == false) {
                dbDataList = initRegularDb(tmnlAddress, msgData);
            } else {
                dbDataList = initNullDb(tmnlAddress, msgData);
            }
            return dbDataList;
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }

    /**
     * 封装事件对象
     *
     * @param tmnlAddress
     * @param msgData
     * @param isCall
     * @return
     */
    public ArrayList<DbData> initEventDbData(String tmnlAddress, MsgData msgData, boolean isCall) {

        // Builds one DbData for all items of an event message, choosing the meter archive or the
        // terminal archive. Every exception is logged and gives null.
        try {
            List<DataItem> msgDataItems = msgData.getDataItems();
            ArrayList<DbData> dbDataList = new ArrayList<>();

            final ArrayList<DataCode> dataCodes = new ArrayList<DataCode>();

            if (msgDataItems != null && !msgDataItems.isEmpty()) {
                DataCode dataCode;
                DbData db = new DbData();
                for (DataItem dataItem : msgDataItems) {
                    dataCode = new DataCode();
                    dataCode.setName(dataItem.getCode());
                    // A missing value is stored as -9999 so that the record keeps one DataCode per
                    // item.
                    if (dataItem.getValue() == null) {
                        dataCode.setValue(Double.parseDouble("-9999"));
                    } else {
                        dataCode.setValue(dataItem.getValue());
                    }

                    // 功率因数单位转换
                    convertPowerCoefficient(dataCode);
                    // 转换为HPLC通道参数时需要设置CollSource
                    int type = ConvertUtils.checkHPLCType(dataCode.getName());
                    // Each item whose name checkHPLCType maps to a non-zero type sets collSource,
                    // so the last such item decides it.
                    if (type != 0) {
                        db.setCollSource(type);
                    }

                    dataCodes.add(dataCode);
                }

                // The event number is "24" followed by the data type as four hex digits, for
                // example 0x3030 becomes "243030", which is the value tested just below.
                db.setEventNo(String.format("24%04X", msgData.getDataType()));
                db.setEventIsStart((short) 1);
                db.setEventFromType(1);
                String orgNo = null;
                boolean isValid = true;
                // The meter branch needs event type 1 and a meter address. Event "243030" for a
                // meter with no archive under this terminal is sent to the terminal-archive branch
                // instead.
                if (msgData.getEventType() == 1 && msgData.getMeterAddr() != null
                        && !(db.getEventNo().equals("243030") && msgData.getMeterAddr() != null && shareGlobalObj.getMpByCommAddr(tmnlAddress, msgData.getMeterAddr()) == null)) {
                    EDataMp eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddress, msgData.getMeterAddr());
                    // A meter event with no archive returns a single placeholder of data type 5 at
                    // once, and it skips the orgNo, areaCode and valueType settings below.
                    if (eDataMp == null) {
                        log.debug("通过电表地址:[{}]获取RdataMp为空", msgData.getMeterAddr());
                        db = initAchiveNullDb(tmnlAddress, msgData.getDataTime(), msgData.getMeterAddr(), dataCodes, isCall, 0, 5);
                        dbDataList.add(db);
                        return dbDataList;
                    }
                    Integer ct = eDataMp.getCt();
                    Integer pt = eDataMp.getPt();
                    // A null CT or PT from the archive is stored as 1.
                    db.setCT(ct == null ? 1 : ct);
                    db.setPT(pt == null ? 1 : pt);
                    db.setDataId(eDataMp.getId());
                    db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                    orgNo = eDataMp.getOrgNo();
                    if (eDataMp.getMeterId() == null) {
                        db.setMeterID(0L);
                    } else {
                        db.setMeterID(eDataMp.getMeterId());
                    }
                    String commAddr = eDataMp.getCommAddr();
                    // The archive's communication address is passed to StretchStringByLen with "0"
                    // and 12 before it is stored as the meter address.
                    String meterAddr = CommMethods.StretchStringByLen(commAddr, "0", 12);
                    db.setMetAddr(meterAddr);
                    db.setDataType(5);
                } else {
                    // This branch also takes terminal events and events with no meter address. It
                    // only logs an error when a meter event (type 1) has no address.
                    if (msgData.getEventType() == 1) {
                        log.error("电表事件无MeterAddr,使用终端档案!");
                    }
                    EDataMp eDataMp = shareGlobalObj.getMp(tmnlAddress, (short) 0);
                    if (eDataMp == null) {
                        log.debug("终端事件生成DbData失败,未查到终端档案:[{}]", tmnlAddress);
                        // A terminal event with no terminal archive returns a placeholder of data
                        // type 2 and keeps the message's meter address.
                        db = initAchiveNullDb(tmnlAddress, msgData.getDataTime(), msgData.getMeterAddr(), dataCodes, isCall, 0, 2);
                        dbDataList.add(db);
                        return dbDataList;
                    }
                    Integer ct = eDataMp.getCt();
                    Integer pt = eDataMp.getPt();
                    db.setCT(ct == null ? 1 : ct);
                    db.setPT(pt == null ? 1 : pt);
                    db.setDataId(eDataMp.getId());
                    db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                    orgNo = eDataMp.getOrgNo();
                    db.setMetAddr(null);
                    db.setDataType(2);
                }

                // valueType is the attribute id of the parent OAD.
                db.setValueType(msgData.getParentOad().getAttributeId());
                db.setRedisFlag(1);
                // 设置地区编码
                OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
                if (oorg != null) {
                    db.setAreaCode(oorg.getAreaCode());
                }
                // If getTerminalPara returns null here, the exception is caught below and the
                // method returns null.
                db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
                db.setTmnlAddr(tmnlAddress);
                db.setTime(msgData.getDataTime());
                db.setOrgNo(orgNo);
                db.setIsValid(isValid);
                db.setMark(0);
                db.setDataCodes(dataCodes);
                if (isCall == true) {
                    db.setDataGroup(1);
                } else {
                    db.setDataGroup(0);
                }
                dbDataList.add(db);
                return dbDataList;
            }
            // A message with no items becomes an empty record. If initNullDb returns null, control
            // falls through to return null.
            dbDataList = initNullDb(tmnlAddress, msgData);
            if (dbDataList != null) {
                return dbDataList;
            }


        } catch (Exception e) {
            log.error("事件数据", e);
        }
        return null;

    }

    /**
     *  统计code出现的次数
     * @param dataCodes 数据集
     * @param code code
     * @return 出现次数,没有时为-1
     */
    public int getItemSize(List<DataCode> dataCodes, String code){
        // The count starts at -1 and jumps to 0 on the first match, so two matches return 2 and no
        // match returns -1, never 0.
        int size = -1;
        for(DataCode dataCode : dataCodes){
            if(dataCode.getName().equals(code)){
                if(size == -1){
                    size = 0;
                }
                size++;
            }
        }
        return size;
    }


    /**
     * 封装普通数据对象
     *
     * @param tmnlAddress
     * @param msgData
     * @return
     */
    public ArrayList<DbData> initRegularDb(String tmnlAddress, MsgData msgData) {
        // Splits one message into several DbData records, one for each run of consecutive items
        // that share the first four code characters. Items ending in "6042FF" are held back as
        // collection times and added to the run with the same prefix.
        try {
            List<DataItem> msgDataItems = msgData.getDataItems();
            ArrayList<DbData> dbDataList = new ArrayList<>();

            String lastCodeStr = "";
            int index = 0;

            // 收集采集时间备用
            Map<String, DataItem> collTimeMap = new HashMap<>();
            // i counts the runs and is limited by getDataTypeCount, while index walks the items. A
            // collection-time item decrements i so that it does not use up a run slot.
            for (int i = 0; i < msgData.getDataTypeCount() && index < msgDataItems.size(); i++) {
                if (msgData.getDataItems().get(index).getCode().endsWith("6042FF")) {
                    // 收集采集时间
                    collTimeMap.put(msgData.getDataItems().get(index).getCode().substring(0, 4), msgData.getDataItems().get(index));
                    index++;
                    i--;
                } else {
                    // endsWith("") is always true, so lastCodeStr always becomes the prefix of the
                    // current item and the while loop takes at least that item.
                    if (msgData.getDataItems().get(index).getCode().endsWith("")) {
                        lastCodeStr = msgData.getDataItems().get(index).getCode().substring(0, 4);
                    }

                    final ArrayList<DataCode> dataCodes = new ArrayList<DataCode>();
                    boolean hasColTime = false;
                    DbData db = new DbData();
                    // The loop stops at the first item with a different prefix or at the end of
                    // the list. The outer loop then starts the next run from that index.
                    while(index < msgDataItems.size() && msgData.getDataItems().get(index).getCode().substring(0, 4).equals(lastCodeStr)){
                        DataItem colTimeItem = collTimeMap.get(msgData.getDataItems().get(index).getCode().substring(0, 4));
                        // hasColTime allows at most one collection-time DataCode per run, and puts
                        // it ahead of the run's own items.
                        if (colTimeItem != null && !hasColTime) {
                            DataCode dataCode = new DataCode();
                            // For writeDbType 1 or 2, the data type is put in as four hex digits
                            // before the last two characters. For example, "20000200" with 0x5004
                            // becomes "200002500400". All other values use getClearCode.
                            switch (ShareGlobalObj.getInstance().getWriteDbType()) {
                                case 0:
                                    dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(colTimeItem.getCode(), msgData.getDataType()));
                                    break;
                                case 1:
                                case 2:
                                    String clearCode = colTimeItem.getCode();
                                    dataCode.setName(String.format("%s%04X%s", clearCode.subSequence(0, clearCode.length() - 2), msgData.getDataType(), clearCode.subSequence(clearCode.length() - 2, clearCode.length())));
                                    break;
                                default:
                                    dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(colTimeItem.getCode(), msgData.getDataType()));
                                    break;
                            }
                            if (colTimeItem.getValue() == null) {
                                dataCode.setValue(Double.parseDouble("-9999"));
                            } else {
                                dataCode.setValue(colTimeItem.getValue());
                            }
                            dataCodes.add(dataCode);
                            hasColTime = true;
                        }
                        DataCode dataCode = new DataCode();
                        String clearCode = msgDataItems.get(index).getCode();
                        switch (ShareGlobalObj.getInstance().getWriteDbType()) {
                            case 0:
                                dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(clearCode, msgData.getDataType()));
                                break;
                            case 1:
                            case 2:
                                dataCode.setName(String.format("%s%04X%s", clearCode.subSequence(0, clearCode.length() - 2), msgData.getDataType(), clearCode.subSequence(clearCode.length() - 2, clearCode.length())));
                                break;
                            default:
                                dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(clearCode, msgData.getDataType()));
                                break;
                        }
                        // As in the event path, a null value becomes -9999. The power-factor
                        // scaling that follows leaves -9999 unchanged.
                        if (msgDataItems.get(index).getValue() == null) {
                            dataCode.setValue(Double.parseDouble("-9999"));
                        } else {
                            dataCode.setValue(msgDataItems.get(index).getValue());
                        }
                        // 功率因数单位转换
                        convertPowerCoefficient(dataCode);
                        // 转换为HPLC通道参数时需要设置CollSource
                        int type = ConvertUtils.checkHPLCType(dataCode.getName());
                        if (type != 0) {
                            db.setCollSource(type);
                        }

                        dataCodes.add(dataCode);
                        index++;
                    }



                    String orgNo = null;
                    boolean isValid = true;
                    Date dataTime = msgData.getDataTime();
                    // == compares the two Date references, so the move to the next day happens
                    // only when both getters return the same object, the data type is 0x5004 and
                    // isFreeze2359 is set.
                    if(ResultRecord.isFreeze2359() && msgData.getDataType() == 0x5004 &&
                            msgData.getDataTime() == msgData.getCollSuccTime()){
                        dataTime = Dl698OOPFunction.getTomorrow(msgData.getDataTime());
                    }
                    if (msgData.isMeterData() == false) {
                        EDataMp eDataMp = shareGlobalObj.getMp(tmnlAddress, (short) 0);
                        if (eDataMp == null) {
                            log.error("通过终端地址:[{}] 获取RdataMp为空", tmnlAddress);
                            // A missing terminal archive adds a placeholder of data type 0 for
                            // this run, then continue moves on to the next run.
                            db = initAchiveNullDb(tmnlAddress, dataTime, null, dataCodes, false, 0, 0);
                            dbDataList.add(db);
                            continue;
                        }
                        Integer ct = eDataMp.getCt();
                        Integer pt = eDataMp.getPt();
                        db.setCT(ct == null ? 1 : ct);
                        db.setPT(pt == null ? 1 : pt);
                        db.setDataId(eDataMp.getId());
                        db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                        orgNo = eDataMp.getOrgNo();
                        isValid = eDataMp.getIsValid();
                    } else {
                        // Front type 8 skips the archive lookup. The record has data id -1, no
                        // orgNo, areaCode or dataType, and uses the message time rather than the
                        // adjusted dataTime.
                        if (shareGlobalObj.getFrontType() == 8) {
                            db.setDataId(-1L);
                            db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
                            db.setTmnlAddr(tmnlAddress);
                            db.setTime(msgData.getDataTime());
                            db.setMark(0);
                            db.setDataCodes(dataCodes);
                            dbDataList.add(db);
                            continue;
                        }
                        EDataMp eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddress, msgData.getMeterAddr());
                        if (eDataMp == null) {
                            log.debug("通过电表地址:[{}] 获取RdataMp为空", msgData.getMeterAddr());
                            // A meter with no archive gives a placeholder run carrying the raw
                            // meter address and the possibly adjusted time.
                            db = initAchiveNullDb(tmnlAddress, dataTime, msgData.getMeterAddr(), dataCodes, false, 0, 0);
                            dbDataList.add(db);
                            continue;
                        }
                        Integer ct = eDataMp.getCt();
                        Integer pt = eDataMp.getPt();
                        db.setCT(ct == null ? 1 : ct);
                        db.setPT(pt == null ? 1 : pt);
                        db.setDataId(eDataMp.getId());
                        db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                        orgNo = eDataMp.getOrgNo();
                        isValid = eDataMp.getIsValid();
                        if (eDataMp.getMeterId() == null) {
                            db.setMeterID(0L);
                        } else {
                            db.setMeterID(eDataMp.getMeterId());
                        }
                        String commAddr = eDataMp.getCommAddr();
                        String meterAddr = CommMethods.StretchStringByLen(commAddr, "0", 12);
                        db.setMetAddr(meterAddr);
                    }

                    // 设置地区编码
                    OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
                    if (oorg != null) {
                        db.setAreaCode(oorg.getAreaCode());
                    }
                    db.setDataType(0);
                    db.setRedisFlag(1);
                    db.setOrgNo(orgNo);
                    db.setIsValid(isValid);
                    db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
                    db.setTmnlAddr(tmnlAddress);
                    db.setTime(dataTime);
                    db.setMark(0);
                    db.setDataCodes(dataCodes);
                    dbDataList.add(db);
                }
            }

            return dbDataList;
        } catch (Exception e) {
            log.error("普通数据", e);
            return null;
        }
    }

    /**
     * 封装空Db
     *
     * @param tmnlAddress
     * @param msgData
     * @return
     */
    public ArrayList<DbData> initNullDb(String tmnlAddress, MsgData msgData) {
        // Builds one record with archive fields but no DataCodes, for messages with no usable
        // values. It returns null when the archive is missing or any step throws.
        try {
            ArrayList<DbData> dbDataList = new ArrayList<>();
            String orgNo = null;
            boolean isValid = true;

            DbData db = new DbData();

            // Terminal data uses measurement point 0 under the terminal. Only the meter branch
            // sets a MeterID, and neither branch sets dataType or a meter address.
            if (msgData.isMeterData() == false) {
                EDataMp eDataMp = shareGlobalObj.getMp(tmnlAddress, (short) 0);
                if (eDataMp == null) {
                    return null;
                }
                Integer ct = eDataMp.getCt();
                Integer pt = eDataMp.getPt();
                db.setCT(ct == null ? 1 : ct);
                db.setPT(pt == null ? 1 : pt);
                db.setDataId(eDataMp.getId());
                db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                orgNo = eDataMp.getOrgNo();
                isValid = eDataMp.getIsValid();
            } else {
                EDataMp eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddress, msgData.getMeterAddr());
                if (eDataMp == null) {
                    return null;
                }
                Integer ct = eDataMp.getCt();
                Integer pt = eDataMp.getPt();
                db.setCT(ct == null ? 1 : ct);
                db.setPT(pt == null ? 1 : pt);
                db.setDataId(eDataMp.getId());
                db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                orgNo = eDataMp.getOrgNo();
                isValid = eDataMp.getIsValid();
                if (eDataMp.getMeterId() == null) {
                    db.setMeterID(0L);
                } else {
                    db.setMeterID(eDataMp.getMeterId());
                }
            }

            // 设置地区编码
            OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
            if (oorg != null) {
                db.setAreaCode(oorg.getAreaCode());
            }
            db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
            db.setTmnlAddr(tmnlAddress);
            db.setTime(msgData.getDataTime());
            db.setIsValid(isValid);
            db.setOrgNo(orgNo);
            db.setMark(0);
            dbDataList.add(db);
            return dbDataList;
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * 封装曲线数据对象
     *
     * @param tmnlAddress
     * @param msgDatas
     * @param isCall
     * @param realInterval
     * @return
     */
    public ArrayList<DbData> initCurveDb(String tmnlAddress, List<MsgData> msgDatas, boolean isCall, short realInterval) {
        // Collects every sample of the batch into a TreeMap keyed by meter address, then by code
        // plus data type, with one value array per key. It then turns each array into a separate
        // data-type-1 record. A message with no items makes the whole batch return null, and so
        // does any exception.
        try {
            boolean hasFile = false;
            ArrayList<DbData> dbDataList = new ArrayList<>();
            ArrayList<DataCode> tmpDataCodes;
            DbData db;
            //  处理数据对应到数据库
            Date headTime = buildZeroTime(msgDatas.get(0).getDataTime());

            Map<String, Map<String, double[]>> dataMap = new TreeMap<String, Map<String, double[]>>();   // 电表地址, OAD, OAD值数组
            for (MsgData msgData : msgDatas) {
                if (msgData.getDataItems() == null || msgData.getDataItems().isEmpty()) {
                    return null;
                }
                if (dataMap.containsKey(msgData.getMeterAddr())) {
                    for (DataItem dataItem : msgData.getDataItems()) {
                        // The key joins the item code and the decimal data type with "-", for
                        // example "20000200-20482" for 0x5002. It is split back apart when the
                        // name is built.
                        String oopCode = dataItem.getCode() + "-" + msgData.getDataType();
                        if (dataMap.get(msgData.getMeterAddr()).containsKey(oopCode)) {
                            addValIntoArray(realInterval, dataMap.get(msgData.getMeterAddr()).get(oopCode),
                                    msgData.getDataTime(), dataItem.getValue(), headTime);
                        } else {
                            // The array covers two days of slots, for example 2*86400/900 = 192.
                            // Each slot starts as -9999, so unreported points stay marked as
                            // missing.
                            double[] values = new double[60 * 60 * 24 * 2 / realInterval];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = -9999d;
                            }
                            addValIntoArray(realInterval, values, msgData.getDataTime(), dataItem.getValue(), headTime);
                            dataMap.get(msgData.getMeterAddr()).put(oopCode, values);
                        }
                    }
                } else {
                    Map<String, double[]> tmpDataMap = new TreeMap<>();
                    for (DataItem dataItem : msgData.getDataItems()) {
                        String oopCode = dataItem.getCode() + "-" + msgData.getDataType();
                        if (tmpDataMap.containsKey(oopCode)) {
                            addValIntoArray(realInterval, tmpDataMap.get(oopCode), msgData.getDataTime(), dataItem.getValue(), headTime);
                        } else {
                            double[] values = new double[60 * 60 * 24 * 2 / realInterval];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = -9999d;
                            }
                            addValIntoArray(realInterval, values, msgData.getDataTime(), dataItem.getValue(), headTime);
                            tmpDataMap.put(oopCode, values);
                        }
                    }
                    dataMap.put(msgData.getMeterAddr(), tmpDataMap);
                }
            }


            // Meters are handled in the TreeMap's sorted address order. hasFile records whether
            // the meter has an archive under this terminal.
            for (Map.Entry<String, Map<String, double[]>> entry : dataMap.entrySet()) {
                EDataMp eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddress, entry.getKey());
                hasFile = true;
                if (eDataMp == null) {
                    log.debug("通过电表地址:[{}]获取EdataMp为空", entry.getKey());
                    hasFile = false;
                }
                String orgNo = null;
                boolean isValid = true;
                for (Map.Entry<String, double[]> dataEntry : entry.getValue().entrySet()) {
                    tmpDataCodes = new ArrayList<>();
                    DataCode dataCode = new DataCode();
                    switch (ShareGlobalObj.getInstance().getWriteDbType()) {
                        case 0:
                            // The naming rules match initRegularDb. The data type parsed back from
                            // the key goes into getClearCode, or is written as four hex digits for
                            // writeDbType 1 and 2.
                            dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(dataEntry.getKey().split("-")[0], Integer.parseInt(dataEntry.getKey().split("-")[1])));
                            break;
                        case 1:
                        case 2:
                            String clearCode = (dataEntry.getKey().split("-")[0]);
                            dataCode.setName(String.format("%s%04X%s", clearCode.subSequence(0, clearCode.length() - 2), Integer.parseInt(dataEntry.getKey().split("-")[1]), clearCode.subSequence(clearCode.length() - 2, clearCode.length())));
                            break;
                        default:
                            dataCode.setName(Dl698ObjectGlobal.getInstance().getClearCode(dataEntry.getKey().split("-")[0], Integer.parseInt(dataEntry.getKey().split("-")[1])));
                            break;
                    }
                    // The DataCode value here is the whole double array, not a single number.
                    dataCode.setValue(dataEntry.getValue());
                    tmpDataCodes.add(dataCode);
                    db = new DbData();
                    // A meter with no archive still gives a curve placeholder for each code. It is
                    // trimmed and scaled like a normal record, and it is dropped if trimming
                    // leaves no codes.
                    if (hasFile == false) {
                        db = initAchiveNullDb(tmnlAddress, msgDatas.get(0).getDataTime(), entry.getKey(), tmpDataCodes, isCall, realInterval, 1);
                        removeHeadAndTail(db);
                        if (db.getDataCodes() == null || db.getDataCodes().isEmpty()) {

                        } else {
                            for (DataCode dCode : db.getDataCodes()) {
                                convertArrayPCoefficient(dCode);
                            }
                            dbDataList.add(db);
                        }
                        continue;
                    }
                    db.setRedisFlag(1);
                    db.setMetAddr(entry.getKey());
                    // valueType is looked up with the first 12 characters of the composite key and
                    // is set only when the lookup returns a non-empty number string.
                    String valueType = Dl698ObjectGlobal.getInstance().getValueType(dataEntry.getKey().substring(0, 12));
                    if (valueType != null && !valueType.equals("")) {
                        db.setValueType(Integer.parseInt(valueType));
                    }
                    db.setDataType(1);
                    Integer ct = eDataMp.getCt();
                    Integer pt = eDataMp.getPt();
                    db.setCT(ct == null ? 1 : ct);
                    db.setPT(pt == null ? 1 : pt);
                    db.setDataId(eDataMp.getId());
                    db.setPn(eDataMp.getMpId().getMpSn().shortValue());
                    if (eDataMp.getMeterId() == null) {
                        db.setMeterID(0L);
                    } else {
                        db.setMeterID(eDataMp.getMeterId());
                    }
                    orgNo = eDataMp.getOrgNo();
                    isValid = eDataMp.getIsValid();
                    // 设置地区编码
                    OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
                    if (oorg != null) {
                        db.setAreaCode(oorg.getAreaCode());
                    }

                    db.setOrgNo(orgNo);
                    db.setIsValid(isValid);
                    db.setTmnlAssetNo(shareGlobalObj.getTerminalPara(tmnlAddress).getTmnlAssetNo());
                    db.setTmnlAddr(tmnlAddress);
                    // The start time is midnight, with the interval set alongside it.
                    // removeHeadAndTail then moves the start forward to the first real slot.
                    db.setTime(buildZeroTime(msgDatas.get(0).getDataTime()));
                    db.setInterval(realInterval);
                    db.setMark(0);
                    db.setDataCodes(tmpDataCodes);

                    // Each record holds a single DataCode, so trimming moves its time only once.
                    // Scaling runs after trimming, and only on arrays that were kept.
                    removeHeadAndTail(db);
                    if (db.getDataCodes() == null || db.getDataCodes().isEmpty()) {

                    } else {

                        for (DataCode dCode : db.getDataCodes()) {
                            convertArrayPCoefficient(dCode);
                        }
                        dbDataList.add(db);
                    }
                }
            }

            return dbDataList;
        } catch (Exception e) {
            log.error("曲线数据", e);
            return null;
        }
    }

    /**
     * 封装空文件db
     *
     * @param tmnlAddr
     * @param dataTime
     * @param metAddr
     * @param dataCodes
     * @param isCall
     * @param interval
     * @param dataType
     * @return
     */
    public DbData initAchiveNullDb(String tmnlAddr, Date dataTime, String metAddr, ArrayList<DataCode> dataCodes,
                                   boolean isCall, int interval, int dataType) {
        // Placeholder used when no archive is found: data id -1 and isValid false. The terminal
        // asset number is set only when terminal parameters exist. Any exception returns null.
        try {
            DbData db;
            db = new DbData();
            db.setRedisFlag(1);
            db.setDataId(-1L);
            db.setMark(0);
            db.setMetAddr(metAddr);
            TerminalObject tmpTermObj = shareGlobalObj.getTerminalPara(tmnlAddr);
            db.setTmnlAddr(tmnlAddr);
            if (tmpTermObj != null) {
                db.setTmnlAssetNo(tmpTermObj.getTmnlAssetNo());
            }
            db.setIsValid(false);
            db.setMark(0);
            db.setDataType(dataType);
            // Curve placeholders (type 1) are cut back to midnight. Event types 2 and 5 get
            // dataGroup from isCall, and other types keep the given time. Every type gets the
            // interval.
            if (dataType == 1) {
                db.setTime(buildZeroTime(dataTime));
                db.setInterval(interval);
            } else {
                if (dataType == 2 || dataType == 5) {
                    if (isCall == true) {
                        db.setDataGroup(1);
                    } else {
                        db.setDataGroup(0);
                    }
                }
                db.setTime(dataTime);
                db.setInterval(interval);
            }
            db.setDataCodes(dataCodes);
            return db;
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * 数组中插入值
     *
     * @param interval
     * @param array
     * @param dataTime
     * @param value
     * @param headTime
     */
    private void addValIntoArray(int interval, double[] array, Date dataTime, Object value, Date headTime) {
        // Writes one sample into a two-day slot array. The index is the seconds since midnight of
        // the sample's own date divided by the interval, plus half the array length for each whole
        // day between that midnight and headTime.
        try {
            // If the length does not match the interval, nothing is written, so a value is never
            // placed on the wrong scale.
            if (60 * 60 * 24 * 2 / interval != array.length) {
                log.error("面向对象曲线数据格式整理,间隔值与数组长度对应不一致,间隔值:[{}], 数组长度:[{}]", interval, array.length);
                return;
            }
            LocalDateTime date = LocalDateTime.of(DateTimeUtil.Date2LocalDate(dataTime), LocalTime.MIDNIGHT);
            LocalDateTime headDate = DateTimeUtil.Date2LocalDateTime(headTime);
            int diffDay = (int) (Duration.between(date, headDate).abs().toDays());
            long diffT = Duration.between(DateTimeUtil.Date2LocalDateTime(dataTime), date).abs().getSeconds();
            // Example: interval 900 and length 192, with a sample at 00:30 on the day after
            // headTime, gives 1800/900 + 1*96 = 98. An index outside the array throws, is logged,
            // and the sample is dropped.
            int point = (int) (diffT / interval) + diffDay * array.length / 2;
            if (value == null) {
                array[point] = Double.parseDouble("-9999");
            } else {
                try {
                    // A value that cannot be parsed as a double leaves the slot unchanged, so it
                    // stays -9999 unless it was already set.
                    array[point] = Double.parseDouble(value.toString());
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * 获取零点时间
     *
     * @param dataTime
     * @return
     */
    private Date buildZeroTime(Date dataTime) {
        // Returns midnight of the same calendar date, so for example 14:35 becomes 00:00 on that
        // day.
        LocalDate date = DateTimeUtil.Date2LocalDate(dataTime);
        return DateTimeUtil.LocalDate2Date(date);
    }

    /**
     * 去头去尾
     *
     * @param db
     */
    private void removeHeadAndTail(DbData db) {
        // Cuts leading and trailing missing slots from each DataCode array and moves the record
        // time to the first kept slot. Gaps in the middle stay as -9999.
        try {
            // A record with no positive interval is treated as 900 s.
            int interval = 900;
            if (db.getInterval() > 0) {
                interval = db.getInterval();
            }
            int head, tail;
            double[] datas, newDatas;
            for (DataCode dataCode : db.getDataCodes()) {
                datas = (double[]) dataCode.getValue();
            //头
                head = getHeadIndex(datas);
                // An array that is entirely sentinel values is removed from the record. The method
                // then returns at once, so no later DataCode is trimmed and iteration does not go
                // on over the changed list.
                if (head < 0) {
                    log.debug("整理终端[{}]电表[{}]的曲线数据,数据点全为-9999,忽略此数据", db.getTmnlAddr(), db.getMetAddr());
                    db.getDataCodes().remove(dataCode);
                    return;
                }
            //尾
                tail = getTailIndex(datas);
            //获取头数据的时间
                Date headTime = getHeadTime(db.getTime(), head, interval);
                // If the time cannot be computed, the method returns and leaves this DataCode and
                // the record time as they were.
                if (headTime == null) {

                    return;
                }
                newDatas = null;
                if (head == tail) {
                //一个点
                    newDatas = new double[]{(double) (datas[head])};
                    dataCode.setValue(newDatas);
                    db.setTime(headTime);
                    continue;
                }
                // Example: head 4 and tail 10 keep seven values, and the time becomes midnight
                // plus 4*900 s.
                int len = tail - head + 1;
                newDatas = new double[len];
                for (int i = 0; i < len; i++) {
                    newDatas[i] = datas[head + i];
                }

                dataCode.setValue(newDatas);
                db.setTime(headTime);

            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    /**
     * 获取头部的下标
     *
     * @param datas
     * @return
     */
    private int getHeadIndex(double[] datas) {
        // Returns the first index whose value is neither -9999 nor 9999, so both count as missing.
        // An all-sentinel or empty array gives -1.
        try {
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] == (double) (-9999) || datas[i] == 9999d) {
                    //数据为-9999、9999就继续
                } else {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
            log.error("", e);
        }
        return -1;
    }

    /**
     * 获取尾部的下标
     *
     * @param datas
     * @return
     */
    private int getTailIndex(double[] datas) {
        // Mirrors getHeadIndex from the end. It only returns -1 when getHeadIndex does too, so
        // when a head exists, tail is never less than head.
        try {
            for (int i = datas.length - 1; i >= 0; i--) {
                if (datas[i] == (double) (-9999) || datas[i] == 9999d) {
                    //数据为-9999、9999就继续
                } else {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
            log.error("", e);
        }
        return -1;
    }

    /**
     * 获取头部的时间
     *
     * @param dbDate
     * @param head
     * @param interval
     * @return
     */
    private Date getHeadTime(Date dbDate, int head, int interval) {
        // Adds head*interval seconds to the record time, for example head 4 at 900 s adds 3600 s.
        // Returns null on failure.
        try {
            LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(dbDate);
            dateTime = dateTime.plusSeconds(head * interval);
            return DateTimeUtil.LocalDateTime2Date(dateTime);
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * 功率因数转换
     *
     * @param d
     */
    public void convertPowerCoefficient(DataCode d) {
        // The sentinel checks use equals, so only an Integer or Double equal to -9999 is skipped.
        // Any other type holding -9999 would be scaled.
        Integer intValue = -9999;
        Double dValue = -9999d;
        String code = d.getName();

        if (code != null && (code.startsWith("2004") || code.startsWith("2005") || code.startsWith("2006") || code.startsWith("2007") || code.startsWith("2008") || code.startsWith("2009") || code.startsWith("1E1110") || code.startsWith("1E1111") || code.startsWith("1E1112") || code.startsWith("1E1113") || code.startsWith("123114") || code.startsWith("15211F") || code.startsWith("15212F") || code.startsWith("15213F") || code.startsWith("15214F") || code.startsWith("1E1120") || code.startsWith("1E1121") || code.startsWith("1E1122") || code.startsWith("1E1123") || code.startsWith("15215F") || code.startsWith("15216F") || code.startsWith("15217F") || code.startsWith("15218F") || code.startsWith("1E1171") || code.startsWith("1E1172") || code.startsWith("1E1173") || code.startsWith("1E1170"))) {
            if (d.getValue() != null && !d.getValue().equals(intValue) && !d.getValue().equals(dValue)) {
                // Example: 987 becomes 0.987, then limitDigits is applied with 4. The prefixes are
                // checked against the name as it is at the time of the call.
                double newVal = Dl698OOPFunction.multiplyDouble(Double.parseDouble(d.getValue().toString()), 0.001d);
                d.setValue(Dl698OOPFunction.limitDigits(newVal, 4));
            }
        }
    }

    /**
     * 曲线功率因数转化
     *
     * @param d
     */
    public void convertArrayPCoefficient(DataCode d) {
        // Array form of the power-factor scaling, for curve values. Slots holding -9999 or 9999
        // are left untouched, and the array is changed in place.
        String code = d.getName();

        if (code != null && (code.startsWith("2004") || code.startsWith("2005") || code.startsWith("2006") || code.startsWith("2007") || code.startsWith("2008") || code.startsWith("2009") || code.startsWith("1E1110") || code.startsWith("1E1111") || code.startsWith("1E1112") || code.startsWith("1E1113") || code.startsWith("123114") || code.startsWith("15211F") || code.startsWith("15212F") || code.startsWith("15213F") || code.startsWith("15214F") || code.startsWith("1E1120") || code.startsWith("1E1121") || code.startsWith("1E1122") || code.startsWith("1E1123") || code.startsWith("15215F") || code.startsWith("15216F") || code.startsWith("15217F") || code.startsWith("15218F") || code.startsWith("1E1171") || code.startsWith("1E1172") || code.startsWith("1E1173") || code.startsWith("1E1170"))) {
            if (d.getValue() != null) {
                double[] array = (double[]) d.getValue();
                for (int i = 0; i < array.length; i++) {
                    if (array[i] != -9999e0d && array[i] != 9999e0d) {
                        double newVal = Dl698OOPFunction.multiplyDouble(array[i], 0.001d);
                        array[i] = Dl698OOPFunction.limitDigits(newVal, 4);
                    }
                }
                d.setValue(array);
            }
        }
    }


}
