/*
 * Takes decoded upstream frames for the task at hand and turns them into lists of
 * TaskResultObject, each either reporting a Response or carrying the next downstream frame to
 * send. There is an entry method for key negotiation stages, application connection replies,
 * secured responses and requests, proxied transparent-command replies and report notifications.
 * Secured payloads are checked, parsed into a new Dl698Object and passed on to Dl698OOPConvert,
 * the proxy handler or the report handler. Per-terminal state lives in ShareGlobalObj: the task
 * queue whose head holds the current step, the stVariable security step and OOP data, and the
 * SMOOPData used for meter sessions. When the terminal has encryption switched on, a frame that
 * must be sent next goes through getCipherData and is wrapped by sendSecurityRequest.
 */
package com.evmeren.protocol.Dl698OOP;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.encrypt.STOOPData;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.encrypt.SmartMeterOOP;
import com.evmeren.encrypt.SmartTerminalOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl698Protocol_13.Dl698ReceivePacket_13;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionResponse;
import com.evmeren.protocol.dl698oop.apdu.ActionResponseNormal;
import com.evmeren.protocol.dl698oop.apdu.ConnectResponse;
import com.evmeren.protocol.dl698oop.apdu.GetResponse;
import com.evmeren.protocol.dl698oop.apdu.GetResponseNext;
import com.evmeren.protocol.dl698oop.apdu.ProxyResponse;
import com.evmeren.protocol.dl698oop.apdu.ProxyTransCommandResponse;
import com.evmeren.protocol.dl698oop.apdu.ReportNotification;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationTransData;
import com.evmeren.protocol.dl698oop.apdu.SecurityRequest;
import com.evmeren.protocol.dl698oop.apdu.SecurityResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponse;
import com.evmeren.protocol.dl698oop.apdu.SetResponseNormal;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.enumtype.E_DAR;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectResponseInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.DAR;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.RN;
import com.evmeren.protocol.dl698oop.reportcomponent.RN_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SecurityData;
import com.evmeren.protocol.dl698oop.reportcomponent.TransResult;
import com.evmeren.protocol.dl698oop.result.MsgData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance keeps no per-task state of its own. Terminal-specific values such as the task
 * queue, the security step and the OOP data are looked up by terminal address on each call, so the
 * same instance can serve several terminals.
 */
public class Dl698OOPReceivePacket
{
  private static final Logger log = LoggerFactory.getLogger(Dl698OOPReceivePacket.class);
  /**
   * Cached reference from ShareGlobalObj.getInstance(). Some methods call getInstance() again
   * instead, and both routes are used for the same per-terminal lookups.
   */
  ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
  /**
   * Terminal-side security helper. changeStep advances the terminal's security step,
   * getInitSession and getVerifySession run the session handshake, and getCipherData prepares an
   * APDU for sendSecurityRequest. In cipher mode, the result of verification is read back through
   * the terminal's OOP data getOutData.
   */
  SmartTerminalOOP smartTmnlOOP = new SmartTerminalOOP();
  /**
   * Shared sender used for report confirmations and for the secured follow-up requests built in
   * returnSuccessResponse. Other methods create their own Dl698OOPSendPacket.
   */
  Dl698OOPSendPacket sendPacket = new Dl698OOPSendPacket();
  /**
   * Converter used only by receiveReportNotification; every other conversion below creates a new
   * Dl698OOPConvert.
   */
  Dl698OOPConvert convert = new Dl698OOPConvert();

  /**
   * filterResult picks the handshake stage. Stage 1 re-drives the task at the head of the queue,
   * stages 2, 3 and 5 only advance the security step, and stage 4 starts a session once all key
   * material is stored. Every path except a successful stage 1 or a failed stage 4 returns a
   * one-element list with a task-status-3 Response. A failed stage 4 returns null instead of a
   * list. An unknown filterResult gets the same status response and changes no step.
   */
  public ArrayList<TaskResultObject> receiveKeyNegotiation(TaskQueueObject taskObj, Dl698Object exResult, int filterResult)
  {
    String terminalAddr = taskObj.getTermTask().getTerminalAddr();
    ArrayList retObjList = new ArrayList();

    switch (filterResult)
    {
    case 1:
      // The head of the terminal's queue is only peeked, not removed, so the task stays queued
      // while its frames are rebuilt.
      ConcurrentLinkedQueue queue = this.shareGlobalObjVar.getTmnlTaskQueue(terminalAddr);
      TaskQueueObject o = (TaskQueueObject)queue.peek();
      if (o != null) {
        // Any isOpenEncrypte value other than 1 sets the security step to ENCRYPT_DATA_SIDMAC_OOP
        // before the task is rebuilt. Function code 4103 is exempt and keeps its current step.
        if (ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).stVariable.getIsOpenEncrypte() != 1) {
          log.debug("检测安全传输流程时,终端未开启安全传输强制转明文(设置F101或其他)");
          if (taskObj.getTermTask().getFuncCode() != 4103)
            ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).stVariable.setStStep(STPublicConstant.ENCRYPT_DATA_SIDMAC_OOP);
        }
        // Returns the frames built from the queued task directly, skipping the status response
        // below. With an empty queue, the case breaks and the status response is returned instead.
        ArrayList tmpRet = new Dl698OOProtocol().downTaskInterpret((TaskQueueObject)o);
        return tmpRet;
      }

