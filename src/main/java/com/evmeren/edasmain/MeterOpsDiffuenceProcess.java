/*
 * Walks each meter of one terminal through a fixed series of blocking reads: factory code,
 * voltage, A6 and meter number. A read is skipped when the model already holds its value. Each
 * reading and the step reached are written to the table named by table_name. Every read builds a
 * temporary task with makeTmpTask, and getSendResult registers a response queue in ShareGlobalObj
 * and waits up to 120 seconds for the answer. A meter ending with factory "0084", voltage at most
 * 170, and non-empty A6 and meter number is handed to a SetParamProcess on the shared pool; any
 * other meter that reaches that check gets its end time stamped.
 */
package com.evmeren.edasmain;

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
import com.evmeren.global.FixedThreadPool;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable for a single terminal; its meters are processed one after another on the thread that
 * runs it.
 */
class MeterOpsDiffuenceProcess implements java.lang.Runnable {
    private final static Logger log = LoggerFactory.getLogger(MeterOpsDiffuenceProcess.class);
    private String tmnlId;
    /**
     * Models are changed in place as values are read, so the final check sees both stored and
     * freshly read fields.
     */
    private List<MeterOpsModel> tasks;
    /**
     * Read once from MeterOpsThread when this class is initialised and concatenated into every
     * UPDATE statement below.
     */
    public static String table_name = MeterOpsThread.table_name;

    public MeterOpsDiffuenceProcess(String tmnlId, List<MeterOpsModel> list) {
        this.tmnlId = tmnlId;
        this.tasks = list;
    }

