/*
 * Runs the per-terminal security negotiation for object-oriented terminals. buildEncryptTask and
 * getTESAMID build GetRequest frames for the security mode, the ESAM data and the certificates.
 * encryptDataFilter and the save methods store the replies in the STOOPData of the terminal's
 * stVariable, and changeStep advances the step that picks the next query. The get* methods pass
 * that data to the shared Encryptor and store its outputs in the same STOOPData, so their order
 * matters: getInitSession yields the host random number that getVerifySession needs, and that
 * yields the session key that getCipherData and getVerifyTerminalData need. getEncryptedTaskType
 * classifies a queued task by its encryption settings.
 */
package com.evmeren.encrypt;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698OOP.Dl698OOPFunction;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormalList;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.RN;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.protocol.dl698oop.result.DataItem;
import com.evmeren.protocol.dl698oop.result.MsgData;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 面向对象加密服务类
 */
public class SmartTerminalOOP {

    private static final Logger log = LoggerFactory.getLogger(SmartTerminalOOP.class);
    public SmartTerminalOOP() {
    }

    /**
     * Singleton handle used here for terminal lookups, the ESAM session validity hours and the
     * encryptor below.
     */
    private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
    /**
     * Taken from the shared object once, when this instance is constructed; every
     * Obj_Terminal_Formal_* call in this class goes through it.
     */
    private Encryptor encryptor = shareGlobalObjVar.getEncryptor();

    /**
     * Decides whether the event-reading task handled under function code 14 must be sent
     * encrypted. It derives an OAD from the task configuration and tests its OI. Only the first
     * point entry of getPnFuncs is examined. Within it, each function entry overwrites oad, so the
     * last entry visited decides. Any exception yields false, meaning plaintext, after it is
     * caught and logged. This includes a missing task, and an empty map that leaves oad null at
     * the log call.
     */
    private boolean isGetEventNeedEncrypt(TaskQueueObject taskObj) {//获取事件是否需要加密
        try {
            long taskId = taskObj.getTermTask().getTaskId();
            TaskInfo taskInfo = null;
            OAD oad = null;
            taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
            Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
            Iterator iterator = pointMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Short, Map<Short, List<Item>>> pointEntry = (Map.Entry<Short, Map<Short, List<Item>>>) iterator.next();
                Map<Short, List<Item>> funItems = pointEntry.getValue();
                for (Map.Entry<Short, List<Item>> fnEntry : funItems.entrySet()) {
                    List<Item> itemList = fnEntry.getValue();
                    // Default OAD built from the function key. It stays in effect when the task
                    // has a start time, because the item scan below is then skipped.
                    oad = new OAD(fnEntry.getKey(), (short) 0x02, 0, 0);
                    if (taskInfo.getStartTime() != null) {//抄表时间有值时为普通抄表/补抄，otherwise转档
                        continue;
                    }
                    for (Item item : itemList) {
                        if (item.getCode().isEmpty()) {
                            continue;
                        }
                        // Only the first item with a non-empty code replaces the default; items
                        // with empty codes are passed over.
                        oad = new OAD(item.getCode());
                        break;
                    }
                }
            }
            log.debug("taskId:[{}]获取到事件oad编码[{}]", taskId, oad.getClearCodeValue());
            // Takes the low nibble of the OI's high byte. OI 0x3105 gives 0x31 % 16 = 1, so true;
            // OI 0x3000 gives 0x30 % 16 = 0, so false.
            int eventType = (oad.getOi() >> 8) % 16;
            if (eventType != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("查询任务参数出错,默认明文召测事件", e);
            return false;
        }
    }

    /**
     * Classifies a queued task by comparing a two-element encryption pair against four fixed
     * pairs. The result is 1 for ciphertext, 2 for low-level point read, 3 for archive transfer, 4
     * for file object and 0 for anything else. The pair starts as {0, -1}, which matches none and
     * so yields 0. Function codes 10, 4 and 30 select task types 5, 6 and 7 for the per-object
     * lookup. Code 14 instead sets the pair to {1, 0} directly when isGetEventNeedEncrypt is true.
     * It leaves the task type 0, so no lookup overrides that pair.
     */
    public int getEncryptedTaskType(TaskQueueObject taskObj) {
        int[] encryptFlow = {0, -1};
        //后台任务类型
        int taskType = 0;
        switch (taskObj.getTermTask().getFuncCode()) {
            case 10:
                taskType = 5;
                break;
            case 4:
                taskType = 6;
                break;
            case 14:
                boolean ret = isGetEventNeedEncrypt(taskObj);
                if (ret) {
                    int temp[] = {1, 0};
                    encryptFlow = temp;
                }
                break;
            case 30:
                taskType = 7;
                break;
            default:
                break;
        }
        TaskInfo taskInfo = null;
        long taskId = taskObj.getTermTask().getTaskId();
        try {
            taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
            // A task that is simply not found returns 0 here, before any lookup. Only when the
            // lookup throws does taskInfo stay null and reach the default construction below.
            if (taskInfo == null)
                return 0;
            log.debug("任务Id:[{}]任务信息: [{}]", taskId, taskInfo.toString());
        } catch (Exception e) {
            log.error("", e);
        }

        //任务加密二元组
        if (taskInfo == null) {
            //构造默认任务信息
            Map<Short, List<Item>> fnItems = new HashMap<Short, List<Item>>();
            // The default holds one point 0 with one function 0 mapped to a null item list. The
            // loop below skips it, and encryptFlow keeps the value set by the switch.
            short fn = 0;
            fnItems.put(new Short(fn), null);
            Map<Short, Map<Short, List<Item>>> pointFuncs = new HashMap<Short, Map<Short, List<Item>>>();
            short pn = 0;
            pointFuncs.put(new Short(pn), fnItems);
            taskInfo = new TaskInfo();
            taskInfo.setPnFuncs(pointFuncs);
        }

        Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
        for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
            Map<Short, List<Item>> funItems = pointEntry.getValue();
            for (Map.Entry<Short, List<Item>> fnEntry : funItems.entrySet()) {
                List<Item> itemList = fnEntry.getValue();
                if (itemList != null && itemList.size() > 0) {
                    // The lookup runs only for function codes 10, 4 and 30, using the OI of the
                    // first item's code parsed as an OMD. With several non-empty function entries,
                    // the last one visited sets encryptFlow, and the map's iteration order decides
                    // which entry that is.
                    if (taskType != 0) {//获取加密参数
                        OMD omd = new OMD(itemList.get(0).getCode());

                        encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(omd.getOiHexStr(), taskType);
                    }
                }
            }
        }