      break;
    case 2:
      // Stages 2, 3 and 5 only advance the terminal's security step; the reply is acknowledged
      // with the common status response below.
      this.smartTmnlOOP.changeStep(terminalAddr);
      break;
    case 3:
      this.smartTmnlOOP.changeStep(terminalAddr);
      break;
    case 4:
      // Stage 4 needs the ESAM id, key version, counter and both certificates already stored in
      // the terminal's OOP data. If any of them is null, the step is left unchanged and only the
      // status response is returned.
      STOOPData stData = this.shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr()).stVariable.getOopData();

      if ((stData.getTESAMID() != null) && (stData.getSymKeyVer() != null) && (stData.getASCTR() != null) && (stData.getMasterCert() != null) && (stData.getTmnlCert() != null))
      {
        // A non-zero result from getInitSession clears the terminal's OOP data and returns null
        // rather than an empty list, so callers must check for null.
        if (this.smartTmnlOOP.getInitSession(terminalAddr) != 0) {
          log.debug("TerminalAddr =[{}] <主站会话协商> ERROR, ClearOOP", terminalAddr);
          this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();

          return null;
        }
        this.smartTmnlOOP.changeStep(terminalAddr);
      }
      break;
    case 5:
      this.smartTmnlOOP.changeStep(terminalAddr);
      break;
    }

    // Built from the task's identity fields with task status 3. It carries no message buffer and
    // has length 0.
    Response resPara = new Response();
    resPara.setTaskId(taskObj.getTermTask().getTaskId());
    resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
    resPara.setFuncCode((short)taskObj.getTermTask().getFuncCode());
    resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
    resPara.setTaskStatus((short)3);

    TaskResultObject resultObj = new TaskResultObject();
    resultObj.setResultParaObj(resPara);
    resultObj.setResultType(2);
    resultObj.setRetMsgLen(0);
    resultObj.setRetMsgBuf(null);
    // Firfin -52 is also the value returnSuccessResponse uses while the security process has not
    // reached END_PROCESS_OOP.
    resultObj.setFirfin((byte)-52);
    boolean isCall = false;
    // isCall is true only for frames whose direction is UP and whose PRM is CLIENT.
    // returnSuccessResponse repeats the same test.
    if ((exResult.getControlField().getDir() == E_DIR.UP.getDir()) && (exResult.getControlField().getPrm() == E_PRM.CLIENT.getPrm()))
    {
      isCall = true;
    }
    resultObj.setCall(isCall);
    resultObj.setTaskID(taskObj.getTermTask().getTaskId());

    retObjList.add(resultObj);
    return retObjList;
  }

  /**
   * Handles an application connection reply from a terminal. On success it returns an empty
   * Response and on any failure it returns null, so callers only learn success or failure. The
   * secured branch runs only while the security step is INIT_APP_CONNECTION_OOP and the reply
   * carries SecurityData. Otherwise the reply is treated as an unsecured connection, even if it
   * carries security data.
   */
  public Response receiveAppConnection(Dl698Object exResult)
  {
    String terminalAddr = exResult.getAf().getAddr();
    APDU aApdu = (APDU)exResult.getApdu();
    ConnectResponse connRes = (ConnectResponse)(Object)aApdu.getComponent();
    ConnectResponseInfo connResInfo = connRes.getConnectResponseInfo();
    int connResult = connResInfo.getConnectResult();

    // Both conditions are required. A reply with SecurityData that arrives at a different step
    // falls through to the unsecured branch below.
    if ((this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.getStStep() == STPublicConstant.INIT_APP_CONNECTION_OOP) && (connResInfo.getSecurityData() != null))
    {
      // A non-zero connect result fails the connection before any session check; the OOP data is
      // not cleared on this path.
      if (connResult != 0) {
        log.error("终端地址:[{}] 建立应用连接(加密)失败::错误码:[{}]", terminalAddr, Integer.valueOf(connResult));
        return null;
      }

      SecurityData secuData = connResInfo.getSecurityData();

      // A failed session verification clears the terminal's OOP data, so the next attempt starts
      // the key negotiation again from stored values being absent.
      if (this.smartTmnlOOP.getVerifySession(terminalAddr, secuData) != 0)
      {
        log.debug("TerminalAddr = [{}] <主站会话协商验证> ERROR, ClearOOP", terminalAddr);
        this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();
        return null;
      }

      // The step advances only after verification succeeds, so a rejected reply leaves the step at
      // INIT_APP_CONNECTION_OOP.
      this.smartTmnlOOP.changeStep(terminalAddr);

      log.info("终端地址:[{}] 建立应用连接(加密)成功", terminalAddr);
      int connectingTime = this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.getOopData().getConnectingTime();
      // The reply's timeout is divided by 60 with integer division; for example 7200 gives 120 and
      // 150 gives 2.
      int applicationTime = (int)(connRes.getConnectTimeOut().getValue() / 60L);

      // The stored connecting time is only raised, and a stored 0 is left alone. With 30 stored
      // and 120 computed it becomes 120; with 180 stored it stays 180.
      if ((connectingTime != 0) && (connectingTime < applicationTime)) {
        this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.getOopData().setConnectingTime(applicationTime);
      }

      return new Response();
    }if (connResult != 0) {
      log.error("终端地址:[{}] 建立应用连接(未加密)失败::错误码:[{}]", terminalAddr, Integer.valueOf(connResult));
      return null;
    }

    log.info("终端地址:[{}] 建立应用连接(未加密)成功", terminalAddr);

    return new Response();
  }

  /**
   * Handles a secured response from a terminal. Its duChoice selects the data unit. Choice 0
   * carries the APDU in the component itself, choice 1 has the APDU read from the terminal's OOP
   * data after verification, and choice 2 carries a DAR error. Both data choices require
   * dataInfoChoice 0 (a MAC). Any other combination, or a null conversion result in choice 0,
   * returns null. A verified APDU is wrapped in a new Dl698Object with the outer AF and control
   * field, then handled like a directly received frame.
   */
  public ArrayList<TaskResultObject> receiveSecurityResponse(TaskQueueObject taskObj, Dl698Object exResult)
  {
    // The terminal object comes from the task's address, while terminalAddr for the security calls
    // comes from the frame's AF. The two lookups are keyed differently.
    TerminalObject tmpTermObj = this.shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());

    String terminalAddr = exResult.getAf().getAddr();
    APDU aApdu = (APDU)exResult.getApdu();
    SecurityResponse sResponse = (SecurityResponse)aApdu.getComponent();
    int funcCode = taskObj.getTermTask().getFuncCode();
    int encryptedType = tmpTermObj.stVariable.getEncryptedType();

    switch (sResponse.getDuChoice()) {
    case 0:
      if (sResponse.getDataInfoChoice() == 0) {
        MAC mac = (MAC)sResponse.getDataInfo();
        Response resPara = new Dl698OOPConvert().convert(exResult);
        String realBuff = ((Data_OctetString)sResponse.getComponent()).getValue();

        // Read tasks (function code 10) on a terminal whose encryptedType is 2 are checked with
        // getVerifyReadData. Every other combination goes through getVerifyTerminalData. The first
        // argument is 1 here and 3 in the cipher branch.
        if ((funcCode == 10) && (encryptedType == 2))
        {
          // A MAC mismatch clears the terminal's OOP data and ends the task with
          // Authentication_Err through returnFailResponse.
          if (this.smartTmnlOOP.getVerifyReadData(1, terminalAddr, mac, realBuff) != 0) {
            log.error("终端地址:[{}] 抄读数据验证加密信息失败, ClearOOP", terminalAddr);
            this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();

            return returnFailResponse(taskObj, ErrorCode.Authentication_Err, "面向对象终端验证MAC错误");
          }
        }
        else if (this.smartTmnlOOP.getVerifyTerminalData(1, terminalAddr, mac, realBuff) != 0) {
          log.error("终端地址:[{}]验证加密信息失败, ClearOOP", terminalAddr);
          this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();

          return returnFailResponse(taskObj, ErrorCode.Authentication_Err, "面向对象终端非抄读数据验证MAC错误");
        }
        // The verified hex string becomes bytes and is parsed as a fresh APDU starting at offset
        // 0. It is then wrapped with the outer frame's AF and control field so the converter and
        // handlers see a normal Dl698Object.
        byte[] outBuff = ConvertUtils.transStrToBuff(realBuff, 0, realBuff.length());

        APDU realAPDU = new APDU(outBuff, 0);
        AF af = exResult.getAf();
        ControlField ctrlFld = exResult.getControlField();
        Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
        oopObj.setMsgDataList(realAPDU.getMsgDataList());
        resPara = new Dl698OOPConvert().convert(oopObj);

        // Tag 137 goes to receiveProxyTransCommandResponse, which casts the component to
        // ProxyResponse; changeStep is not called on this path. A firfin of 0 in the first result
        // is replaced by 3.
        if (((APDU)oopObj.getApdu()).getApduTag() == 137) {
          ArrayList tmpRetList = receiveProxyTransCommandResponse(taskObj, oopObj);

          if (((TaskResultObject)tmpRetList.get(0)).getFirfin() == 0) {
            ((TaskResultObject)tmpRetList.get(0)).setFirfin((byte)3);
          }
          return tmpRetList;
        }
        // For any other APDU the security step advances once. processType 1 makes a follow-up
        // block request go through getCipherData in mode 1.
        this.smartTmnlOOP.changeStep(terminalAddr);
        if (resPara != null) {
          return returnSuccessResponse(taskObj, oopObj, resPara, 1);
        }
      }
      break;
    case 1:
      // The cipher-branch component is only passed to verification as a hex string. The readable
      // APDU is taken from the OOP data after the check.
      Data_OctetString apduOctCipher = (Data_OctetString)sResponse.getComponent();
      if (sResponse.getDataInfoChoice() == 0) {
        MAC mac = (MAC)sResponse.getDataInfo();

        // Same function-code and encryptedType split as the choice 0 branch, but with mode 3 for
        // both verify helpers.
        if ((funcCode == 10) && (encryptedType == 2)) {
          if (this.smartTmnlOOP.getVerifyReadData(3, terminalAddr, mac, apduOctCipher.getValue()) != 0) {
            log.error("终端地址:[{}]抄读数据验证加密信息失败, ClearOOP", terminalAddr);
            this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();

            return returnFailResponse(taskObj, ErrorCode.Authentication_Err, "面向对象终端抄读数据验证MAC错误");
          }
        }
        else if (this.smartTmnlOOP.getVerifyTerminalData(3, terminalAddr, mac, apduOctCipher.getValue()) != 0) {
          log.error("终端地址:[{}]验证加密信息失败, ClearOOP", terminalAddr);
          this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();

          return returnFailResponse(taskObj, ErrorCode.Authentication_Err, "面向对象终端非抄读数据验证MAC错误");
        }

        // The decrypted APDU is read from the terminal's OOP data once verification passes. If it
        // is null, the method returns null after a debug log and does not advance the step.
        String outData = this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.getOopData().getOutData();
        if (outData == null) {
          log.debug("终端地址:[{}]获取解密报文为空", terminalAddr);
          return null;
        }
        byte[] outBuff = ConvertUtils.transStrToBuff(outData, 0, outData.length());
        APDU realAPDU = new APDU(outBuff, 0);
        AF af = exResult.getAf();
        ControlField ctrlFld = exResult.getControlField();
        Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
        oopObj.setMsgDataList(realAPDU.getMsgDataList());
        Response resPara = new Dl698OOPConvert().convert(oopObj);
        this.smartTmnlOOP.changeStep(terminalAddr);
        // processType 2 makes returnSuccessResponse encrypt any follow-up block request in mode 3
        // and send it with the first short argument set to 1.
        return returnSuccessResponse(taskObj, oopObj, resPara, 2);
      }
      break;
    case 2:
      // The DAR value is mapped to an ErrorCode through E_DAR. It is reported as a normal result
      // with status 3 rather than through returnFailResponse.
      DAR dar = (DAR)(Object)sResponse.getComponent();
      int error = dar.getDar();
      log.error("SecurityResponse 报错误码:[{}], ClearOOP", Integer.valueOf(error));
      Response resPara = new Response();
      resPara.setErrorCode(ErrorCode.getErrorCodeById(E_DAR.getResult(dar.getDar()).getErrCode()));

      // The OOP data is cleared before returnSuccessResponse runs, so that method's stVariable
      // checks see the cleared state.
      this.shareGlobalObjVar.getTerminalPara(terminalAddr).stVariable.clearOOP();
      return returnSuccessResponse(taskObj, exResult, resPara, 1);
    }

    // Reached for unlisted duChoice values, for a non-MAC dataInfo, or when choice 0 converts to
    // null.
    return null;
  }

  /**
   * Handles a secured request sent up by the terminal. The dataInfo choice decides which of MAC
   * and random number are present. Only duChoice 0, where the component holds the APDU as a hex
   * string, is handled; every other duChoice returns null. The inner APDU is wrapped with the
   * outer AF and control field and sent to the proxy, report or generic path according to its tag.
   */
  public ArrayList<TaskResultObject> receiveSecurityRequest(TaskQueueObject taskObj, Dl698Object exResult)
  {
    String terminalAddr = exResult.getAf().getAddr();
    TerminalObject tmpTermObj = this.shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());

    APDU aApdu = (APDU)exResult.getApdu();
    SecurityRequest sRequest = (SecurityRequest)aApdu.getComponent();
    MAC mac = null;
    RN rn = null;

    // SID_MAC yields only a MAC, RN only a random number, and RN_MAC both. Any other choice leaves
    // both null.
    switch (sRequest.getDataInfoChoice()) {
    case 0:
      SID_MAC sid_mac = (SID_MAC)sRequest.getDataInfo();
      mac = sid_mac.getMac();
      break;
    case 1:
      rn = (RN)sRequest.getDataInfo();
      break;
    case 2:
      RN_MAC rn_mac = (RN_MAC)sRequest.getDataInfo();
      mac = rn_mac.getMac();
      rn = rn_mac.getRn();
    }

    switch (sRequest.getDuChoice()) {
    case 0:
      // The component value is parsed directly as an APDU at offset 0; no MAC check is made on
      // this path.
      String realBuff = sRequest.getComponent().getValue();
      byte[] outBuff = ConvertUtils.transStrToBuff(realBuff, 0, realBuff.length());

      APDU realAPDU = new APDU(outBuff, 0);
      AF af = exResult.getAf();
      ControlField ctrlFld = exResult.getControlField();
      Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
      oopObj.setMsgDataList(realAPDU.getMsgDataList());
      Response resPara = new Dl698OOPConvert().convert(oopObj);

      // Tag 137 is handled exactly as in receiveSecurityResponse: the result comes from
      // receiveProxyTransCommandResponse, a firfin of 0 becomes 3, and the security step is not
      // advanced.
      if (((APDU)oopObj.getApdu()).getApduTag() == 137) {
        ArrayList tmpRetList = receiveProxyTransCommandResponse(taskObj, oopObj);

        if (((TaskResultObject)tmpRetList.get(0)).getFirfin() == 0) {
          ((TaskResultObject)tmpRetList.get(0)).setFirfin((byte)3);
        }
        return tmpRetList;
      }if (((APDU)oopObj.getApdu()).getApduTag() == 136) {
        if ((tmpTermObj.stVariable.getOopData() == null) || (tmpTermObj.stVariable.getOopData().getSymKeyVer() == null) || (tmpTermObj.stVariable.getOopData().getTESAMID() == null))
        {
          tmpTermObj.stVariable.setPreviousUpJob(taskObj);
          return this.smartTmnlOOP.getTESAMID(taskObj);
        }
        tmpTermObj.stVariable.getOopData().setRandT(rn.toStringValue());
        return receiveReportNotification(taskObj, oopObj);
      }
      // Other APDUs advance the security step and are reported with processType 1.
      this.smartTmnlOOP.changeStep(terminalAddr);
      if (resPara != null) {
        return returnSuccessResponse(taskObj, oopObj, resPara, 1);
      }
      break;
    }
    return null;
  }

  /**
   * Handles a proxy transparent-command reply. A DAR TransResult fails the task. A returned report
   * is an inner frame, handled according to the step of the task at the head of the terminal's
   * queue. Steps 0–39 are handled with the _13 helpers, and only steps 0, 1, 2, 3, 4, 6, 7, 8 and
   * 9 have a branch. Steps 40–49 parse the inner frame as a Dl698Object. Unlisted steps, other
   * result choices and steps outside both ranges return null.
   */
  public ArrayList<TaskResultObject> receiveProxyTransCommandResponse(TaskQueueObject taskObj, Dl698Object oopObj)
  {
    Dl698OOPTransParent transParent = new Dl698OOPTransParent();

    String terminalAddr = oopObj.getAf().getAddr();

    APDU aApdu = (APDU)oopObj.getApdu();
    ProxyResponse proxyResponse = (ProxyResponse)(Object)aApdu.getComponent();
    ProxyTransCommandResponse transResponse = (ProxyTransCommandResponse)(Object)proxyResponse.getComponent();
    TransResult result = transResponse.getTransReslut();

    TerminalObject terminalObj = this.shareGlobalObjVar.getTerminalPara(terminalAddr);

    // Choice 0 carries a DAR. The task fails with a note made of the current step and the DAR
    // value, for example "step:2;TransResult为DAR:3".
    if (result.getChoice() == 0)
    {
      Response resPara = new Response();
      resPara.setErrorCode(ErrorCode.getErrorCodeById(E_DAR.getResult(result.getErrInfo().getDar()).getErrCode()));
      return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(taskObj.getStep()).append(";TransResult为DAR:").append(result.getErrInfo().getDar()).toString(), true, true);
    }

    if (result.getChoice() == 1) {
      // The queued task at the head of the queue holds the current step. taskObj is synced from it
      // below, and each branch writes the changed step back to it.
      ConcurrentLinkedQueue queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
      TaskQueueObject task = (TaskQueueObject)queue.peek();

      int buffSize = result.getReturnReport().getSize().getSize();
      // An empty returned report fails with NoData_Err in a response item.
      if (buffSize == 0) {
        ResponseItem resItem = new ResponseItem();
        resItem.setErrorCode((short)ErrorCode.NoData_Err.getId());

        return transParent.assFailTaskResultObject(taskObj, null, resItem, new StringBuilder("step:").append(task.getStep()).append(";上行报文中不含电表信息").toString(), true, true);
      }

      String innerBuff = result.getReturnReport().getValue();
      String realInnerBuff = "";
      // Leading FE bytes are dropped by cutting at the first "68". For example, "FEFE68AB16" has
      // its first "68" at index 4 and becomes "68AB16". A report that does not start with FE is
      // used as it is.
      if (innerBuff.startsWith("FE")) {
        int index = innerBuff.indexOf("68");
        realInnerBuff = innerBuff.substring(index, innerBuff.length());
      }
      else {
        realInnerBuff = innerBuff;
      }
      byte[] outBuff = ConvertUtils.transStrToBuff(realInnerBuff, 0, realInnerBuff.length());
      log.debug("Receive透明转发步骤-task:[{}]", Integer.valueOf(task.getStep()));
      log.debug("Receive透明转发步骤-taskObj:[{}]", Integer.valueOf(taskObj.getStep()));
      // From here on taskObj and the queued task agree on the step. Branches that call changeStep
      // copy the new value back so the next reply is dispatched to the right step.
      taskObj.setStep(task.getStep());
      int changeResult;
      if ((task.getStep() >= 0) && (task.getStep() < 40)) {
        try {
          Dl698TransParent_13 transParent13 = new Dl698TransParent_13();
          Dl698ReceivePacket_13 recv13 = new Dl698ReceivePacket_13();

          // Step 0 checks the meter-number report. A non-null Response from recMeterNoReport means
          // failure, and its first item (if any) and note are used for the failure result. A null
          // Response clears askMeterNo, advances the step and builds the data-forwarding frames
          // for the queued task.
          if (taskObj.getStep() == 0) {
            ArrayList tmpRetList = null;
            Response Resp = transParent13.recMeterNoReport(taskObj, outBuff, buffSize);

            if (Resp != null) {
              ResponseItem resItem = null;
              if ((Resp.getResponseItems() != null) && (Resp.getResponseItems().size() > 0))
                resItem = (ResponseItem)Resp.getResponseItems().get(0);
              task.setStep(taskObj.getStep());
              return transParent.assFailTaskResultObject(taskObj, null, resItem, Resp.getNote(), true, true);
            }terminalObj.setAskMeterNo(false);
            new Dl698ReceivePacket_13().changeStep(taskObj, false);
            task.setStep(taskObj.getStep());
            tmpRetList = transParent.sendDataForwarding(task);
            // When the first result has result type 1 and the terminal's encryption is on, that
            // frame's APDU goes through getCipherData in mode 1. On success the frame is wrapped
            // by sendSecurityRequest; on failure the task fails. In all other cases the frames are
            // returned unwrapped.
            if ((((TaskResultObject)tmpRetList.get(0)).getResultType() == 1) && (terminalObj.stVariable.getIsOpenEncrypte() == 1)) {
              int result1 = this.smartTmnlOOP.getCipherData(1, terminalAddr, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu().build());

              if (result1 == 0) {
                return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu(), (short)0, (short)0);
              }

              return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
            }return tmpRetList;
          }if (taskObj.getStep() == 1) {
            // Step 1 checks the identity authentication report, and here too a non-null Response
            // means failure.
            Response Resp = transParent13.recIdentityAuthenticationReport(terminalAddr, outBuff, buffSize, taskObj);

            if (Resp != null)
            {
              List meterInfos = terminalObj.getMeterInfos();
              // The current meter is kept and the step advanced with false only when no meter has
              // a positive identity type, a meter number was asked for and none is stored yet.
              // Otherwise the current meter is removed and changeStep runs with true. This failure
              // result passes false for both flags, unlike the other failures.
              if (((meterInfos == null) || (meterInfos.size() <= 0) || (((MeterInfo)meterInfos.get(0)).getIdentityType() <= 0)) && (terminalObj.isAskMeterNo()) && (terminalObj.getMeterNo() == null))
              {
                recv13.changeStep(taskObj, false);
              }
              else {
                recv13.removeCurrentMeter(terminalObj);
                recv13.changeStep(taskObj, true);
              }

              task.setStep(taskObj.getStep());
              ResponseItem resItem = null;
              if ((Resp.getResponseItems() != null) && (Resp.getResponseItems().size() > 0))
                resItem = (ResponseItem)Resp.getResponseItems().get(0);
              return transParent.assFailTaskResultObject(taskObj, null, resItem, new StringBuilder("step:").append(taskObj.getStep()).append(";").append(Resp.getNote()).toString(), false, false);
            }

            ArrayList tmpRetList = null;
            List meterInfos = terminalObj.getMeterInfos();
            // A first meter whose note equals "FF000007" ends the security-authentication call
            // task: the OOP data is restored and a call result is returned. Otherwise a control or
            // set frame is built for the next step.
            if ((meterInfos != null) && (meterInfos.size() > 0) && (((MeterInfo)meterInfos.get(0)).getNote().equalsIgnoreCase("FF000007")))
            {
              log.info("结束电表安全认证召测任务:[{}]", ((MeterInfo)meterInfos.get(0)).toString());
              terminalObj.stVariable.restoreOOP();
              tmpRetList = transParent13.assSecurityResultObject(taskObj, null);
              ((TaskResultObject)tmpRetList.get(0)).setCall(true);
            }
            else {
              tmpRetList = transParent.build645ControlOrSetReport(taskObj);
            }
            // Encryption wrapping follows the same rule as in step 0, here storing the cipher
            // result in changeResult.
            if ((((TaskResultObject)tmpRetList.get(0)).getResultType() == 1) && (terminalObj.stVariable.getIsOpenEncrypte() == 1)) {
              changeResult = this.smartTmnlOOP.getCipherData(1, terminalAddr, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu().build());

              if (changeResult == 0) {
                return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu(), (short)0, (short)0);
              }

              return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
            }return tmpRetList;
          }if ((taskObj.getStep() == 2) || (taskObj.getStep() == 6))
          {
            // Steps 2 and 6 read a control reply for the first meter in the list. The error code
            // of the first response item decides how changeStep moves, then the meter is removed,
            // the security step is set to END_PROCESS_OOP and the OOP data is restored.
            ArrayList retObjList = transParent.receiveControlResponse(taskObj, (MeterInfo)terminalObj.getMeterInfos().get(0), terminalAddr, outBuff, buffSize);

            ((TaskResultObject)retObjList.get(0)).setCall(true);
            ResponseItem tmpItem = (ResponseItem)((Response)((TaskResultObject)retObjList.get(0)).getResultParaObj()).getResponseItems().get(0);
            short err = tmpItem.getErrorCode();

            recv13.changeStep(taskObj, false, err);

            recv13.removeCurrentMeter(terminalObj);
            ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
            terminalObj.stVariable.restoreOOP();
            queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
            TaskQueueObject o = (TaskQueueObject)queue.peek();
            // For function code 4103 the start times of both taskObj and the queue head are reset.
            // Firfin is -86 while meters remain in the list and -69 once it is empty. Other
            // function codes keep the firfin set by the reply handler.
            if (taskObj.getTermTask().getFuncCode() == 4103) {
              taskObj.setStartTime(System.currentTimeMillis());
              o.setStartTime(System.currentTimeMillis());
              List meterInfos = terminalObj.getMeterInfos();
              if ((meterInfos != null) && (meterInfos.size() > 0)) {
                ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-86);
                return retObjList;
              }
              ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-69);
            }

            return retObjList;
          }if (taskObj.getStep() == 3) {
            // Step 3 reads a parameter-set reply and ends the security process. Unlike steps 2, 4,
            // 6 and 7, it neither removes the current meter nor restores the OOP data, and its
            // step is not advanced here.
            ArrayList retObjList = transParent.receiveParamSetResponse(taskObj, outBuff, buffSize);
            ((TaskResultObject)retObjList.get(0)).setCall(true);
            ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
            queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
            TaskQueueObject o = (TaskQueueObject)queue.peek();
            if (taskObj.getTermTask().getFuncCode() == 4103) {
              taskObj.setStartTime(System.currentTimeMillis());
              o.setStartTime(System.currentTimeMillis());
              List meterInfos = terminalObj.getMeterInfos();
              if ((meterInfos != null) && (meterInfos.size() > 0)) {
                ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-86);
                return retObjList;
              }
              ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-69);
            }

            return retObjList;
          }if ((taskObj.getStep() == 4) || (taskObj.getStep() == 7)) {
            // Steps 4 and 7 read meter data. Step 7 also parses relay status when the first
            // meter's bak string is "01" to "04", passing the parsed number (for example, "03"
            // gives 3).
            ArrayList retObjList = transParent.receiveReadMeterDataResponse(taskObj, outBuff, buffSize);
            ((TaskResultObject)retObjList.get(0)).setCall(true);

            if (taskObj.getStep() == 7) {
              MeterInfo mi = (MeterInfo)terminalObj.getMeterInfos().get(0);
              String note = mi.getBakString();
              if ((note != null) && ((note.equals("03")) || (note.equals("04")) || (note.equals("01")) || (note.equals("02"))))
              {
                int val = Integer.parseInt(note);
                retObjList = transParent.parseRelayStatus(retObjList, val, mi, terminalObj.getMeterNo());
              }
            }

            // After reading, the step advances with false, the current meter is removed and the
            // security process is closed and restored. The 4103 firfin rule is the same as for
            // steps 2 and 6.
            recv13.changeStep(taskObj, false);

            recv13.removeCurrentMeter(terminalObj);
            ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
            terminalObj.stVariable.restoreOOP();
            queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
            TaskQueueObject o = (TaskQueueObject)queue.peek();
            if (taskObj.getTermTask().getFuncCode() == 4103) {
              taskObj.setStartTime(System.currentTimeMillis());
              o.setStartTime(System.currentTimeMillis());
              List meterInfos = terminalObj.getMeterInfos();
              if ((meterInfos != null) && (meterInfos.size() > 0)) {
                ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-86);
                return retObjList;
              }
              ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-69);
            }

            return retObjList;
          }if (taskObj.getStep() == 8) {
            // Step 8 passes the full byte length of the inner frame rather than the reported size.
            // It always ends with firfin -69 and removes the current meter, but it does not touch
            // the security step.
            ArrayList retObjList = transParent13.receivePenetrateData(taskObj, outBuff, outBuff.length);
            recv13.removeCurrentMeter(terminalObj);
            ((TaskResultObject)retObjList.get(0)).setCall(true);

            ((TaskResultObject)retObjList.get(0)).setFirfin((byte)-69);
            return retObjList;
          }if (taskObj.getStep() == 9)
            return transParent.receiveChgBaudRateData(taskObj, outBuff, buffSize);
        }
        catch (Exception e) {
          log.debug("", e);
          return transParent.assFailTaskResultObject(taskObj, null, null, "解析面向对象终端透传645报文错误", true, true);
        }

      }
      else if ((task.getStep() >= 40) && (task.getStep() < 50))
      {
        try {
          Dl698Object innerObj = new Dl698Object(outBuff, 0);
          if (((APDU)innerObj.getApdu()).getApduTag() == 144) {
            return receiveMeterSecurityResponse(taskObj, innerObj);
          }
          if (((APDU)innerObj.getApdu()).getApduTag() == 130) {
            ArrayList tmpRetList = receiveMeterAppConnResponse(taskObj, innerObj);

            // The next proxy command built after a meter connection is encrypted and wrapped under
            // the same rule as in step 0. The failure note includes the step.
            if ((((TaskResultObject)tmpRetList.get(0)).getResultType() == 1) && (terminalObj.stVariable.getIsOpenEncrypte() == 1)) {
              changeResult = this.smartTmnlOOP.getCipherData(1, terminalAddr, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu().build());

              if (changeResult == 0) {
                return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu(), (short)0, (short)0);
              }

              return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
            }

            return tmpRetList;
          }
          if (((APDU)innerObj.getApdu()).getApduTag() == 136) {
            return receiveReportNotification(taskObj, innerObj);
          }
          // Message data in the inner frame is marked as meter data before conversion.
          List<MsgData> msgDatas = innerObj.getMsgDataList();
          if ((msgDatas != null) && (!msgDatas.isEmpty())) {
            for (MsgData msgData : msgDatas) {
              msgData.setMeterData(true);
            }
          }

          if ((task.getStep() >= 40) && (task.getStep() < 50)) {
            SmartMeterOOP smartMeter = new SmartMeterOOP();
            // encryptDataFilter returns null, a "1:" string carrying a meter number, or a "2:"
            // string carrying three values separated by semicolons.
            String filterResult = smartMeter.encryptDataFilter(innerObj);

            if (filterResult != null) {
              if (filterResult.startsWith("1:")) {
                if (terminalObj.getSmOOPData() == null) {
                  terminalObj.setSmOOPData(new SMOOPData());
                }
                // The meter number is zero-padded to 16 digits; for example, "1:123456" stores
                // "0000000000123456". A non-numeric value throws and is turned into a failure by
                // the catch below.
                terminalObj.getSmOOPData().setMeterNo(String.format("%016d", new Object[] { Long.valueOf(Long.parseLong(filterResult.split(":")[1])) }));
                log.debug("存入SMOOPData电表号: [{}]", terminalObj.getSmOOPData().getMeterNo());

                // A negative changeStep fails the task. Otherwise the new step is copied to the
                // queued task and the next proxy command is returned without encryption wrapping.
                changeResult = smartMeter.changeStep(taskObj, false);

                if (changeResult < 0) {
                  return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
                }log.debug("转换后电表Step= [{}]", Integer.valueOf(taskObj.getStep()));
                task.setStep(taskObj.getStep());

                return new Dl698OOPSendPacket().sendProxyTransCommand(task);
              }
              // The values split on ";" into ESAM id, key version and counter; for example,
              // "2:A;B;C" gives A, B and C. Fewer than three parts throws and is caught below as a
              // parse failure.
              if (filterResult.startsWith("2:")) { String values = filterResult.split(":")[1];
                String ESAMId = values.split(";")[0];
                String keyVer = values.split(";")[1];
                String aASCTR = values.split(";")[2];
                if (terminalObj.getSmOOPData() == null) {
                  terminalObj.setSmOOPData(new SMOOPData());
                }
                // All three values must be non-empty. The ESAM id is then stored in the meter's
                // SMOOPData, and the meter number saved by an earlier "1:" result is required.
                if ((ESAMId != null) && (!ESAMId.equals("")) && (keyVer != null) && (!keyVer.equals("")) && (aASCTR != null) && (!aASCTR.equals("")))
                {
                  terminalObj.smOOPData.setTESAMID(ESAMId);

                  if (terminalObj.getSmOOPData() == null) {
                    return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("从TerminalObject获取SMOOPData为空").append(ErrorCode.B_RuntimeErr).toString(), true, true);
                  }

                  String meterNo = terminalObj.getSmOOPData().getMeterNo();
                  if (meterNo == null) {
                    return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("从SMOOPData获取表号失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
                  }
                  // The stored meter number is parsed and padded again to 16 digits before it is
                  // used for the meter session.
                  String completerMeterNo = String.format("%016d", new Object[] { Long.valueOf(Long.parseLong(meterNo)) });
                  log.debug("Meter aASCTR= [{}]", aASCTR);

                  // A failed meter session start fails the task with Authentication_Err in the
                  // response item. The terminal's OOP data is not cleared on this path.
                  if (smartMeter.getInitSession(terminalAddr, completerMeterNo, aASCTR) != 0) {
                    log.debug("MeterAddr = [{}] <主站会话协商> ERROR", ((MeterInfo)this.shareGlobalObjVar.getTerminalPara(terminalAddr).getMeterInfos().get(0)).getMeterAddr());

                    ResponseItem responseItem = new ResponseItem();
                    responseItem.setErrorCode((short)ErrorCode.Authentication_Err.getId());
                    return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("step:").append(task.getStep()).append(";").append("身份认证失败-InitSession").append(ErrorCode.B_RuntimeErr).toString(), true, true);
                  }

                  changeResult = smartMeter.changeStep(taskObj, false);

                  if (changeResult < 0) {
                    return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
                  }log.debug("转换后电表Step = [{}]", Integer.valueOf(taskObj.getStep()));
                  task.setStep(taskObj.getStep());
                  ArrayList tmpRetList = new Dl698OOPSendPacket().sendProxyTransCommand(task);

                  // The proxy command carrying the meter session goes through the same encryption
                  // wrapping rule as in step 0.
                  if ((((TaskResultObject)tmpRetList.get(0)).getResultType() == 1) && (terminalObj.stVariable.getIsOpenEncrypte() == 1)) {
                    int result1 = this.smartTmnlOOP.getCipherData(1, terminalAddr, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu().build());

                    if (result1 == 0) {
                      return new Dl698OOPSendPacket().sendSecurityRequest(taskObj, ((TaskResultObject)tmpRetList.get(0)).getOopObj().getApdu(), (short)0, (short)0);
                    }

                    return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("Failed to Encrypt Proxy Report").append(ErrorCode.Authentication_Err).toString(), true, true);
                  }

                  return tmpRetList;
                }
                return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("获取到的ESAM不正确").append(ErrorCode.B_RuntimeErr).toString(), true, true);
              }
            }
            else if ((task.getStep() == 42) || (task.getStep() == 41)) {
              log.error("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止([{}])", Integer.valueOf(task.getStep()));

              return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("step:").append(task.getStep()).append(";").append("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止").append(ErrorCode.B_UP_REPORT_ERROR).toString(), true, true);
            }
          }

          // Frames not handled above are converted and reported with processType 1.
          Response resPara = new Dl698OOPConvert().convert(innerObj);
          return returnSuccessResponse(taskObj, innerObj, resPara, 1);
        } catch (Exception e) {
          log.error("", e);

          return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象终端透传面向对象报文解析错误").append(ErrorCode.B_UP_REPORT_ERROR).toString(), true, true);
        }

      }

    }

    return null;
  }

  /**
   * Turns a report notification into results followed by a confirmation frame. Choice 3 carries
   * transparent meter frames, and each one is passed separately to receiveMeterDataReport with
   * length 0. The results are collected in order and one confirmation is added at the end. Choices
   * 1 and 2 are converted and reported with processType 0, so a follow-up block request is added
   * unencrypted, followed by the confirmation. An unknown terminal or an unlisted choice returns
   * an empty list with no confirmation.
   */
  public ArrayList<TaskResultObject> receiveReportNotification(TaskQueueObject taskObj, Dl698Object oopObj)
  {
    ArrayList resultObjList = new ArrayList();
    TerminalObject tmpTermObj = this.shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
    if (tmpTermObj == null) {
      log.error("terminalobject is null :[{}]", taskObj.getTermTask().getTerminalAddr());
      return resultObjList;
    }

    Dl698OOPTransParent transParent = new Dl698OOPTransParent();
    APDU apdu = (APDU)oopObj.getApdu();
    Response resPara = null;
    ReportNotification rn = (ReportNotification)(Object)apdu.getComponent();

    switch (rn.getChoice()) {
    case 3:
      ReportNotificationTransData rntd = (ReportNotificationTransData)(Object)rn.getComponent();
      for (int i = 0; i < rntd.getDosList().size(); i++) {
        Data_OctetString dos = (Data_OctetString)rntd.getDosList().get(i);
        String realInnerBuff = "";
        // The same FE stripping as in the proxy handler: the string is cut at its first "68".
        if (dos.getValue().startsWith("FE")) {
          int index = dos.getValue().indexOf("68");
          realInnerBuff = dos.getValue().substring(index, dos.getValue().length());
        }
        else {
          realInnerBuff = dos.getValue();
        }
        byte[] outBuff = ConvertUtils.transStrToBuff(realInnerBuff, 0, realInnerBuff.length());
        ArrayList tmpList = transParent.receiveMeterDataReport(taskObj, outBuff, 0);

        resultObjList.addAll(tmpList);
      }
      ArrayList tmpList = this.sendPacket.sendReportResponseConfirm(taskObj, rn);

      resultObjList.addAll(tmpList);

      break;
    case 1:
    case 2:
      resPara = this.convert.convert(oopObj);
      resultObjList = returnSuccessResponse(taskObj, oopObj, resPara, 0);
      resultObjList.addAll(this.sendPacket.sendReportResponseConfirm(taskObj, rn));
    }

    return resultObjList;
  }

  /**
   * Handles a meter's application connection reply carried inside a proxy reply. The step is
   * synced from the queue head, the connect result and the session are checked with the meter
   * helper, and the step is advanced. The next proxy command for the queued task is returned, and
   * the caller decides whether to encrypt it. Every failure, including any exception, ends the
   * task through assFailTaskResultObject.
   */
  private ArrayList<TaskResultObject> receiveMeterAppConnResponse(TaskQueueObject taskObj, Dl698Object exResult)
  {
    try {
      Dl698OOPTransParent transParent = new Dl698OOPTransParent();
      SmartMeterOOP smartMeter = new SmartMeterOOP();
      String terminalAddr = taskObj.getTermTask().getTerminalAddr();
      ConcurrentLinkedQueue queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
      TaskQueueObject task = (TaskQueueObject)queue.peek();
      taskObj.setStep(task.getStep());

      String meterAddr = exResult.getAf().getAddr();
      APDU aApdu = (APDU)exResult.getApdu();
      ConnectResponse connRes = (ConnectResponse)(Object)aApdu.getComponent();
      ConnectResponseInfo connResInfo = connRes.getConnectResponseInfo();
      int connResult = connResInfo.getConnectResult();
      if (connResult != 0) {
        log.error("电表地址:[{}]建立应用连接(加密)失败::错误码:[{}]", meterAddr, Integer.valueOf(connResult));
        return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("电表地址:").append(meterAddr).append(" 建立应用连接(加密)失败::错误码:").append(connResult).append(ErrorCode.Authentication_Err).toString(), true, true);
      }

      SecurityData secuData = connResInfo.getSecurityData();
      // The meter session is verified with the terminal address, not the meter address taken from
      // the inner frame.
      if (smartMeter.getVerifySession(terminalAddr, secuData) != 0) {
        log.debug("MeterAddr = [{}] <主站会话协商验证> ERROR", meterAddr);
        ResponseItem responseItem = new ResponseItem();
        responseItem.setErrorCode((short)ErrorCode.Authentication_Err.getId());
        return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifySession").append(ErrorCode.B_RuntimeErr).toString(), true, true);
      }

      log.info("电表地址:[{}] 建立应用连接(加密)成功", meterAddr);
      int changeResult = smartMeter.changeStep(taskObj, false);
      if (changeResult < 0) {
        log.error("面向对象电表ChangeStep失败");
        return transParent.assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象电表ChangeStep失败").append(ErrorCode.B_RuntimeErr).toString(), true, true);
      }

      log.debug("转换后电表Step=[{}]", Integer.valueOf(taskObj.getStep()));
      task.setStep(taskObj.getStep());
      return new Dl698OOPSendPacket().sendProxyTransCommand(task);
    } catch (Exception e) {  log.error("面向电表应用连接响应异常 ", e);
      return new Dl698OOPTransParent().assFailTaskResultObject(taskObj, null, null, new StringBuilder("面向对象电表应用连接响应异常 ").append(ErrorCode.B_RuntimeErr).toString(), true, true);
    }
  }

  /**
   * Handles a meter's secured response carried inside a proxy reply. Choice 0 verifies the
   * component directly in mode 1. Choice 1 verifies in mode 3 and reads the decrypted APDU from
   * the terminal's SMOOPData. Both choices then tag every message with the meter address and build
   * the Response with convertTrans. Both end the security process and drop the SMOOPData, so a
   * later meter flow starts from a new SMOOPData. A DAR reply fails the task with
   * Authentication_Err, and other cases return null.
   */
  private ArrayList<TaskResultObject> receiveMeterSecurityResponse(TaskQueueObject taskObj, Dl698Object exResult)
  {
    Dl698OOPTransParent transParent = new Dl698OOPTransParent();
    SmartMeterOOP smartMeter = new SmartMeterOOP();
    String terminalAddr = taskObj.getTermTask().getTerminalAddr();
    ConcurrentLinkedQueue queue = this.shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
    TaskQueueObject task = (TaskQueueObject)queue.peek();
    taskObj.setStep(task.getStep());

    String meterAddr = exResult.getAf().getAddr();
    APDU aApdu = (APDU)exResult.getApdu();
    SecurityResponse sResponse = (SecurityResponse)aApdu.getComponent();

    switch (sResponse.getDuChoice()) {
    case 0:
      if (sResponse.getDataInfoChoice() == 0) {
        MAC mac = (MAC)sResponse.getDataInfo();
        String realBuff = ((Data_OctetString)sResponse.getComponent()).getValue();

        // A failed MAC check fails the task with Authentication_Err. SMOOPData and the security
        // step are left unchanged.
        if (smartMeter.getVerifyMeterData(1, terminalAddr, mac, realBuff) != 0) {
          log.debug("MeterAddr = [{}]<安全传输解密-明文> ERROR", meterAddr);
          ResponseItem responseItem = new ResponseItem();
          responseItem.setErrorCode((short)ErrorCode.Authentication_Err.getId());
          return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifyMeterData").append(ErrorCode.B_RuntimeErr).toString(), true, true);
        }

        byte[] outBuff = ConvertUtils.transStrToBuff(realBuff, 0, realBuff.length());

        APDU realAPDU = new APDU(outBuff, 0);
        // The meter address comes from the inner frame's AF, so the converted data is tied to the
        // meter rather than the terminal.
        for (int i = 0; i < realAPDU.getMsgDataList().size(); i++) {
          ((MsgData)realAPDU.getMsgDataList().get(i)).setMeterAddr(meterAddr);
          ((MsgData)realAPDU.getMsgDataList().get(i)).setMeterData(true);
        }

        AF af = exResult.getAf();
        ControlField ctrlFld = exResult.getControlField();
        Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
        oopObj.setMsgDataList(realAPDU.getMsgDataList());
        Response resPara = new Dl698OOPConvert().convertTrans(oopObj, taskObj.getTermTask().getTerminalAddr());

        // Tag 135 with choice 1 and tag 134 with choice 1 each add one status-1 response item to
        // resPara. DAR 0 gives OK; any other DAR gives Other_Err, with the DAR name as the code.
        // Any other tag keeps only what convertTrans produced.
        switch (realAPDU.getApduTag())
        {
        case 135:
          ActionResponse actRes = (ActionResponse)(Object)realAPDU.getComponent();
          if (actRes.getChoice() == 1) {
            ActionResponseNormal actNor = (ActionResponseNormal)(Object)actRes.getComponent();
            ResponseItem controlResItem = new ResponseItem();
            if (actNor.getDar().getDar() == 0) {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.OK.getId());
              controlResItem.setCode("操作成功");
              resPara.getResponseItems().add(controlResItem);
              // When the OMD's clear code starts with "8000", the response note is also set on
              // success.
              if (actNor.getOmd().getClearCode().startsWith("8000")) {
                resPara.setNote("控制成功");
              }
            }
            else

            {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.Other_Err.getId());
              controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
              resPara.getResponseItems().add(controlResItem);
            }

          }

          break;
        case 134:
          SetResponse setRes = (SetResponse)(Object)realAPDU.getComponent();
          if (setRes.getChoice() == 1) {
            SetResponseNormal actNor = (SetResponseNormal)(Object)setRes.getComponent();
            ResponseItem controlResItem = new ResponseItem();
            if (actNor.getDar().getDar() == 0) {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.OK.getId());
              controlResItem.setCode("设置成功");
              resPara.getResponseItems().add(controlResItem);
            }
            else

            {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.Other_Err.getId());
              controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
              resPara.getResponseItems().add(controlResItem);
            }

          }

        }

        ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
        // Clearing SMOOPData also discards the meter number and ESAM id stored during steps 40–49.
        ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).setSmOOPData(null);

        if (resPara != null) {
          return returnSuccessResponse(taskObj, oopObj, resPara, 1);
        }
      }break;
    case 1:
      if (sResponse.getDataInfoChoice() == 0) {
        MAC mac = (MAC)sResponse.getDataInfo();
        String realBuff = ((Data_OctetString)sResponse.getComponent()).getValue();

        // Mode 3 checks the cipher text. The decrypted APDU is then read from SMOOPData rather
        // than from the terminal's OOP data.
        if (smartMeter.getVerifyMeterData(3, terminalAddr, mac, realBuff) != 0) {
          log.debug("MeterAddr = [{}] <安全传输解密-密文> ERROR", meterAddr);
          ResponseItem responseItem = new ResponseItem();
          responseItem.setErrorCode((short)ErrorCode.Authentication_Err.getId());
          return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("身份认证失败-VerifyMeterData").append(ErrorCode.B_RuntimeErr).toString(), true, true);
        }

        // A null decrypted APDU returns null without ending the security process.
        String outData = this.shareGlobalObjVar.getTerminalPara(terminalAddr).getSmOOPData().getOutData();
        if (outData == null) {
          log.debug("电表地址:[{}]获取解密报文为空", meterAddr);
          return null;
        }
        byte[] outBuff = ConvertUtils.transStrToBuff(outData, 0, outData.length());
        APDU realAPDU = new APDU(outBuff, 0);
        for (int i = 0; i < realAPDU.getMsgDataList().size(); i++) {
          ((MsgData)realAPDU.getMsgDataList().get(i)).setMeterAddr(meterAddr);
          ((MsgData)realAPDU.getMsgDataList().get(i)).setMeterData(true);
        }
        AF af = exResult.getAf();
        ControlField ctrlFld = exResult.getControlField();
        Dl698Object oopObj = new Dl698Object(ctrlFld, af, realAPDU);
        oopObj.setMsgDataList(realAPDU.getMsgDataList());
        Response resPara = new Dl698OOPConvert().convertTrans(oopObj, taskObj.getTermTask().getTerminalAddr());

        switch (realAPDU.getApduTag())
        {
        case 135:
          ActionResponse actRes = (ActionResponse)(Object)realAPDU.getComponent();
          if (actRes.getChoice() == 1) {
            ActionResponseNormal actNor = (ActionResponseNormal)(Object)actRes.getComponent();
            ResponseItem controlResItem = new ResponseItem();
            if (actNor.getDar().getDar() == 0) {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.OK.getId());
              controlResItem.setCode("操作成功");
              resPara.getResponseItems().add(controlResItem);
              if (actNor.getOmd().getClearCode().startsWith("8000")) {
                resPara.setNote("控制成功");
              }
            }
            else
            {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.Other_Err.getId());
              controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
              resPara.getResponseItems().add(controlResItem);
            }

          }

          break;
        case 134:
          SetResponse setRes = (SetResponse)(Object)realAPDU.getComponent();
          if (setRes.getChoice() == 1) {
            SetResponseNormal actNor = (SetResponseNormal)(Object)setRes.getComponent();
            ResponseItem controlResItem = new ResponseItem();
            if (actNor.getDar().getDar() == 0) {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.OK.getId());
              controlResItem.setCode("设置成功");
              resPara.getResponseItems().add(controlResItem);
            }
            else

            {
              controlResItem.setStatus((short)1);
              controlResItem.setErrorCode((short)ErrorCode.Other_Err.getId());
              controlResItem.setCode(E_DAR.getResult(actNor.getDar().getDar()).getName());
              resPara.getResponseItems().add(controlResItem);
            }

          }

        }

        ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).stVariable.setStStep(STPublicConstant.END_PROCESS_OOP);
        ShareGlobalObj.getInstance().getTerminalPara(terminalAddr).setSmOOPData(null);

        // processType 2 means any follow-up block request is encrypted in mode 3.
        if (resPara != null) {
          return returnSuccessResponse(taskObj, oopObj, resPara, 2);
        }
      }break;
    case 2:
      DAR dar = (DAR)(Object)sResponse.getComponent();
      int error = dar.getDar();
      log.error("SecurityResponse 报错误码:[{}]", Integer.valueOf(error));

      ResponseItem responseItem = new ResponseItem();
      responseItem.setErrorCode((short)ErrorCode.Authentication_Err.getId());
      return transParent.assFailTaskResultObject(taskObj, null, responseItem, new StringBuilder("面向对象透传流程中,未正常截获表号或ESAM信息导致流程终止").append(ErrorCode.NakAnswer).toString(), true, true);
    }

    return null;
  }

  /**
   * Builds a one-element failure list: task status 3, the given error code and note, isCall true,
   * firfin 1, no message buffer. pnFuncs are copied from the front task info when one exists for
   * the task id.
   */
  private ArrayList<TaskResultObject> returnFailResponse(TaskQueueObject taskObj, ErrorCode errorCode, String note)
  {
    ArrayList retObjList = new ArrayList();
    Response response = new Response();
    response.setTaskId(taskObj.getTermTask().getTaskId());
    String termAddr = taskObj.getTermTask().getTerminalAddr();
    response.setTerminalAddr(termAddr);

    response.setErrorCode(errorCode);
    response.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
    TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());

    if (taskInfo != null) {
      response.setPnFuncs(taskInfo.getPnFuncs());
    }
    response.setTaskStatus((short)3);
    response.setNote(note);

    TaskResultObject resultObj = new TaskResultObject();
    resultObj.setCall(true);
    resultObj.setFirfin((byte)1);
    resultObj.setResultParaObj(response);
    resultObj.setResultType(2);
    resultObj.setRetMsgLen(0);
    resultObj.setRetMsgBuf(null);
    resultObj.setTaskID(taskObj.getTermTask().getTaskId());

    retObjList.add(resultObj);
    return retObjList;
  }

  /**
   * Fills resPara with the task's identity fields and status 3 and wraps it in a TaskResultObject.
   * If the APDU is a GetResponse with choice 5 and its last flag is false, the response is marked
   * to continue and a request for the next block is built. processType 1 or 2 tries to encrypt
   * that request (modes 1 and 3). When encryption succeeds, the list from sendSecurityRequest is
   * returned in place of retObjList. Otherwise the plain request is added after the response.
   */
  private ArrayList<TaskResultObject> returnSuccessResponse(TaskQueueObject taskObj, Dl698Object exResult, Response resPara, int processType)
  {
    TerminalObject tmpTermObj = this.shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());

    String terminalAddr = taskObj.getTermTask().getTerminalAddr();
    ArrayList retObjList = null;
    TaskResultObject resultObj = null;

    int lastBlockSn = 1;
    boolean next = false;

    resPara.setTaskId(taskObj.getTermTask().getTaskId());
    resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
    resPara.setFuncCode((short)taskObj.getTermTask().getFuncCode());
    resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
    TaskInfo taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());

    if (taskInfo != null) {
      resPara.setPnFuncs(taskInfo.getPnFuncs());
    }
    resPara.setTaskStatus((short)3);

    if ((exResult.getApdu() instanceof APDU))
    {
      APDU apudApdu = (APDU)exResult.getApdu();
      if (((Object)apudApdu.getComponent() instanceof GetResponse))
      {
        GetResponse getResponse = (GetResponse)(Object)apudApdu.getComponent();
        // For example, a non-final block with sequence number 4 sets continue to true and asks
        // sendGetNextData for the block after 4. A final block sets continue to false and builds
        // no request.
        if (getResponse.getChoice() == 5)
        {
          GetResponseNext getResponseNext = (GetResponseNext)(Object)getResponse.getComponent();
          if (!getResponseNext.getLastFlag().getValue()) {
            resPara.setContinue(true);
            lastBlockSn = getResponseNext.getBlockSn().getValue();
            next = true;
          }
          else {
            resPara.setContinue(false);
          }
        }
      }
    }

    resultObj = new TaskResultObject();
    resultObj.setResultParaObj(resPara);
    resultObj.setResultType(2);
    resultObj.setRetMsgLen(0);
    resultObj.setRetMsgBuf(null);

    // Firfin is 17 when another block follows and 3 otherwise. The security check below may still
    // change it.
    if (next) {
      resultObj.setFirfin((byte)17);
    }
    else {
      resultObj.setFirfin((byte)3);
    }

    // While the security variables are in use and the step is not END_PROCESS_OOP, firfin becomes
    // -52 and the task's start time is reset. At END_PROCESS_OOP the OOP data is restored instead
    // and the firfin stays as set above.
    if (tmpTermObj.stVariable.isUsed()) {
      if (tmpTermObj.stVariable.getStStep() != STPublicConstant.END_PROCESS_OOP)
      {
        resultObj.setFirfin((byte)-52);
        taskObj.setStartTime(System.currentTimeMillis());
      }
      else {
        log.debug("Terminal = [{}] OOP Encryption Process end, therefore restore oopdata", taskObj.getTermTask().getTerminalAddr());
        tmpTermObj.stVariable.restoreOOP();
      }

    }

    boolean isCall = false;
    if ((exResult.getControlField().getDir() == E_DIR.UP.getDir()) && (exResult.getControlField().getPrm() == E_PRM.CLIENT.getPrm()))
    {
      isCall = true;
    }
    resultObj.setCall(isCall);
    resultObj.setTaskID(taskObj.getTermTask().getTaskId());

    if (retObjList == null) {
      retObjList = new ArrayList();
    }
    retObjList.add(resultObj);

    if (next) {
      ArrayList tmpTaskResultObjs = new Dl698OOPSendPacket().sendGetNextData(taskObj, lastBlockSn, exResult.getAf());
      // A follow-up request is handled only when sendGetNextData returns exactly one result.
      if ((tmpTaskResultObjs != null) && (tmpTaskResultObjs.size() == 1)) {
        TaskResultObject t = (TaskResultObject)tmpTaskResultObjs.get(0);
        if (t != null) {
          // processType 1 encrypts in mode 1 and sends with short arguments (0, 0). processType 2
          // encrypts in mode 3 and sends with (1, 0). processType 0, or a non-zero cipher result,
          // adds the plain request instead.
          if (processType == 1) {
            int result = this.smartTmnlOOP.getCipherData(1, terminalAddr, t.getOopObj().getApdu().build());

            if (result == 0) {
              return this.sendPacket.sendSecurityRequest(taskObj, t.getOopObj().getApdu(), (short)0, (short)0);
            }
          }
          if (processType == 2) {
            int result = this.smartTmnlOOP.getCipherData(3, terminalAddr, t.getOopObj().getApdu().build());

            if (result == 0) {
              return this.sendPacket.sendSecurityRequest(taskObj, t.getOopObj().getApdu(), (short)1, (short)0);
            }
          }
          retObjList.add(t);
        }
      }
    }

    return retObjList;
  }

  /**
   * Returns the terminal's needPwdOOP flag, but only when front task info exists for the task id
   * and at least one function entry has a non-null item list. Otherwise it returns false. An
   * exception during the task info lookup is logged and treated as missing task info. Item codes
   * are logged before the flag is checked.
   */
  boolean isAskSafetyParam(TaskQueueObject taskObj)
  {
    TaskInfo taskInfo = null;

    log.debug("判断当前终端[{}]是否为安全模式:[{}]", taskObj.getTermTask().getTerminalAddr(), ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).getNeedPwdOOP());

    long taskId = taskObj.getTermTask().getTaskId();
    try {
      taskInfo = this.shareGlobalObjVar.getFrontTaskInfoByTaskId(taskId);
    } catch (Exception e) {
      log.error("取taskInfo出错");
    }
    if (taskInfo == null) {
      return false;
    }
    Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
    for (Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
      for (Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
        List<Item> itemList = fnEntry.getValue();
        if (itemList != null) {
          for (Item item : itemList) {
            log.debug(item.getCode());
          }
          if (ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).getNeedPwdOOP()) {
            return true;
          }
        }
      }
    }

    return false;
  }
}