    @Override
    public void run() {
        try{
            // The inner catch at the end of the body confines an exception to the current meter,
            // so the loop moves on to the next one.
            for(int i=0; i<tasks.size(); i++){
                MeterOpsModel model = tasks.get(i);
                try{
                // One map serves all four reads of this meter, so entries from earlier reads stay
                // visible to later steps.
                Map<String, String> resultInfo = new HashMap<>();
                boolean result = false;
                log.debug("开始查询厂家任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                // The step is recorded as "1" before the result is checked, so a failed read still
                // advances STEP in the table.
                if(model.getMeterFactory().isEmpty()){
                    result = callFactoryCode(model, resultInfo);
                    String factory = "";
                    updateMeterStep(model, "1");
                    if(!result){
                        log.debug("下发失败查询厂家任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                        continue;
                    }

                    factory = StringUtil.removeNull(resultInfo.get("03008004001")).trim();
                    log.debug("厂家为:[{}],终端:[{}];电表:[{}]", factory, tmnlId, model.getCommAddr());
                    // update factory info.
                    updateMeterFactory(model, factory);
                    // Any factory other than "0084" is stored, but the meter stops here with no
                    // end time written.
                    if(!factory.equals("0084")){
                        continue;
                    }
                    model.setMeterFactory(factory);
                }

                // Runs only when the voltage is not yet known, which includes a factory just read
                // as "0084".
                if(model.getMeterVolt().isEmpty()){
                    log.debug("开始查询电压任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                    result = callMeterVolt(model, resultInfo);
                    updateMeterStep(model, "2");
                    String volt = "";
                    if(!result){
                        log.debug("下发失败电压任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                        continue;
                    }
                    volt = StringUtil.removeNull(resultInfo.get("00010102001"));
                    log.debug("电压为:[{}],终端:[{}];电表:[{}]", volt, tmnlId, model.getCommAddr());
                    updateMeterVolt(model, volt);
                    try{
                        // An empty voltage ends this meter without an end time, leaving the step
                        // at "2".
                        if(volt.isEmpty())
                            continue;
                        // For example "220.5" is above 170, so STEP becomes "100", the end time is
                        // written and no further reads follow; exactly "170" carries on.
                        if(Double.parseDouble(volt)>170.0D){
                            updateMeterStep(model, "100");
                            updateEndTime(model);
                            continue;
                        }
                        // Only a voltage of 170 or below is kept on the model, which the parse in
                        // the final check relies on.
                        model.setMeterVolt(volt);
                    }catch (Exception e){
                        // 电压格式异常时忽略
                        continue;
                    }
                }

                if(model.getA6().isEmpty()){
                    log.debug("开始查询A6任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                    result = callA6(model, resultInfo);
                    updateMeterStep(model, "3");
                    if(!result){
                        log.debug("下发失败查询A6任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                        continue;
                    }
                    String answer = StringUtil.removeNull(resultInfo.get("A6A6A6A6001"));
                    // An empty A6 answer stops this meter without storing anything, so the next
                    // run asks again.
                    if(answer.isEmpty())
                        continue;
                    updateMeterA6(model, answer);
                    model.setA6(answer);
                }

                if(model.getMeterNo().isEmpty()){
                    log.debug("开始查询表号任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                    result = callMeterNo(model, resultInfo);
                    updateMeterStep(model, "4");
                    if(!result){
                        log.debug("下发失败查询表号任务,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                        continue;
                    }
                    String meterNo = StringUtil.removeNull(resultInfo.get("02040004001"));
                    if(meterNo.isEmpty())
                        continue;
                    log.debug("表号为[{}],终端:[{}];电表:[{}]", meterNo, tmnlId, model.getCommAddr());
                    // Set on the model before the final check, where makeTmpTask passes it to the
                    // device as the backup string.
                    model.setMeterNo(meterNo);
                    updateMeterNo(model, meterNo);
                }

                // When every field was already stored, all four reads are skipped and this check
                // uses the stored values directly.
                if(model.getMeterFactory().equals("0084") &&
                        Double.parseDouble(model.getMeterVolt())<=170.0D &&
                        !model.getA6().isEmpty() &&
                        !model.getMeterNo().isEmpty()){
                    log.debug("需要修正开始流程,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr());
                    // Uses command type 0 and an empty note, unlike the type 17 read tasks.
                    SetParamProcess process = new SetParamProcess(makeTmpTask(model, 0, ""));
                    // Incremented once for each launched process, while the finally block below
                    // decrements once per run of this terminal.
                    MeterOpsThread.count.incrementAndGet();
                    FixedThreadPool.startWithoutResult(process);
                }else{
                    updateEndTime(model);
                }
                }catch (java.lang.Exception e) {
                    log.error("处理电表异常,终端:[{}];电表:[{}]", tmnlId, model.getCommAddr(), e);
                }
            }
        }catch (java.lang.Exception e) {
            log.error("处理终端异常,终端:[{}]", tmnlId, e);
        } finally {
            // Runs once however the loop ends, balancing the count for this terminal's run.
            MeterOpsThread.count.decrementAndGet();
        }
    }

    /* * 厂家编码 * @param model * @param resultInfo * @return */
    private boolean callFactoryCode(MeterOpsModel model, Map<String, String> resultInfo) {
        // All four read helpers use command type 17 and name the wanted data item in the note,
        // terminated by ";"; answers come back under that code plus "001".
        TermTaskInfo taskInfo = makeTmpTask(model, 17, "03008004;");
        return getSendResult(taskInfo, resultInfo);
    }

    /* * 读电压 * @param model * @param resultInfo * @return */
    private boolean callMeterVolt(MeterOpsModel model, Map<String, String> resultInfo) {
        TermTaskInfo taskInfo = makeTmpTask(model, 17, "00010102;");
        return getSendResult(taskInfo, resultInfo);
    }

    /* * 读A6 * @param model * @param resultInfo * @return */
    private boolean callA6(MeterOpsModel model, Map<String, String> resultInfo) {
        TermTaskInfo taskInfo = makeTmpTask(model, 17, "A6A6A6A6;");
        return getSendResult(taskInfo, resultInfo);
    }

    /* * 读表号 * @param model * @param resultInfo * @return */
    private boolean callMeterNo(MeterOpsModel model, Map<String, String> resultInfo) {
        TermTaskInfo taskInfo = makeTmpTask(model, 17, "02040004;");
        return getSendResult(taskInfo, resultInfo);
    }

    // 构建基本任务
    private TermTaskInfo makeTmpTask(MeterOpsModel model, int cmdType,String note){
        // The port, baud rate, meter address, meter number and version all come from the model;
        // only the task key comes from global state.
        String protocolCode = model.getProtocolCode();
        String baudrate = model.getBaudrate();
        int port = model.getPort();
        String meterAddr = model.getCommAddr();
        String meterNo = model.getMeterNo();
        int version = model.getVersion();

        // 波特率转换为编码
        if (StringUtil.isEmptyString(baudrate)) {
            baudrate = "3";
        } else if (baudrate.equals("300")) {
            baudrate = "0";
        } else if (baudrate.equals("600")) {
            baudrate = "1";
        } else if (baudrate.equals("1200")) {
            baudrate = "2";
        } else if (baudrate.equals("2400")) {
            baudrate = "3";
        } else if (baudrate.equals("4800")) {
            baudrate = "4";
        } else if (baudrate.equals("7200")) {
            baudrate = "5";
        } else if (baudrate.equals("9600")) {
            baudrate = "6";
        } else if (baudrate.equals("19200")) {
            baudrate = "7";
        }

        List<ParamItem> paramItems = new ArrayList<>();

        ParamItem paramItem = new ParamItem();
        paramItem.setFn((short)1);
        paramItem.setPoint((short)0);
        ArrayList<Item> lItems = new ArrayList();

        // Item codes are the protocol code followed by a fixed suffix, e.g. protocol "24" gives
        // "241001001".
        Item item1 = new Item(protocolCode + "1001001");
        // For protocol "24", port 2 maps to "F201010200FF,1", port 3 to "F201010200FF,2" and any
        // other port to "F209010200FF,1"; other protocols send the port number as text.
        if (protocolCode.equals("24")) {
            switch (port) {
                case 2:
                    item1.setValue("F201010200FF,1");
                    break;
                case 3:
                    item1.setValue("F201010200FF,2");
                    break;
                default:
                    item1.setValue("F209010200FF,1");
                    break;
            }
        } else {
            item1.setValue(String.valueOf(port));
        }
        lItems.add(item1);

        Item item2 = new Item(protocolCode + "1001002");
        if (protocolCode.equals("24")) {
            item2.setValue(baudrate);
        } else {
            // The baud code is shifted left 5 bits and ORed with 11, e.g. "3" gives 96 | 11 = 107.
            // A rate left unmapped, such as "115200", does not fit a byte and throws
            // NumberFormatException.
            String myValue = String.valueOf(((Byte.parseByte(baudrate)) << 5) | 11);
            item2.setValue(myValue);
        }
        lItems.add(item2);

        Item item3 = new Item(protocolCode + "1001003");
        item3.setValue("188");
        lItems.add(item3);

        Item item4 = new Item(protocolCode + "1001004");
        item4.setValue("188");
        lItems.add(item4);

        // Only protocols "5" and "6" carry these two extra items.
        if (protocolCode.equals("5") || protocolCode.equals("6")) {
            Item item5 = new Item(protocolCode + "1001005");
            item5.setValue("1");
            lItems.add(item5);

            Item item6 = new Item(protocolCode + "1001006");
            item6.setValue("日");
            lItems.add(item6);

        }

        paramItem.setItems(lItems);
        paramItems.add(paramItem);

        List<MeterInfo> meterInfos = new ArrayList<>();
        MeterInfo meterInfo = new MeterInfo();
        meterInfo.setCmdType(cmdType);
        meterInfo.setMeterAddr(meterAddr);
        meterInfo.setBakString(meterNo);
        meterInfo.setNote(note);
        meterInfo.setVersion(version);
        meterInfos.add(meterInfo);

        TermTaskInfo taskInfo = new TermTaskInfo();
        // Protocol "24" uses function code 4103; every other protocol uses 16.
        if(protocolCode.equals("24")) {
            taskInfo.setFuncCode((short) 4103);
        } else {
            taskInfo.setFuncCode((short) 16);
        }
        taskInfo.setMeterInfos(meterInfos);
        List<Object> objList = new ArrayList<>();

        // A "1" is prefixed to the decimal task id, e.g. id 42 gives key 142.
        long key = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
        taskInfo.setKey(key);

        for (int i = 0; i < paramItems.size(); i++) {
            objList.add(paramItems.get(i));
        }
        taskInfo.setObjList(objList);
        taskInfo.setTmnlAssetNo(tmnlId);
        return taskInfo;
    }

    /** * 构建临时任务 阻塞 * @param task * @param resultInfo * @return */
    private boolean getSendResult(TermTaskInfo task,Map<String, String> resultInfo){
        // ImageTask fills both empty objects from the task, so the task id read below is only
        // valid after this call.
        TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
        TaskInfo taskInfo = new TaskInfo();
        TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);
        // The task type is set after imaging, overriding whatever value ImageTask placed there.
        termTaskInfo.setTaskType((short) 7);

        // The queue is registered before the task is appended for sending, so it already exists
        // when a reply is delivered.
        ShareGlobalObj.getInstance().getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<Response>()); // 任务编号
        // A null error message means the task was accepted; on any error the queue is removed and
        // false is returned.
        if (chRet.getErrMsg() == null) {
            // 等待返回结果
            ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
            ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);

            try {
                // Blocks this worker for up to 120 seconds; a null result means no reply arrived
                // in that time.
                Response response = ShareGlobalObj.getInstance().getResponseMap().get(termTaskInfo.getTaskId()).poll(120L, TimeUnit.SECONDS);
                if (response != null) {
                    List<ResponseItem> responseItems = response.getResponseItems();
                    // Plain response items are merged first, then DbData codes; when a code
                    // appears in both, the DbData value replaces the earlier one.
                    for (int i = 0; i < responseItems.size(); i++) {
                        resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
                    }

                    List<DbData> dbDataItems = response.getDbDatas();
                    if (dbDataItems != null) {

                        for (int i = 0; i < dbDataItems.size(); i++) {
                            ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
                            for (int j = 0; j < dataCodes.size(); j++) {
                                resultInfo.put(dataCodes.get(j).getName(), String.valueOf(dataCodes.get(j).getValue()));
                            }
                        }
                    }

                    ShareGlobalObj.getInstance().getResponseMap().remove(Long.valueOf(termTaskInfo.getTaskId()));
                    return true;
                } else {
                    ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        } else {
            ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
            return false;
        }
    }

    /**
     * Every row matching the terminal asset number and communication address is updated; the
     * model's asset number is used here, not the tmnlId field.
     */
    private void updateMeterFactory(MeterOpsModel model, String factory){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        sf.append("   SET I.METER_FACTORY = ?\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), factory, model.getTmnlAssetNo(), model.getCommAddr());
    }

    private void updateMeterVolt(MeterOpsModel model, String volt){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        sf.append("   SET I.METER_VOLT = ?\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), volt, model.getTmnlAssetNo(), model.getCommAddr());
    }

    private void updateMeterA6(MeterOpsModel model, String a6){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        sf.append("   SET I.A6 = ?\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), a6, model.getTmnlAssetNo(), model.getCommAddr());
    }

    private void updateMeterNo(MeterOpsModel model, String meterNo){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        sf.append("   SET I.METER_NO = ?\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), meterNo, model.getTmnlAssetNo(), model.getCommAddr());
    }

    /**
     * Values written here are "1" to "4" for the read reached and "100" for a voltage above 170.
     */
    private void updateMeterStep(MeterOpsModel model, String step){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        sf.append("   SET I.STEP = ?\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), step, model.getTmnlAssetNo(), model.getCommAddr());
    }

    private void updateEndTime(MeterOpsModel model){
        StringBuffer sf = new StringBuffer();
        sf.append("UPDATE "+table_name+" I\t\n");
        // SYSDATE takes the database server's clock, not the clock of this JVM.
        sf.append("   SET I.TIME = SYSDATE\t\n");
        sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
        sf.append("   AND I.COMM_ADDR = ?\t\n");
        ShareGlobalObj.jdbcTemplate.update(sf.toString(), model.getTmnlAssetNo(), model.getCommAddr());
    }
}