        // Example: checkEncryptIo returning {2, 3} fails the first two tests and yields 3. An
        // array of any other length or contents yields 0.
        int[] temp = {1, 0};
        if (Arrays.equals(encryptFlow, temp)) {//密文
            return 1;
        } else if (Arrays.equals(encryptFlow, new int[]{1, 1})) {//底层点抄
            return 2;
        } else if (Arrays.equals(encryptFlow, new int[]{2, 3})) {//转档
            return 3;
        } else if (Arrays.equals(encryptFlow, new int[]{3, 0})) {//文件对象
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Decides whether a task is replaced by, or held behind, a security negotiation step. If
     * buildEncryptTask produces a query frame, only its first result is appended to retObjList and
     * true is returned. Otherwise a terminal may need OOP encryption and run function code 4103,
     * 4, 10, 14 or 30. For it, stVariable is marked used and START_USED is moved on to
     * QUERY_TMNL_PW_INFO_OOP. True is returned without adding a frame while the step is one of the
     * listed negotiation steps. All other cases return false.
     */
    public boolean buildSmartTmnlTaskOOP(TaskQueueObject taskObj, TerminalObject to, ArrayList<TaskResultObject> retObjList) {
        ArrayList<TaskResultObject> tmpRetObjList = null;
        log.debug("终端[{}]buildSmartTmnlTaskOOP:[{}]", to.getTmnlAssetNo(), to.stVariable.getStStep().getDesc());
        to.setOOPVersion(true);
        if ((tmpRetObjList = buildEncryptTask(taskObj)) != null) {
            retObjList.add(tmpRetObjList.get(0));
            return true;
        } else {
            log.debug("终端[{}]getNeedPwdOOP:[{}]", to.getTmnlAssetNo(), to.getNeedPwdOOP());
            if (to.getOOPVersion() != null && to.getOOPVersion() && to.getNeedPwdOOP()) {
                if (taskObj.getTermTask().getFuncCode() == 4103 ||
                        taskObj.getTermTask().getFuncCode() == 4 ||
                        taskObj.getTermTask().getFuncCode() == 10 ||
                        taskObj.getTermTask().getFuncCode() == 14 ||
                        taskObj.getTermTask().getFuncCode() == 30) {
                    // Runs only the first time. stVariable is flagged used and a START_USED step
                    // is moved on, so the switch below sees QUERY_TMNL_PW_INFO_OOP and returns
                    // true.
                    if (!to.stVariable.isUsed()) {
                        to.stVariable.setUsed(true);
                        if (to.stVariable.getStStep() == STPublicConstant.START_USED)//启用加密
                            to.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO_OOP);
                    }
                    // Steps not listed, such as END_PROCESS_OOP, fall to default, and the method
                    // returns false.
                    switch (to.stVariable.getStStep()) {
                        case END_TMNL_13VER:
                        case START_USED:
                        case QUERY_TMNL_PW_INFO_OOP:
                        case GET_SEA_CERTIFICATE_OOP:
                        case GET_TMNL_CERTIFICATE_OOP:
                        case INIT_APP_CONNECTION_OOP:
                        case ENCRYPT_DATA_SIDMAC_OOP:
                        case DECODE_DATA_SIDMAC_OOP:
                            log.debug("当前步骤:[{}]",to.stVariable.getStStep().getDesc());
                            return true;
                        default:
                            break;
                    }
                }
            }
        }
        return false;
    }

