/*
 * Drives one meter of a terminal task through a fixed command sequence on a worker thread. It
 * sends a cmd type 28 command, then runs identity authentication using a random value and
 * ciphertext from the encryptor. It then sends a 98-level update whose ciphertext and MAC also
 * come from the encryptor, followed by several 02-level commands including a clock set. Before
 * each step it writes a step code into the table named by table_name. Each command goes out as a
 * one-meter task through the shared front-task lists, and the thread blocks up to 180 seconds on a
 * per-task queue in the shared response map. Most failures return early, and the finally block
 * always stamps the end time and decrements MeterOpsThread.count.
 */
package com.evmeren.edasmain;

import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetParamProcess implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(SetParamProcess.class);

  /**
   * Initialised from the shared singleton at construction; run() fetches it again, so the thread
   * uses whichever encryptor the singleton holds when it starts.
   */
  private Encryptor encryptor = ShareGlobalObj.getInstance().getEncryptor();

  /**
   * Only the first MeterInfo of this task is processed; its terminal asset number, function code
   * and object list are copied into every task sent below.
   */
  private TermTaskInfo chTask;
  /**
   * Fixed fields placed into command notes: Password98 goes only in the 98-level note, Password02
   * in all later ones.
   */
  private static final String OperatorCode = "00000000";
  private static final String Password98 = "00000098";
  private static final String Password02 = "00000002";
  private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
  /**
   * Copied from MeterOpsThread.table_name when this class is initialised, so a later reassignment
   * there is not seen here.
   */
  public static String table_name = MeterOpsThread.table_name;

  public SetParamProcess(TermTaskInfo chTask) {
    this.chTask = chTask;
  }

  @Override
  public void run() {
    encryptor = ShareGlobalObj.getInstance().getEncryptor();
    // The same MeterInfo object is reused for every command; its cmd type and note are overwritten
    // before each send.
    MeterInfo meterInfo = chTask.getMeterInfos().get(0);
    try {
      boolean sendResult = false;
      //起始
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "5");
      //closelock
      meterInfo.setCmdType(28);
      meterInfo.setNote(";00000002:00000000:301111000000001C");
      Map<String, String> closeInfo = new HashMap<>();
      // prepareAuthority hands getSendResult a fresh map of its own, so closeInfo stays empty and
      // only the boolean matters.
      sendResult = prepareAuthority(meterInfo, closeInfo);
      Map<String, String> identifyInfo = new HashMap<>();
      //身份认证
      String InEsamIdStr = "";
      // Up to two attempts: the first uses the meter's bak string as the ESAM id, the second the
      // meter address. A fully parsed reply breaks out; a nonzero encryptor result skips straight
      // to the next attempt.
      for (int j = 0; j < 2; j++) {
        //获取随机数和密文中发送表计身份认证
        updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "6");
        identifyInfo.clear();
        StringBuffer rand1 = new StringBuffer();
        StringBuffer enData = new StringBuffer();

        if (j == 0) {
          // The id is stretched to 16 characters with "0" by CommMethods.StretchStringByLen before
          // going to the encryptor.
          InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getBakString(), "0", 16);
        } else {
          InEsamIdStr = CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 16);
        }
        int ret = -1;
        try {
          StringBuffer RandAndEndata = new StringBuffer();
          // On success the encryptor writes random value and ciphertext into one buffer: the first
          // 16 characters are the random value, the rest the ciphertext. If the call throws, ret
          // stays -1.
          ret = encryptor.IdentityAuthentication(1, InEsamIdStr, RandAndEndata, "0");
          rand1.append(RandAndEndata.substring(0, 16));
          enData.append(RandAndEndata.substring(16));
        } catch (Exception e) {
          log.error("", e);
        }
        if (ret == 0) {
          //获取随机数和密文中发送表计身份认证
          updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "7");
          // Note layout is "FF000007;" then operator zeros, ciphertext, random value and ESAM id,
          // joined by colons.
          String note = new StringBuilder("FF000007;").append("00000000").append(":").append(enData.toString()).append(":").append(rand1.toString()).append(":").append(InEsamIdStr).toString();
          // Unlike prepareAuthority, prepareIdentifyMsg lets the reply items land directly in
          // identifyInfo, where they are read below.
          sendResult = prepareIdentifyMsg(meterInfo.getMeterAddr(), meterInfo.getMeterID(), meterInfo.getBakString(), note, identifyInfo);
          if (sendResult) {
            log.debug("获得身份认证数据,终端:[{}];电表:[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
            try {
              String realNote = "FF000007";
              String retDataStr = identifyInfo.get(realNote);
              //[FF000007001]随机数
              byte[] retData = HexDump.hexStringToByteArray(retDataStr);
              byte[] random2 = new byte[4];
              System.arraycopy(retData, 0, random2, 0, 4);
              String random2Str = HexDump.toHexRString(random2).toString();
              identifyInfo.put(realNote + "001", random2Str);
              //[FF000007002]安全认证加密序列号
              byte[] esamSn = new byte[8];
              System.arraycopy(retData, 4, esamSn, 0, 8);
              String esamSnStr = HexDump.toHexRString(esamSn).toString();
              identifyInfo.put(realNote + "002", esamSnStr);
              // A reply shorter than 12 bytes makes arraycopy throw; the catch below then treats
              // it as a failed attempt, ending the run if it was the second.
              break;
            } catch (Exception e) {
              //重新发送一次
              if (j != 0) {
                log.debug("第二次获得身份认证数据失败,终端:[{}];电表:[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
                return;
              } else {
                log.debug("第一次获得身份认证数据失败,终端:[{}];电表:[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
              }
            }
          } else {
            //重新发送一次
            if (j != 0) {
              log.debug("第二次获得身份认证数据失败,终端:[{}];电表:[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
              return;
            } else {
              log.debug("第一次获得身份认证数据失败,终端:[{}];电表:[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
            }
          }
        }
        //获取随机数end
      }
      String random2 = identifyInfo.get("FF000007001");
      String esamSn = identifyInfo.get("FF000007002");
      log.debug("终端:[{}];电表:[{}]的身份认证数据[{}][{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), random2, esamSn);
      //98级参数认证
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "8");
      StringBuffer OutData = new StringBuffer();
      String PutData = "A6A6A6A600";
      int ret = -1;
      try {
        // Encryptor input is the second random value, the ESAM id, the fixed "04D6900014" and
        // PutData concatenated; the ESAM serial is passed as a separate argument.
        String input = new StringBuilder(String.valueOf(random2)).append(InEsamIdStr).append("04D6900014").append(PutData).toString();
        ret = encryptor.ParameterElseUpdate(1, input, esamSn, OutData, "0");
      } catch (Exception e) {
        log.error("", e);
      }
      if (ret != 0) {
        log.debug("终端:[{}];电表:[{}]的98级参数认证加密机失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      // The last 8 characters of the output are the MAC and the rest is the encrypted data; for
      // example, a 40-character output splits into 32 characters of data and 8 of MAC.
      String encData = OutData.substring(0, OutData.length() - 8);
      String mac = OutData.substring(OutData.length() - 8);
      meterInfo.setCmdType(20);
      meterInfo.setNote(new StringBuilder("A6A6A6A6;").append(Password98).append(":").append(OperatorCode).append(":").append(encData).append(":").append(mac).toString());
      //98级参数认证下发
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "9");
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的98级参数认证下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      //02级参数认证
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "10");
      // Steps 10–14 each set a cmd type and a note of the form "<code>;" followed by Password02
      // and colon-separated fields. A failed send logs and returns, leaving STEP at the value just
      // written.
      meterInfo.setCmdType(20);
      meterInfo.setNote("A6A6A6A6;" + Password02 + ":" + OperatorCode + ":" + "01");
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的02级参数认证下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      //02级修正参数
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "11");
      meterInfo.setCmdType(6);
      meterInfo.setNote("0408;" + Password02 + ":" + "3AAC6821");
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的02级修正参数下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      //校时
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "12");
      meterInfo.setCmdType(20);
      // getTime() supplies the 14-digit clock value appended to this note.
      meterInfo.setNote("0C010004;" + Password02 + ":" + OperatorCode + ":" + getTime());
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的02级时间参数下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      //编程重载
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "13");
      meterInfo.setCmdType(20);
      meterInfo.setNote("A6A6A6A6;" + Password02 + ":" + OperatorCode + ":" + "00");
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的02级参数重载下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        return;
      }
      //编程重载二次
      updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "14");
      meterInfo.setCmdType(20);
      meterInfo.setNote("A6A6A6A6;" + Password02 + ":" + OperatorCode + ":" + "99");
      sendResult = prepareAuthority(meterInfo, identifyInfo);
      if (!sendResult) {
        log.debug("终端:[{}];电表:[{}]的02级参数重载二次下发失败", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        // Step 15 is recorded only when the last command fails; 100 marks the whole sequence as
        // done.
        updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "15");
        return;
      } else {
        log.debug("终端:[{}];电表:[{}]的全部成功", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
        updateMeterStep(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), "100");
      }

    } catch (Exception e) {
      // Any exception is only logged; the finally block still runs on this path and on every early
      // return inside the try.
      log.error("", e);
    } finally {
      updateEndTime(chTask.getTmnlAssetNo(), meterInfo.getMeterAddr());
      MeterOpsThread.count.decrementAndGet();
    }
  }

  /**
   * Builds a one-meter task with cmd type 3 and identity type 0. Its key is "1" prefixed to the
   * shared task id, so id 42 gives key 142.
   */
  private boolean prepareIdentifyMsg(String meterAddr, Long meterId, String bakString, String note, Map<String, String> resultInfo) {
    TermTaskInfo termTaskInfo = new TermTaskInfo();
    termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());
    long taskId = 0;
    taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
    termTaskInfo.setKey(taskId);
    termTaskInfo.setFuncCode(chTask.getFuncCode());
    List<MeterInfo> meterInfos = new ArrayList<>();
    MeterInfo meterInfo = new MeterInfo();
    meterInfo.setCmdType(3);
    meterInfo.setIdentityType(0);
    meterInfo.setMeterAddr(meterAddr);
    meterInfo.setMeterID(meterId);
    meterInfo.setBakString(bakString);
    meterInfo.setNote(note);
    meterInfos.add(meterInfo);
    termTaskInfo.setMeterInfos(meterInfos);
    termTaskInfo.setObjList(chTask.getObjList());
    boolean result = getSendResult(termTaskInfo, resultInfo);
    return result;
  }

  /**
   * Copies cmd type, address, id, bak string and note from tmpMeterInfo into a new MeterInfo. The
   * resultInfo argument is not written; reply values go into the local mapInfo, which is
   * discarded.
   */
  private boolean prepareAuthority(MeterInfo tmpMeterInfo, Map<String, String> resultInfo) {
    TermTaskInfo termTaskInfo = new TermTaskInfo();
    termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());
    long taskId = 0;
    taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
    termTaskInfo.setKey(taskId);
    termTaskInfo.setFuncCode(chTask.getFuncCode());
    List<MeterInfo> meterInfos = new ArrayList<>();
    MeterInfo meterInfo = new MeterInfo();
    meterInfo.setCmdType(tmpMeterInfo.getCmdType());
    meterInfo.setIdentityType(0);
    meterInfo.setMeterAddr(tmpMeterInfo.getMeterAddr());
    meterInfo.setMeterID(tmpMeterInfo.getMeterID());
    meterInfo.setBakString(tmpMeterInfo.getBakString());
    meterInfo.setNote(tmpMeterInfo.getNote());
    meterInfos.add(meterInfo);
    termTaskInfo.setMeterInfos(meterInfos);
    termTaskInfo.setObjList(chTask.getObjList());
    Map<String, String> mapInfo = new HashMap<>();
    boolean result = getSendResult(termTaskInfo, mapInfo);
    return result;
  }

  /**
   * Sends one task and waits for its reply. ImageTask fills termTaskInfo and taskInfo from task,
   * and the reply's items are flattened into resultInfo before true is returned; a timeout or
   * exception gives false.
   */
  private boolean getSendResult(TermTaskInfo task, Map<String, String> resultInfo) {
    //下发并等待3分钟
    TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
    TaskInfo taskInfo = new TaskInfo();
    TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);
    //业务类型
    termTaskInfo.setTaskType((short) 7);
    log.debug("开始等待{}的结果", task.getKey());
    // The queue is registered before the task is appended, so a reply cannot arrive while no queue
    // exists to receive it.
    shareGlobalObj.getResponseMap().put(task.getKey(), new LinkedBlockingQueue<>());
    if (chRet.getErrMsg() == null) {
      // The task is appended only when ImageTask returns no error message.
      ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
      ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
    }
    try {
      // Waits up to 180 seconds on the queue mapped to the local task id; null means no reply came
      // in time.
      Response response = (Response) ((BlockingQueue) shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId())).poll(180, TimeUnit.SECONDS);
      if (response != null) {
        log.debug("线程收到终端{}电表{}结果为{}", task.getTmnlAssetNo(), task.getMeterInfos().get(0).getMeterAddr(), response.toString());
        if (response.getResponseItems() != null) {
          List<ResponseItem> responseItems = response.getResponseItems();
          for (int i = 0; i < responseItems.size(); i++) {
            // Response item codes map to values; a later item with the same code overwrites an
            // earlier one.
            resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
          }
        }
        if (response.getDbDatas() != null) {
          List<DbData> dbDataItems = response.getDbDatas();
          for (int i = 0; i < dbDataItems.size(); i++) {
            ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
            for (int j = 0; j < dataCodes.size(); j++) {
              // DbData codes go into the same map under their names, so a name equal to an item
              // code replaces that item's value.
              resultInfo.put(dataCodes.get(j).getName(), String.valueOf((Object) dataCodes.get(j).getValue()));
            }
          }
        }
        shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
        return true;
      } else {
        log.debug("线程未收到终端{}电表{}任务号为{}的结果", task.getTmnlAssetNo(), task.getMeterInfos().get(0).getMeterAddr(), termTaskInfo.getTaskId());
      }
    } catch (Exception e) {
      log.error("", e);
    } finally {
      // Removes the queue by task key on every path, so no queue is left behind after a timeout or
      // exception.
      shareGlobalObj.getResponseMap().remove(task.getKey());
    }
    return false;
  }

  /**
   * Sets STEP for rows matching the terminal and communication address. Only the values are bound
   * as parameters; the table name is concatenated from table_name.
   */
  private void updateMeterStep(String tmnlAssetNo, String meterAddr, String step) {
    StringBuffer sf = new StringBuffer();
    sf.append(new StringBuilder("UPDATE ").append(table_name).append(" I\t\n").toString());
    sf.append("   SET I.STEP = ?\t\n");
    sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
    sf.append("   AND I.COMM_ADDR = ?\t\n");
    ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{step, tmnlAssetNo, meterAddr});
  }

  private void updateEndTime(String tmnlAssetNo, String meterAddr) {
    StringBuffer sf = new StringBuffer();
    sf.append(new StringBuilder("UPDATE ").append(table_name).append(" I\t\n").toString());
    // SYSDATE takes its value from the database server's clock, not this JVM's.
    sf.append("   SET I.TIME = SYSDATE\t\n");
    sf.append(" WHERE I.TMNL_ASSET_NO = ?\t\n");
    sf.append("   AND I.COMM_ADDR = ?\t\n");
    ShareGlobalObj.jdbcTemplate.update(sf.toString(), new Object[]{tmnlAssetNo, meterAddr});
  }

  /**
   * Builds yyMMddwwHHmmss, each field left-padded to two digits: hour 9 becomes "09". The week
   * field maps ISO days 1–7 through % 7, so Sunday (7) becomes 0 and Saturday stays 6.
   */
  private String getTime() {
    LocalDateTime dateTime = LocalDateTime.now();
    int second = dateTime.getSecond();
    int minute = dateTime.getMinute();
    int hour = dateTime.getHour();
    int week = dateTime.getDayOfWeek().getValue() % 7;
    int day = dateTime.getDayOfMonth();
    int month = dateTime.getMonthValue();
    int year = dateTime.getYear() - 2000;
    return new StringBuilder(StringUtils.leftPad(String.valueOf(year), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(month), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(day), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(week), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(hour), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(minute), 2, "0"))
        .append(StringUtils.leftPad(String.valueOf(second), 2, "0")).toString();
  }

}
