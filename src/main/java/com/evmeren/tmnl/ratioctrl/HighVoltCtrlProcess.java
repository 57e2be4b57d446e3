/*
 * Runs one high-voltage cost-control order on a worker thread: it resolves the terminal's record
 * and protocol and asks the terminal whether encryption is on. For a trip order it checks the
 * terminal's protect status before sending, and for a close order it sends directly. Each exchange
 * with the terminal goes through getResult or getResultData, which build a task, register a
 * response queue in ShareGlobalObj under the task id, wait up to 120 seconds for a Response and
 * flatten it into a String map. The isOOPTmnl flag is set once in run, and every builder and query
 * helper branches on it, so it must be set before any of them is called. The outcome held in
 * result and failMemo is written back to the order's row by saveIntoDB from the finally block.
 */
package com.evmeren.tmnl.ratioctrl;

import com.evmeren.ami.database.map.basicdata.ATmnlRealTime;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.CallDataItem;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DataItem;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.ParamItem;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.data.Data_Boolean;
import com.evmeren.protocol.dl698oop.data.Data_Enum;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.qmy.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighVoltCtrlProcess implements Runnable {
	
	private static final Logger log = LoggerFactory.getLogger(HighVoltCtrlProcess.class);
	
	/**
	 * Order being executed; run writes the chosen protocol into it, and saveIntoDB raises its
	 * execution count in place.
	 */
	private HighVoltOrder order;
	
	private ShareGlobalObj shareGlobalObj;
	
	/**
	 * Reason text stored as FAIL_MEMO; it stays empty when an exception ends run before any branch
	 * sets it, for example when the type code is not numeric.
	 */
	private String failMemo = "";
	
	/**
	 * Starts false, so any exit before a send, including an exception, is recorded by saveIntoDB
	 * as a failure.
	 */
	private boolean result = false;
	
	/**
	 * Set only in run, when the stored protocol code is "24"; startOpenTask, startCloseTask,
	 * callAFN04F5, callTmnlProtect and getResult all branch on it.
	 */
	private boolean isOOPTmnl = false;
	
	public HighVoltCtrlProcess(HighVoltOrder order) {
		this.order = order;
	}

	public void run() {
		try {
			log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]准备开始", order.getTerminalId(), order.getSwitchNo());
			shareGlobalObj = ShareGlobalObj.getInstance();
			List<ParamItem> paramItems = null;
			log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]准备档案", order.getTerminalId(), order.getSwitchNo());
			// When the terminal is not in the shared cache, its parameters are loaded and the
			// lookup is repeated below; if it is still absent, the order fails with the no-record
			// memo.
			TerminalObject terminalObject = shareGlobalObj.getTmnlByAssetNo(order.getTerminalId());
			if (terminalObject == null) {
				GlobalResource.getInstance().loadRTmnlParam(order.getTerminalId());
			}
			log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]准备档案结束", order.getTerminalId(), order.getSwitchNo());
			terminalObject = shareGlobalObj.getTmnlByAssetNo(order.getTerminalId());
			// The real-time record is read only for the online-status log line.
			ATmnlRealTime aTmnlRealTime = shareGlobalObj.getAtmnlrealtimeMap().get(order.getTerminalId());
			log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]在线情况[{}]",new Object[]{order.getTerminalId(),order.getSwitchNo(),aTmnlRealTime == null ? null : aTmnlRealTime.getIsOnline()});
			if (terminalObject != null && !terminalObject.getProtocolCode().isEmpty()) {
				String protocolCode = terminalObject.getProtocolCode();
				log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]查询R_TMNL_RUN得到规约为[{}]",
						new Object[] { order.getTerminalId(), order.getSwitchNo(), protocolCode });
	            // Protocol "24" marks the terminal as OOP and skips the correction lookup; other
	            // codes are checked against the real-time table, and an empty or equal result
	            // keeps the stored code.
	            if (protocolCode.equals("24")) {
	                isOOPTmnl = true;
	            } else {
	                String realProtocol = getRealProtocolCode(order.getTerminalId());
	                if (!realProtocol.isEmpty() && !realProtocol.equals(protocolCode)) {
	                	log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]实际规约为[{}]将进行修正",
	        					new Object[] { order.getTerminalId(), order.getSwitchNo(), realProtocol });
	                    protocolCode = realProtocol;
	                }
	            }
	            // The chosen code is written into the order because startOpenTask reads it back
	            // from there and callAFN04F5 receives it from there.
	            order.setProtocol(protocolCode);
				log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]查询是否开启加密", order.getTerminalId(), order.getSwitchNo());
				Map<String, String> tmnlAFN04F5 = new HashMap<String, String>();
				// isEncrypted only says that a reply arrived; whether the terminal is encrypted is
				// the RESULT entry, which callAFN04F5 fills with "TRUE" or "FALSE".
				boolean isEncrypted = callAFN04F5(terminalObject.getTmnlAssetNo(), order.getProtocol(), tmnlAFN04F5);
				if (isEncrypted) {
					if (Boolean.parseBoolean(tmnlAFN04F5.get("RESULT").toLowerCase())) {
						log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]查询是加密终端", order.getTerminalId(), order.getSwitchNo());
						// Encrypted terminals are flagged as needing a password, and their
						// stVariable step is set to MAC_VERIFY before any control frame is sent.
						terminalObject.setNeedPwd(true);
						terminalObject.stVariable.setStStep(STPublicConstant.MAC_VERIFY);
					} else {
						log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]查询是未加密终端", order.getTerminalId(), order.getSwitchNo());
						terminalObject.setNeedPwd(false);
					}
					// The log text marks type 3 as a trip (open) order and 4 as a close order; any
					// other value leaves paramItems null, so nothing is sent and the order is
					// saved as failed with an empty memo.
					switch (Integer.parseInt(order.getTypeCode())) {
					case 3:
						log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]是个分闸工单,查询保电信息", order.getTerminalId(), order.getSwitchNo());
						Map<String, String> tmnlAFN0CF5 = new HashMap<String, String>();
						boolean getProtectStatus = this.callTmnlProtect(order.getTerminalId(), tmnlAFN0CF5);
						// The trip goes ahead when the protect query got no reply or its RESULT is
						// not "TRUE"; only a confirmed protect state blocks it.
						if (!getProtectStatus || !Boolean.parseBoolean(tmnlAFN0CF5.get("RESULT").toLowerCase())) {
							log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]的分闸工单非保电,结果为[{}],开始组装参数",
									new Object[] { order.getTerminalId(), order.getSwitchNo(), tmnlAFN0CF5.get("RESULT") });
							paramItems = this.startOpenTask();
						} else {
							log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]的分闸工单,终端为保电,结果为[{}],不执行",
									new Object[] { order.getTerminalId(), order.getSwitchNo(), tmnlAFN0CF5.get("RESULT") });
							this.result = false;
							failMemo = "终端为保电,不执行";
							// Throwing skips the send; the catch only logs, and finally still
							// saves the false result with this memo.
							throw new Exception("终端为保电,不执行");
						}
						break;
					case 4:
						log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]是个合闸工单,组装参数", order.getTerminalId(), order.getSwitchNo());
						paramItems = this.startCloseTask();
						break;
					default:
						break;
					}
					Map<String, String> resultMap = new HashMap<String, String>();
					if (paramItems != null) {
						log.debug("【高压费控】【线程】终端编号:[{}],轮次号:[{}]开始下发,等待结果", order.getTerminalId(), order.getSwitchNo());
						// OOP terminals are sent with function code 30, whose reply getResult
						// turns into a "result" entry of the form errorCode:text; text starting
						// with "1" counts as success and any other text becomes the memo.
						if (isOOPTmnl) {
	                        this.result = this.getResult(order.getTerminalId(), (short) 30, paramItems, resultMap);
	                        if (this.result) {
	                            if (resultMap.containsKey("result")) {
	                                if (resultMap.get("result").startsWith("1")) {
	                                    this.result = true;
	                                } else {
	                                    this.result = false;
	                                    failMemo = resultMap.get("result");
	                                }
	                            }
	                        } else {
	                            // getResult returns false on a 120-second timeout, on a
	                            // task-creation error or on interruption, and each of these is
	                            // recorded with the timeout memo.
	                            failMemo = "控制报文下发回复超时";
	                        }
	                    } else {
							// Other terminals are sent with function code 5; a "600" reply value
							// of "1" is success, any other value fails with the denial memo, and a
							// missing "600" key leaves result true.
							this.result = this.getResult(order.getTerminalId(), (short)5, paramItems, resultMap);
							if (this.result) {
								if (resultMap.containsKey("600")) {
									if (resultMap.get("600").equals("1")) {
										this.result = true;
									} else {
										this.result = false;
										failMemo = "控制报文终端回复否认";
									}
								}
							} else {
								failMemo = "控制报文下发回复超时";
							}
	                    }
					}
				} else {
					this.result = false;
					failMemo = "查询终端是否加密失败,终端未上线或未在有效时间内回复";
				}
			} else {
				this.result = false;
				failMemo = "采集无档案";
			}
		} catch (Exception e) {
			// The return inside catch does not stop the finally block from saving the outcome.
			log.error("【高压费控】终端编号:[{}],轮次号:[{}]控制失败,原因为", new Object[]{order.getTerminalId(),order.getSwitchNo(),e});
			return;
		} finally {
			this.saveIntoDB(this.result, failMemo);
		}
	}
	
	/**
	 * Builds the single ParamItem for a trip order. The OOP form uses function 0 and point 0 with
	 * five items: the method code echoed as its own value, the target OAD built from
	 * "F205010200FF," plus the switch number, the configured warning time as unsigned, the
	 * restrict time "0" as long-unsigned, and a boolean true. The other form uses function 1 with
	 * the switch number as its point and two items whose codes are the protocol code followed by a
	 * fixed suffix.
	 */
	private List<ParamItem> startOpenTask() {
		List<ParamItem> paramItems = new ArrayList<ParamItem>();
		if (isOOPTmnl) {
			String warningDuration = shareGlobalObj.getHighVoltWarnTime();
			String restrictDuration = "0";
			ParamItem pitem = new ParamItem();
			pitem.setFn((short)0);
			pitem.setPoint((short) 0);
			List<Item> items = new ArrayList<Item>();
			items.add(new Item("8000028100FF","8000028100FF"));
			items.add(new Item("800002810001",new OAD("F205010200FF," + order.getSwitchNo()).toStringValue()));
			items.add(new Item("800002810002",new Data_Unsigned(warningDuration).toStringValue()));
            items.add(new Item("800002810003",new Data_LongUnsigned(restrictDuration).toStringValue()));
            items.add(new Item("800002810004",new Data_Boolean("true").toStringValue()));
            pitem.setItems((ArrayList<Item>) items);
            paramItems.add(pitem);
		} else {
			String protocolCode = order.getProtocol();
			// An empty protocol falls back to "5", so the item codes become "50501001" and
			// "50501002".
			if (protocolCode.isEmpty()) {
				protocolCode = "5";
			}
			String warningDuration = shareGlobalObj.getHighVoltWarnTime();
			String restrictDuration = "0";
			ParamItem pitem = new ParamItem();
			pitem.setFn((short) 1);
			// Short.valueOf throws NumberFormatException for a non-numeric switch number, which
			// run catches and records as a failure.
			pitem.setPoint(Short.valueOf(order.getSwitchNo()));
			List<Item> items = new ArrayList<Item>();
			Item item = null;
			item = new Item(protocolCode + "0501001");
			item.setValue(warningDuration);
			items.add(item);
			item = new Item(protocolCode + "0501002");
			item.setValue(restrictDuration);
			items.add(item);
			pitem.setItems((ArrayList<Item>) items);
			paramItems.add(pitem);
		}
		return paramItems;
	}
	
	/**
	 * Builds the close order: the OOP form sends method code 8000028200FF with the switch's OAD
	 * and an enum value "0"; the other form is function 2 on the switch-number point with no
	 * items.
	 */
	private List<ParamItem> startCloseTask() {
		List<ParamItem> paramList = new ArrayList<ParamItem>();
		if (isOOPTmnl) {
			ParamItem pitem = new ParamItem();
			pitem.setFn((short)0);
			pitem.setPoint((short) 0);
            List<Item> items = new ArrayList<Item>();
            items.add(new Item("8000028200FF","8000028200FF"));
            items.add(new Item("800002820001",new OAD("F205010200FF," + order.getSwitchNo()).toStringValue()));
            items.add(new Item("800002820002",new Data_Enum("0").toStringValue()));
            pitem.setItems((ArrayList<Item>) items);
            paramList.add(pitem);
		} else {
			ParamItem pitem = new ParamItem();
			pitem.setFn((short) 2);
			pitem.setPoint(Short.valueOf(order.getSwitchNo()));
			pitem.setItems(new ArrayList<Item>());
			paramList.add(pitem);
		}
		return paramList;
	}
	
	/**
	 * Sends one parameter task and waits for its reply. The reply queue is stored under the task
	 * id read from termTaskInfo after ImageTask, and it is removed again on a reply, a timeout or
	 * a creation error. Returns true only when a Response arrives within 120 seconds, and only
	 * then is tmnlInfo filled, with the parsing chosen by isOOPTmnl and sendAFN.
	 */
	private boolean getResult(String tmnlId, short sendAFN, List<ParamItem> paramItems, Map<String,String> tmnlInfo) {
		TermTaskInfo chTask = qstTermParamTask(tmnlId, sendAFN, paramItems);
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		TaskTermRelations chRet = ((ShareGlobalObj) ShareGlobalObj.getInstance()).getImageFrontTask().ImageTask(chTask,
				termTaskInfo, taskInfo);
		termTaskInfo.setTaskType((short) 6);
		((ShareGlobalObj) ShareGlobalObj.getInstance()).getResponseMap().put(termTaskInfo.getTaskId(),
				new LinkedBlockingQueue<Response>());
		// A null error message means the task was built; only then is it appended to the shared
		// front task lists and waited for.
		if (chRet.getErrMsg() == null) {
			log.error("终端资产号:[{}]任务生产ID:[{}]", tmnlId, chRet.getTaskId());
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
			try {
				// The raw BlockingQueue cast reads the queue registered above; poll returns null
				// after 120 seconds without a reply.
				Response response = (Response) ((BlockingQueue) ((ShareGlobalObj) this.shareGlobalObj).getResponseMap().get(termTaskInfo.getTaskId())).poll(120, TimeUnit.SECONDS);
				if (response != null) {
					log.error("终端资产号:[{}],sendAFN[{}],获取到response:\n[{}]", new Object[] { tmnlId, sendAFN, response.toString()});
					// Non-OOP replies are copied item by item, code to value; a repeated code
					// keeps the last value.
					if (!this.isOOPTmnl) {
						List<ResponseItem> responseItems = response.getResponseItems();
						for (int i = 0; i < responseItems.size(); i++) {
							tmnlInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
						}
					} else if (sendAFN == 10) {
						List<DbData> dbDatas = response.getDbDatas();
						for (DbData dbData : dbDatas) {
							ArrayList<DataCode> dataCodes = dbData.getDataCodes();
							for (DataCode dataCode : dataCodes) {
								tmnlInfo.put(dataCode.getName(), dataCode.getValue().toString());
							}
						}
					} else if (sendAFN == 30) {
						Short errorCode = response.getResponseItems().get(0).getErrorCode();
						tmnlInfo.put("result", errorCode + ":" + ErrorCode.getErrorCodeById(errorCode));
					} else {
						tmnlInfo.put("result", "sendAFN不识别");
					}
					((ShareGlobalObj) ShareGlobalObj.getInstance()).getResponseMap()
							.remove(termTaskInfo.getTaskId());
					return true;
				} else {
					log.error("终端资产号:[{}]未发现response", tmnlId);
					ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
					return false;
				}
			} catch (InterruptedException e) {
				log.error("", e);
				return false;
			}
		} else {
			log.error("终端资产号:[{}]任务生产失败:[{}]", tmnlId, chRet.getErrMsg());
			ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
			return false;
		}
	}
	
	/**
	 * Runs the same request-and-wait cycle as getResult but for data-call items, copying every
	 * DataCode of the reply's DbData list into dataMap by name. The queue is polled even when task
	 * creation reported an error, in which case the call waits out the 120 seconds and returns
	 * false.
	 */
	private boolean getResultData(String tmnlId, short sendAFN, List<CallDataItem> paramItems, Map<String,String> dataMap) {
		TermTaskInfo chTask = qstTermDataTask(tmnlId, sendAFN, paramItems);
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		TaskTermRelations chRet = ((ShareGlobalObj) ShareGlobalObj.getInstance()).getImageFrontTask().ImageTask(chTask,
				termTaskInfo, taskInfo);
		termTaskInfo.setTaskType((short) 6);
		((ShareGlobalObj) ShareGlobalObj.getInstance()).getResponseMap().put(termTaskInfo.getTaskId(),
				new LinkedBlockingQueue<Response>());
		if (chRet.getErrMsg() == null) {
			log.error("终端资产号:[{}]任务生产ID:[{}]", tmnlId, chRet.getTaskId());
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);
		} else {
			log.error("终端资产号:[{}]任务生产失败:[{}]", tmnlId, chRet.getErrMsg());
		}
		Response response;
		try {
			response = (Response) ((BlockingQueue) ((ShareGlobalObj) this.shareGlobalObj).getResponseMap().get(termTaskInfo.getTaskId())).poll(120, TimeUnit.SECONDS);
			if (response != null) {
				List<DbData> responseDatas = response.getDbDatas();
				for (int i = 0; i < responseDatas.size(); i++) {
					DbData dbData = responseDatas.get(i);
					List<DataCode> dataCodes = dbData.getDataCodes();
					for (int j = 0; j < dataCodes.size(); j++) {
						DataCode code = dataCodes.get(j);
						dataMap.put(code.getName(), code.getValue().toString());
					}
				}
				((ShareGlobalObj) ShareGlobalObj.getInstance()).getResponseMap()
						.remove(termTaskInfo.getTaskId());
				return true;
			} else {
				ShareGlobalObj.getInstance().getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}
		} catch (InterruptedException e) {
			log.error("", e);
			return false;
		}
	}
	
	/**
	 * Wraps the parameter items in a TermTaskInfo with no meter list, the given function code and
	 * terminal asset number, and a key formed by putting the digit 1 in front of the shared task
	 * id.
	 */
	private TermTaskInfo qstTermParamTask(String tmnlAssetNo, short funccode, List<ParamItem> paramItems) {
		TermTaskInfo taskInfo = new TermTaskInfo();
		taskInfo.setFuncCode(funccode);
		taskInfo.setMeterInfos((List) null);
		List<Object> objList = new ArrayList<Object>();
		// For example, a task id of 42 gives the key 142; a result too long for a long makes
		// parseLong throw NumberFormatException.
		long key = Long.parseLong(String.format("1%d", shareGlobalObj.getTaskId()));
		taskInfo.setKey(key);
		for (int i = 0; i < paramItems.size(); i++) {
			objList.add(paramItems.get(i));
		}
		taskInfo.setObjList(objList);
		taskInfo.setTmnlAssetNo(tmnlAssetNo);
		return taskInfo;
	}
	
	/**
	 * Same as qstTermParamTask, except that the object list holds CallDataItem entries.
	 */
	private TermTaskInfo qstTermDataTask(String tmnlAssetNo, short funccode, List<CallDataItem> paramItems) {
		TermTaskInfo taskInfo = new TermTaskInfo();
		taskInfo.setFuncCode(funccode);
		taskInfo.setMeterInfos((List) null);
		List<Object> objList = new ArrayList<Object>();
		long key = Long.parseLong(String.format("1%d", shareGlobalObj.getTaskId()));
		taskInfo.setKey(key);
		for (int i = 0; i < paramItems.size(); i++) {
			objList.add(paramItems.get(i));
		}
		taskInfo.setObjList(objList);
		taskInfo.setTmnlAssetNo(tmnlAssetNo);
		return taskInfo;
	}
	
	/**
	 * Success writes RLT_FLAG "1" and STATUS_CODE "14" with an empty FAIL_TYPE; failure writes
	 * "0", "15" and FAIL_TYPE "06". The row is matched on the order's CR_ID, APP_STATUS is set to
	 * '1' and WRITE_TIME to the database SYSDATE.
	 */
	private void saveIntoDB(boolean result, String failMemo) {
		String rltFlag = "";
		String failType = "";
		String statusCode = "";
		if (result) {
			rltFlag = "1";
			statusCode = "14";
		} else {
			rltFlag = "0";
			failType = "06";
			statusCode = "15";
		}
		// The execution count on the order is raised first, so the update stores the new value: an
		// order at 2 is written as 3.
		order.setExecNum(order.getExecNum() + 1);
		log.error("【高压费控】终端编号:[{}],CrId:[{}],准备更新工单rltFlag[{}],failMemo[{}]", 
					new Object[]{this.order.getTerminalId(),this.order.getCrId(),rltFlag,failMemo});
		StringBuffer sf = new StringBuffer();
		sf.append("UPDATE R_WS_RCA_FK_CTRLINFO\t\n");
		sf.append("   SET APP_STATUS = '1',\t\n");
		sf.append("       RLT_FLAG   = ?,\t\n");
		sf.append("       FAIL_TYPE  = ?,\t\n");
		sf.append("       STATUS_CODE  = ?,\t\n");
		sf.append("       FAIL_MEMO  = ?,\t\n");
		sf.append("       EXEC_NUM  = ?,\t\n");
		sf.append("       WRITE_TIME = SYSDATE\t\n");
		sf.append(" WHERE CR_ID = ?\t \n");
		ShareGlobalObj.jdbcTemplate.update(sf.toString(),
				new Object[] { rltFlag, failType, statusCode, failMemo, order.getExecNum(), order.getCrId()});
	}
	
	/**
	 * Asks the terminal whether encryption is on, in both branches through getResult with function
	 * 10, and writes "TRUE" or "FALSE" under RESULT. The return value reports only whether a reply
	 * arrived, so callers read RESULT only when it is true.
	 */
	private boolean callAFN04F5(String tmnlId, String protocolCode, Map<String, String> resultInfo) {
		if (isOOPTmnl) {
        	List<ParamItem> paramItems = new ArrayList<ParamItem>();
            ParamItem paramItem = new ParamItem();
            paramItem.setFn((short) 5);
            paramItem.setPoint((short) 0);
            ArrayList<Item> items = new ArrayList<Item>();
            Item item = new Item("F101010200FF");
            item.setValue("");
            items.add(item);
            paramItem.setItems(items);
            paramItems.add(paramItem);
            Map<String, String> retMap = new HashMap<String, String>();
            boolean getResponse = getResult(tmnlId, (short) 10, paramItems, retMap);
            // The OOP value is read under F10101020001, falling back to F101010200500001 when that
            // is empty; only "1" counts as encrypted.
            String tmpResult = StringUtil.removeNull(retMap.get("F10101020001"));
            if (tmpResult.isEmpty()) {
            	tmpResult = StringUtil.removeNull(retMap.get("F101010200500001"));
            }
            if (tmpResult.equals("1")) {
                resultInfo.put("RESULT", "TRUE");
            } else {
                resultInfo.put("RESULT", "FALSE");
            }
            return getResponse;
        } else {
        	List<ParamItem> paramItems = new ArrayList<ParamItem>();
            ParamItem paramItem = new ParamItem();
            paramItem.setFn((short) 5);
            paramItem.setPoint((short) 0);
            ArrayList<Item> items = new ArrayList<Item>();
            paramItem.setItems(items);
            paramItems.add(paramItem);
            Map<String, String> retMap = new HashMap<String, String>();
            boolean getResponse = getResult(tmnlId, (short) 10, paramItems, retMap);
            // Non-OOP terminals report under the protocol-prefixed code, for example "50405001"
            // for protocol 5, and only the value "255" gives TRUE.
            if (StringUtil.removeNull(retMap.get(protocolCode + "0405001")).equals("255")) {
                resultInfo.put("RESULT", "TRUE");
            } else {
                resultInfo.put("RESULT", "FALSE");
            }
            return getResponse;
        }
	}
	
	/**
	 * 查询保电信息 DURATION_FLAG：3（非保电） 2（保电）
	 */
	@Deprecated
	private boolean isProtect(String tmnlId) {
		// Without a matching row the flag stays "3" and the method returns false; only the first
		// row's DURATION_FLAG is read.
		String durationFlag = "3";
		String sql = "SELECT * FROM W_TMNL_CTRL_STATUS W WHERE W.TMNL_ASSET_NO = ?";
		List<Map<String, Object>> list = (List<Map<String, Object>>) ShareGlobalObj.jdbcTemplate.queryForList(sql,
				new Object[] { tmnlId });
		if (list.size() > 0)
			durationFlag = StringUtil.removeNull(((Map) list.get(0)).get("DURATION_FLAG"));
		if (durationFlag.equals("2"))
			return true;
		return false;
	}
	
	/**
	 * 查询终端是否投保电状态
	 */
	private boolean callTmnlProtect(String tmnlId, Map<String, String> resultInfo) {
		// OOP terminals are read through getResult with item 8001010200FF, and a value of "1" or
		// "2" under 800101020001 (or the fallback key) counts as protected. Other terminals get a
		// data call with function 12 for item 48111F on point 0, over a window that starts and
		// ends now, and a 481111 value starting with "1" counts as protected. The return value
		// only says whether a reply arrived.
		if (isOOPTmnl) {
			List<ParamItem> paramItems = new ArrayList<ParamItem>();
        	ParamItem paramItem = new ParamItem();
            paramItem.setFn((short) 5);
            paramItem.setPoint((short) 0);
            ArrayList<Item> items = new ArrayList<Item>();
            Item item = new Item("8001010200FF");
            item.setValue("");
            items.add(item);
            paramItem.setItems(items);
            paramItems.add(paramItem);
            Map<String, String> retMap = new HashMap<String, String>();
            boolean getResponse = this.getResult(tmnlId, (short) 10, paramItems, retMap);
            String tmpResult = StringUtil.removeNull(retMap.get("800101020001"));
            if (tmpResult.isEmpty()) {
            	tmpResult = StringUtil.removeNull(retMap.get("8001010200500001"));
            }
            if (tmpResult.equals("1") || tmpResult.equals("2")) {
                resultInfo.put("RESULT", "TRUE");
            } else {
            	resultInfo.put("RESULT", "FALSE");
            }
            return getResponse;
        } else {
        	CallDataItem paramItem = new CallDataItem();
        	paramItem.setTmnlAssetNo(tmnlId);
        	DataItem dataItem = new DataItem();
        	dataItem.setStartTime(new Date());
        	dataItem.setEndTime(new Date());
        	Map<Short, List<Item>> pnFnListMap = new HashMap<Short, List<Item>>();
            Item item = new Item("48111F");
            pnFnListMap.put((short) 0, Arrays.asList(item));
            dataItem.setPnFnListMap(pnFnListMap);
            paramItem.setDataItems(Arrays.asList(dataItem));
            Map<String, String> retMap = new HashMap<String, String>();
            boolean getResponse = this.getResultData(tmnlId, (short) 12,Arrays.asList(paramItem), retMap);
            if(StringUtil.removeNull(retMap.get("481111")).startsWith("1")) {
            	resultInfo.put("RESULT", "TRUE");
            } else {
            	resultInfo.put("RESULT", "FALSE");
            }
            return getResponse;
        }
	}
	
	/**
	 * Reads PROTOCOL_CODE from the terminal's first row in the A_ or E_ real-time table, chosen by
	 * whether getUsingYXTable is 0; with no row it returns "5", which run then compares against
	 * the stored code.
	 */
	private String getRealProtocolCode(String tmnlId) {
        String protocolCode = "5";
        StringBuffer sf = new StringBuffer();
        sf.append("SELECT * \n");
        if (ShareGlobalObj.getInstance().getUsingYXTable() == 0) {
            sf.append("  FROM A_TMNL_REAL_TIME R\t\n");
        } else {
            sf.append("  FROM E_TMNL_REAL_TIME R\t\n");
        }
        sf.append("WHERE R.TMNL_ASSET_NO = ?\n");
        List<Map<String, Object>> list = (List<Map<String, Object>>) ShareGlobalObj.jdbcTemplate.queryForList(sf.toString(),
                new Object[] { tmnlId });
        if (list.size() > 0)
            protocolCode = StringUtil.removeNull(list.get(0).get("PROTOCOL_CODE"));
        return protocolCode;
    }
}