    //加密参数查询
    public ArrayList<TaskResultObject> buildEncryptTask(TaskQueueObject taskObj) {
        // Builds at most one GetRequest frame for the negotiation query the terminal's current
        // step calls for. It returns null when the step is null or is not a query step. It first
        // checks for a recent session. If the stored init time is within the ESAM validity hours,
        // a terminal at NOT_USED or START_USED can jump straight to ENCRYPT_DATA_SIDMAC_OOP, for
        // which no frame is built. The returned list holds exactly one frame, tagged with the
        // sequence number, result type 1 and the task's protocol.
        String terminalAddr = taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        if (tmnlObj.stVariable.getStStep() != null) {
            ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
            TaskResultObject resultObj = null;
            short seqNum = 0;

            // The same number goes into the PIID and into setFramePSEQ of the result.
            seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);

            String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(taskObj.getTermTask().getTerminalAddr());

            STOOPData stData = tmnlObj.stVariable.getOopData();
            if (stData == null) {
                tmnlObj.stVariable.setOopData(new STOOPData());
                stData = tmnlObj.stVariable.getOopData();
            } else {//判断ESAM会话时效
                // Validity window example: with getEsamValidTime() = 24 and now 12:00:00, an init
                // time later than 11:59:59 the previous day counts as current. initTime is set by
                // saveSafetyParam, and by encryptDataFilter when it reads an all-zero key version.
                if (stData.getInitTime() != null &&
                        stData.getInitTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isAfter(LocalDateTime.now().minusHours(shareGlobalObjVar.getEsamValidTime()).minusSeconds(1))) {
                    tmnlObj.setNeedPwdOOP(true);
                    tmnlObj.setAskNeedPwdOOP(false);
                    tmnlObj.stVariable.setUsed(true);//使用加密功能
                    // Only the two starting steps are short-circuited; a terminal already
                    // mid-negotiation keeps its step.
                    if (tmnlObj.stVariable.getStStep().equals(STPublicConstant.NOT_USED) ||
                            tmnlObj.stVariable.getStStep().equals(STPublicConstant.START_USED)) {//未使用加密功能时
                        if (tmnlObj.getNeedPwd()) {
                            // With encryption on, both a session key and an ESAM ID must be cached
                            // to skip negotiation. Otherwise clearOOP discards the cached
                            // negotiation data instead of skipping ahead.
                            if (stData.getSessionKey() == null || stData.getTESAMID() == null) {
                                log.error("终端地址[{}]前置缓存的密钥协商信息不完整,重新协商!", terminalAddr);
                                tmnlObj.stVariable.clearOOP();//清除加密协商参数
                            } else {
                                tmnlObj.stVariable.setIsOpenEncrypte(1);
                                tmnlObj.stVariable.setStStep(STPublicConstant.ENCRYPT_DATA_SIDMAC_OOP);//跳过上述缓存步骤
                            }
                        } else {
                            // With encryption off no key is needed, so this path skips ahead
                            // without checking cached keys.
                            tmnlObj.stVariable.setIsOpenEncrypte(0);
                            tmnlObj.stVariable.setStStep(STPublicConstant.ENCRYPT_DATA_SIDMAC_OOP);
                        }
                    }
                }
            }
            List<OAD> oadList = new ArrayList<>();
            log.debug("buildEncryptTask:[{}]", tmnlObj.stVariable.getStStep().getDesc());
            log.debug("getAskNeedPwdOOP:[{}]", tmnlObj.getAskNeedPwdOOP());
            // Each query step sends its OADs and leaves the step as it is, except that the
            // starting pair is set to START_USED. The step is advanced elsewhere, for example by
            // changeStep or saveSafetyParam.
            switch (tmnlObj.stVariable.getStStep()) {
                case NOT_USED://密钥协商
                case START_USED://密钥协商
                    OAD oad = new OAD("F101010200FF");//查询终端安全模式参数 1启用 0未启用
                    oadList.add(oad);
                    // askNeedPwdOOP marks that the security-mode query is outstanding; each later
                    // query step clears it.
                    tmnlObj.setAskNeedPwdOOP(true);//获取终端是否启用应用层加密标志
                    tmnlObj.stVariable.setStStep(STPublicConstant.START_USED);
                    break;
                // Requests the ESAM serial, symmetric key version, session threshold and
                // application negotiation counter together. encryptDataFilter recognises the reply
                // to this query by its four messages.
                case QUERY_TMNL_PW_INFO_OOP: //获取终端密文信息
                    tmnlObj.setAskNeedPwdOOP(false);
                    oad = new OAD("F100010200FF");//查询ESAM序列号
                    oadList.add(oad);
                    oad = new OAD("F100010400FF");//查询对称密钥版本
                    oadList.add(oad);
                    oad = new OAD("F100010500FF");//查询会话时效门限
                    oadList.add(oad);
                    oad = new OAD("F100010700FF");//查询应用协商计数器
                    oadList.add(oad);
                    break;
                // Certificates are fetched one per step, so each reply carries a single item, for
                // which encryptDataFilter returns 3 or 4.
                case GET_SEA_CERTIFICATE_OOP://主站证书
                    tmnlObj.setAskNeedPwdOOP(false);
                    oad = new OAD("F100010C00FF");//查询主站证书
                    oadList.add(oad);
                    break;
                case GET_TMNL_CERTIFICATE_OOP://终端证书
                    tmnlObj.setAskNeedPwdOOP(false);
                    oad = new OAD("F100010A00FF");//查询终端证书
                    oadList.add(oad);
                    break;
                // Steps past certificate retrieval, and any other step, build nothing and return
                // null.
                default:
                    return null;
            }
            GetRequest request = null;
            PIID piid = new PIID(0, seqNum);
            // A single OAD uses the GetRequestNormal form; two or more use GetRequestNormalList.
            // The list is never empty here, because every case that does not return adds at least
            // one OAD.
            if (oadList.isEmpty() || oadList.size() > 1) {
                GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
                request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
            } else {
                GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
                request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
            }

            /* 报文控制域*/
            ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());

            // Addressed with the real terminal address from getRealTmnlAddr, not the task's own
            // address, and with the configured master number.
            AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

            APDU apdu = new APDU(GetRequest.getApduTag(), request);

