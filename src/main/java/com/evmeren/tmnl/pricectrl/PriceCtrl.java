/*
 * Builds and parses the frames of a batch price download that a terminal relays to its meters
 * under the object-oriented 698 protocol. Per-meter state lives in the terminal's current meter
 * down list, as MeterInfoBatch entries keyed by the 12-character meter address. getMeterESAM
 * creates those entries, and getMeterConnect and downMeterPrice fill each entry's meter report.
 * Each of the three then calls getScheme, which wraps all reports into one ActionRequest frame for
 * the terminal. sendResult reads the relayed replies, advances each entry's step and error flag,
 * and turns outcomes into results through returnMeterTask. Entries must exist before the later
 * builders or sendResult look them up.
 */
package com.evmeren.tmnl.pricectrl;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocol.Dl698OOP.Dl698OOPConvert;
import com.evmeren.protocol.Dl698OOP.Dl698OOPFunction;
import com.evmeren.protocol.Dl698OOP.Dl698OOPSendPacket;
import com.evmeren.protocol.Dl698OOP.Dl698OOPTransParent;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionRequest;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.ActionResponse;
import com.evmeren.protocol.dl698oop.apdu.ActionResponseNormal;
import com.evmeren.protocol.dl698oop.apdu.ConnectRequest;
import com.evmeren.protocol.dl698oop.apdu.ConnectResponse;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormalList;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandRequest;
import com.evmeren.protocol.dl698oop.apdu.ResultRecord;
import com.evmeren.protocol.dl698oop.apdu.SecurityRequest;
import com.evmeren.protocol.dl698oop.apdu.SecurityResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponseItem;
import com.evmeren.protocol.dl698oop.apdu.SetResponseNormal;
import com.evmeren.protocol.dl698oop.apdu.SetResponseNormalList;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_OctetString_NoLength;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.enumtype.E_DAR;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectMechanismInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectResponseInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.protocol.dl698oop.reportcomponent.SymmetrySecurity;
import com.evmeren.protocol.dl698oop.result.DataItem;
import com.evmeren.protocol.dl698oop.result.MsgData;
import com.evmeren.protocol.main.ConvertCodeValueToData;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriceCtrl {

    private static final Logger log = LoggerFactory.getLogger(PriceCtrl.class);
    /**
     * Used for session negotiation and verification in sendResult and for encrypting the plain
     * APDU in downMeterPrice. After its calls return 0, the code reads the values it needs, such
     * as cipher text, SID, MAC and decrypted data, from the meter entry's MeterData.
     */
    private MeterEncryptor meterEncryptor = new MeterEncryptor();

    /**
     * Supplies the failure list for a missing terminal, plus the inner SetRequest and
     * ActionRequest objects that downMeterPrice builds for object-oriented meters.
     */
    private Dl698OOPTransParent dl698oopTransParent = new Dl698OOPTransParent();

    /**
     * Used only to build the failure response that the three builders return when the task has no
     * meter list.
     */
    private Dl698OOPSendPacket dl698oopSendPacket = new Dl698OOPSendPacket();

    /**
     * 根据任务ID获取任务信息, 获取异常时返回默认的空任务信息
     */
    private TaskInfo geTaskInfo(long taskId, short taskType) {
        // Lookup exceptions are logged and handled like a missing entry, so this method returns a
        // TaskInfo even when the shared store fails.
        TaskInfo taskInfo = null;
        try {
            taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
            if (taskInfo != null) {
                log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());
            }
        } catch (Exception e) {
            log.error("", e);
        }
        // The fallback TaskInfo sets only pnFuncs. It maps point 0 to a map whose function 0 has a
        // null item list, so callers that walk pnFuncs find one entry but no items in it.
        if (taskInfo == null) {
            Map<Short, List<Item>> pointMap1 = new HashMap<>();
            short fn = 0;
            pointMap1.put(new Short(fn), null);
            Map<Short, Map<Short, List<Item>>> pointMap2 = new HashMap<>();
            short pn = 0;
            pointMap2.put(new Short(pn), pointMap1);
            taskInfo = new TaskInfo();
            taskInfo.setPnFuncs(pointMap2);
        }
        return taskInfo;
    }

    /**
     * Turns the task's point-to-function-to-items map into one ActionRequest addressed to the
     * terminal. For each function entry, the first item's code becomes the OMD and the remaining
     * items become its parameter Data. Because omd and data are overwritten on each pass, the
     * frame carries the function entry visited last. While walking the items, the method also
     * writes the terminal task id and the stored meter reports into the items and batch entries.
     */
    public TaskResultObject getScheme(Map<Short, Map<Short, List<Item>>> pointMap, TaskQueueObject taskObj) {
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        // The sequence number taken here goes into both the PIID of the request and the result's
        // FramePSEQ.
        short seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
        OMD omd = null;
        Data data = null;
        // Both loops assume every function entry has a non-empty item list, because item 0 is read
        // unconditionally for the OMD code.
        for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
            for (Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
                List<Item> itemList = fnEntry.getValue();
                omd = new OMD(itemList.get(0).getCode());
                List<Item> dataItems = new ArrayList<>();
                String meterAddr = "";
                for (int i = 0; i < itemList.size(); i++) {
                    // An item with this code carries a meter address. It also selects the entry
                    // whose report later items receive, so it must come before the report item of
                    // the same meter. The entry's task id is set here because returnMeterTask
                    // later copies it into the Response. An entry already flagged as in error is
                    // only logged, and its report is still sent.
                    if (itemList.get(i).getCode().equals("6018027F0003")) {
                        meterAddr = itemList.get(i).getValue();
                        ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getCurrentMeterDownList().get(meterAddr).setTaskId(taskObj.getTermTask().getTaskId());
                        if (ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getCurrentMeterDownList().get(meterAddr).isError()) {
                            log.debug("表[{}]存在错误", meterAddr);
                        }
                    }
                    // The report item's value is replaced with whatever hex report the entry holds
                    // at this point: empty for a fresh 645 entry, or the frame stored by
                    // getMeterESAM, getMeterConnect, downMeterPrice or sendResult.
                    if (itemList.get(i).getCode().equals("6018027F000D")) {
                        itemList.get(i).setValue(ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getCurrentMeterDownList().get(meterAddr).getMeterReport());
                    }
                    dataItems.add(itemList.get(i));
                }
                // Item 0 supplied the OMD code, so it is dropped before parsing. parseItem is
                // keyed by the OMD's clear code, and only the first Data it returns is used.
                dataItems.remove(0);
                data = new ConvertCodeValueToData().parseItem(omd.getClearCode(), dataItems).get(0);
            }
        }
        // The PIID pairs priority 0 with the sequence number. The control field marks a downlink,
        // client-initiated user-data frame.
        PIID piid = new PIID(0, seqNum);
        ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
        ActionRequest actionRequest = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);

        ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
        // The AF uses the terminal's real address from the shared store rather than the task's
        // address string, together with the master number.
        String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
        AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo()); // 从终端地址数据区获取正确的地址
        APDU apdu = new APDU(ActionRequest.getApduTag(), actionRequest);
        Dl698Object exResult = new Dl698Object(controlField, af, apdu);
        log.debug(exResult.toString());
        // The frame is built once here. The same bytes and the Dl698Object are kept in the result,
        // so the caller can send the bytes and still inspect the object.
        byte[] sendBuff = exResult.build();
        // Result type 1 carries a frame to send: its bytes, their length, the sequence number and
        // the protocol of the queued task. returnMeterTask's type 2 results carry no bytes.
        TaskResultObject resultObj = new TaskResultObject();
        resultObj.setFramePSEQ(seqNum);
        resultObj.setResultType(1);
        resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
        resultObj.setRetMsgLen(sendBuff.length);
        resultObj.setRetMsgBuf(sendBuff);
        resultObj.setOopObj(exResult);
        return resultObj;
    }

    /**
     * Creates a new batch entry for every 645-family or object-oriented meter of the task,
     * replacing any older entry with the same address. It returns a one-element list holding
     * getScheme's frame. Meters of any other version get no entry, so later lookups for them would
     * find nothing.
     */
    public ArrayList<TaskResultObject> getMeterESAM(TaskQueueObject taskObj) {
        /**
         * 面向对象透明方案, 为各电表组装读取ESAM信息的报文
         * 电表地址经 CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 12) 补齐后使用
         * 输入: TaskQueueObject
         */
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        ArrayList<TaskResultObject> retObjList = new ArrayList<>();
        TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        // A missing terminal yields the failure list from the transparent-parent helper, whereas
        // getMeterConnect and downMeterPrice return null in this case.
        if (tmpTermObj == null) {
            return dl698oopTransParent.assFailTaskResultObject(taskObj, null, null, "终端对象为空", true, true);
        }
        TaskInfo taskInfo = geTaskInfo(taskObj.getTermTask().getTaskId(), taskObj.getTermTask().getTaskType());
        List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
        if (meterInfos == null || meterInfos.size() == 0) {
            return dl698oopSendPacket.returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象终端TaskInof中MeterInfo为空");
        }
        for (int i = 0; i < meterInfos.size(); i++) {
            String addr = meterInfos.get(i).getMeterAddr();
            addr = (addr == null) ? "" : addr;
            String meterAddr = null;
            String meterReport = "";
            // The padded address is both the map key and the value written back into the
            // MeterInfo. sendResult and returnMeterTask use meterInfo.getMeterAddr(), so they hit
            // the same entry. A null address is first turned into an empty string, so padding
            // always receives a string.
            meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);
            meterInfos.get(i).setMeterAddr(meterAddr);
            // This version test is repeated in every builder and in sendResult. A version that is
            // neither object-oriented nor 698 counts as 645 only if is645Meter accepts it or it
            // equals 64507, 64513 or 0. For example, version 698 takes the else branch, version
            // 64513 takes the 645 branch, and an unknown non-645 version is skipped.
            if (!ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(meterInfos.get(i).getVersion())) && meterInfos.get(i).getVersion() != 698) {
                if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfos.get(i).getVersion())) || meterInfos.get(i).getVersion() == 64507
                        || meterInfos.get(i).getVersion() == 64513
                        || meterInfos.get(i).getVersion() == 0
                ) {
                    log.debug("面向对象透明方案,电表地址:[{}]规约:645规约", meterInfos.get(i).getMeterAddr());
                    MeterInfoBatch meterInfoBatch = new MeterInfoBatch();
                    meterInfoBatch.setTmnlAddresss(terminalAddr);
                    meterInfoBatch.setMeterAddress(meterAddr);
                    meterInfoBatch.setMeterInfo(meterInfos.get(i));
                    meterInfoBatch.getMeterData().setMeterNo(meterAddr);
                    meterInfoBatch.setMeterReport(meterReport);
                    // Command types 12 and 5 start at step 2, all others at step 1. downMeterPrice
                    // builds a 645 forward frame only for types 12 or 5 whose step is not 3.
                    if (meterInfos.get(i).getCmdType() == 12
                            || meterInfos.get(i).getCmdType() == 5) {
                        meterInfoBatch.setStep(2);
                    } else {
                        meterInfoBatch.setStep(1);
                    }
                    // The 645 entry starts with an empty report. getMeterConnect later fills it
                    // with an identity authentication frame.
                    tmpTermObj.getCurrentMeterDownList().put(meterAddr, meterInfoBatch);
                }
            } else {
                log.debug("面向对象透明方案,电表地址:[{}]规约:面向对象规约", meterInfos.get(i).getMeterAddr());
                // The four attributes requested here come back to sendResult's getResponse branch.
                // There, codes with the same leading digits are stored through setTESAMID,
                // setSymKeyVer, setASCTR and setMeterNo before session negotiation starts.
                List<OAD> oadList = new ArrayList<>();
                oadList.add(new OAD("F100010200FF"));
                oadList.add(new OAD("F100010400FF"));
                oadList.add(new OAD("F100010700FF"));
                oadList.add(new OAD("4002010200FF"));
                // This inner frame to the meter uses PIID 0,0 and addresses the meter by its
                // padded address. It is stored as hex, because getScheme places reports into the
                // terminal frame as item values.
                PIID piid = new PIID(0, 0);
                GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
                GetRequest request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
                ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
                AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
                APDU apdu = new APDU(GetRequest.getApduTag(), request);
                Dl698Object exResult = new Dl698Object(controlField, af, apdu);
                meterReport = ConvertUtils.bytes2hex(exResult.build());
                MeterInfoBatch meterInfoBatch = new MeterInfoBatch();
                meterInfoBatch.setTmnlAddresss(terminalAddr);
                meterInfoBatch.setMeterAddress(meterAddr);
                meterInfoBatch.setMeterInfo(meterInfos.get(i));
                // MeterData's meter number starts as the padded address. getMeterConnect and
                // downMeterPrice address the meter with it, and sendResult may overwrite it with
                // the number read back from the meter.
                meterInfoBatch.getMeterData().setMeterNo(meterAddr);
                meterInfoBatch.setMeterReport(meterReport);
                tmpTermObj.getCurrentMeterDownList().put(meterAddr, meterInfoBatch);
            }
        }

        // getScheme reads every entry's stored report, so it runs only after the loop has built
        // all of them. All meters of the task share this one outer frame.
        retObjList.add(getScheme(taskInfo.getPnFuncs(), taskObj));
        return retObjList;
    }

    /**
     * Fills each meter entry's report with its next authentication frame. 645 meters get an
     * identity authentication frame built from a key-computer result. Object-oriented meters get a
     * ConnectRequest built from SessionData1 and Sign1 in the entry's MeterData. A meter whose
     * frame can't be built is flagged and skipped, and the terminal frame is still built for the
     * rest. Entries from getMeterESAM must exist, because their error flag and report are set
     * without a null check.
     */
    public ArrayList<TaskResultObject> getMeterConnect(TaskQueueObject taskObj) {
        /**
         * 面向对象透明方案, 为各电表组装身份认证或建立应用连接的报文
         * 输入: TaskQueueObject
         */
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        ArrayList<TaskResultObject> retObjList = new ArrayList<>();
        if (tmpTermObj == null) {
            log.error("终端地址:[{}]在内存无档案", taskObj.getTermTask().getTerminalAddr());
            return null;
        }
        TaskInfo taskInfo = geTaskInfo(taskObj.getTermTask().getTaskId(), taskObj.getTermTask().getTaskType());
        // This one sequence number is reused as the PIID of every ConnectRequest built in this
        // call. getScheme takes a separate number for the outer frame.
        short seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);

        List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
        if (meterInfos == null || meterInfos.size() == 0) {
            return dl698oopSendPacket.returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象终端TaskInof中MeterInfo为空");
        }
        for (int i = 0; i < meterInfos.size(); i++) {
            String addr = meterInfos.get(i).getMeterAddr();
            addr = (addr == null) ? "" : addr;
            String meterAddr = null;
            String meterReport = "";
            meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);
            meterInfos.get(i).setMeterAddr(meterAddr);
            if (!ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(meterInfos.get(i).getVersion())) && meterInfos.get(i).getVersion() != 698) {
                if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfos.get(i).getVersion()))
                        || meterInfos.get(i).getVersion() == 64507
                        || meterInfos.get(i).getVersion() == 64513
                        || meterInfos.get(i).getVersion() == 0
                ) {
                    // AmmeterAddr is the padded address written back just above. BakString is read
                    // as the meter number that identity type 1 uses as its key source.
                    String AmmeterAddr = meterInfos.get(i).getMeterAddr();
                    String AmmeterNo = meterInfos.get(i).getBakString();

                    int identityType = meterInfos.get(i).getIdentityType();
                    log.debug("身份认证类型:[{}]", identityType);
                    byte[] AmmeterAddrbyte;
                    // An empty address skips the meter without flagging it. All the other failures
                    // below do flag it.
                    if (AmmeterAddr == null || AmmeterAddr.length() <= 0) {
                        continue;
                    } else {
                        AmmeterAddrbyte = null;
                        // Identity type 1 derives the key bytes from BakString and flags the meter
                        // if it is empty. Any other type uses the terminal's stored meter number
                        // bytes when present, and otherwise the address hex.
                        if (identityType == 1) {
                            if (AmmeterNo == null || AmmeterNo.length() <= 0) {
                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                continue;
                            }
                            // A leading 0 keeps the digit count even, so hexStringToByteArray
                            // receives whole bytes. For example, "12345" becomes "012345", which
                            // is 3 bytes.
                            if (AmmeterNo.length() % 2 != 0)
                                AmmeterNo = "0" + AmmeterNo;
                            AmmeterAddrbyte = HexDump.hexStringToByteArray(AmmeterNo);
                        } else {
                            if (tmpTermObj.getMeterNo() != null) {
                                AmmeterAddrbyte = tmpTermObj.getMeterNo();
                            } else {
                                AmmeterAddrbyte = HexDump.hexStringToByteArray(AmmeterAddr);
                            }
                        }
                    }
                    // The factor is always 8 bytes: zero-filled, then the key bytes copied
                    // right-aligned at offset 8 - len. A 6-byte address 000000123456 gives 00 00
                    // 00 00 00 12 34 56. The key source must not exceed 8 bytes, because this copy
                    // is not inside a try.
                    int len = AmmeterAddrbyte.length;
                    byte[] fsyz = new byte[8];
                    for (int j = 7; j >= 0; j--) {
                        fsyz[j] = 0;
                    }
                    System.arraycopy(AmmeterAddrbyte, 0, fsyz, 8 - len, len);
                    log.debug("分散因子:[{}]", HexDump.toHexString(fsyz).toString());
                    byte[] randomAndPwdBuf = new byte[16];
                    Dl698TransParent_13 dp = new Dl698TransParent_13();
                    int ret = -1;
                    // The key version defaults to "0" and becomes "1" only when the measure
                    // point's MetPwd is "1". A failed lookup, including a null measure point, is
                    // logged and keeps "0".
                    String encryptVersion = "0";
                    EDataMp eDataMp = null;
                    try {
                        eDataMp = ShareGlobalObj.getInstance().getMpByCommAddr(terminalAddr, meterAddr);
                        if (eDataMp.getMetPwd() != null && eDataMp.getMetPwd().equals("1")) {
                            encryptVersion = "1";
                            log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥", terminalAddr, meterAddr);
                        }
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    try {

                        // The key computer fills the 16-byte buffer. A negative return or an
                        // exception flags the meter and moves on to the next one.
                        ret = dp.getPwdFromPwdComputer("IdentityAuthentication", 1, fsyz, randomAndPwdBuf, encryptVersion);
                        if (ret < 0) {
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                            continue;
                        }
                    } catch (Exception e) {
                        log.error("加密机调用异常", e);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        continue;
                    }
                    // Bytes 0 to 7 of the buffer are random number 1 and bytes 8 to 15 are the
                    // cipher text. Both go into the 645 authentication frame together with the
                    // factor.
                    byte[] radom1 = new byte[8];
                    byte[] pwdReport = new byte[8];
                    System.arraycopy(randomAndPwdBuf, 0, radom1, 0, 8);
                    System.arraycopy(randomAndPwdBuf, 8, pwdReport, 0, 8);
                    log.debug("##########随机数1:[{}]", HexDump.toHexString(radom1).toString());
                    log.debug("##########密文:[{}]", HexDump.toHexString(pwdReport).toString());

                    byte[] sendbuf = null;
                    try {
                        sendbuf = dp.assIdentityAuthenticationReport(AmmeterAddr, radom1, pwdReport, fsyz);
                    } catch (Exception e) {
                        log.error("组装身份认证报文异常", e);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        continue;
                    }
                    // A null or empty frame flags the meter. Otherwise its hex becomes the report
                    // that getScheme sends.
                    if (sendbuf != null && sendbuf.length > 0) {
                        meterReport = ConvertUtils.bytes2hex(sendbuf);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setMeterReport(meterReport);
                    } else {
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    }
                }
            } else {
                PIID piid = new PIID(0, seqNum);
                ConnectMechanismInfo connMechInfo = null;
                try {
                    log.debug("[{}]对称密钥加密方式", meterInfos.get(i).getMeterAddr());
                    // SessionData1 and Sign1 must both be non-null and non-empty, or the meter is
                    // flagged and skipped. An exception while reading them leaves connMechInfo
                    // null, which flags the meter below.
                    if (tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionData1() == null
                            || tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSign1() == null
                            || tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionData1().equals("")
                            || tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSign1().equals("")) {
                        log.error("密文1 或 客户机签名1 获取错误:\n 密文1:[{}] \n签名1:[{}]", tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionData1(), tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSign1());
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        continue;
                    }
                    String cipherText = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSessionData1().toString();
                    String clientSign = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSign1().toString();
                    SymmetrySecurity symmSecurity = new SymmetrySecurity(cipherText, clientSign);
                    log.debug("密文1:[{}]\n签名1[{}]", cipherText, clientSign);
                    connMechInfo = new ConnectMechanismInfo(symmSecurity);
                } catch (Exception e) {
                    log.error("", e);
                }
                if (connMechInfo == null) {
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                } else {
                    // The connection parameters are fixed: protocol version 22, the two
                    // conformance bit strings, send and receive maximum 2048, window 1, APDU
                    // maximum 8000, and timeout value 7200.
                    Data_LongUnsigned protocolVer = new Data_LongUnsigned(22);
                    Data_OctetString_NoLength protocolConsistency = new Data_OctetString_NoLength("FFFFFFFFC0000000");
                    Data_OctetString_NoLength funcConsistency = new Data_OctetString_NoLength("0001FFFE000000000000000000000000");
                    Data_LongUnsigned sendMax = new Data_LongUnsigned(2048);
                    Data_LongUnsigned recMax = new Data_LongUnsigned(2048);
                    Data_Unsigned windowMax = new Data_Unsigned(1);
                    Data_LongUnsigned apduMax = new Data_LongUnsigned(8000);
                    Data_DoubleLongUnsigned connectTimeOut = new Data_DoubleLongUnsigned(7200L);
                    ConnectRequest connRequest = new ConnectRequest(
                            piid,
                            protocolVer,
                            protocolConsistency,
                            funcConsistency,
                            sendMax,
                            recMax,
                            windowMax,
                            apduMax,
                            connectTimeOut,
                            connMechInfo
                    );
                    ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
                    // The ConnectRequest is addressed to MeterData's meter number. This differs
                    // from the map key once sendResult has stored a number read back from the
                    // meter.
                    AF af = new AF(0, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getMeterNo(), ShareGlobalObj.getInstance().getMasterNo());
                    APDU apdu = new APDU(ConnectRequest.getApduTag(), connRequest);
                    Dl698Object exResult = new Dl698Object(controlField, af, apdu);
                    meterReport = ConvertUtils.bytes2hex(exResult.build());
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setMeterReport(meterReport);
                }
            }

        }
        // A meter flagged above keeps whatever report its entry held before, and getScheme still
        // places that report into the terminal frame.
        retObjList.add(getScheme(taskInfo.getPnFuncs(), taskObj));
        return retObjList;
    }

    /**
     * Fills each meter entry's report with its price download frame. 645 meters get a forward
     * frame. Object-oriented meters get a SetRequest (cmd type 4) or ActionRequest (cmd type 30)
     * APDU, encrypted by meterEncryptor and wrapped in a SecurityRequest frame. Object-oriented
     * meters with any other cmd type are flagged. A missing terminal gives null, and an empty
     * meter list gives the fail response.
     */
    public ArrayList<TaskResultObject> downMeterPrice(TaskQueueObject taskObj) {
        /**
         * 面向对象透明方案, 为各电表组装电价下发的报文
         * 输入: TaskQueueObject
         */
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        ArrayList<TaskResultObject> retObjList = new ArrayList<>();
        if (tmpTermObj == null) {
            log.error("终端地址:[{}]在内存无档案", taskObj.getTermTask().getTerminalAddr());
            return null;
        }
        TaskInfo taskInfo = geTaskInfo(taskObj.getTermTask().getTaskId(), taskObj.getTermTask().getTaskType());
        List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
        if (meterInfos == null || meterInfos.size() == 0) {
            return dl698oopSendPacket.returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象终端TaskInof中MeterInfo为空");
        }
        for (int i = 0; i < meterInfos.size(); i++) {
            String addr = meterInfos.get(i).getMeterAddr();
            addr = (addr == null) ? "" : addr;
            String meterAddr = null;
            String meterReport = "";
            meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);

            meterInfos.get(i).setMeterAddr(meterAddr);
            if (!ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(meterInfos.get(i).getVersion())) && meterInfos.get(i).getVersion() != 698) {
                if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfos.get(i).getVersion()))
                        || meterInfos.get(i).getVersion() == 64507
                        || meterInfos.get(i).getVersion() == 64513
                        || meterInfos.get(i).getVersion() == 0) {
                    // A 645 meter gets a new forward frame only while its step is not 3 and its
                    // cmd type is 12 or 5. At step 3, set when sendResult handles the
                    // authentication reply, the entry keeps the report that sendResult stored.
                    if (tmpTermObj.getCurrentMeterDownList().get(meterAddr).getStep() != 3
                            && (meterInfos.get(i).getCmdType() == 12
                            || meterInfos.get(i).getCmdType() == 5)) {
                        DataForward645Report report = new DataForward645Report();
                        report.setCmdType(meterInfos.get(i).getCmdType());
                        report.setDataMark(meterInfos.get(i).getNote());
                        report.setMeterAddr(meterInfos.get(i).getMeterAddr());
                        // BakString supplies both the meter number and the password of the forward
                        // frame.
                        report.setMeterNo(meterInfos.get(i).getBakString());
                        report.setCollector(meterInfos.get(i).getBelongCollector());
                        report.setPassword(meterInfos.get(i).getBakString());
                        report.setSeq(meterInfos.get(i).getSeq());
                        report.setPointNum(meterInfos.get(i).getPointNum());
                        report.setDataTime(meterInfos.get(i).getDataTime());
                        report.setTimeDelay(meterInfos.get(i).getTimeDelay());
                        byte[] buffer = null;
                        // A null collector gives a frame sent straight to the meter. Otherwise the
                        // frame is built for routing through the collector.
                        if (report.getCollector() == null) {
                            buffer = report.buildReport(null);
                        } else {
                            buffer = report.buildCollectorReport(null);
                        }
                        log.debug(report.toString());
                        if (buffer == null) {
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        } else {
                            meterReport = ConvertUtils.bytes2hex(buffer);
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setMeterReport(meterReport);
                        }
                    }
                }
            } else {
                Dl698Object innerObj = null;
                // A note shorter than 12 characters is logged and the meter is flagged, but the
                // build below is still attempted. If the build yields an object, the flag set here
                // stays on the entry.
                if (meterInfos.get(i).getCmdType() == 4) {
                    String note = meterInfos.get(i).getNote();
                    if (note.length() < 12) {
                        log.error("面向对象电表SetRequest信息错误, note:[{}]", note);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    }
                    try {
                        innerObj = dl698oopTransParent.buildSetRequestTask(meterInfos.get(i), note, tmpTermObj);
                        if (innerObj == null) {
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        }
                    } catch (Exception e) {
                        log.error("组装面向对象SetRequest明文错误", e);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    }
                } else if (meterInfos.get(i).getCmdType() == 30) {
                    String note = meterInfos.get(i).getNote();
                    if (note.length() < 12) {
                        log.error("面向对象电表ActionRequest信息错误, note:[{}]", note);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    }
                    try {
                        innerObj = dl698oopTransParent.buildActionRequestTaskBatch(meterInfos.get(i), note, tmpTermObj);
                        if (innerObj == null) {
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                        }
                    } catch (Exception e) {
                        log.error("组装面向对象ActionRequest明文错误", e);
                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    }
                }
                // Any other cmd type, a null build result or a build exception ends here, with the
                // meter flagged and skipped.
                if (innerObj == null) {
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    continue;
                }
                // Only the inner APDU bytes are passed to the encryptor, not the whole frame that
                // the helper built.
                APDU apdu = (APDU) innerObj.getApdu();
                byte[] sendBuff = apdu.build();
                if (sendBuff != null && sendBuff.length > 0) {
                    log.debug("面向对象透传明文APDU: [{}]", ConvertUtils.bytes2hex(sendBuff));
                }
                // Only cmd types 4 and 30 get past the null check above, so in practice taskType
                // and optMode are both 3 when getCipherData is called.
                int taskType = 3;
                int optMode = 1;
                if (meterInfos.get(i).getCmdType() == 4 ||
                        meterInfos.get(i).getCmdType() == 30) {
                    taskType = 3;
                    optMode = 3;
                }
                String encryptBuff = null;
                // A nonzero return from getCipherData is failure. After a 0 return, the cipher
                // text, SID, attach data and MAC used below are read from the entry's MeterData,
                // so an empty cipher text there still flags the meter.
                if (meterEncryptor.getCipherData(optMode, taskType, terminalAddr, meterAddr, sendBuff) != 0) {
                    log.debug("MeterAddr = [{}] <安全传输加密> ERROR", meterAddr);
                    ResponseItem responseItem = new ResponseItem();
                    responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    continue;
                }
                encryptBuff = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getData();
                if (encryptBuff == null || encryptBuff.length() <= 0) {
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                    continue;
                }
                Data_OctetString apduOct = new Data_OctetString(encryptBuff);
                // The SID stored in MeterData is hex text; for example "81000001" parses to
                // 2164260865. A non-hex SID throws NumberFormatException, which this method does
                // not catch.
                long sidDec = Long.parseLong(tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getSID(), 16);
                SID sid = new SID(sidDec, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getAttachData());
                MAC mac = new MAC(tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getMAC());
                SID_MAC sidMac = new SID_MAC(sid, mac);
                // The cipher text and SID_MAC go into a SecurityRequest frame addressed to
                // MeterData's meter number, and its hex becomes the meter's report.
                SecurityRequest sRequest = new SecurityRequest(1, apduOct, 0, sidMac);
                ControlField controlFieldd = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
                AF aff = new AF(0, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getMeterNo(), ShareGlobalObj.getInstance().getMasterNo());
                APDU aApdu = new APDU(SecurityRequest.getApduTag(), sRequest);
                Dl698Object innerSecBuff = new Dl698Object(controlFieldd, aff, aApdu);
                byte[] innerBuff = innerSecBuff.build();
                if (innerBuff == null || innerBuff.length < 0) {
                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                }
                meterReport = ConvertUtils.bytes2hex(innerBuff);
                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setMeterReport(meterReport);
            }
        }
        retObjList.add(getScheme(taskInfo.getPnFuncs(), taskObj));
        return retObjList;
    }

    /**
     * Handles the terminal's result records. Each MsgData carries a meter address and the meter's
     * reply hex, and the reply is dispatched by protocol family, then by APDU tag. Each reply adds
     * zero or more results. The only new frame produced here is the 645 follow-up stored in the
     * entry's report after authentication. A missing terminal gives null.
     */
    public ArrayList<TaskResultObject> sendResult(List<ResultRecord> resultRecords, TaskQueueObject taskObj) {
        ArrayList<TaskResultObject> retObjList = new ArrayList<>();
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        if (tmpTermObj == null) {
            log.error("终端地址:[{}] 在内存无档案", taskObj.getTermTask().getTerminalAddr());
            return null;
        }
        for (ResultRecord resultRecord : resultRecords) {
            for (MsgData msgData : resultRecord.getMsgDataList()) {
                // Both fields start empty. The matching data items set them, and a MsgData with no
                // reply data is skipped entirely.
                String meterAddr = "";
                String meterData = "";
                for (DataItem dataItem : msgData.getDataItems()) {
                    if (dataItem.getCode().equals("601B01020003")) {
                        meterAddr = (String) dataItem.getValue();
                    }
                    if (dataItem.getCode().equals("601B01020006")) {
                        meterData = (String) dataItem.getValue();
                    }
                }
                if (!meterData.isEmpty()) {
                    // The entry must exist for the reported address. Its MeterInfo supplies the
                    // version for the same 645 versus object-oriented split the builders use.
                    MeterInfoBatch mb = tmpTermObj.getCurrentMeterDownList().get(meterAddr);
                    if (!ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(mb.getMeterInfo().getVersion())) && mb.getMeterInfo().getVersion() != 698) {
                        if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(mb.getMeterInfo().getVersion()))
                                || mb.getMeterInfo().getVersion() == 64507
                                || mb.getMeterInfo().getVersion() == 64513
                                || mb.getMeterInfo().getVersion() == 0) {
                            String realInnerBuff = "";
                            // A reply beginning with the FE preamble is cut at the first "68". For
                            // example, FEFEFE68AA... becomes 68AA... Other replies are used
                            // unchanged.
                            if (meterData.startsWith("FE")) {
                                int index = meterData.indexOf("68");
                                realInnerBuff = meterData.substring(index, meterData.length());
                            } else {
                                realInnerBuff = meterData;
                            }
                            byte[] outBuff = ConvertUtils.transStrToBuff(realInnerBuff, 0, realInnerBuff.length());
                            // Step 3 for a 645 meter means authentication has already been
                            // handled. The reply is then passed to receiveParamSetResponse and its
                            // results are added directly.
                            if (tmpTermObj.getCurrentMeterDownList().get(meterAddr).getStep() == 3) {
                                retObjList.addAll(new Dl698TransParent_13().receiveParamSetResponse(taskObj, outBuff, outBuff.length));
                                continue;
                            }
                            Dl698TransParent_13 transParent13 = new Dl698TransParent_13();
                            try {
                                // Otherwise the reply is treated as the identity authentication
                                // answer. A null Response adds no result for this meter.
                                Response Resp = transParent13.recIdentityAuthenticationReport(terminalAddr, outBuff, outBuff.length, taskObj);
                                if (Resp == null) {
                                    continue;
                                } else {
                                    ArrayList<TaskResultObject> tmpRetList = null;
                                    MeterInfo meterInfos = mb.getMeterInfo();
                                    // Note FF000007 produces a security result marked as a call.
                                    // Any other note builds the 645 control or set frame as the
                                    // next downlink.
                                    if (meterInfos != null && meterInfos.getNote().equalsIgnoreCase("FF000007")) {
                                        log.info("结束电表安全认证召测任务:[{}]", meterInfos.toString());
                                        tmpRetList = transParent13.assSecurityResultObject(taskObj, null);
                                        tmpRetList.get(0).setCall(true);
                                    } else {
                                        // 下发任务
                                        Dl698OOPTransParent transParent = new Dl698OOPTransParent();
                                        tmpRetList = transParent.build645ControlOrSetReport(taskObj);
                                    }

                                    // The first result's Dl698Object must hold a ProxyRequest
                                    // wrapping a ProxyTransCommandRequest. Its trans report
                                    // becomes the meter's next report, and step 3 routes the
                                    // meter's next reply to receiveParamSetResponse. The
                                    // authentication outcome is reported from the first item of
                                    // the Response.
                                    APDU apdu = (APDU) tmpRetList.get(0).getOopObj().getApdu();
                                    ProxyRequest pr = (ProxyRequest) apdu.getComponent();
                                    ProxyTransCommandRequest pc = (ProxyTransCommandRequest) pr.getComponent();

                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setMeterReport(pc.getTransReport().getValue());
                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(3);
                                    retObjList.add(returnMeterTask(taskObj, Resp.getResponseItems().get(0).getErrorCode(), Resp.getDbDatas(), Resp.getResponseItems().get(0).getCode(), tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                    continue;
                                }
                            } catch (Exception e) {
                                // Exceptions in this branch, including failed casts on the built
                                // result, are logged and skip the meter without a result.
                                log.error("", e);
                                continue;
                            }
                        }
                        // Meters outside both protocol families are skipped here.
                        continue;
                    }
                    // Object-oriented replies are parsed as whole frames. APDU tags other than
                    // 0x82, 0x85 and 0x90 add no result.
                    Dl698Object exResult = new Dl698Object(ConvertUtils.transStrToBuff(meterData, 0, meterData.length()), 0);
                    APDU apdu = exResult.getApdu();
                    // 按APDU类型处理电表返回的数据
                    switch (apdu.getApduTag()) {
                        case 0x82: // connect_response
                            ConnectResponse connRes = (ConnectResponse) apdu.getComponent();
                            ConnectResponseInfo connResInfo = connRes.getConnectResponseInfo();
                            // A nonzero connect result reports Authentication_Err with the code in
                            // the note. A result of 0 still needs the returned security data to
                            // pass getVerifySession, after which an OK result is added and the
                            // step becomes 2.
                            int connResult = connResInfo.getConnectResult();
                            if (connResult != 0) {
                                log.error("电表地址:[{}] 建立应用连接(加密)失败::错误码:[{}]", meterAddr, connResult);
                                retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Authentication_Err.getId(), null, "电表地址:" + meterAddr + " 建立应用连接(加密)失败::错误码:" + connResult + ErrorCode.Authentication_Err, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                break;
                            } else {
                                SecurityData secuData = connResInfo.getSecurityData();
                                if (meterEncryptor.getVerifySession(terminalAddr, meterAddr, secuData) != 0) {
                                    log.debug("MeterAddr = [{}] <主站会话协商验证> ERROR", meterAddr);
                                    retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Authentication_Err.getId(), null, "身份认证失败-VerifySession" + ErrorCode.B_RuntimeErr, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                    break;
                                }
                                log.info("电表地址:[{}]  建立应用连接(加密)成功", meterAddr);
                                retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.OK.getId(), null, "电表地址:" + meterAddr + " 建立应用连接(加密)成功", tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(2);
                            }
                            break;
                        // Answer to the read frame from getMeterESAM. The values are stored before
                        // getInitSession, because getInitSession takes the counter stored here.
                        // Success sets step 1 and adds no result, while failure adds an Esam_Err
                        // result.
                        case 0x85: // getResponse
                            for (MsgData mData : apdu.getMsgDataList()) {
                                for (DataItem dItem : mData.getDataItems()) {
                                    if (dItem.getCode().equals("F10001020001")) {
                                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setTESAMID((String) dItem.getValue());
                                    }
                                    if (dItem.getCode().equals("F10001040001")) {
                                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setSymKeyVer((String) dItem.getValue());
                                    }
                                    if (dItem.getCode().equals("F10001070001")) {
                                        // The counter is stored as 8 lowercase hex digits by way
                                        // of a double. For example, value 26 becomes 26.0, then
                                        // 26, then "0000001a". A value above Integer.MAX_VALUE
                                        // saturates when cast to int.
                                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setASCTR(String.format("%08x", (int) Double.parseDouble(dItem.getValue().toString())));
                                    }
                                    if (dItem.getCode().equals("400201020001")) {
                                        tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().setMeterNo((String) dItem.getValue());
                                    }
                                }
                            }
                            if (meterEncryptor.getInitSession(terminalAddr, meterAddr, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getASCTR()) != 0) {
                                log.debug("MeterAddr = [{}]  <主站会话协商> ERROR", meterAddr);
                                retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Esam_Err.getId(), null, "身份认证失败-InitSession" + ErrorCode.B_RuntimeErr, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                break;
                            } else {
                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(1);
                            }
                            break;
                        // duChoice 0 carries plain data checked by MAC in mode 1, duChoice 1
                        // carries cipher data verified in mode 3, and duChoice 2 carries a DAR.
                        // Paths that only break, such as a non-MAC data info or a null conversion,
                        // fall through to the unsupported-type result below.
                        case 0x90: // securityResponse
                            SecurityResponse sResponse = (SecurityResponse) apdu.getComponent();
                            int duChoice = sResponse.getDuChoice();
                            switch (duChoice) {
                                case 0: {
                                    if (sResponse.getDataInfoChoice() == 0) {
                                        MAC mac = (MAC) sResponse.getDataInfo();
                                        Response resPara = new Dl698OOPConvert().convert(exResult);
                                        String realBuff = ((Data_OctetString) sResponse.getComponent()).getValue();
                                        // A continue here or below moves on to the next MsgData
                                        // and skips the unsupported-type result.
                                        if (meterEncryptor.getVerifyMeterData(1, terminalAddr, meterAddr, mac, realBuff) != 0) {
                                            log.debug("MeterAddr = [{}] <安全传输解密-明文> ERROR", meterAddr);
                                            retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Authentication_Err.getId(), null, "身份认证失败-VerifyMeterData" + ErrorCode.B_RuntimeErr, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                            continue;
                                        } else {
                                            // The verified octet string is itself an APDU. It is
                                            // rebuilt into a frame with the outer control field
                                            // and AF so Dl698OOPConvert can read it, and a
                                            // non-null conversion is reported as a successful
                                            // price download.
                                            byte[] outBuff = ConvertUtils.transStrToBuff(realBuff, 0, realBuff.length());
                                            APDU realAPDU = new APDU(outBuff, 0);
                                            AF af = exResult.getAf();
                                            ControlField ctrlFld = exResult.getControlField();
                                            Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
                                            oopObj.setMsgDataList(realAPDU.getMsgDataList());
                                            resPara = new Dl698OOPConvert().convert(oopObj);
                                            if (resPara != null) {
                                                retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.OK.getId(), resPara.getDbDatas(), "电表地址:" + meterAddr + " 电价下发成功", tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                                continue;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (sResponse.getDataInfoChoice() == 0) {
                                        MAC mac = (MAC) sResponse.getDataInfo();
                                        String realBuff = ((Data_OctetString) sResponse.getComponent()).getValue();
                                        if (meterEncryptor.getVerifyMeterData(3, terminalAddr, meterAddr, mac, realBuff) != 0) {
                                            log.debug("MeterAddr = [{}] <安全传输解密-密文> ERROR", meterAddr);
                                            retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Authentication_Err.getId(), null, "身份认证失败-VerifyMeterData" + ErrorCode.B_RuntimeErr, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                            continue;
                                        } else {
                                            // After mode 3 verification, the decrypted APDU is
                                            // taken from MeterData's OutData. A null value is
                                            // reported as an authentication error and flags the
                                            // meter.
                                            String outData = tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterData().getOutData();
                                            if (outData == null) {
                                                log.debug("电表地址:[{}] 获取解密报文为空", meterAddr);
                                                retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.Authentication_Err.getId(), null, "电表地址:" + meterAddr + "获取解密报文为空", tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                                tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                                continue;
                                            } else {
                                                byte[] outBuff = ConvertUtils.transStrToBuff(outData, 0, outData.length());
                                                APDU realAPDU = new APDU(outBuff, 0);
                                                // Each MsgData is tagged with the meter address and
                                                // marked as meter data before convertTrans builds
                                                // the Response.
                                                for (int i = 0; i < realAPDU.getMsgDataList().size(); i++) {
                                                    realAPDU.getMsgDataList().get(i).setMeterAddr(meterAddr);
                                                    realAPDU.getMsgDataList().get(i).setMeterData(true);
                                                }
                                                // 组装返回结构体
                                                AF af = exResult.getAf();
                                                ControlField ctrlFld = exResult.getControlField();
                                                Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
                                                oopObj.setMsgDataList(realAPDU.getMsgDataList());
                                                Response resPara = new Dl698OOPConvert().convertTrans(oopObj, taskObj.getTermTask().getTerminalAddr());
                                                // Set and action replies append one ResponseItem per
                                                // DAR: DAR 0 gives OK, any other value gives
                                                // Other_Err with the DAR's name as code. An action
                                                // whose OMD clear code starts with 8000 also sets
                                                // the Response note.
                                                switch (realAPDU.getApduTag()) {
                                                    case 0x86: // setResponse
                                                        SetResponse setRes = (SetResponse) realAPDU.getComponent();
                                                        if (setRes.getChoice() == 1) {
                                                            SetResponseNormal actNor = (SetResponseNormal) setRes.getComponent();
                                                            ResponseItem controlResItem = new ResponseItem();
                                                            if (actNor.getDar().getDar() == 0) {
                                                                controlResItem.setStatus((short) 1);
                                                                controlResItem.setErrorCode((short) ErrorCode.OK.getId());
                                                                controlResItem.setCode("设置成功");
                                                                resPara.getResponseItems().add(controlResItem);
                                                            } else {
                                                                controlResItem.setStatus((short) 1);
                                                                controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
                                                                controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
                                                                resPara.getResponseItems().add(controlResItem);
                                                            }
                                                        } else if (setRes.getChoice() == 2) {
                                                            SetResponseNormalList actNor = (SetResponseNormalList) setRes.getComponent();
                                                            for (SetResponseItem SetcontrolResItem : actNor.getSetResponseResultList()) {
                                                                ResponseItem controlResItem = new ResponseItem();
                                                                if (SetcontrolResItem.getDar().getDar() == 0) {
                                                                    controlResItem.setStatus((short) 1);
                                                                    controlResItem.setErrorCode((short) ErrorCode.OK.getId());
                                                                    controlResItem.setCode("设置成功");
                                                                    resPara.getResponseItems().add(controlResItem);
                                                                } else {
                                                                    controlResItem.setStatus((short) 1);
                                                                    controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
                                                                    controlResItem.setCode(E_DAR.getResult(SetcontrolResItem.getDar().getDar()).getName());
                                                                    resPara.getResponseItems().add(controlResItem);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 0x87: //actionResponse
                                                        ActionResponse actRes = (ActionResponse) realAPDU.getComponent();
                                                        if (actRes.getChoice() == 1) {
                                                            ActionResponseNormal actNor = (ActionResponseNormal) actRes.getComponent();
                                                            ResponseItem controlResItem = new ResponseItem();
                                                            if (actNor.getDar().getDar() == 0) {
                                                                controlResItem.setStatus((short) 1);
                                                                controlResItem.setErrorCode((short) ErrorCode.OK.getId());
                                                                controlResItem.setCode("操作成功");
                                                                resPara.getResponseItems().add(controlResItem);
                                                                if (actNor.getOmd().getClearCode().startsWith("8000")) {
                                                                    resPara.setNote("控制成功");
                                                                }
                                                            } else {
                                                                controlResItem.setStatus((short) 1);
                                                                controlResItem.setErrorCode((short) ErrorCode.Other_Err.getId());
                                                                controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
                                                                resPara.getResponseItems().add(controlResItem);
                                                            }
                                                        }
                                                        break;
                                                }
                                                // Only the first ResponseItem is reported, so items
                                                // appended above show up only when convertTrans
                                                // returned none of its own. Step 3 marks this
                                                // meter's exchange as finished.
                                                if (resPara != null) {
                                                    retObjList.add(returnMeterTask(taskObj, resPara.getResponseItems().get(0).getErrorCode(), resPara.getDbDatas(), resPara.getResponseItems().get(0).getCode(), tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(3);
                                                    continue;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    //面向对象规约错误码 dar
                                    DAR dar = (DAR) sResponse.getComponent();
                                    // The DAR value is only logged. The result reports NakAnswer,
                                    // flags the meter and sets step 3.
                                    int error = dar.getDar();
                                    log.error("SecurityResponse 报错误码:[{}]", error);
                                    ResponseItem responseItem = new ResponseItem();
                                    responseItem.setErrorCode((short) ErrorCode.Authentication_Err.getId());
                                    retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.NakAnswer.getId(), null, "面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止" + ErrorCode.NakAnswer, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                                    tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(3);
                                    continue;
                                }
                            }
                            // Reached only when no case above used continue. It flags the meter
                            // and sets step 3, like a DAR reply.
                            retObjList.add(returnMeterTask(taskObj, (short) ErrorCode.NakAnswer.getId(), null, "不支持的SecurityResponse类型" + ErrorCode.NakAnswer, tmpTermObj.getCurrentMeterDownList().get(meterAddr).getMeterInfo()));
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setError(true);
                            tmpTermObj.getCurrentMeterDownList().get(meterAddr).setStep(3);
                            break;
                    }
                }
            }
        }
        return retObjList;
    }

    // 组装单个电表的任务结果
    public TaskResultObject returnMeterTask(TaskQueueObject taskObj, short result, List<DbData> dbDatas, String note, MeterInfo meterInfo) {
        // A negative result flags the meter's entry. The entry must exist under meterInfo's
        // address, because its task id, set by getScheme, becomes the Response task id.
        if (result < 0) {
            ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).getCurrentMeterDownList().get(meterInfo.getMeterAddr()).setError(true);
        }
        TaskResultObject resultObj = null;
        Response res = new Response();
        res.setTaskId(ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).getCurrentMeterDownList().get(meterInfo.getMeterAddr()).getTaskId());
        res.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
        res.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
        res.setDbDatas(dbDatas);
        res.setContinue(false);   // 不需要继续组帧
        // The Response-level error code is always OK and its task status is always 3. The
        // per-meter outcome travels in the single ResponseItem, which holds the result code, the
        // meter address as value and the meter's note as block definition.
        res.setErrorCode(ErrorCode.OK);
        res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
        res.setNote(note);
        res.setTaskStatus((short) 3);
        ResponseItem responseItem = new ResponseItem();
        responseItem.setErrorCode(result);
        responseItem.setValue(meterInfo.getMeterAddr());
        responseItem.setPn((short) 0);
        responseItem.setFn((short) 1);
        responseItem.setStatus((short) 1);
        responseItem.setCode(note);
        responseItem.setBlockDef(meterInfo.getNote());
        List<ResponseItem> itemList = new ArrayList<>();
        itemList.add(responseItem);
        res.setResponseItems(itemList);

        // Result type 2 carries the Response object and no frame bytes. Its task id comes from the
        // queued task, not from the meter entry.
        resultObj = new TaskResultObject();
        resultObj.setResultParaObj(res);
        resultObj.setResultType(2);
        resultObj.setRetMsgLen(0);
        resultObj.setRetMsgBuf(null);
        resultObj.setTaskID(taskObj.getTermTask().getTaskId());
        log.debug("批量电价下发返回数据:[{}]", res.toString());
        return resultObj;
    }

}
