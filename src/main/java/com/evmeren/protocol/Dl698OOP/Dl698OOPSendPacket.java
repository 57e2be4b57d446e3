/*
 * Builds outgoing request and confirmation frames for one terminal and returns each as a
 * TaskResultObject holding the serialized bytes, their length, the sequence number and usually the
 * frame object itself. Most methods follow the same path: fetch a per-terminal sequence number,
 * look up the task's TaskInfo or section in ShareGlobalObj, walk its point → fn → item map to
 * build an APDU, then wrap it with a downward ControlField and an AF built from the mapped
 * terminal address and master number, and call build(). The ShareGlobalObj singleton is the shared
 * state: it holds task info, terminal parameters, session and security data, and meter points.
 * sendConnectRequest and sendSecurityRequest read the session values stored on the terminal
 * object. sendProxyTransCommand runs a step machine kept in the TaskQueueObject.
 */
package com.evmeren.protocol.Dl698OOP;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.SMOOPData;
import com.evmeren.encrypt.SmartTerminalOOP;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.global.TaskInfoSection;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.Dl698ObjectFnItem;
import com.evmeren.protocol.dl698oop.Dl698ObjectGlobal;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionRequest;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestItem;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormalList;
import com.evmeren.protocol.dl698oop.apdu.ConnectRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRecord;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNext;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormalList;
import com.evmeren.protocol.dl698oop.apdu.GetRequestRecord;
import com.evmeren.protocol.dl698oop.apdu.GetRequestRecordList;
import com.evmeren.protocol.dl698oop.apdu.ProxyAction;
import com.evmeren.protocol.dl698oop.apdu.ProxyActionItem;
import com.evmeren.protocol.dl698oop.apdu.ProxyActionRequestList;
import com.evmeren.protocol.dl698oop.apdu.ProxyGet;
import com.evmeren.protocol.dl698oop.apdu.ProxyGetRequestList;
import com.evmeren.protocol.dl698oop.apdu.ProxyRequest;
import com.evmeren.protocol.dl698oop.apdu.ReportNotification;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationList;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationRecordList;
import com.evmeren.protocol.dl698oop.apdu.ReportNotificationTransData;
import com.evmeren.protocol.dl698oop.apdu.ReportResponse;
import com.evmeren.protocol.dl698oop.apdu.ReportResponseList;
import com.evmeren.protocol.dl698oop.apdu.ReportResponseRecordList;
import com.evmeren.protocol.dl698oop.apdu.ResultRecord;
import com.evmeren.protocol.dl698oop.apdu.SecurityRequest;
import com.evmeren.protocol.dl698oop.apdu.SecurityResponse;
import com.evmeren.protocol.dl698oop.apdu.SetRequest;
import com.evmeren.protocol.dl698oop.apdu.SetRequestItem;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormalList;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.data.Data_DoubleLongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_LongUnsigned;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_OctetString_NoLength;
import com.evmeren.protocol.dl698oop.data.Data_Unsigned;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.CSD;
import com.evmeren.protocol.dl698oop.reportcomponent.ConnectMechanismInfo;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.MS;
import com.evmeren.protocol.dl698oop.reportcomponent.MS_AllAddress;
import com.evmeren.protocol.dl698oop.reportcomponent.MS_UserAddress;
import com.evmeren.protocol.dl698oop.reportcomponent.NullSecurity;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RN;
import com.evmeren.protocol.dl698oop.reportcomponent.RN_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.ROAD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector1;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector10;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector2;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector3;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector5;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector7;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector9;
import com.evmeren.protocol.dl698oop.reportcomponent.ReportComponent;
import com.evmeren.protocol.dl698oop.reportcomponent.SID;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.SignatureSecurity;
import com.evmeren.protocol.dl698oop.reportcomponent.SymmetrySecurity;
import com.evmeren.protocol.dl698oop.reportcomponent.TI;
import com.evmeren.protocol.dl698oop.reportcomponent.TSA;
import com.evmeren.protocol.main.ConvertCodeValueToData;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.qmy.util.StringUtil;
import com.evmeren.tmnl.pricectrl.PriceCtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state beyond the static logger, so one instance can serve any terminal; each
 * call builds fresh frame objects and reads everything else from its arguments or the
 * ShareGlobalObj singleton.
 */
public class Dl698OOPSendPacket {

	private static final Logger log = LoggerFactory.getLogger(Dl698OOPSendPacket.class);