            Dl698Object exResult = new Dl698Object(controlField, af, apdu);
            log.debug(exResult.toString());
            byte[] sendBuff = exResult.build();
            resultObj = new TaskResultObject();
            resultObj.setFramePSEQ(seqNum);
            resultObj.setResultType((short) 1);
            resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
            resultObj.setRetMsgLen(sendBuff.length);
            resultObj.setRetMsgBuf(sendBuff);
            retObjList.add(resultObj);
            return retObjList;
        } else
            return null;
    }

    /**
     * Builds a frame requesting the ESAM serial number and symmetric key version, regardless of
     * the current step or any cached session. It sets the step to GET_TESAMID_REPORT first.
     * encryptDataFilter may later be given that constant with a two-message reply holding both
     * values. It then resets the step to NOT_USED and returns 120. The method always returns a
     * one-frame list.
     */
    public ArrayList<TaskResultObject> getTESAMID(TaskQueueObject taskObj) {
        String tmnlAddr =taskObj.getTermTask().getTerminalAddr();
        TerminalObject tmpTermObj = shareGlobalObjVar.getTerminalPara(tmnlAddr);
        ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
        TaskResultObject resultObj = null;
        short seqNum = Dl698OOPFunction.getSeqNumber(tmnlAddr);

        List<OAD> oadList = new ArrayList<>();

            OAD oad = new OAD("F100010200FF");//查询ESAM序列号
            oadList.add(oad);
        oad = new OAD("F100010400FF");//查询对称密钥版本
            oadList.add(oad);

            tmpTermObj.stVariable.setStStep(STPublicConstant.GET_TESAMID_REPORT);

        GetRequest request = null;
        PIID piid = new PIID(0, seqNum);
        // With two OADs this always takes the list branch.
        if (oadList.isEmpty() || oadList.size() > 1) {
            GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
            request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
        } else {
            GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
            request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
        }

        /* 报文控制域*/
        ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());

        String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);

        AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

        APDU apdu = new APDU(GetRequest.getApduTag(), request);

        Dl698Object exResult = new Dl698Object(controlField, af, apdu);
        log.debug(exResult.toString());
        byte[] sendBuff = exResult.build();
        resultObj = new TaskResultObject();
        resultObj.setFramePSEQ(seqNum);
        resultObj.setResultType((short) 1);
        resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
        resultObj.setRetMsgLen(sendBuff.length);
        resultObj.setRetMsgBuf(sendBuff);
        retObjList.add(resultObj);

        return retObjList;
    }

    /**
     * Encrypts outgoing application-layer bytes, passed as a hex string, with the cached session
     * key and the fixed task type 3. On success the SID, attached data, ciphertext and MAC
     * overwrite the previous values in STOOPData. It returns 0 on success. It returns 1 when the
     * ESAM ID or session key is missing, or when the encryptor returns nonzero. Exceptions from
     * the encryptor are not caught here, unlike in the overload that takes a task type.
     */
    public int getCipherData(int operateMode, String terminalAddr, byte[] buff) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSessionKey() == null) {
            log.error("面向对象加密 - <安全传输加密>参数信息为空");
            return 1;
        }

        //参数信息
        int iOperateMode = operateMode; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cSessionKey = stData.getSessionKey(); //会话密钥
        int cTaskType = 3;
        String cTaskData = HexDump.toHexString(buff).toString(); //要加密的数据（app层数据）
        StringBuffer cOutSID = new StringBuffer(); //加密后可下发的SID
        StringBuffer cOutAttachData = new StringBuffer(); //加密后的附加数据
        StringBuffer cOutData = new StringBuffer(); //加密后的数据
        StringBuffer cOutMAC = new StringBuffer(); //加密后的MAC

        int ret = encryptor.Obj_Terminal_Formal_GetSessionData(iOperateMode, cTESAMID, cSessionKey, cTaskType, cTaskData, cOutSID, cOutAttachData, cOutData, cOutMAC);
        if (ret != 0) {
            log.error("面向对象加密 - <安全传输加密>加密机调用错误");
            return 1;
        }

        //参数信息
        stData.setSID(cOutSID.toString()); //下发子站的SID
        stData.setAttachData(cOutAttachData.toString()); //下发子站的附加数据
        stData.setData(cOutData.toString()); //加密后的数据
        stData.setMAC(cOutMAC.toString()); //MAC
        return 0;
    }

    /**
     * Same as the three-argument version, but the caller supplies the task type. Any exception
     * during the call or while storing the outputs is caught, logged and reported as 1.
     */
    public int getCipherData(int operateMode, String terminalAddr, byte[] buff, int cTaskType) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSessionKey() == null) {
            log.error("面向对象加密 - <安全传输加密>参数信息为空");
            return 1;
        }

        //参数信息
        int iOperateMode = operateMode; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cSessionKey = stData.getSessionKey(); //会话密钥
        String cTaskData = HexDump.toHexString(buff).toString(); //要加密的数据（app层数据）
        StringBuffer cOutSID = new StringBuffer(); //加密后可下发的SID
        StringBuffer cOutAttachData = new StringBuffer(); //加密后的附加数据
        StringBuffer cOutData = new StringBuffer(); //加密后的数据
        StringBuffer cOutMAC = new StringBuffer(); //加密后的MAC
        try {
            int ret = encryptor.Obj_Terminal_Formal_GetSessionData(iOperateMode, cTESAMID, cSessionKey, cTaskType, cTaskData, cOutSID, cOutAttachData, cOutData, cOutMAC);
            if (ret != 0) {
                log.error("面向对象加密 - <安全传输加密>加密机调用错误");
                return 1;
            }

            //参数信息
            stData.setSID(cOutSID.toString()); //下发子站的SID
            stData.setAttachData(cOutAttachData.toString()); //下发子站的附加数据
            stData.setData(cOutData.toString()); //加密后的数据
            stData.setMAC(cOutMAC.toString()); //MAC
        } catch (Exception e) {
            log.error("", e);
            return 1;
        }
        return 0;
    }

    /**
     * Asks the encryptor for session-negotiation data to send to the terminal. It needs the ESAM
     * ID, key version, application negotiation counter and master certificate, which
     * encryptDataFilter and saveMasterCert fill. It stores the session init data, host random
     * number and signature. getVerifySession and getVerifyReadData later require that host random
     * number. It returns 0 on success, and 1 on missing data or an encryptor error.
     */
    public int getInitSession(String terminalAddr) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null ||
                stData.getSymKeyVer() == null || stData.getASCTR() == null || stData.getMasterCert() == null) {
            log.error("面向对象加密 - <主站会话协商>参数信息为空");
            return 1;
        }

        // Key state is 1 unless the version starts with nine zeros: "000000001F..." (eight zeros)
        // gives 1, "000000000F..." gives 0. Each verify method repeats this rule, which covers
        // more versions than the exact 32-zero test in encryptDataFilter.
        if (!stData.getSymKeyVer().startsWith("000000000"))
            stData.setIKeyState(1);
        else
            stData.setIKeyState(0);
        //参数信息
        int iKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        // The counter is stored as eight hex digits and sent incremented: "0000000a" becomes
        // "0000000b". The stored value itself is not updated. "7fffffff" wraps to "80000000". A
        // stored value above 7fffffff makes Integer.parseInt throw, which this method does not
        // catch.
        String cASCTR = String.format("%08x", Integer.parseInt(stData.getASCTR(),16) + 1); //应用协商计数器加1
        String cFLG = "01";
        String cMasterCert = stData.getMasterCert(); //主站证书
        StringBuffer cOutRandHost = new StringBuffer(); //主站随机数
        StringBuffer cOutSessionInit = new StringBuffer(); //会话初始数据
        StringBuffer cOutSign =  new StringBuffer(); //签名


        int ret = encryptor.Obj_Terminal_Formal_InitSession(iKeyState, cTESAMID, cASCTR, cFLG, cMasterCert, cOutRandHost, cOutSessionInit, cOutSign);

        if (ret != 0) {
            log.error("面向对象加密 - <主站会话协商>加密机调用错误");
            return 1;
        }

        //参数信息
        stData.setSessionData1(cOutSessionInit.toString());
        stData.setRandHost(cOutRandHost.toString());
        stData.setSign1(cOutSign.toString());
        return 0;
    }

    /**
     * Turns a secured reply from the terminal into plaintext, stored as outData, using the session
     * key. When the MAC is null or empty, the operate state is forced to 2 and an empty MAC string
     * is passed, whatever the caller asked for. It returns 0 on success. It returns 1 when the
     * ESAM ID, key version or session key is missing, or on an encryptor error.
     */
    public int getVerifyTerminalData(int operateState, String terminalAddr, MAC mac, String apduOct) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSymKeyVer() == null || stData.getSessionKey() == null) {
            log.error("面向对象加密 - <安全传输解密>参数信息为空");
            return 1;
        }
        if (!stData.getSymKeyVer().startsWith("000000000")) {
            stData.setIKeyState(1);
        } else
            stData.setIKeyState(0);

        //参数信息
        int iKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        int iOperateState = operateState; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cSessionKey = stData.getSessionKey(); //会话密钥
        String cTaskData = apduOct; //被加密的app层数据
        String cMAC = "";
        if (mac == null || mac.getValue().getValue().isEmpty()) {
            iOperateState = 2;
        } else {
            cMAC = mac.getValue().getValue();
        }
        StringBuffer cOutData = new StringBuffer(); //明文数据（任务实际数据）

        int ret = encryptor.Obj_Terminal_Formal_VerifyTerminalData(iKeyState, iOperateState, cTESAMID, cSessionKey, cTaskData, cMAC, cOutData);
        if (ret != 0) {
            log.error("面向对象加密 - <安全传输解密>加密机调用错误");
            return 1;
        }

        stData.setOutData(cOutData.toString());
        return 0;
    }

    /**
     * Verifies read-back data against the host random number from getInitSession; unlike
     * getVerifyTerminalData it does not require a session key. mac is dereferenced without a null
     * check, so the caller must pass one. The plaintext is stored as outData; the method returns 0
     * on success and 1 on missing data or an encryptor error.
     */
    public int getVerifyReadData(int operateState, String terminalAddr, MAC mac, String apduOct) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSymKeyVer() == null || stData.getRandHost() == null) {
            log.error("面向对象加密 - <抄读数据验证>参数信息为空");
            return 1;
        }
        if (!stData.getSymKeyVer().startsWith("000000000")) {
            stData.setIKeyState(1);
        } else
            stData.setIKeyState(0);
        //参数信息
        int iKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        int iOperateState = operateState; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cRandHost = stData.getRandHost(); //主站随机数
        String cReadData = apduOct; //抄读数据
        String cMAC = mac.getValue().getValue();
        StringBuffer cOutData = new StringBuffer(); //明文数据（任务实际数据）

        int ret = encryptor.Obj_Terminal_Formal_VerifyReadData(iKeyState, iOperateState, cTESAMID, cRandHost, cReadData, cMAC, cOutData);
        if (ret != 0) {
            log.error("面向对象加密 - <抄读数据验证>加密机调用错误");
            return 1;
        }
        stData.setOutData(cOutData.toString());
        return 0;
    }

    /**
     * Checks the terminal's reply to session negotiation and derives the session key. It needs the
     * ESAM ID, the key version, the host random number from getInitSession and the terminal
     * certificate from saveTmnlCert. The terminal's random data and signature from sData are saved
     * into STOOPData before the encryptor call, so they are overwritten even when verification
     * fails. On success the session key is stored for getCipherData and getVerifyTerminalData; the
     * method returns 0, or 1 on failure.
     */
    public int getVerifySession(String terminalAddr, SecurityData sData) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSymKeyVer() == null || stData.getRandHost() == null || stData.getTmnlCert() == null) {
            // Wrapped in its own try because stData itself may be null here, which makes the first
            // getter throw; the error return below still follows.
            try {
                log.debug("getVerifySession,input=[{}][{}][{}][{}]", stData.getTESAMID(), stData.getSymKeyVer(), stData.getRandHost(), stData.getTmnlCert());
            } catch (Exception e) {
                log.error("", e);
            }
            log.error("面向对象加密 - <主站会话协商验证>参数信息为空");
            return 1;
        }
        if (!stData.getSymKeyVer().startsWith("000000000")) {
            stData.setIKeyState(1);
        } else
            stData.setIKeyState(0);

        stData.setSessionData2(sData.getRn().getValue().getValue());
        stData.setSign2(sData.getServerSignInfo().getValue());

        //参数信息
        int iKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cRandHost = stData.getRandHost(); //主站随机数
        String cSessionData = stData.getSessionData2(); //终端返回的会话数据
        String cSign = stData.getSign2(); //终端签名
        String cTerminalCert = stData.getTmnlCert(); //终端证书
        StringBuffer cOutSessionKey = new StringBuffer(); //会话密钥
        int ret = encryptor.Obj_Terminal_Formal_VerifySession(iKeyState, cTESAMID, cRandHost, cSessionData, cSign, cTerminalCert, cOutSessionKey);

        if (ret != 0) {
            log.error("面向对象加密 - <主站会话协商验证>加密机调用错误");
            return 1;
        }

        stData.setSessionKey(cOutSessionKey.toString());
        return 0;
    }

    /**
     * Verifies data the terminal reported on its own, using the terminal random number rn rather
     * than a session key. Only the ESAM ID and key version are required. rn is saved as RandT
     * before the encryptor call, whether or not verification succeeds, and getResponseReportData
     * needs it. mac and rn must both be non-null. The plaintext is stored as outData; the method
     * returns 0 on success and 1 on missing data or an encryptor error.
     */
    public int getVerifyReportData(int operateState, String terminalAddr, MAC mac,RN rn, String apduOct) {
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSymKeyVer() == null) {
            log.error("面向对象加密 - <上报数据验证>参数信息为空");
            return 1;
        }
        if (!stData.getSymKeyVer().startsWith("000000000")) {
            stData.setIKeyState(1);
        } else
            stData.setIKeyState(0);

        //参数信息
        int iKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        int iOperateState = operateState; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cRandT = rn.toStringValue(); //终端随机数
        stData.setRandT(cRandT);
        String cReportData = apduOct; //上报的app层数据
        String cMAC = mac.toStringValue();
        StringBuffer cOutData = new StringBuffer(); //明文数据
        StringBuffer cOutRSTCTR = new StringBuffer(); //后续报文的计数器

        int ret = encryptor.Obj_Terminal_Formal_VerifyReportData(iKeyState, iOperateState, cTESAMID, cRandT, cReportData, cMAC, cOutData, cOutRSTCTR);

        if (ret != 0) {
            log.error("面向对象加密 - <上报数据验证>加密机调用错误");
            return 1;
        }
        stData.setOutData(cOutData.toString());

        return 0;
    }

    /**
     * Encrypts the application-layer reply to a terminal report with the RandT saved by
     * getVerifyReportData. The results go only into the four caller-supplied buffers passed to the
     * encryptor; STOOPData changes only in its key state. It returns 0 on success, and 1 on
     * missing data or an encryptor error.
     */
    public int getResponseReportData(int operateState, String terminalAddr, String apduOct, StringBuffer cOutSID, StringBuffer cOutAttachData, StringBuffer ucOutData, StringBuffer ucOutMac) {

        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        STOOPData stData = tmnlObj.stVariable.getOopData();
        if (stData == null || stData.getTESAMID() == null || stData.getSymKeyVer() == null || stData.getRandT() == null) {
            log.error("面向对象加密 - <上报数据返回报文加密>参数信息为空");
            return 1;
        }
        if (!stData.getSymKeyVer().startsWith("000000000")) {
            stData.setIKeyState(1);
        } else
            stData.setIKeyState(0);

        //参数信息
        int inKeyState = stData.getIKeyState(); //密钥状态, 0为非正式密钥
        int iOperateState = operateState; //操作模式
        String cTESAMID = stData.getTESAMID(); //终端的ESAMID
        String cRandT = stData.getRandT(); //终端随机数
        String cReportData = apduOct; //应答的app层数据

        int ret = encryptor.Obj_Terminal_Formal_GetResponseData(inKeyState, iOperateState, cTESAMID, cRandT, cReportData, cOutSID, cOutAttachData, ucOutData, ucOutMac);

        if (ret != 0) {
            log.error("面向对象加密 - <上报数据返回报文加密>加密机调用错误");
            return 1;
        }
        return 0;
    }

    /**
     * Inspects a decoded reply, stores the security values it carries, and returns a code. 1:
     * security mode stored, or an all-zero key version found. 3: master certificate stored. 4:
     * terminal certificate stored. 2: a four-message reply with ESAM ID, key version and counter
     * all present; -1 if such a reply lacks one. 120: the GET_TESAMID_REPORT reply is complete. 0
     * otherwise, including a null message list and any exception. A return inside the loop leaves
     * the later items unread.
     */
    public short encryptDataFilter(Dl698Object oop, STPublicConstant stPublicConstant)
    {
        String terminalAddr = oop.getAf().getAddr();
        try
        {
            TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            List<MsgData> msgList = oop.getMsgDataList();
            if (msgList != null ) {
                for (MsgData md : msgList) {
                    // break leaves the message loop entirely, so messages after a failed one are
                    // ignored, though the size checks below still run.
                    if (md.getStatus() != 1)//OX01 成功
                        break;
                    for (DataItem di : md.getDataItems()) {
                        // A null terminal skips every item. If the size checks below are then
                        // reached, they throw on tmnlObj, and the catch turns that into 0.
                        if(tmnlObj != null){
                            if (tmnlObj.stVariable.getOopData() == null)
                                tmnlObj.stVariable.setOopData(new STOOPData());
                            if (di.getCode().equalsIgnoreCase("F10101020001")){//安全模式参数

                                saveSafetyParam(terminalAddr, di);
                                log.debug("终端地址:[{}] 安全模式参数已存储:[{}]",terminalAddr,di.getValue());
                                return 1;
                            }
                            else if (di.getCode().equalsIgnoreCase("F100010C0001")){//主站证书

                                saveMasterCert(terminalAddr, di);
                                log.debug("终端地址:[{}] 主站证书已存储:[{}]",terminalAddr,di.getValue());
                                return 3;
                            }
                            else if (di.getCode().equalsIgnoreCase("F100010A0001")){//终端证书

                                saveTmnlCert(terminalAddr, di);
                                log.debug("终端地址:[{}] 终端证书已存储:[{}]",terminalAddr,di.getValue());
                                return 4;
                            }
                            else if (di.getCode().equalsIgnoreCase("F10001020001")){//ESAMID

                                // Only the first 16 characters of the reported ESAM serial are
                                // kept; shorter values are stored as they are.
                                if (di.getValue().toString().length() > 16)
                                    tmnlObj.stVariable.getOopData().setTESAMID(di.getValue().toString().substring(0, 16));
                                else
                                    tmnlObj.stVariable.getOopData().setTESAMID(di.getValue().toString());
                                log.debug("终端资产号:[{}]获得ESAM序列号:[{}]",tmnlObj.getTmnlAssetNo(), tmnlObj.stVariable.getOopData().getTESAMID());
                            }
                            else if (di.getCode().equalsIgnoreCase("F10001040001")){//密钥版本

                                tmnlObj.stVariable.getOopData().setSymKeyVer(di.getValue().toString());
                                log.debug("终端资产号:[{}]获得对称密钥版本:[{}]",tmnlObj.getTmnlAssetNo(), tmnlObj.stVariable.getOopData().getSymKeyVer());
                                // An all-zero key version of exactly 32 characters is handled like
                                // security mode 0. It records now as the init time, turns
                                // encryption off and sets the step to QUERY_TMNL_PW_INFO_OOP. It
                                // then returns 1 before any remaining items of the reply are read.
                                if (tmnlObj.stVariable.getOopData().getSymKeyVer().equals("00000000000000000000000000000000")) {
                                    log.debug("终端资产号:[{}]使用非正式密钥,视为未开启加密功能", tmnlObj.getTmnlAssetNo());
                                    tmnlObj.stVariable.getOopData().setInitTime(new Date());
                                    tmnlObj.setNeedPwd(false);
                                    tmnlObj.setNeedPwdOOP(true);//获取终端密文信息
                                    tmnlObj.setAskNeedPwdOOP(false);
                                    tmnlObj.stVariable.setUsed(true);//使用加密功能
                                    tmnlObj.stVariable.setIsOpenEncrypte(0);
                                    tmnlObj.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO_OOP);
                                    return 1;
                                }
                            }
                            else if (di.getCode().equalsIgnoreCase("F10001050001")){//连接时效门限

                                // The value is parsed as a double and truncated: "1800.0" and
                                // "1800.9" both give 1800.
                                tmnlObj.stVariable.getOopData().setConnectingTime((int) Double.parseDouble(di.getValue().toString()));
                                log.debug("终端资产号:[{}]会话时效门限:[{}]", tmnlObj.getTmnlAssetNo() ,tmnlObj.stVariable.getOopData().getConnectingTime());
                            }
                            else if (di.getCode().equalsIgnoreCase("F10001070001")){//应用协商计数器

                                // Stored as eight lowercase hex digits for getInitSession: 26
                                // becomes "0000001a".
                                tmnlObj.stVariable.getOopData().setASCTR(String.format("%08x",(int) Double.parseDouble(di.getValue().toString())));
                                log.debug("终端资产号:[{}]获得应用协商计数器:[{}]",tmnlObj.getTmnlAssetNo(), tmnlObj.stVariable.getOopData().getASCTR());
                            }
                        }
                    }
                }

                // A four-message reply counts as success only if the ESAM ID, key version and
                // counter were all stored; the session threshold is not required.
                if (msgList.size() == 4) {//终端密文信息查询应答
                    if (tmnlObj.stVariable.getOopData() == null || tmnlObj.stVariable.getOopData().getTESAMID() == null
                            || tmnlObj.stVariable.getOopData().getSymKeyVer() == null
                            || tmnlObj.stVariable.getOopData().getASCTR() == null) {
                        return -1;
                    } else {
                        log.debug("终端地址:[{}] ESAM信息已存储",terminalAddr);
                        return 2;
                    }
                }
                else if(msgList.size() == 2 && stPublicConstant == STPublicConstant.GET_TESAMID_REPORT){//ESAM序列号查询应答
                    if (tmnlObj.stVariable.getOopData().getTESAMID() != null
                            && tmnlObj.stVariable.getOopData().getSymKeyVer() != null) {
                        tmnlObj.stVariable.setStStep(STPublicConstant.NOT_USED);
                        return 120;
                    }

                }
            }

            return 0;
        }catch (Exception e){
            log.error("",e);
        }
        return 0;
    }

    /**
     * Applies the security-mode value. "1" turns encryption on (needPwd true, isOpenEncrypte 1),
     * and "0" turns it off. Both record now as the init time checked by buildEncryptTask and move
     * to QUERY_TMNL_PW_INFO_OOP. The value is compared as text, so a null value becomes "null" and
     * is logged as unrecognised. STOOPData must already exist, as encryptDataFilter ensures;
     * otherwise the exception is caught and logged.
     */
    public void saveSafetyParam(String terminalAddr, DataItem dataItem){
        try{
            TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            if (dataItem != null) {
                if (tmnlObj != null) {
                    if (dataItem.getCode().equalsIgnoreCase("F10101020001") && String.valueOf((Object) dataItem.getValue()).equalsIgnoreCase("1")) {
                        tmnlObj.stVariable.getOopData().setInitTime(new Date());
                        tmnlObj.setNeedPwd(true);
                        tmnlObj.setNeedPwdOOP(true);//获取终端密文信息
                        tmnlObj.setAskNeedPwdOOP(false);
                        tmnlObj.stVariable.setUsed(true);//使用加密功能
                        tmnlObj.stVariable.setIsOpenEncrypte(1);
                        tmnlObj.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO_OOP);
                        log.debug("终端资产号:[{}]开启面向对象规约加密功能",tmnlObj.getTmnlAssetNo());
                        log.debug("当前终端[{}]是否开启加密功能:[{}]", terminalAddr, ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getNeedPwdOOP());
                    } else if (dataItem.getCode().equalsIgnoreCase("F10101020001") && String.valueOf((Object) dataItem.getValue()).equalsIgnoreCase("0")) {
                        tmnlObj.stVariable.getOopData().setInitTime(new Date());
                        tmnlObj.setNeedPwd(false);
                        tmnlObj.setNeedPwdOOP(true);//获取终端密文信息
                        tmnlObj.setAskNeedPwdOOP(false);
                        tmnlObj.stVariable.setUsed(true);//使用加密功能
                        tmnlObj.stVariable.setIsOpenEncrypte(0);
                        tmnlObj.stVariable.setStStep(STPublicConstant.QUERY_TMNL_PW_INFO_OOP);
                        log.debug("终端资产号:[{}]未开启/关闭面向对象规约加密功能",tmnlObj.getTmnlAssetNo());
                        log.debug("当前终端:[{}]是否开启加密功能:[{}]", terminalAddr, ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).getNeedPwdOOP());
                    } else {
                        log.error("终端资产号:[{}]不可识别的安全参数设置",tmnlObj.getTmnlAssetNo());
                    }
                }
            } else
                log.error("终端资产号:[{}] 存储安全模式参数错误",tmnlObj.getTmnlAssetNo());

        }catch (Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * Stores the master certificate that getInitSession needs, creating STOOPData if it is absent.
     * The value must be a String; any other type raises a ClassCastException, which is caught and
     * logged. A code other than F100010C0001 is only logged.
     */
    public void saveMasterCert(String terminalAddr, DataItem dataItem){
        try
        {
            TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            if(dataItem != null){
                if (tmnlObj != null) {
                    if(tmnlObj.stVariable.getOopData() == null)
                        tmnlObj.stVariable.setOopData(new STOOPData());
                    STOOPData stData = tmnlObj.stVariable.getOopData();
                    if (dataItem.getCode().equalsIgnoreCase("F100010C0001")) {
                        stData.setMasterCert((String) dataItem.getValue());
                    } else
                        log.error("终端资产号:[{}]不可识别的主站证书设置", tmnlObj.getTmnlAssetNo());
                }
            }else {
                log.error("终端资产号:[{}] 存储主站证书错误",tmnlObj.getTmnlAssetNo());
            }
        }catch(Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * Stores the terminal certificate that getVerifySession needs, creating STOOPData if it is
     * absent. A value that is not a String throws a ClassCastException, which is caught and
     * logged. A code other than F100010A0001 is only logged.
     */
    public void saveTmnlCert(String terminalAddr, DataItem dataItem){
        try
        {
            TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
            if(dataItem != null){
                if (tmnlObj != null) {
                    if(tmnlObj.stVariable.getOopData() == null)
                        tmnlObj.stVariable.setOopData(new STOOPData());
                    STOOPData stData = tmnlObj.stVariable.getOopData();
                    if (dataItem.getCode().equalsIgnoreCase("F100010A0001")) {
                        stData.setTmnlCert((String) dataItem.getValue());
                    } else
                        log.error("终端资产号:[{}]不可识别的终端证书设置", tmnlObj.getTmnlAssetNo());
                }
            }else {
                log.error("终端资产号:[{}] 存储终端证书错误",tmnlObj.getTmnlAssetNo());
            }
        }catch(Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * Advances the negotiation one step. NOT_USED or START_USED goes to QUERY_TMNL_PW_INFO_OOP.
     * The order then runs master certificate, terminal certificate, application connection,
     * encryption, and finally END_PROCESS_OOP. Any other step, including DECODE_DATA_SIDMAC_OOP
     * and END_TMNL_13VER, goes straight to END_PROCESS_OOP. If stVariable is not marked used, the
     * OOP data is cleared and no step is set here. A null step throws from the switch and is not
     * caught.
     */
    public void changeStep(String terminalAddr)
    {
        STPublicConstant stConst =STPublicConstant.NOT_USED;
        TerminalObject tmnlObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
        log.debug("终端地址[{}]转变前Step=[{}]",terminalAddr,tmnlObj.stVariable.getStStep());
        if (!tmnlObj.stVariable.isUsed()) {
            tmnlObj.stVariable.clearOOP();
            log.error("终端地址[{}] 错误:STVariable未启用",terminalAddr);
        } else //STVariable已启用
        {
            switch (tmnlObj.stVariable.getStStep()) {
                case NOT_USED:
                case START_USED:
                    stConst = STPublicConstant.QUERY_TMNL_PW_INFO_OOP;//调用密钥查询
                    break;
                case QUERY_TMNL_PW_INFO_OOP:
                    stConst = STPublicConstant.GET_SEA_CERTIFICATE_OOP;//获取主站证书
                    break;
                case GET_SEA_CERTIFICATE_OOP:
                    stConst = STPublicConstant.GET_TMNL_CERTIFICATE_OOP;//获取终端证书
                    break;
                case GET_TMNL_CERTIFICATE_OOP:
                    stConst = STPublicConstant.INIT_APP_CONNECTION_OOP;//建立应用连接
                    break;
                case INIT_APP_CONNECTION_OOP:
                    stConst = STPublicConstant.ENCRYPT_DATA_SIDMAC_OOP;//调用加密报文
                    break;
                case ENCRYPT_DATA_SIDMAC_OOP:
                    stConst = STPublicConstant.END_PROCESS_OOP;//结束流程
                    break;
                default:
                    stConst = STPublicConstant.END_PROCESS_OOP;
                    break;
            }
            tmnlObj.stVariable.setStStep(stConst);
            log.debug("终端地址[{}]  转变后Step=[{}]",terminalAddr,stConst);
        }
    }

    /**
     * Returns the leading run of hexadecimal characters in dataOut. Case is ignored for the test
     * but kept in the result: {'0','a','F',0,'z'} gives "0aF", and an all-hex array is returned
     * whole.
     */
    public String delUnHexData(char[] dataOut) {
        String tmpStr = new String(dataOut).toString();
        int pos = 0;
        StringBuffer sb = new StringBuffer();
        pos = sb.indexOf(String.valueOf((char) 0));
        if (pos <= 0) {
            for (pos = 0; pos < tmpStr.length(); pos++) {
                char c = tmpStr.toUpperCase().charAt(pos);
                if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))) {
                    tmpStr = tmpStr.substring(0, pos);
                    return tmpStr;
                }
            }
        } else {
            tmpStr = tmpStr.substring(0, pos);
        }
        return tmpStr;
    }
}
