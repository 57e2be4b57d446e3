package com.evmeren.protocol.Dl698OOP;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import com.evmeren.protocol.Dl698Protocol_13.Dl698TransParent_13;
import com.evmeren.util.HexDump;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPTransParent {

	private final static Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);


	/**
	 * 接受透传命令的645数据(抄表数据的数据应答.读取的是nBuff645中前面的" 68 八个地址 68 C D1 D2 Dn CS 16");
	 * 
	 * @param taskObj
	 *            任务对象
	 * @param buff645
	 *            报文的起始
	 * @param len_645
	 *            报文的长度
	 * @return 
	 */
	public ArrayList<TaskResultObject> receiveReadMeterDataResponse(TaskQueueObject taskObj, byte[] buff645, int len_645) throws InterruptedException {
		ArrayList<TaskResultObject> retObjList = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true,
					false);
		}
		
		Response resPara = new Response();
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			MeterInfo meterInfo = meterInfos.get(0);
			if (!ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfo.getVersion()))) {
				meterInfo.setVersion(meterInfo.getVersion() % 64500);
			}
			int ret = 0;
			try {
				ret = new Dl698TransParent_13().recSetOneTypeReport(meterInfo, terminalAddr, buff645, taskObj.getTaskMessage().length, resPara);
				if (!ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfo.getVersion()))) {
					meterInfo.setVersion(meterInfo.getVersion() + 64500);
				}
			} catch (Exception e) {
				log.error("接受控制命令失败,recControlReport in Dl698RecivePacket Error #1", e);
				return assFailTaskResultObject(taskObj, retObjList, null, "解析报文异常", true,false);
			}
			if (ret <= 0) {

				return assFailTaskResultObject(taskObj, retObjList, null, "否认报文", true,false);
			}


		TaskResultObject resultObj = null;
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());

		if (buff645.length > 8 && ((buff645[8] & 0xff) == 0xb1 || (buff645[8] & 0xff) == 0xb2)) {
			new Dl698TransParent_13().read_next645(taskObj, terminalAddr, null, buff645, resPara);
		} else {
			resPara.setTaskStatus((short) 3);
		}

		resPara.setNote("读数据成功");
		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null) {
			retObjList = new ArrayList<TaskResultObject>();
		}
		retObjList.add(resultObj);
		return retObjList;

		}
		return assFailTaskResultObject(taskObj, retObjList, null, "无存储电表信息", true,false);
	}

	
	

	

	/**
	 * 接收抄表上行报文
	 * 
	 * @param taskObj
	 * @param buff645
	 * @param len_645
	 *            <没有粘包处理>
	 */
	public ArrayList<TaskResultObject> receiveMeterDataReport(TaskQueueObject taskObj, byte[] buff645, int len_645) {

		ArrayList<TaskResultObject> retObjList = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		
		TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr);
		if (to == null) {
			log.error("terminalobject is null : [{}]", tmnlAddr);
			return retObjList;
		}
		if (buff645.length < 14) {
			return retObjList;
		}
		int index = 1;
		String meterAddr = String.format("%02X%02X%02X%02X%02X%02X", buff645[index + 5], buff645[index + 4], buff645[index + 3],
				buff645[index + 2], buff645[index + 1], buff645[index]);
		log.debug("表地址:[{}]", meterAddr);
		StringBuilder meterAddr1 = new StringBuilder("");
		for (int i = 0; i < 6; i++) {
			if ((buff645[index + i] & 0xff) != 0) {
				meterAddr1.append(String.format("%02X", (buff645[index + i] & 0xff)));
			}
		}
		index += 6;
		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
		EDataMp eDataMp = null;
		try {
			eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr);
			if (eDataMp == null) {
				eDataMp = shareGlobalObj.getMpByCommAddr(tmnlAddr, meterAddr1.toString());
			}
		} catch (Exception e) {
			log.error("获取EdataMp 终端地址:[{}]中的表地址:[{}]错误", new Object[] { tmnlAddr, meterAddr, e });
		}

		if (eDataMp == null) {
			log.error("EdataMp ==null, tmnlAddr:[{}],MeterAddr:[{}]", tmnlAddr, meterAddr);
			return retObjList;
		}

		DbData db = new DbData();
		List<DbData> dbDatas = new ArrayList<DbData>();
		String orgNo = eDataMp.getOrgNo();

		db.setTmnlAssetNo(eDataMp.getMpId().getTmnlAssetNo());
		db.setTmnlAddr(tmnlAddr);
		OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
		if (oorg != null) {
			db.setAreaCode(oorg.getAreaCode());
		}
		db.setOrgNo(orgNo);
		Integer ct = eDataMp.getCt();
		Integer pt = eDataMp.getPt();
		db.setCT(ct == null ? 1 : ct);
		db.setPT(pt == null ? 1 : pt);
		db.setPn(eDataMp.getMpId().getMpSn().shortValue());
		db.setDataId(eDataMp.getId());

		db.setTime(new Date());
		db.setMark(0);
		db.setDataType(5);
		db.setEventFromType(1);
		db.setEventIsStart((short) 1);
		db.setDataSource(1);
		if (eDataMp.getMeterId() == null) {
			db.setMeterID(0L);
		} else {
			db.setMeterID(eDataMp.getMeterId());
		}
		db.setOrigiMessage(HexDump.toHexString(buff645).toString());

		int resultFlag = buff645[index++] & 0xff;
		int n = buff645[index++] & 0xff;

		for (int i = 0; i < n; i++) {
			log.debug("数据标识个数n:[{}]", n);
			if (index >= buff645.length) {
				log.error("报文长度有误");
				break;
			}
			int length = buff645[index++] & 0xff;
			
			if (length < 4 || buff645.length < index + length){
				log.error("报文长度有误");
				break;
			}
			byte[] dataFlag = new byte[4];
			byte[] dataValue = new byte[length - 4];
			try {
				System.arraycopy(buff645, index, dataFlag, 0, 4);
				index += 4;
				System.arraycopy(buff645, index, dataValue, 0, length - 4);
				index += length - 4;
			} catch (Exception e) {
				log.error("", e);
				break;
			}
			Dl645AsduDataParser dl645Parser = new Dl645AsduDataParser();
			MeterInfo meterInfo = new MeterInfo();
			meterInfo.setVersion(13);
			List<DbData> tmpDbDatas = dl645Parser.asduParse(meterInfo, dataFlag, dataValue, db);
			for (DbData tmpdb : tmpDbDatas) {
				dbDatas.add(tmpdb);
				log.debug(tmpdb.toString());
			}
		}
	
		Response resPara = new Response();
		resPara.setErrorCode(ErrorCode.OK);

		resPara.setFuncCode((short) 0x10);
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		byte fi = (byte) ((buff645[13] >> 5) & 0x3);

		if ((fi & 0x01) != 0x01) {
			resPara.setContinue(true);
		}else{
			resPara.setContinue(false);
		}
		
		resPara.setDbDatas(dbDatas);

		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		

		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		resPara.setTaskStatus((short) 3);

		resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		if (retObjList == null) {
			retObjList = new ArrayList<TaskResultObject>();
		}
		retObjList.add(resultObj);
		return retObjList;
	}
	
	/**
	 * 接收透传命令得645数据(修改波特率的应答)
	 * 
	 * @param taskObj
	 *            任务对象
	 * @param buf645
	 *            报文的起始
	 * @param len_645
	 *            报文的长度
	 * @return
	 */
	public ArrayList<TaskResultObject> receiveChgBaudRateData(TaskQueueObject taskObj, byte[] buf645, int len_645) throws InterruptedException {
		ArrayList<TaskResultObject> retObjList = null;
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		if (tmpTermObj == null) {
			return assFailTaskResultObject(taskObj, retObjList, null, "终端对象空", true,
					false);
		}
		
		Response resPara = new Response();
		List<MeterInfo> meterInfos = tmpTermObj.getMeterInfos();
		if (meterInfos != null && meterInfos.size() > 0) {
			buf645 = DataForward645Report.checkReport(buf645);
			if (buf645 == null || buf645.length < 10 || buf645.length < 10 + (buf645[9] & 0xff)) {
				return assFailTaskResultObject(taskObj, retObjList, null, "报文长度有误", true, false);
			}
			log.debug("××××××××××接收645写数据返回:[{}]", HexDump.toHexString(buf645).toString());
			byte controlFlag;
			controlFlag = (byte) (buf645[8] & 0xff);
			boolean isSameAddr = true;
			{
				DataForward645Report report = new DataForward645Report();
				String meterAddr = report.reverseData(buf645, 1, 6);
				meterAddr = meterAddr.substring(12 - meterInfos.get(0).getMeterAddr().length());
				if (!meterAddr.equals(meterInfos.get(0).getMeterAddr())) {
					log.error("上行报文中表地址和下行任务中表地址不一致:任务中表地址:[{}] 上行报文地址 :[{}]", meterInfos.get(0).getMeterAddr(), meterAddr);
					isSameAddr = false;
				}
				int len = buf645[9] & 0xff;
				byte[] datas = new byte[len];
				System.arraycopy(buf645, 10, datas, 0, datas.length);

				// 数据域减0x33
				datas = report.dataAddNumber(datas, 0, datas.length, -0x33);

				if (isSameAddr) {
					switch ((byte)(controlFlag&0xff)) {
					case (byte) 0x97:
						// 正确回复
						if (len > 0) {
							byte[] realDatas = new byte[datas.length];
							System.arraycopy(datas, 0, realDatas, 0, realDatas.length);
							int realBaudRate = realDatas[0] & 0xff;
							byte baudWord = 8;
							
								switch (meterInfos.get(0).getNote())
								{
								case "600":
									baudWord = 0x02;
									break;
								case "1200":
									baudWord =  0x04;
									break;
								case "2400":
									baudWord =  0x08;
									break;
								case "4800":
									baudWord = 0x10;
									break;
								case "9600":
									baudWord = 0x20;
									break;
								case "19200":
									baudWord =  0x40;
									break;
								default:
									baudWord = 0x08;
									break;
								}
							
							if ((baudWord & 0xff) == (realBaudRate & 0xff)) {
								resPara.setErrorCode(ErrorCode.OK);
							} else {
								resPara.setErrorCode(ErrorCode.CommSpeedCantChange_Err);
							}
						}
						break;
					case (byte) 0xd7:
						// 无法执行
						resPara.setErrorCode(ErrorCode.NakAnswer);
						resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
						break;
					default:
						resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
						break;
					}
				} else {
					resPara.setErrorCode(ErrorCode.B_UP_REPORT_ERROR);
				}

			}
			resPara.setTaskId(taskObj.getTermTask().getTaskId());
			resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
			resPara.setFuncCode((short) taskObj.getTermTask().getFuncCode());
			resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
			resPara.setTaskStatus((short) 3);

			TaskResultObject resultObj = null;
			resultObj = new TaskResultObject();
			resultObj.setResultParaObj(resPara);
			resultObj.setResultType(2);
			resultObj.setRetMsgLen(0);
			resultObj.setRetMsgBuf(null);
			resultObj.setTaskID(taskObj.getTermTask().getTaskId());
			if (retObjList == null) {
				retObjList = new ArrayList<TaskResultObject>();
			}
			retObjList.add(retObjList.size(), resultObj);
			return retObjList;
		}
		return assFailTaskResultObject(taskObj, retObjList, null, "无存储电表信息", true, false);
	}

	/**
	 * 处理远程控制后的返回，进行预处理
	 * 
	 * @param retObjList
	 * @param order
	 * @param mi
	 * @param meterNo
	 * @return
	 */
	public ArrayList<TaskResultObject> parseRelayStatus(ArrayList<TaskResultObject> retObjList, int order, MeterInfo mi, byte[] meterNo) {

		TaskResultObject retObj = retObjList.get(0);
		Response response = (Response) retObj.getResultParaObj();
		
		ResponseItem item = (ResponseItem) response.getResponseItems().get(0);
		String val = item.getCode();
		response.setContinue(false);
		response.setErrorCode(ErrorCode.OK);
		ResponseItem responseItems = new ResponseItem();
		responseItems.setStatus((short) 1);
		responseItems.setPn((short) 0);
		responseItems.setFn((short) 1);
		responseItems.setBlockDef(item.getBlockDef());
		responseItems.setBlockSN(item.getBlockSN());
		responseItems.setCode(item.getCode());
		responseItems.setValue(item.getValue());
		log.debug("返回:[{}]", val);
		String[] tmp = val.split(":");
		String[] tmp1 = tmp[1].split(";");
		if (order == 1 && "告警".equals(tmp1[0])) {
			// 告警命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 3 && "合闸".equals(tmp1[1])) {
			// 合闸命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 2 && "未告警".equals(tmp[0])) {
			// 解除告警命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else if (order == 4 && "分闸".equals(tmp[1])) {
			// 分闸命令成功
			responseItems.setErrorCode((short) ErrorCode.OK.getId());

		} else {
			responseItems.setErrorCode((short) ErrorCode.HeZha_Err.getId());
		}
		List<ResponseItem> itemList = new ArrayList<ResponseItem>();
		itemList.add(responseItems);
		response.setResponseItems(itemList);
		response.setTaskStatus((short) 3);
		if(mi.getIdentityType() == 0){
			if(meterNo != null){
				((ResponseItem) response.getResponseItems().get(0)).setBlockSN("1;"+mi.getBakString());
			}else{
				((ResponseItem) response.getResponseItems().get(0)).setBlockSN("-1;"+mi.getMeterAddr());
			}
			log.debug("返回身份认证类型及表号:[{}]", ((ResponseItem) response.getResponseItems().get(0)).getBlockSN());
		}else{
			((ResponseItem) response.getResponseItems().get(0)).setBlockSN("-1;"+mi.getBakString());
		}

		return retObjList;
	}
	
	
}