	/**
	 * Builds one GetRequest from all items of a task, choosing among normal, normal-list, record
	 * and record-list forms by how many OADs and record selectors the items produce. Returns null
	 * when no TaskInfo is registered for the task id.
	 */
	public ArrayList<TaskResultObject> sendGetData(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		// The same number becomes the PIID sequence and the frame's PSEQ in the result, so the
		// reply can be matched to this request.
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			// A null lookup ends the method here; the placeholder map below is built only when the
			// lookup throws instead.
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

		if (taskInfo == null) {
			// The placeholder is a single point 0 whose only fn 0 maps to a null item list.
			Map<Short, List<Item>> pointMap1 = new HashMap<>();
			short fn = 0;
			pointMap1.put(new Short(fn), null);
			Map<Short, Map<Short, List<Item>>> pointMap2 = new HashMap<>();
			short pn = 0;
			pointMap2.put(new Short(pn), pointMap1);
			taskInfo = new TaskInfo();
			taskInfo.setPnFuncs(pointMap2);
		}
		boolean isSampling = false;
		int getRequestType = 1;
		// The default flow is {0, -1}. Each item then replaces it with checkEncryptIo(OI, 5), so
		// the flow of the last item visited is the one attached to the frame.
		int[] encryptFlowArr = new int[2];
		encryptFlowArr[1] = -1;
		int[] encryptFlow = encryptFlowArr;
		List<OAD> oadList = new ArrayList<OAD>();
		List<GetRecord> getRecordList = new ArrayList<GetRecord>();
		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
		Set<Short> pointSet = pointMap.keySet();
		// A point key of -1 anywhere in the map marks a sampling read, which later selects the
		// four-argument AF.
		for (Short s : pointSet) {
			short point = s;
			if (point == -1) {
				isSampling = true;
			}
		}
		for (java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
			for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
				for (Item item : fnEntry.getValue()) {
					// Every item's code is added to oadList, including items that also produce a
					// record selector, so a record-bearing item still counts toward the
					// normal-form totals.
					OAD oad = new OAD(item.getCode());
					RSD rsd = null;
					encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(oad.getOiHexStr(), 5);
					oadList.add(oad);
					// An item whose value equals its code is a plain read. It becomes a record
					// read only when its element index is above 255. For example, index 300 adds a
					// selector-1 record matching long-unsigned 300 (type 18), while index 2 adds
					// nothing beyond the OAD.
					if (item.getCode().equals(item.getValue())) {
						if (oad.getElementIndex() > 255) {
							RSD_Selector1 rs1 = new RSD_Selector1(oad, new Data(18, new Data_LongUnsigned(oad.getElementIndex())));
							rsd = new RSD(RSD_Selector1.getChoice(), rs1);
							List<CSD> csdList = new ArrayList<CSD>();
							CSD csd = new CSD(oad);
							csdList.add(csd);
							RCSD rcsd = new RCSD(csdList);
							GetRecord getRecord = new GetRecord(oad, rsd, rcsd);
							getRecordList.add(getRecord);
						}
						continue;
					}
					if (!StringUtil.isEmptyString(item.getValue())) {
						// value format: selector;OAD;parameters
						String value[] = item.getValue().split(";");
						// The selector number is parsed as hex. "1" gives selector 1 on value[1]
						// and value[2]. "2;OAD;a:b:c" gives selector 2 with a, b and c as start,
						// end and interval. "0A" parses to 10, falls to default and adds no
						// record, and a non-hex prefix throws NumberFormatException.
						switch (Integer.parseInt(value[0], 16)) {
						case 1:
							RSD_Selector1 rs1 = new RSD_Selector1(new OAD(value[1]), new Data(value[2]));
							rsd = new RSD(RSD_Selector1.getChoice(), rs1);
							break;
						case 2:
							String value2[] = value[2].split(":");
							RSD_Selector2 rs2 = new RSD_Selector2(new OAD(value[1]), new Data(value2[0]), new Data(value2[1]), new Data(value2[2]));
							rsd = new RSD(RSD_Selector2.getChoice(), rs2);
							break;
						case 3:
							List<RSD_Selector2> selector2List = new ArrayList<RSD_Selector2>();
							// Every ';' part from index 2 on is one "start:end:interval" range.
							// For example, "3;OAD;a:b:c;d:e:f" yields a selector 3 holding two
							// selector-2 entries, both on the same OAD.
							for (int ii = 2; ii < value.length; ii++) {
								String value3[] = value[ii].split(":");
								RSD_Selector2 rs2In3 = new RSD_Selector2(new OAD(value[1]), new Data(value3[0]), new Data(value3[1]), new Data(value3[2]));
								selector2List.add(rs2In3);
							}
							RSD_Selector3 rs3 = new RSD_Selector3(selector2List);
							rsd = new RSD(RSD_Selector3.getChoice(), rs3);
							break;
						default:
							break;
						}
						// Records built from a value string carry an empty column list, unlike the
						// element-index case above, which lists the item's own OAD as its one
						// column.
						if (rsd != null) {
							RCSD rcsd = new RCSD(new ArrayList<CSD>());
							GetRecord getRecord = new GetRecord(oad, rsd, rcsd);
							getRecordList.add(getRecord);
						}
					}
				}
				// The form is recomputed after every fn, so the totals at the last fn decide it.
				// For example, 1 OAD and 0 records gives normal (1); 3 OADs and 0 records gives
				// list (2); 3 OADs and 1 record gives record (3), because records win over plain
				// OADs; 2 records gives record-list (4); 0 OADs gives 0, which builds no request
				// below.
				if (oadList.size() == 0) {
					getRequestType = 0;
				} else if (oadList.size() == 1 && getRecordList.size() == 0) {
					getRequestType = 1;
				} else if (oadList.size() > 1 && getRecordList.size() == 0) {
					getRequestType = 2;
				} else if (getRecordList.size() == 1) {
					getRequestType = 3;
				} else if (getRecordList.size() > 1) {
					getRequestType = 4;
				}
				// The result list exists only once at least one fn entry has been walked.
				retObjList = new ArrayList<TaskResultObject>();
			}
		}
		GetRequest request = null;
		// Priority 0 with the terminal's sequence number. Form 0, or any other unknown form,
		// leaves request null.
		PIID piid = new PIID(0, seqNum);
		switch (getRequestType) {
		case 1:
			GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
			request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
			break;
		case 2:
			GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
			request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
			break;
		case 3:
			GetRequestRecord getRequestRecord = new GetRequestRecord(piid, getRecordList.get(0));
			request = new GetRequest(GetRequestRecord.getChoice(), getRequestRecord);
			break;
		case 4:
			GetRequestRecordList getRequestRecordList = new GetRequestRecordList(piid, getRecordList);
			request = new GetRequest(GetRequestRecordList.getChoice(), getRequestRecordList);
			break;
		default:
			break;
		}
		// Downward direction, client-initiated, user-data function: the same control field every
		// request in this class uses.
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		// The task's terminal address is mapped through getRealTmnlAddr before it goes into the
		// AF, so the frame can carry a different address than the task.
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		// Sampling reads use the AF variant with a trailing 1; all other reads use the
		// three-argument form.
		if (isSampling) {
			af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo(), 1);
		}
		APDU apdu = new APDU(GetRequest.getApduTag(), request);

		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		// The flow chosen by the last item is attached to the frame object before it is
		// serialized.
		exResult.setEncryptFlow(encryptFlow);
		log.debug(exResult.toString());
		byte[] sendBuff = exResult.build();

		// Result type 1 marks a frame to send. The frame object is stored with the bytes so later
		// handling can reach the request it answers.
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Builds one record-type GetRequest for the next section of a segmented task. taskType picks
	 * the selector (10, 5, 7, 1 or 2) and the column layout. Returns null when no section remains,
	 * or for taskType 12 on a sampling point.
	 */
	public ArrayList<TaskResultObject> sendGetRecordData(TaskQueueObject taskObj, int taskType) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		TaskInfoSection taskInfoSection = null;

		// a resent section is retried once before moving on to the next one
		if (taskObj.isResendFlag()) {
			// For example, the first resend of a section raises its count from 0 to 1 and sends
			// the same section again. A second resend sees count 1, takes the next queued section
			// and makes it the new backup.
			taskObj.setResendFlag(false);
			taskInfoSection = taskObj.getTaskInfoSectionBak();
			if (taskInfoSection.getResendCount() < 1) {
				taskInfoSection.setResendCount(taskInfoSection.getResendCount() + 1);
			} else {
				// Taking a section from the queue and storing it as the backup keeps the section
				// that was just sent available if it must be resent.
				taskInfoSection = taskObj.removeTaskInfoSections();
				taskObj.setTaskInfoSectionBak(taskInfoSection);
			}
		} else {
			taskInfoSection = taskObj.removeTaskInfoSections();
			taskObj.setTaskInfoSectionBak(taskInfoSection);
		}
		if (taskInfoSection == null) {
			return null;
		}
		log.debug("ID为[{}]面向对象规约记录型数据分段下发信息:[{}],剩[{}]段终端地址:[{}]终端资产号:[{}]", taskId, taskInfoSection.toString(), taskObj.getTaskInfoSectionsNum(),
				taskObj.getTermTask().getTerminalAddr(), taskObj.getTermTask().getTmnlAssetNo());

		// A section without a start time leaves dateTime_S null; the branches below that need an
		// end time read the start time again directly.
		Data_DateTime_S dateTime_S = taskInfoSection.getStartTime() == null ? null : new Data_DateTime_S(taskInfoSection.getStartTime());
		RSD rsd = null;
		RCSD rcsd = null;
		List<CSD> csdList = new ArrayList<CSD>();
		// Defaults to 1 and is overwritten by any item value that parses as a decimal integer, so
		// the last numeric value wins.
		int recordCnt = 1;
		OAD oad = null;
		ROAD road = null;
		List<OAD> r_oadList = new ArrayList<OAD>();
		boolean isSampling = false;
		// For taskType 20482 and 20483, this OAD is put at the front of the column list, ahead of
		// all item OADs.
		if (taskType == 20482 || taskType == 20483) {
			r_oadList.add(new OAD("2021010200FF"));
		}

		Map<Short, Map<Short, List<Item>>> pointMap = taskInfoSection.getPointMap();
		Set<Short> pointSet = pointMap.keySet();
		List<TSA> tsaList = new ArrayList<TSA>();

		// only the first point entry carries the data items
		Iterator<java.util.Map.Entry<Short, Map<Short, List<Item>>>> iterator = pointMap.entrySet().iterator();
		if (iterator.hasNext()) {
			java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry = iterator.next();
			for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
				for (Item item : fnEntry.getValue()) {
					// Items with this code carry a meter address rather than a column, stretched
					// to 12 characters with '0' and added as a target TSA.
					if (item.getCode().equals("9000010200FF")) {
						String meterAddr = CommMethods.StretchStringByLen(item.getValue(), "0", 12);
						tsaList.add(new TSA(meterAddr));

					} else {
						try {
							// Codes with these three prefixes are dropped from the columns. A code
							// the OAD constructor rejects is also skipped, without touching
							// recordCnt.
							if (item.getCode().startsWith("50000102")
									|| item.getCode().startsWith("50020102")
									|| item.getCode().startsWith("50030102")) {
								continue;
							}
							r_oadList.add(new OAD(item.getCode()));
						} catch (Exception e) {
							continue;
						}
						try {
							// For example, value "10" sets recordCnt to 10, while a non-numeric
							// value such as a date string leaves the previous count.
							recordCnt = Integer.parseInt(item.getValue());
						} catch (Exception e) {
							// not a record count, keep the previous one
						}
					}
				}
				// Created only when the first point entry exists and has at least one fn.
				retObjList = new ArrayList<TaskResultObject>();
			}
		}

		// This OAD is the request's target unless a sampling branch below replaces it.
		oad = new OAD("6012010300FF");
		for (Short point : pointSet) {
			if (point.shortValue() == 0) {
				continue;
			}

			// Point 0 is skipped. Point -1 marks sampling and ends the loop, so points the
			// iterator yields after it add no addresses.
			if (point.shortValue() == -1) {
				isSampling = true;
				break;
			}
			EDataMp eDataMp = null;
			try {
				// Each other point is resolved to its measurement point, and its comm address is
				// stretched to 12 characters as a target TSA; unknown points add nothing.
				eDataMp = ShareGlobalObj.getInstance().getMp(terminalAddr, point);
			} catch (Exception e) {
				log.error("", e);
			}

			if (eDataMp != null) {
				String commAddr = eDataMp.getCommAddr();
				String meterAddr = CommMethods.StretchStringByLen(commAddr, "0", 12);
				tsaList.add(new TSA(meterAddr));
			}

		}

		MS ms = null;
		// With no addresses from items or points, the request targets all addresses; otherwise it
		// targets exactly the collected list.
		if (tsaList.isEmpty()) {
			MS_AllAddress ms_AllAddress = new MS_AllAddress();
			ms = new MS(MS_AllAddress.getChoice(), ms_AllAddress);
		} else {
			MS_UserAddress userAddress = new MS_UserAddress(tsaList);
			ms = new MS(MS_UserAddress.getChoice(), userAddress);
		}

		switch (taskType) {
		case 12:
			// Sampling has no form for this type and returns null. A record count of 0 is raised
			// to 1 so selector 10 always asks for at least one record.
			if (isSampling) {
				/** 集抄全量采集，不支持 */
				return null;
			}
			if (recordCnt == 0) {
				recordCnt = 1;
			}
			RSD_Selector10 selector10 = new RSD_Selector10(recordCnt, ms);
			rsd = new RSD(RSD_Selector10.getChoice(), selector10);
			csdList.add(new CSD(new OAD("202A010200FF")));
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			for (OAD tmpOAD : r_oadList) {
				csdList.add(new CSD(tmpOAD));
			}
			break;
		case 13:
			if (isSampling) {
				// For sampling, the target OAD is replaced and a selector 1 matches the time OAD
				// against the start time as type 28. The columns are that time OAD followed by the
				// item OADs.
				oad = new OAD("5004010200FF");
				OAD timeOad = new OAD("2021010200FF");
				Data timeData = new Data(28, dateTime_S);
				RSD_Selector1 selector1 = new RSD_Selector1(timeOad, timeData);

				rsd = new RSD(RSD_Selector1.getChoice(), selector1);
				csdList.add(new CSD(new OAD("2021010200FF")));
				for (OAD tmpOAD : r_oadList) {
					csdList.add(new CSD(tmpOAD));
				}
				break;
			} else {
				// The non-sampling form selects by start time and the meter set, and nests the
				// item OADs under a ROAD after three fixed columns.
				RSD_Selector5 selector5 = new RSD_Selector5(dateTime_S, ms);
				rsd = new RSD(RSD_Selector5.getChoice(), selector5);
				csdList.add(new CSD(new OAD("202A010200FF")));
				csdList.add(new CSD(new OAD("6042010200FF")));
				csdList.add(new CSD(new OAD("6041010200FF")));
				road = new ROAD(new OAD("5004010200FF"), r_oadList);
				csdList.add(new CSD(road));
				break;
			}

		case 20480:
			// The interval is turned into the TI value with /60, for example 900 gives 15 under TI
			// unit 1.
			TI ti = new TI(1, taskInfoSection.getInteval() / 60);
			// For example, interval 900, 4 points: end = start + 900 × 4 × 1000 ms = start +
			// 3,600,000 ms, one hour later.
			long tmpEndTime = taskInfoSection.getStartTime().getTime() + taskInfoSection.getInteval() * taskInfoSection.getPointNum() * 1000;
			Data_DateTime_S endTime = new Data_DateTime_S(new Date(tmpEndTime));
			// The sampling branch here still uses selector 5 and keeps the default target OAD; it
			// differs from the non-sampling form only in using selector 5 instead of the
			// time-window selector 7.
			if (isSampling) {
				RSD_Selector5 selector5 = new RSD_Selector5(dateTime_S, ms);
				rsd = new RSD(RSD_Selector5.getChoice(), selector5);
				csdList.add(new CSD(new OAD("202A010200FF")));
				csdList.add(new CSD(new OAD("6042010200FF")));
				csdList.add(new CSD(new OAD("6041010200FF")));
				road = new ROAD(new OAD("5000010200FF"), r_oadList);
				csdList.add(new CSD(road));
				break;
			}
			RSD_Selector7 selector7 = new RSD_Selector7(dateTime_S, endTime, ti, ms);
			rsd = new RSD(RSD_Selector7.getChoice(), selector7);
			csdList.add(new CSD(new OAD("202A010200FF")));
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			road = new ROAD(new OAD("5000010200FF"), r_oadList);
			csdList.add(new CSD(road));
			break;
		case 20482:
			ti = new TI(1, taskInfoSection.getInteval() / 60);
			tmpEndTime = taskInfoSection.getStartTime().getTime() + taskInfoSection.getInteval() * taskInfoSection.getPointNum() * 1000;
			endTime = new Data_DateTime_S(new Date(tmpEndTime));
			log.debug("分钟冻结测量点:[{}]", taskInfoSection.getPointNum());

			// Sampling uses selector 2 over the time OAD from start to end, stepping by ti (type
			// 84). The target OAD is replaced.
			if (isSampling) {
				oad = new OAD("5002010200FF");
				OAD timeOad = new OAD("2021010200FF");
				Data stTimeData = new Data(28, dateTime_S);
				Data endTimeData = new Data(28, endTime);
				Data tiData = new Data(84, ti);
				RSD_Selector2 selector2 = new RSD_Selector2(timeOad, stTimeData, endTimeData, tiData);
				rsd = new RSD(RSD_Selector2.getChoice(), selector2);
				csdList.add(new CSD(new OAD("2021010200FF")));
				for (OAD tmpOAD : r_oadList) {
					// The time OAD prepended for this type is already the first column, so any
					// item OAD whose clear code starts with "2021" is left out to avoid a
					// duplicate.
					if (!tmpOAD.getClearCode().startsWith("2021")) {
						csdList.add(new CSD(tmpOAD));
					}
				}
				break;
			}
			selector7 = new RSD_Selector7(dateTime_S, endTime, ti, ms);
			rsd = new RSD(RSD_Selector7.getChoice(), selector7);
			csdList.add(new CSD(new OAD("202A010200FF")));
			road = new ROAD(new OAD("5002010200FF"), r_oadList);
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			csdList.add(new CSD(road));
			break;
		case 20483:
			// TI(2, 1) with a fixed end exactly 24 h after the start: 24 × 3,600,000 = 86,400,000
			// ms.
			ti = new TI(2, 1L);
			tmpEndTime = taskInfoSection.getStartTime().getTime() + (long) 24 * (long) (60 * 60 * 1000);
			endTime = new Data_DateTime_S(new Date(tmpEndTime));
			// Unlike 20482, the sampling columns here begin with the three fixed OADs, while the
			// time OAD appears only as the selector key.
			if (isSampling) {
				oad = new OAD("5002010200FF");
				OAD timeOad = new OAD("2021010200FF");
				Data stTimeData = new Data(28, dateTime_S);
				Data endTimeData = new Data(28, endTime);
				Data tiData = new Data(84, ti);
				RSD_Selector2 selector2 = new RSD_Selector2(timeOad, stTimeData, endTimeData, tiData);
				rsd = new RSD(RSD_Selector2.getChoice(), selector2);
				csdList.add(new CSD(new OAD("202A010200FF")));
				csdList.add(new CSD(new OAD("6042010200FF")));
				csdList.add(new CSD(new OAD("6041010200FF")));
				for (OAD tmpOAD : r_oadList) {
					if (!tmpOAD.getClearCode().startsWith("2021")) {
						csdList.add(new CSD(tmpOAD));
					}
				}
				break;
			}

			selector7 = new RSD_Selector7(dateTime_S, endTime, ti, ms);
			rsd = new RSD(RSD_Selector7.getChoice(), selector7);

			csdList.add(new CSD(new OAD("202A010200FF")));
			road = new ROAD(new OAD("5003010200FF"), r_oadList);
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			csdList.add(new CSD(road));
			break;
		case 20485:
			// Same pattern as type 13, but with a different replaced target OAD in the sampling
			// case and a different ROAD OAD otherwise.
			if (isSampling) {
				oad = new OAD("5005010200FF");
				OAD timeOad = new OAD("2021010200FF");
				Data timeData = new Data(28, dateTime_S);
				RSD_Selector1 selector1 = new RSD_Selector1(timeOad, timeData);

				rsd = new RSD(RSD_Selector1.getChoice(), selector1);
				csdList.add(new CSD(new OAD("2021010200FF")));
				for (OAD tmpOAD : r_oadList) {
					csdList.add(new CSD(tmpOAD));
				}
				break;
			}

			RSD_Selector5 selector5 = new RSD_Selector5(dateTime_S, ms);
			rsd = new RSD(RSD_Selector5.getChoice(), selector5);
			csdList.add(new CSD(new OAD("202A010200FF")));
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			road = new ROAD(new OAD("5005010200FF"), r_oadList);
			csdList.add(new CSD(road));
			break;
		default:
			// Any other taskType, including 20481 and 20484, gets a selector 5 read by start time
			// with the item OADs nested under a ROAD.
			RSD_Selector5 defaultSelector5 = new RSD_Selector5(dateTime_S, ms);
			rsd = new RSD(RSD_Selector5.getChoice(), defaultSelector5);
			road = new ROAD(new OAD("5004010200FF"), r_oadList);
			csdList.add(new CSD(new OAD("202A010200FF")));
			csdList.add(new CSD(new OAD("6042010200FF")));
			csdList.add(new CSD(new OAD("6041010200FF")));
			csdList.add(new CSD(road));
			break;
		}

		rcsd = new RCSD(csdList);

		GetRequest request = null;
		PIID piid = new PIID(0, seqNum);
		// The target OAD is either the default set above or one replaced by a sampling branch. The
		// record request is built directly from its OAD, RSD and RCSD.
		GetRequestRecord requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
		request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		// Sampling reads use the AF variant with a trailing 1. No encrypt flow is attached in this
		// method, unlike sendGetData.
		if (isSampling) {
			af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo(), 1);
		}
		APDU apdu = new APDU(GetRequest.getApduTag(), request);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);
		log.debug(exResult.toString());
		// The result is packed exactly as in sendGetData, with the same sequence number as PIID
		// and PSEQ.
		byte[] sendBuff = exResult.build();

		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Builds a record read of an event object. Without a task start time it asks for the latest N
	 * events; with a start time it asks for a time window. The event type derived from the OI
	 * chooses between the two record layouts.
	 */
	public ArrayList<TaskResultObject> sendGetEventData(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息: [{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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

		RSD rsd = null;
		RCSD rcsd = null;
		List<CSD> csdList = new ArrayList<CSD>();
		OAD oad = null;
		ROAD road = null;
		List<OAD> r_oadList = new ArrayList<OAD>();
		// The event count defaults to 1 and is replaced by the first item's value when there is no
		// start time.
		int eventCnt = 1;

		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
		Set<Short> pointSet = pointMap.keySet();

		// These three OADs always lead the ROAD column list; items add further columns after them.
		r_oadList.add(new OAD(0x2022, 2, 0, 0));
		r_oadList.add(new OAD(0x201e, 2, 0, 0));
		r_oadList.add(new OAD(0x2020, 2, 0, 0));
		// only the first point entry is used
		Iterator<java.util.Map.Entry<Short, Map<Short, List<Item>>>> iterator = pointMap.entrySet().iterator();
		if (iterator.hasNext()) {
			java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry = iterator.next();
			for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {

				// Each fn key becomes OAD(fn, 2, 0, 0), so the last fn visited sets the default
				// event OAD.
				oad = new OAD(fnEntry.getKey(), 2, 0, 0);
				// Items are read only in latest-N mode; with a start time the fn key alone sets
				// the OAD.
				if (taskInfo.getStartTime() == null) {

					// the first item gives the event count and OAD, the following ones the ROAD elements
					boolean isHasRoadList = false;
					for (Item item : fnEntry.getValue()) {
						// For example, items ("X", "5"), ("Y", ..), ("Z", ..) give eventCnt 5,
						// target X and extra columns Y and Z. If the first code is empty, the next
						// item is again read as a count, so its value must be decimal as well.
						if (isHasRoadList) {
							r_oadList.add(new OAD(item.getCode()));
							log.debug("taskId:[{}]增加road指定事件元素:[{}],road总数为[{}]", taskId, item.getCode(), r_oadList.size());
						} else {
							// The value must be a decimal integer; a non-numeric value throws
							// NumberFormatException out of the method.
							eventCnt = Integer.parseInt(item.getValue());
							if (!item.getCode().isEmpty()) {
								oad = new OAD(item.getCode());
								isHasRoadList = true;
							}
						}
					}
				}

				retObjList = new ArrayList<TaskResultObject>();

			}
		}
		// Non-zero points become target TSAs. Unlike the record method, an empty list still
		// produces a user-address MS, not all-address.
		List<TSA> tsaList = new ArrayList<TSA>();
		for (Short point : pointSet) {
			if (point.shortValue() == 0) {
				continue;
			}
			EDataMp eDataMp = null;
			try {
				eDataMp = ShareGlobalObj.getInstance().getMp(terminalAddr, point);
			} catch (Exception e) {
				log.error("", e);
			}

			if (eDataMp != null) {
				String commAddr = eDataMp.getCommAddr();
				String meterAddr = CommMethods.StretchStringByLen(commAddr, "0", 12);
				tsaList.add(new TSA(meterAddr));
			}

		}
		MS_UserAddress userAddress = new MS_UserAddress(tsaList);
		MS ms = new MS(MS_UserAddress.getChoice(), userAddress);
		// The event type comes from the OI registered for the clear code, or from the OAD itself
		// when none is registered. For example, OI 0x3105 gives 0x31 = 49, and 49 % 16 = 1, so the
		// default branch; any OI whose second hex digit is 0 gives type 0.
		Dl698ObjectFnItem fnItem = (Dl698ObjectFnItem) Dl698ObjectGlobal.getInstance().getFnItemMap().get(oad.getClearCode());
		int eventType = 0;
		if (fnItem != null) {
			// Type 0 wraps the event OAD in a ROAD under a different record object, while any
			// other type reads the event OAD directly.
			eventType = (fnItem.getOi() >> 8) % 16;
		} else {
			eventType = (oad.getOi() >> 8) % 16;
		}

		if (taskInfo.getStartTime() == null) {
			switch (eventType) {
			case 0:
				// The ROAD must be built before the OAD is reassigned, or it would wrap the
				// replacement instead of the event OAD.
				road = new ROAD(oad, r_oadList);
				oad = new OAD("6012010300FF");
				RSD_Selector10 selector10 = new RSD_Selector10(eventCnt, ms);
				rsd = new RSD(RSD_Selector10.getChoice(), selector10);
				csdList.add(new CSD(new OAD("202A010200FF")));
				csdList.add(new CSD(road));
				break;
			default:
				// Selector 9 needs only the count and leaves the column list empty.
				RSD_Selector9 selector9 = new RSD_Selector9(eventCnt);
				rsd = new RSD(RSD_Selector9.getChoice(), selector9);
				break;
			}

		} else {
			switch (eventType) {
			case 0:
				Data_DateTime_S dateTime_S = new Data_DateTime_S(taskInfo.getStartTime());
				// End = start + interval × pointNum × 1000 ms, for example interval 60 and 10
				// points gives 600,000 ms.
				long tmpEndTime = taskInfo.getStartTime().getTime() + taskInfo.getInteval() * taskInfo.getPointNum() * 1000;
				Data_DateTime_S endTime = new Data_DateTime_S(new Date(tmpEndTime));
				// TI(0, 0) sets no stepping interval, so the window selects every event between
				// start and end.
				TI ti = new TI(0, 0L);
				RSD_Selector7 selector7 = new RSD_Selector7(dateTime_S, endTime, ti, ms);
				rsd = new RSD(RSD_Selector7.getChoice(), selector7);
				road = new ROAD(oad, r_oadList);
				csdList.add(new CSD(new OAD("202A010200FF")));
				csdList.add(new CSD(road));
				break;

			default:
				Data_DateTime_S dateTime_S1 = new Data_DateTime_S(taskInfo.getStartTime());
				long tmpEndTime1 = taskInfo.getStartTime().getTime() + taskInfo.getInteval() * taskInfo.getPointNum() * 1000;
				Data_DateTime_S endTime1 = new Data_DateTime_S(new Date(tmpEndTime1));
				// Other event types select on the "201E010200FF" column between start and end,
				// passed as type-28 strings, with an empty type-0 interval.
				RSD_Selector2 selector2 = new RSD_Selector2(new OAD("201E010200FF"), new Data(28, dateTime_S1.toStringValue()),
						new Data(28, endTime1.toStringValue()), new Data(0, ""));
				rsd = new RSD(RSD_Selector2.getChoice(), selector2);
				road = new ROAD(oad, r_oadList);
				csdList.add(new CSD(road));
				break;
			}
		}

		rcsd = new RCSD(csdList);

		GetRequest request = null;
		PIID piid = new PIID(0, seqNum);
		GetRequestRecord requestRecord = null;
		// In latest-N mode the target is the possibly reassigned OAD; with a start time the target
		// is always "6012010300FF", even for non-zero event types.
		if (taskInfo.getStartTime() == null) {
			requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
		} else {
			requestRecord = new GetRequestRecord(piid, new OAD("6012010300FF"), rsd, rcsd);
		}
		request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(GetRequest.getApduTag(), request);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);
		// The flow is fixed at {1, 0} here rather than taken from checkEncryptIo, and the AF never
		// uses the sampling variant.
		exResult.setEncryptFlow(new int[] { 1, 0 });
		byte[] sendBuff = exResult.build();

		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);

		return retObjList;
	}

	/**
	 * Builds a SetRequest. A point with one fn gives a normal set and a point with several fns
	 * gives a normal list. Returns null when no TaskInfo exists or no point produced a request.
	 */
	public ArrayList<TaskResultObject> sendSetData(TaskQueueObject taskObj) {

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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
		OAD oad = null;
		// The default value is a null-type Data (type 0).
		Data data = new Data(0, new Data_Null());
		boolean isTimeTag = false;
		SetRequest request = null;
		PIID piid = new PIID(0, seqNum);

		int[] encryptFlowArr = new int[2];
		encryptFlowArr[1] = -1;
		int[] encryptFlow = encryptFlowArr;
		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
		for (java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
			// Each point with at least one fn rebuilds the request, so the last such point in
			// iteration order decides what is sent; points with no fns are skipped.
			if (!pointEntry.getValue().entrySet().isEmpty() && pointEntry.getValue().entrySet().size() == 1) {
				for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
					List<Item> itemList = fnEntry.getValue();
					// The first item's code names the attribute to set, and its checkEncryptIo(OI,
					// 6) result becomes the frame's encrypt flow.
					oad = new OAD(itemList.get(0).getCode());
					encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(oad.getOiHexStr(), 6);

					// OI 0x8000 or 0x8001 turns on the time-tag flag passed to the APDU; once set
					// it stays set for the whole request.
					if (oad.getOi() == 0x8000 || oad.getOi() == 0x8001) {
						isTimeTag = true;
					}
					// the first item holds the OAD, the rest the values
					List<Item> dataItems = new ArrayList<Item>();
					// Copying before dropping index 0 leaves the task's own item list intact while
					// the OAD-carrying first item is removed from the values.
					for (int i = 0; i < itemList.size(); i++) {
						dataItems.add(itemList.get(i));
					}
					dataItems.remove(0);
					// The remaining items are converted against the OAD's clear code value, and
					// only the first resulting Data is used.
					data = (Data) new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), dataItems).get(0);
					retObjList = new ArrayList<TaskResultObject>();
				}
				SetRequestNormal setRequestNormal = new SetRequestNormal(piid, oad, data);
				request = new SetRequest(SetRequestNormal.getChoice(), setRequestNormal);
			} else if (!pointEntry.getValue().entrySet().isEmpty() && pointEntry.getValue().entrySet().size() > 1) {

				// Each fn adds one OAD-value pair, built the same way as the single-fn case; the
				// last fn's encrypt flow wins.
				List<SetRequestItem> setItemList = new ArrayList<SetRequestItem>();
				for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
					retObjList = new ArrayList<TaskResultObject>();
					List<Item> itemList = fnEntry.getValue();
					oad = new OAD(itemList.get(0).getCode());
					encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(oad.getOiHexStr(), 6);

					if (oad.getOi() == 0x8000 || oad.getOi() == 0x8001) {
						isTimeTag = true;
					}
					List<Item> dataItems = new ArrayList<Item>();
					for (int i = 0; i < itemList.size(); i++) {
						dataItems.add(itemList.get(i));
					}
					dataItems.remove(0);
					data = (Data) new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), dataItems).get(0);

					SetRequestItem setItem = new SetRequestItem(oad, data);
					setItemList.add(setItem);
				}
				SetRequestNormalList setRequestNormallist = new SetRequestNormalList(piid, setItemList);
				request = new SetRequest(SetRequestNormalList.getChoice(), setRequestNormallist);
			}
		}

		// No point produced a request, so nothing is built and no frame is returned.
		if (request == null) {
			return null;
		}

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());

		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

		// The time-tag flag collected above goes into the APDU here.
		APDU apdu = new APDU(SetRequest.getApduTag(), request, isTimeTag);

		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		exResult.setEncryptFlow(encryptFlow);
		byte[] sendBuff = exResult.build();

		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);
		return retObjList;

	}

	/**
	 * Builds the confirmation for a terminal report. Choice 1 echoes the reported OAD list; choice
	 * 2 echoes each result record's OAD and first adds the PriceCtrl results for those records;
	 * choice 3 confirms with the PIID only. Any other choice leaves reportResponse null.
	 */
	public ArrayList<TaskResultObject> sendReportResponseConfirm(TaskQueueObject taskObj, ReportNotification rn) {

		ArrayList<TaskResultObject> resultObjList = new ArrayList<TaskResultObject>();
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();

		ReportResponse reportResponse = null;
		ReportResponseList reportResponseList = null;
		PIID piid = null;
		switch (rn.getChoice()) {
		case 1:
			ReportNotificationList reportNotificationList = (ReportNotificationList) rn.getComponent();
			// The PIID is copied from the notification's priority and sequence so the terminal can
			// pair the confirmation with its report.
			piid = new PIID(reportNotificationList.getPiidAcd().getPri(), reportNotificationList.getPiidAcd().getSeq());
			// The reported OAD list is echoed unchanged as the list being acknowledged.
			reportResponseList = new ReportResponseList(piid, reportNotificationList.getOadList());
			reportResponse = new ReportResponse(ReportResponseList.getChoice(), reportResponseList);
			break;
		case 2:
			ReportNotificationRecordList reportNotificationRecordList = (ReportNotificationRecordList) rn.getComponent();
			piid = new PIID(reportNotificationRecordList.getPiidAcd().getPri(), reportNotificationRecordList.getPiidAcd().getSeq());

			List<OAD> oads = new ArrayList<OAD>();
			List<ResultRecord> resultRecords = reportNotificationRecordList.getResultRecords();
			if (resultRecords != null) {
				int len = resultRecords.size();
				for (int i = 0; i < len; i++) {
					oads.add(resultRecords.get(i).getOad());
				}
				// PriceCtrl results come before the confirmation in the returned list. With null
				// records, an empty OAD list is confirmed and nothing is added.
				resultObjList.addAll(new PriceCtrl().sendResult(resultRecords, taskObj));
			}

			ReportResponseRecordList reportResponseRecordList = new ReportResponseRecordList(piid, oads);
			reportResponse = new ReportResponse(ReportResponseRecordList.getChoice(), reportResponseRecordList);
			break;
		case 3:
			ReportNotificationTransData reportNotificationTransData = (ReportNotificationTransData) rn.getComponent();
			piid = new PIID(reportNotificationTransData.getPiidAcd().getPri(), reportNotificationTransData.getPiidAcd().getSeq());
			// The notification's choice constant is reused as the response choice, with no OAD
			// list.
			reportResponse = new ReportResponse(ReportNotificationTransData.getChoice(), piid);
			break;

		default:
			break;

		}

		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		// Unlike the requests in this class, the confirmation uses the SERVER prm value.
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.SERVER.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ReportResponse.getApduTag(), reportResponse);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();

		try {
			// a secured report is confirmed with an encrypted response
			Dl698Object exResult0 = new Dl698Object(taskObj.getTaskMessage(), 0);
			if (exResult0.getApdu() instanceof APDU && ((APDU) exResult0.getApdu()).getApduTag() == 16) {
				SmartTerminalOOP smartTmnlOOP = new SmartTerminalOOP();
				StringBuffer cOutSID = new StringBuffer();
				StringBuffer cOutAttachData = new StringBuffer();
				StringBuffer ucOutData = new StringBuffer();
				StringBuffer ucOutMac = new StringBuffer();
				// The plain response APDU is serialized to hex here as the input for securing.
				String inReportString = ConvertUtils.toHexString(apdu.build(), 0, apdu.build().length);
				int ret = smartTmnlOOP.getResponseReportData(1, terminalAddr, inReportString, cOutSID, cOutAttachData, ucOutData, ucOutMac);
				// A non-zero return only logs; the plain confirmation is still sent.
				if (ret != 0) {
					log.error("终端地址:[{}]上报数据加密失败,返回明文确认", terminalAddr);
				} else {
					// The secured response carries the returned ciphertext as an octet string and
					// the returned MAC, each under choice 0.
					SecurityResponse securityResponse = new SecurityResponse(0, new Data_OctetString(ucOutData.toString()), 0, new MAC(ucOutMac.toString()));

					apdu = new APDU(SecurityResponse.getApduTag(), securityResponse);
					exResult = new Dl698Object(controlField, af, apdu);
					sendBuff = exResult.build();

				}

			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			// Logs whichever frame ended up in sendBuff, secured or plain.
			log.debug("确认上报报文:\r\n[{}]", exResult.toString());
		}

		Response resPara = new Response();
		// The error code is OK whether or not securing succeeded.
		resPara.setErrorCode(ErrorCode.OK);
		resPara.setFuncCode(taskObj.getTaskFnType());
		resPara.setTaskId(taskObj.getTermTask().getTaskId());
		resPara.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		resPara.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resPara);
		// PSEQ is taken from a fresh getSeqNumber call; the frame's own PIID is the one copied
		// from the notification.
		resultObj.setFramePSEQ(Dl698OOPFunction.getSeqNumber(terminalAddr));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);

		resultObjList.add(resultObj);

		return resultObjList;
	}

	/**
	 * Reads one parameter with a GetRequestNormal. Returns null when no TaskInfo exists for the
	 * task.
	 */
	public ArrayList<TaskResultObject> sendGetParamData(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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
		OAD oad = null;

		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();

		for (java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
			for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
				List<Item> itemList = fnEntry.getValue();
				// remove(0) takes the first item out of the list the map returned, and its code is
				// the attribute read. With several fns, only the last one visited is requested.
				oad = new OAD(itemList.remove(0).getCode());
				retObjList = new ArrayList<TaskResultObject>();
			}
		}

		GetRequest request = null;
		PIID piid = new PIID(0, seqNum);
		// The request targets the single OAD kept from the loop above.
		GetRequestNormal requestNormal = new GetRequestNormal(piid, oad);
		request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(GetRequest.getApduTag(), request);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);
		byte[] sendBuff = exResult.build();
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Builds an ActionRequest. A single fn under point 0 gives a normal action, and anything else
	 * gives a normal list with one method-data pair per fn across all points. Returns null when no
	 * TaskInfo exists.
	 */
	public ArrayList<TaskResultObject> sendActionData(TaskQueueObject taskObj) {

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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

		int[] encryptFlowArr = new int[2];
		encryptFlowArr[1] = -1;
		int[] encryptFlow = encryptFlowArr;

		OMD omd = null;
		Data data = null;
		boolean isTimeTag = false;
		// The result list is created up front here, unlike the get and set builders, which create
		// it inside the item loop.
		retObjList = new ArrayList<TaskResultObject>();

		ActionRequest request = null;
		Map<Short, Map<Short, List<Item>>> pointMap = taskInfo.getPnFuncs();
		// Point 0 must exist in the map; its fn count alone chooses between the normal and list
		// forms.
		if (pointMap.get(new Short("0")).size() == 1) {
			for (java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
				for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
					List<Item> itemList = fnEntry.getValue();
					omd = new OMD(itemList.get(0).getCode());

					if (omd.getOi() == 0x8000 || omd.getOi() == 0x8001) {
						isTimeTag = true;
					}
					// When the terminal has OOP session data and the method code is one of these
					// two, the stored connecting time is reset to 0 before the frame is built.
					if (ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr).stVariable.getOopData() != null
							&& (omd.getClearCode().equals("4300020100FF") || omd.getClearCode().equals("4300020400FF"))) {
						ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr).stVariable.getOopData().setConnectingTime(0);
						log.debug("终端[{}]重启时重置会话时效!", tmnlAddr);
					}
					// The encrypt flow comes from checkEncryptIo(OI, 7), and the last fn's flow is
					// the one used.
					encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(omd.getOiHexStr(), 7);

					List<Item> dataItems = new ArrayList<Item>();
					for (int i = 0; i < itemList.size(); i++) {

						// Values under these four codes are scaled by 10 and rounded. For example,
						// "12.34" gives 123.4, which rounds to 123; "2.25" gives 22.5, which
						// rounds to 23.
						if (itemList.get(i).getCode().equals("60000280000A")) {
							dataItems.add(
									new Item("60000280000A", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));// *10
						} else if (itemList.get(i).getCode().equals("60000280000B")) {
							dataItems.add(
									new Item("60000280000B", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));// *10
						} else if (itemList.get(i).getCode().equals("6000027F000A")) {
							dataItems.add(
									new Item("6000027F000A", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));// *10
						} else if (itemList.get(i).getCode().equals("6000027F000B")) {
							dataItems.add(
									new Item("6000027F000B", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));// *10
						} else {
							dataItems.add(itemList.get(i));
						}

					}
					// The first entry carried the OMD code, so it is dropped before the rest are
					// converted against the OMD's clear code.
					dataItems.remove(0);
					data = (Data) new ConvertCodeValueToData().parseItem(omd.getClearCode(), dataItems).get(0);
				}
			}
			PIID piid = new PIID(0, seqNum);
			ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
			request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
		} else {
			// Builds the items the same way as the single form, with one ActionRequestItem per fn
			// in iteration order.
			ArrayList<ActionRequestItem> actionRequestItems = new ArrayList<>();
			for (java.util.Map.Entry<Short, Map<Short, List<Item>>> pointEntry : pointMap.entrySet()) {
				for (java.util.Map.Entry<Short, List<Item>> fnEntry : pointEntry.getValue().entrySet()) {
					List<Item> itemList = fnEntry.getValue();
					omd = new OMD(itemList.get(0).getCode());
					if (omd.getOi() == 0x8000 || omd.getOi() == 0x8001) {
						isTimeTag = true;
					}
					if (ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr).stVariable.getOopData() != null
							&& (omd.getClearCode().equals("4300020100FF") || omd.getClearCode().equals("4300020400FF"))) {
						ShareGlobalObj.getInstance().getTerminalPara(tmnlAddr).stVariable.getOopData().setConnectingTime(0);
						log.debug("终端[{}]重启时重置会话时效!", tmnlAddr);
					}
					encryptFlow = Dl698ObjectGlobal.getInstance().checkEncryptIo(omd.getOiHexStr(), 7);

					List<Item> dataItems = new ArrayList<Item>();
					for (int i = 0; i < itemList.size(); i++) {
						if (itemList.get(i).getCode().equals("60000280000A")) {
							dataItems.add(new Item("60000280000A", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));
						} else if (itemList.get(i).getCode().equals("60000280000B")) {
							dataItems.add(new Item("60000280000B", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));
						} else if (itemList.get(i).getCode().equals("6000027F000A")) {
							dataItems.add(new Item("6000027F000A", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));
						} else if (itemList.get(i).getCode().equals("6000027F000B")) {
							dataItems.add(new Item("6000027F000B", String.valueOf(Math.round(Float.parseFloat(itemList.get(i).getValue()) * 10))));
						} else {
							dataItems.add(itemList.get(i));
						}

					}
					dataItems.remove(0);
					data = (Data) new ConvertCodeValueToData().parseItem(omd.getClearCode(), dataItems).get(0);

					ActionRequestItem actionRequestItem = new ActionRequestItem(omd, data);
					actionRequestItems.add(actionRequestItem);
				}
			}
			PIID piid = new PIID(0, seqNum);
			ActionRequestNormalList actionRequestNormalList = new ActionRequestNormalList(piid, actionRequestItems);
			request = new ActionRequest(ActionRequestNormalList.getChoice(), actionRequestNormalList);
		}

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());

		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

		// The APDU carries the time-tag flag, set when any method OI is 0x8000 or 0x8001.
		APDU apdu = new APDU(ActionRequest.getApduTag(), request, isTimeTag);

		Dl698Object exResult = new Dl698Object(controlField, af, apdu);
		exResult.setEncryptFlow(encryptFlow);

		byte[] sendBuff = exResult.build();

		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);
		return retObjList;

	}

	/**
	 * Builds a ConnectRequest whose mechanism depends on securityChoice: 0 is null security, 2
	 * symmetric, 3 signature. Choice 1, any unknown choice, a missing terminal, missing session
	 * data or an exception all return null.
	 */
	public ArrayList<TaskResultObject> sendConnectRequest(TaskQueueObject taskObj, int securityChoice) {

		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		if (tmpTermObj == null) {
			return null;
		}

		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		ConnectRequest connRequest = null;
		PIID piid = new PIID(0, seqNum);
		ConnectMechanismInfo connMechInfo = null;
		try {
			// Cases 2 and 3 require both session data 1 and sign 1 to be non-null and non-empty;
			// otherwise they log and return null.
			switch (securityChoice) {
			case 0:
				NullSecurity nullSecurity = new NullSecurity();
				connMechInfo = new ConnectMechanismInfo(nullSecurity);
				break;
			// Choice 1 builds no request.
			case 1:
				return null;
			case 2:
				// The stored ciphertext and client signature are passed to SymmetrySecurity; case
				// 3 passes the same two values to SignatureSecurity.
				if (tmpTermObj.stVariable.getOopData().getSessionData1() != null && tmpTermObj.stVariable.getOopData().getSign1() != null
						&& !tmpTermObj.stVariable.getOopData().getSessionData1().equals("") && !tmpTermObj.stVariable.getOopData().getSign1().equals("")) {
					String cipherText = tmpTermObj.stVariable.getOopData().getSessionData1().toString();
					String clientSign = tmpTermObj.stVariable.getOopData().getSign1().toString();
					SymmetrySecurity symmetrySecurity = new SymmetrySecurity(cipherText, clientSign);
					log.debug("密文1:[{}]签名1[{}]", cipherText, clientSign);
					connMechInfo = new ConnectMechanismInfo(symmetrySecurity);
				} else {
					log.error("密文1 或 客户机签名1 获取错误:密文1:[{}]签名1:[{}]", tmpTermObj.stVariable.getOopData().getSessionData1(),
							tmpTermObj.stVariable.getOopData().getSign1());
					return null;
				}
				break;
			case 3:
				if (tmpTermObj.stVariable.getOopData().getSessionData1() != null && tmpTermObj.stVariable.getOopData().getSign1() != null
						&& !tmpTermObj.stVariable.getOopData().getSessionData1().equals("") && !tmpTermObj.stVariable.getOopData().getSign1().equals("")) {
					String cipherText = tmpTermObj.stVariable.getOopData().getSessionData1().toString();
					String clientSign = tmpTermObj.stVariable.getOopData().getSign1().toString();
					SignatureSecurity signatureSecurity = new SignatureSecurity(cipherText, clientSign);
					log.debug("密文1:[{}] 签名1 [{}]", cipherText, clientSign);
					connMechInfo = new ConnectMechanismInfo(signatureSecurity);
				} else {
					log.error("密文1 或 客户机签名1 获取错误: 密文1: [{}] 签名1: [{}]", tmpTermObj.stVariable.getOopData().getSessionData1(),
							tmpTermObj.stVariable.getOopData().getSign1());
					return null;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error("", e);
		}
		// Also covers unknown choices and exceptions caught above, none of which set a mechanism.
		if (connMechInfo == null) {
			return null;
		}

		retObjList = new ArrayList<TaskResultObject>();

		// Fixed negotiation values: protocol version 22, both frame sizes 2048, window 1, APDU
		// size 8000, timeout 7200, and two fixed consistency bit strings.
		Data_LongUnsigned protocolVer = new Data_LongUnsigned(22);
		Data_OctetString_NoLength protocolConsistency = new Data_OctetString_NoLength("FFFFFFFFC0000000");
		Data_OctetString_NoLength funcConsistency = new Data_OctetString_NoLength("0001FFFE000000000000000000000000");
		Data_LongUnsigned sendMax = new Data_LongUnsigned(2048);
		Data_LongUnsigned recMax = new Data_LongUnsigned(2048);
		Data_Unsigned windowMax = new Data_Unsigned(1);
		Data_LongUnsigned apduMax = new Data_LongUnsigned(8000);
		Data_DoubleLongUnsigned connectTimeOut = new Data_DoubleLongUnsigned(7200L);
		connRequest = new ConnectRequest(piid, protocolVer, protocolConsistency, funcConsistency, sendMax, recMax, windowMax, apduMax, connectTimeOut,
				connMechInfo);

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

		APDU apdu = new APDU(ConnectRequest.getApduTag(), connRequest);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();

		// Unlike most builders here, the frame object is not stored in the result.
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Wraps an APDU in a SecurityRequest. apduType 0 sends inAPDU's own bytes as hex, and apduType
	 * 1 sends the ciphertext stored on the terminal. infoType picks the verification part: 0 SID
	 * plus MAC, 1 random number, 2 random number plus MAC, 3 SID. Any other infoType logs and
	 * returns null.
	 */
	public ArrayList<TaskResultObject> sendSecurityRequest(TaskQueueObject taskObj, ReportComponent inAPDU, short apduType, short infoType) {// 加密安全请求
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		ArrayList<TaskResultObject> retObjList = null;
		TaskResultObject resultObj = null;
		if (tmpTermObj == null) {
			return null;
		}

		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);

		SecurityRequest sRequest = null;

		switch (infoType) {
		case 0:
			// An apduType other than 0 or 1 leaves sRequest null for every infoType.
			if (apduType == 0) {
				String apduStr = ConvertUtils.bytes2hex(inAPDU.build());
				Data_OctetString apduOct = new Data_OctetString(apduStr);
				// The stored SID is parsed as hex, for example "1A" gives 26; a non-hex SID throws
				// NumberFormatException out of the method.
				long sidDec = Long.parseLong(tmpTermObj.stVariable.getOopData().getSID(), 16);
				SID sid = new SID(sidDec, tmpTermObj.stVariable.getOopData().getAttachData());
				MAC mac = new MAC(tmpTermObj.stVariable.getOopData().getMAC());
				SID_MAC sidMac = new SID_MAC(sid, mac);
				sRequest = new SecurityRequest(apduType, apduOct, infoType, sidMac);
			} else if (apduType == 1) {
				String ciperData = tmpTermObj.stVariable.getOopData().getData();
				Data_OctetString apduOct = new Data_OctetString(ciperData);
				long sidDec = Long.parseLong(tmpTermObj.stVariable.getOopData().getSID(), 16);
				SID sid = new SID(sidDec, tmpTermObj.stVariable.getOopData().getAttachData());
				MAC mac = new MAC(tmpTermObj.stVariable.getOopData().getMAC());
				SID_MAC sidMac = new SID_MAC(sid, mac);
				sRequest = new SecurityRequest(apduType, apduOct, infoType, sidMac);
			}
			break;
		case 1:

			// Random-number verification uses the host random number stored on the terminal
			// object.
			if (apduType == 0) {
				String apduStr = ConvertUtils.bytes2hex(inAPDU.build());
				Data_OctetString apduOct = new Data_OctetString(apduStr);
				RN rn = new RN(tmpTermObj.stVariable.getOopData().getRandHost());
				sRequest = new SecurityRequest(apduType, apduOct, infoType, rn);
			}
			if (apduType == 1) {
				String ciperData = tmpTermObj.stVariable.getOopData().getData();
				Data_OctetString apduOct = new Data_OctetString(ciperData);
				RN rn = new RN(tmpTermObj.stVariable.getOopData().getRandHost());
				sRequest = new SecurityRequest(apduType, apduOct, infoType, rn);
			}
			break;
		case 2:

			if (apduType == 0) {
				String apduStr = ConvertUtils.bytes2hex(inAPDU.build());
				Data_OctetString apduOct = new Data_OctetString(apduStr);
				RN rn = new RN(tmpTermObj.stVariable.getOopData().getRandHost());
				MAC mac = new MAC(tmpTermObj.stVariable.getOopData().getMAC());
				RN_MAC rm = new RN_MAC(rn, mac);
				sRequest = new SecurityRequest(apduType, apduOct, infoType, rm);
			}
			if (apduType == 1) {
				String ciperData = tmpTermObj.stVariable.getOopData().getData();
				Data_OctetString apduOct = new Data_OctetString(ciperData);
				RN rn = new RN(tmpTermObj.stVariable.getOopData().getRandHost());
				MAC mac = new MAC(tmpTermObj.stVariable.getOopData().getMAC());
				RN_MAC rm = new RN_MAC(rn, mac);
				sRequest = new SecurityRequest(apduType, apduOct, infoType, rm);
			}
			break;
		case 3:

			// SID-only verification pairs the parsed SID with the stored attach data and no MAC.
			if (apduType == 0) {
				String apduStr = ConvertUtils.bytes2hex(inAPDU.build());
				Data_OctetString apduOct = new Data_OctetString(apduStr);
				long sidDec = Long.parseLong(tmpTermObj.stVariable.getOopData().getSID(), 16);
				SID sid = new SID(sidDec, tmpTermObj.stVariable.getOopData().getAttachData());
				sRequest = new SecurityRequest(apduType, apduOct, infoType, sid);
			}
			if (apduType == 1) {
				String ciperData = tmpTermObj.stVariable.getOopData().getData();
				Data_OctetString apduOct = new Data_OctetString(ciperData);
				long sidDec = Long.parseLong(tmpTermObj.stVariable.getOopData().getSID(), 16);
				SID sid = new SID(sidDec, tmpTermObj.stVariable.getOopData().getAttachData());
				sRequest = new SecurityRequest(apduType, apduOct, infoType, sid);
			}
			break;
		default:
			log.error("组装SecurityRequest错误,不支持的数据验证信息:[{}] ", infoType);
			return null;
		}
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());

		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(terminalAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());

		// The outer frame is addressed like other requests; the returned result has no frame
		// object attached.
		APDU apdu = new APDU(SecurityRequest.getApduTag(), sRequest);

		Dl698Object exResult = new Dl698Object(controlField, af, apdu);
		byte[] sendBuff = exResult.build();
		retObjList = new ArrayList<TaskResultObject>();
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Requests the block after lastBlockSn. The caller passes the AF, so the follow-up frame uses
	 * the address of the split response instead of a newly mapped one.
	 */
	public ArrayList<TaskResultObject> sendGetNextData(TaskQueueObject taskObj, int lastBlockSn, AF af) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		PIID piid = new PIID(0, seqNum);
		GetRequestNext getRequestNext = new GetRequestNext(piid, lastBlockSn);
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		GetRequest getRequest = new GetRequest(GetRequestNext.getChoice(), getRequestNext);
		APDU apdu = new APDU(getRequest.getChoice(), getRequest);
		// The frame is built directly from the caller's AF and the newly built APDU.
		Dl698Object nextDl698Object = new Dl698Object(controlField, af, apdu);
		byte[] sendBuff = nextDl698Object.build();

		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(nextDl698Object);
		retObjList.add(resultObj);

		return retObjList;

	}

	/**
	 * Builds a proxy-get list with one entry per meter in the task's MeterInfos. Returns null when
	 * no TaskInfo exists; with no meters, the request carries an empty list.
	 */
	public ArrayList<TaskResultObject> sendProxyGetList(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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
		List<ProxyGet> proxyGetList = new ArrayList<ProxyGet>();
		List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
		if (meterInfos != null && !meterInfos.isEmpty()) {
			for (MeterInfo tmpMeterInfo : meterInfos) {
				List<OAD> oadList = new ArrayList<OAD>();
				// The note lists OADs separated by ';', for example "A;B" reads two OADs from that
				// meter.
				String[] oadStrs = tmpMeterInfo.getNote().split(";");
				for (String tmpOadStr : oadStrs) {
					oadList.add(new OAD(tmpOadStr));
				}
				String addr = tmpMeterInfo.getMeterAddr();
				addr = addr == null ? "" : addr;
				String meterAddr = null;
				// A null address becomes "" before it is stretched to 12 characters with '0'.
				meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);
				ProxyGet tmpProxyGet = new ProxyGet(meterAddr, 60, oadList);
				proxyGetList.add(tmpProxyGet);
			}
		}

		ProxyRequest request = null;
		PIID piid = new PIID(0, seqNum);
		// Each meter gets 60 and the overall value is 60 × the meter count, for example 3 meters
		// gives 180 and no meters gives 0.
		ProxyGetRequestList proxyGetRequestList = new ProxyGetRequestList(piid, 60 * proxyGetList.size(), proxyGetList);
		request = new ProxyRequest(ProxyGetRequestList.getChoice(), proxyGetRequestList);
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ProxyRequest.getApduTag(), request);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Builds a proxy-action list with one action per meter, parsed from each MeterInfo note.
	 * Returns null when no TaskInfo exists.
	 */
	public ArrayList<TaskResultObject> sendProxyActionList(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		TaskResultObject resultObj = null;
		short seqNum = 0;
		seqNum = Dl698OOPFunction.getSeqNumber(terminalAddr);
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		String tmnlAddr = taskObj.getTermTask().getTerminalAddr();
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}]任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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

		OMD omd = null;
		Data data = null;
		List<ProxyAction> proxyActionList = new ArrayList<ProxyAction>();
		List<MeterInfo> meterInfos = taskInfo.getMeterInfos();
		if (meterInfos != null && !meterInfos.isEmpty()) {
			for (MeterInfo tmpMeterInfo : meterInfos) {
				List<ProxyActionItem> proxyItemList = new ArrayList<ProxyActionItem>();
				// The note layout is "clearCode;OMD:value;OMD:value...", for example
				// "C;M1:5;M2:7".
				String[] infoStrs = tmpMeterInfo.getNote().split(";");
				// 保存clear code
				String clearCode = infoStrs[0];
				// the remaining parts are "OMD:value" pairs
				ArrayList<String> infoList = new ArrayList<String>();
				for (int ii = 1; ii < infoStrs.length; ii++) {
					infoList.add(infoStrs[ii]);
				}
				List<Item> itemList = new ArrayList<Item>();
				for (String tmpOadStr : infoList) {
					String[] tmpOmdStr = tmpOadStr.split(":");
					// The OMD is overwritten by every pair, so the last pair's OMD (M2 in the
					// example) names the action, while all pairs feed the data.
					omd = new OMD(tmpOmdStr[0]);
					Item item = new Item(tmpOmdStr[0], tmpOmdStr[1]);
					itemList.add(item);
				}
				// All pairs are converted together against the leading clear code, giving one Data
				// and one ProxyActionItem per meter.
				data = (Data) new ConvertCodeValueToData().parseItem(clearCode, itemList).get(0);
				ProxyActionItem proxyActionItem = new ProxyActionItem(omd, data);
				proxyItemList.add(proxyActionItem);

				String addr = tmpMeterInfo.getMeterAddr();
				addr = addr == null ? "" : addr;
				String meterAddr = null;
				meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);
				ProxyAction tmpProxyAction = new ProxyAction(meterAddr, 60, proxyItemList);
				proxyActionList.add(tmpProxyAction);
			}
		}

		ProxyRequest request = null;
		PIID piid = new PIID(0, seqNum);
		// The overall value is 60 × the meter count, matching the per-meter 60.
		ProxyActionRequestList proxyActionRequestList = new ProxyActionRequestList(piid, 60 * proxyActionList.size(), proxyActionList);
		request = new ProxyRequest(ProxyActionRequestList.getChoice(), proxyActionRequestList);
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		String realTmnlAddr = ShareGlobalObj.getInstance().getRealTmnlAddr(tmnlAddr);
		AF af = new AF(0, realTmnlAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ProxyRequest.getApduTag(), request);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		resultObj = new TaskResultObject();
		resultObj.setFramePSEQ(seqNum);
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setOopObj(exResult);
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Drives transparent forwarding to a meter through a step number stored on the
	 * TaskQueueObject. A negative step runs the first pass, which stores the meter list on the
	 * terminal, picks the protocol path and either returns a frame at once or sets a 645 step. The
	 * later part dispatches steps 41–44 and 0–8 to Dl698OOPTransParent builders.
	 */
	public ArrayList<TaskResultObject> sendProxyTransCommand(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		Dl698OOPTransParent transParent = new Dl698OOPTransParent();
		TerminalObject tmpTermObj = ShareGlobalObj.getInstance().getTerminalPara(terminalAddr);
		// A missing terminal object yields a failure result instead of null.
		if (tmpTermObj == null) {
			return transParent.assFailTaskResultObject(taskObj, null, null, "终端对象为空", true, true);
		}
		boolean ver645 = false;
		boolean verOOP = false;
		long taskId = taskObj.getTermTask().getTaskId();
		TaskInfo taskInfo = null;
		try {
			taskInfo = ShareGlobalObj.getInstance().getFrontTaskInfoByTaskId(taskId);
			if (taskInfo == null) {
				return null;
			}
			log.debug("taskId:[{}] 任务信息:[{}]", taskId, taskInfo.toString());

		} catch (Exception e) {
			log.error("", e);
		}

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

		// ==========获取暂存区信息，判断当前处理步骤===========begin
		int step = taskObj.getStep();
		// The step is read once here. The 645 path below updates this local value when it sets a
		// new step, so the dispatch further down sees it.
		log.debug("Send透明转发步骤:[{}]", taskObj.getStep());
		// A negative step means no processing has started, so the meter list is set up here.
		if (step < 0) {// 没有处理步骤
			List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
			if (taskInfo.getMeterInfos() != null && taskInfo.getMeterInfos().size() > 0) {
				for (int i = 0; i < taskInfo.getMeterInfos().size(); i++) {
					meterInfos.add((MeterInfo) taskInfo.getMeterInfos().get(i));
				}
			} else {
				return returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象终端TaskInof中MeterInfo为空");
			}
			if (meterInfos == null || meterInfos.isEmpty()) {
				return returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象终端下发电表列表为空");
			}
			// Addresses are stretched to 12 characters in place on the copied meter list before it
			// is stored on the terminal object.
			for (int i = 0; i < meterInfos.size(); i++) {
				String addr = meterInfos.get(i).getMeterAddr();
				addr = addr == null ? "" : addr;
				String meterAddr = null;
				meterAddr = CommMethods.StretchStringByLen(addr, "0", 12);
				meterInfos.get(i).setMeterAddr(meterAddr);
			}
			// Later steps read the meter list from the terminal object, not from the TaskInfo.
			tmpTermObj.setMeterInfos(meterInfos);// 暂存区填入当前电表列表
			printMeterInfos(meterInfos);
			// The version decides the path: isOOPMeter or 698 takes the object-protocol path;
			// is645Meter, 64507, 64513 or 0 takes the 645 path; anything else returns a failure
			// below.
			MeterInfo meterInfo = meterInfos.get(0);// 只做第一个电表
			// ----- 检查规约--------
			if (ShareGlobalObj.getInstance().isOOPMeter(String.valueOf(meterInfo.getVersion())) || meterInfo.getVersion() == 698) {
				// ------------面向对象规约------------
				verOOP = true;
				log.debug("面向对象透传命令,电表地址:[{}] 规约:面向对象规约", meterInfo.getMeterAddr());
				if (tmpTermObj.getSmOOPData() == null) {
					tmpTermObj.setSmOOPData(new SMOOPData());
				}
				// The object-protocol path makes sure session data exists before storing the
				// converted meter address in it.
				tmpTermObj.smOOPData.setMeterNo(CommMethods.ConvertMeterAddr(meterInfo.getMeterAddr()));
			} else if (ShareGlobalObj.getInstance().is645Meter(String.valueOf(meterInfo.getVersion())) || meterInfo.getVersion() == 64507 || meterInfo.getVersion() == 64513 || meterInfo.getVersion() == 0) {
				// ------------645规约-----------------
				ver645 = true;
				log.debug("面向对象透传命令,电表地址[{}]规约:645规约", meterInfo.getMeterAddr());
			}
			if (verOOP) {// 面向对象
				// Notes starting "F20B" or "2051" go straight to step 44 with
				// buildMeterReqTask(false); every other object meter starts by asking for meter
				// info.
				if (meterInfo.getNote().startsWith("F20B") || meterInfo.getNote().startsWith("2051")) {
					log.debug("智能锁具状态监测器[{}]数据透抄,使用明文下发", meterInfo.getMeterAddr());
					taskObj.setStep(44);// 面向对象明文
					return transParent.buildMeterReqTask(taskObj, false);
				} else {
					return retObjList = transParent.buildAskMeterInfoTask(taskObj);
				}
			} else if (ver645) {// 645电表
				// Task type 7 goes to step 8 and the penetrate builder. Otherwise cmdType 0xBC
				// fails, 0x0c and 0x05 send the 645 report, 0x17 moves to step 9 and forwards, and
				// any other value falls through to the note check.
				if (taskObj.getTermTask().getTaskType() == 7) {
					taskObj.setStep(8);
					return new Dl698OOPTransParent().sendPenetrateData(taskObj);
				} else {
					switch (meterInfo.getCmdType()) {
					case 0xBC:
						return transParent.assFailTaskResultObject(taskObj, null, null, "暂不支持面向对象终端转发188规约报文", true, true);
					case 0x0c:
						return new Dl698OOPTransParent().sendDataForward645Report(taskObj);
					case 0x05:
						return new Dl698OOPTransParent().sendDataForward645Report(taskObj);
					case 0x17:
						taskObj.setStep(9);
						return new Dl698OOPTransParent().sendDataForwarding(taskObj);
					default:
						break;
					}
					// A note starting "0A" reads 645 data. Otherwise the step is set to 0 when the
					// "sm.askMeterNo" property is true, to 6 for identity type 2, and to 1 for any
					// other identity type; the method then continues to the dispatch below.
					if (meterInfo.getNote() != null && meterInfo.getNote().length() >= 2 && meterInfo.getNote().substring(0, 2).equals("0A")) {
						return new Dl698OOPTransParent().sendDataForwardReading645Data(taskObj);
					} else {
						if (Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {// 抄读表号
							tmpTermObj.setAskMeterNo(true);// 设置标志为询问表号
							taskObj.setStep(0);
							step = taskObj.getStep();
						} else {
							// 识别表身份
							if (meterInfo.getIdentityType() == 2) {
								// The terminal's ask-meter-number flag is cleared in both
								// non-asking branches.
								tmpTermObj.setAskMeterNo(false);// 设置标志为不询问表号
								taskObj.setStep(6);
								step = taskObj.getStep();
							} else {
								taskObj.setStep(1);
								tmpTermObj.setAskMeterNo(false);
								step = taskObj.getStep();
							}
						}
						log.debug("645电表[{}]", taskObj.getStep());
					}
				}
			} else {
				return returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "面向对象ProxyTransCommanRequest服务获取到不可识别的电表类型");
			}
		}
		// Step 1 with an empty stored meter list resets to -1 and recurses, so the first pass runs
		// again from the TaskInfo.
		if (step == 1) {
			if (tmpTermObj.getMeterInfos().size() <= 0) {
				taskObj.setStep(-1);
				return sendProxyTransCommand(taskObj);
			}
		}
		MeterInfo meterInfo = null;
		// The first meter in the terminal's stored list is used for all later steps; the terminal
		// parameters must exist and hold a non-empty list here.
		meterInfo = (MeterInfo) ShareGlobalObj.getInstance().getTerminalPara(taskObj.getTermTask().getTerminalAddr()).getMeterInfos().get(0);// 只做第一个电表
		if (meterInfo == null) {
			return transParent.assFailTaskResultObject(taskObj, null, null, "面向对象终端透传命令过程失败,因为在terminalObj中获取不到meterInfo", true, true);
		}
		// ==========获取暂存区信息，判断当前处理步骤===========end
		if (step == 41) {
			// Step 41 belongs only to initialization, so reaching it here returns a failure. Step
			// 42 asks for meter info, 43 builds the connection task with 2, and 44 builds the
			// request with true.
			log.error("非初始化步骤,不应该进入此步骤:MET_ASKMETERNO_OOP");
			return returnFailResponse(taskObj, ErrorCode.B_RuntimeErr, "错误,非初始化情况下进入招面向对象电表Step");
		} else if (step == 42) {
			return transParent.buildAskMeterInfoTask(taskObj);
		} else if (step == 43) {
			return transParent.buildMeterInitConnTask(taskObj, 2);
		} else if (step == 44) {
			return transParent.buildMeterReqTask(taskObj, true);
		} else if (step >= 0 && step <= 8) {
			// For steps 0–8, cmdType 0x0c sends the 645 report and any other value forwards the
			// data. Any other step returns the empty list.
			if (((MeterInfo) tmpTermObj.getMeterInfos().get(0)).getCmdType() == 0x0c) {
				return new Dl698OOPTransParent().sendDataForward645Report(taskObj);
			} else {
				return new Dl698OOPTransParent().sendDataForwarding(taskObj);
			}
		} else {
			return retObjList;
		}
	}

	/**
	 * Writes one debug entry per meter with its index, address, note, command type, backup string,
	 * collector, identity type, version and each data-flag entry.
	 */
	public void printMeterInfos(List<MeterInfo> meterInfos) {
		for (int i = 0; i < meterInfos.size(); i++) {
			StringBuffer sb = new StringBuffer();
			sb.append("第" + i + "块电表信息\n");
			sb.append("\n表地址" + meterInfos.get(i).getMeterAddr());
			sb.append("\nNote:" + meterInfos.get(i).getNote());
			sb.append("\ncmType=" + meterInfos.get(i).getCmdType());
			sb.append("\nbakString" + meterInfos.get(i).getBakString());
			sb.append("\nbelongCollector:" + meterInfos.get(i).getBelongCollector());
			sb.append("\n identityType:" + meterInfos.get(i).getIdentityType());
			sb.append("\nversion:" + meterInfos.get(i).getVersion());
			// 打印数据标识集合
			if (meterInfos.get(i).getDataFlagSummary() != null) {
				sb.append("\n数据标识子类列表:");
				// Summary keys and values are cast to String, so the summary map must hold
				// strings.
				Iterator<?> iter = meterInfos.get(i).getDataFlagSummary().keySet().iterator();
				while (iter.hasNext()) {
					String dataFlag = (String) iter.next();
					sb.append("dataFlag=" + dataFlag + ",value=" + (String) meterInfos.get(i).getDataFlagSummary().get(dataFlag));
				}
			}
			sb.append("\n");
			log.debug(sb.toString());
		}
	}

	/**
	 * Builds a failure result for the task without a frame: it logs the note, sets task status 3
	 * and the given error code, and returns one result of type 2 with an empty buffer.
	 */
	public ArrayList<TaskResultObject> returnFailResponse(TaskQueueObject taskObj, ErrorCode errorCode, String note) {
		ArrayList<TaskResultObject> retObjList = new ArrayList<TaskResultObject>();
		log.error("ERROR:[{}]", note);
		Response response = new Response();
		response.setTaskId(taskObj.getTermTask().getTaskId());
		String termAddr = taskObj.getTermTask().getTerminalAddr();
		response.setTerminalAddr(termAddr);
		response.setErrorCode(errorCode);
		response.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		response.setTaskStatus((short) 3);
		response.setNote(note);
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setCall(true);
		resultObj.setFirfin((byte) 1);
		resultObj.setResultParaObj(response);
		// Type 2 marks a response object rather than a frame to send; call is true and firfin is
		// 1.
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		retObjList.add(resultObj);
		return retObjList;
	}
}
