/*
 * Builds downlink application-layer frames for 376.1-2013 terminals. Each public method picks an
 * AFN, writes DA/DT identifiers with putDaDt followed by unit data, and hands the bytes to
 * buildFrame, which prepends AFN and SEQ and returns a one-element result list. Data forwarding is
 * a step machine: sendDataForwardingOrder chooses a step from the task's first meter and stores
 * the meter list on the terminal, and sendDataForwarding builds that step's meter frame and wraps
 * it in AFN 10H F1. Failures come back as null or as a failure result.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.encrypt.STPublicConstant;
import com.evmeren.encrypt.SmartTerminal;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl188Protocol.DataForward188Report;
import com.evmeren.protocolBase.ProtoDataItem;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 376.1-2013下行报文(应用层:AFN SEQ 数据单元),链路层由Dl698Protocol_13.linkDataPackage封装。
 * 数据单元的参数值取自任务数据项:代码在B_COMM_PROTOCOL_ITEM中定义的按其格式(附录A格式号/字节数/位数,位项按顺序自低位拼接)编码,
 * 未定义的代码其值按传输顺序的十六进制数据原样下发(奇数位前补0)。
 */
public class Dl698SendPacket_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698SendPacket_13.class);

	private static ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	private Dl698Functions_13 func = new Dl698Functions_13();
	private SmartTerminal st = new SmartTerminal();

	/** 组装应用层:AFN SEQ + 数据单元 */
	private ArrayList<TaskResultObject> buildFrame(TaskQueueObject taskObj, int afn, boolean con, boolean tpv, byte[] body, int len) {
		// Returns null when the terminal has no in-memory record; otherwise FIR, FIN, CON and TpV
		// are written onto the shared terminal object before the SEQ byte is fetched, so these
		// flags are per terminal and each frame overwrites them.
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (to == null) {
			log.error("终端地址:[{}]在内存无档案", terminalAddr);
			return null;
		}
		to.setTerminalFIR(true);
		to.setTerminalFIN(true);
		to.setTerminalCON(con);
		to.setTerminalTpV(tpv);
		// The byte cast makes PFC wrap within one byte: 0xFF becomes 0x00.
		to.setTerminalPFC((byte) (to.getTerminalPFC() + 1));
		// Example: a 4-byte body gives a 6-byte frame of AFN, SEQ, then the body.
		byte[] sendBuff = new byte[len + 2];
		sendBuff[0] = (byte) afn;
		byte seqNum = Dl698commFunction_13.getSeqNumber(terminalAddr);
		sendBuff[1] = seqNum;
		System.arraycopy(body, 0, sendBuff, 2, len);
		log.debug("--Dl698Protocol 下行报文(AFN={}H) 终端地址:[{}] 长度:[{}]", String.format("%02X", afn), terminalAddr, len + 2);
		TaskResultObject resultObj = new TaskResultObject();
		// Keeps only the low nibble of SEQ, the frame sequence number: SEQ 0x73 gives 3.
		resultObj.setFramePSEQ((short) (seqNum & 0x0F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(len + 2);
		resultObj.setRetMsgBuf(sendBuff);
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultObj);
		return retObjList;
	}

	/**
	 * Unknown tasks and tasks without Pn/Fn entries fall back to a single P0 F1 with no items, so
	 * callers always get at least one data unit; otherwise unit order follows the task's own map.
	 */
	private Map<Short, Map<Short, List<Item>>> getPnFuncs(TaskQueueObject taskObj) {
		TaskInfo taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
		Map<Short, Map<Short, List<Item>>> pnFuncs = taskInfo == null ? null : taskInfo.getPnFuncs();
		if (pnFuncs == null || pnFuncs.isEmpty()) {
			pnFuncs = new LinkedHashMap<>();
			Map<Short, List<Item>> fnMap = new LinkedHashMap<>();
			fnMap.put((short) 1, null);
			pnFuncs.put((short) 0, fnMap);
		}
		return pnFuncs;
	}

	/** 按任务的测量点/功能码逐个组数据单元;withData为true时附带数据项编码 */
	private ArrayList<TaskResultObject> sendUnits(TaskQueueObject taskObj, int afn, boolean con, boolean tpv, boolean withData) {
		// Units accumulate in this 16 KB buffer; a task whose units do not fit throws an index
		// error, which the catch below turns into a null result.
		byte[] buf = new byte[16384];
		int pos = 0;
		try {
			for (Map.Entry<Short, Map<Short, List<Item>>> pnEntry : getPnFuncs(taskObj).entrySet()) {
				for (Map.Entry<Short, List<Item>> fnEntry : pnEntry.getValue().entrySet()) {
					short fn = fnEntry.getKey();
					// The short Pn is widened unsigned, so (short) -1 is written as Pn 65535.
					pos = Dl698Functions_13.putDaDt(buf, pos, pnEntry.getKey() & 0xFFFF, fn);
					List<Item> items = fnEntry.getValue();
					// Two AFN 05H cases come before the general encoding. F31 with no items writes
					// the current time from TransDateToBuff format 1. F1 with at least two items,
					// the first having no definition, packs both values into one byte, the first
					// in the high nibble: 3 and 2 give 0x32, and values above 15 are masked to
					// four bits.
					if (afn == 0x05 && fn == 31 && (items == null || items.isEmpty())) {
						byte[] now = func.TransDateToBuff(new Date(), 1);
						System.arraycopy(now, 0, buf, pos, now.length);
						pos += now.length;
					} else if (afn == 0x05 && fn == 1 && items != null && items.size() >= 2 && findDefine(items.get(0).getCode()) == null) {
						// 遥控跳闸:D7~D4告警延时时间(min),D3~D0限电时间(0.5h)
						buf[pos++] = (byte) ((Integer.parseInt(items.get(0).getValue().trim()) & 0x0F) << 4 | (Integer.parseInt(items.get(1).getValue().trim()) & 0x0F));
					} else if (withData) {
						// When withData is false, as for AFN 01H and 08H, each unit is DA/DT only
						// and its items are ignored.
						pos = encodeItems(items, buf, pos);
					}
				}
			}
		} catch (Exception e) {
			// Any error discards the partly built units and yields null.
			log.error("组装AFN={}H数据单元失败 任务ID:[{}]", String.format("%02X", afn), taskObj.getTermTask().getTaskId(), e);
			return null;
		}
		return buildFrame(taskObj, afn, con, tpv, buf, pos);
	}

	/** 数据项编码:按B_COMM_PROTOCOL_ITEM定义,无定义时值为十六进制数据 */
	int encodeItems(List<Item> items, byte[] buf, int pos) throws Exception {
		// Items whose definition has unit 1 are bit fields: each value is masked to the defined
		// width and packed from the low bit upward into an accumulator flushed one byte at a time,
		// and any other item first flushes a partial byte with its unused high bits zero. Example:
		// bit fields of widths 3 and 5 holding 5 and 2 give 5 | 2 << 3 = 0x15 as one byte. A null
		// list returns pos unchanged.
		if (items == null) {
			return pos;
		}
		int bitAcc = 0, bitCount = 0;
		for (Item item : items) {
			// Null items and null values are skipped and take up neither bits nor bytes.
			if (item == null || item.getValue() == null) {
				continue;
			}
			ProtoDataItem def = findDefine(item.getCode());
			if (def != null && def.getDataTagetUnit() == 1) {
				// Example: a 1-bit field given 3 keeps only 1; a non-numeric value throws to the
				// caller.
				bitAcc |= (Integer.parseInt(item.getValue().trim()) & ((1 << def.getDataTagetBytes()) - 1)) << bitCount;
				bitCount += def.getDataTagetBytes();
				// A field crossing a byte boundary is split: full bytes go out now and the
				// remaining bits carry into the next field.
				while (bitCount >= 8) {
					buf[pos++] = (byte) bitAcc;
					bitAcc >>>= 8;
					bitCount -= 8;
				}
				continue;
			}
			if (bitCount > 0) {
				buf[pos++] = (byte) bitAcc;
				bitAcc = 0;
				bitCount = 0;
			}
			// Undefined codes take the value as hex with colons removed; an odd digit count gets a
			// leading 0, so 1:2:3 becomes 0123 before conversion.
			String hex = item.getValue().replace(":", "").trim();
			// Defined codes are encoded by their format number and byte count from the original
			// value, colons included.
			byte[] data = def != null ? func.encodeData(def.getDataTagetType(), item.getValue(), def.getDataTagetBytes())
					: HexDump.hexStringToByteArray(hex.length() % 2 == 0 ? hex : "0" + hex);
			System.arraycopy(data, 0, buf, pos, data.length);
			pos += data.length;
		}
		// Flushes bits left over when the list ends on a bit field.
		if (bitCount > 0) {
			buf[pos++] = (byte) bitAcc;
		}
		return pos;
	}

	private ProtoDataItem findDefine(String code) {
		// Codes of three characters or fewer have no definition; otherwise the definition list is
		// looked up by the code minus its last three characters and searched for an exact match,
		// so ABCDE001 searches group ABCDE.
		if (code == null || code.length() <= 3) {
			return null;
		}
		List<ProtoDataItem> defs = shareGlobalObjVar.getProtoDataItem(code.substring(0, code.length() - 3));
		if (defs != null) {
			for (ProtoDataItem def : defs) {
				if (def != null && code.equals(def.getProtoItemCode())) {
					return def;
				}
			}
		}
		return null;
	}

	/** AFN=01H 复位命令 */
	public ArrayList<TaskResultObject> sendResetOrder(TaskQueueObject taskObj) {
		// CON and TpV are set, but withData is false, so only DA/DT units are sent.
		return sendUnits(taskObj, 0x01, true, true, false);
	}

	/** AFN=04H 设置参数 */
	public ArrayList<TaskResultObject> sendSetParaOrder(TaskQueueObject taskObj) {
		return sendUnits(taskObj, 0x04, true, true, true);
	}

	/** AFN=05H 控制命令,F31对时无数据项时取当前时间 */
	public ArrayList<TaskResultObject> sendControlOrder(TaskQueueObject taskObj) {
		return sendUnits(taskObj, 0x05, true, true, true);
	}

	/** AFN=08H 请求被级联终端主动上报 */
	public ArrayList<TaskResultObject> sendRequestCascadedTerminalOrder(TaskQueueObject taskObj) {
		return sendUnits(taskObj, 0x08, false, false, false);
	}

	/** AFN=09H 请求终端配置 */
	public ArrayList<TaskResultObject> sendRequestTerminalConfigurationOrder(TaskQueueObject taskObj) {
		// AFNs 09H, 0AH and 0BH carry item data but set neither CON nor TpV.
		return sendUnits(taskObj, 0x09, false, false, true);
	}

	/** AFN=0AH 查询参数(F10等的查询条件取自数据项) */
	public ArrayList<TaskResultObject> sendQueryParametersOrder(TaskQueueObject taskObj) {
		return sendUnits(taskObj, 0x0A, false, false, true);
	}

	/** AFN=0BH 请求任务数据(Pn为任务号) */
	public ArrayList<TaskResultObject> sendRequestTaskDataOrder(TaskQueueObject taskObj) {
		return sendUnits(taskObj, 0x0B, false, false, true);
	}

	/** AFN=06H 安全认证:功能码6取任务Fn,其余按终端会话步骤(F11获取密钥信息、F12会话初始化/恢复、F13会话协商、F20离线计数器) */
	public ArrayList<TaskResultObject> sendEncryptionOrder(TaskQueueObject taskObj) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		// Unlike buildFrame, a missing terminal returns null without a log line.
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (to == null) {
			return null;
		}
		int fn;
		if (taskObj.getTermTask().getFuncCode() == 6) {
			// Takes the first Fn of the first Pn; with the fallback map from getPnFuncs this is
			// F1.
			fn = getPnFuncs(taskObj).values().iterator().next().keySet().iterator().next();
		} else {
			// Any step other than the three tested selects F11.
			STPublicConstant step = to.stVariable.getStStep();
			if (step == STPublicConstant.SESSION_RECOV_INIT) {
				fn = 12;
			} else if (step == STPublicConstant.SESSION_CONSULT) {
				fn = 13;
			} else if (step == STPublicConstant.OFFLINE_COUNT) {
				fn = 20;
			} else {
				fn = 11;
			}
		}
		byte[] data;
		try {
			// An exception or a null result from the encryption call ends with a logged null.
			data = st.buildKeyNegotiation(fn, terminalAddr, to);
		} catch (Exception e) {
			log.error("终端[{}]组装AFN06 F{}失败", to.getTmnlAssetNo(), fn, e);
			return null;
		}
		if (data == null) {
			log.error("终端[{}]组装AFN06 F{}失败,加密机返回空", to.getTmnlAssetNo(), fn);
			return null;
		}
		// Sized for the 4 bytes putDaDt writes for P0 plus the data; the whole buffer length is
		// passed on, so the data must start at offset 4.
		byte[] buf = new byte[data.length + 4];
		int pos = Dl698Functions_13.putDaDt(buf, 0, 0, fn);
		System.arraycopy(data, 0, buf, pos, data.length);
		return buildFrame(taskObj, 0x06, false, false, buf, buf.length);
	}

	/**
	 * AFN=00H 确认:对链路接口检测(AFN=02H)按数据单元确认(F3,被确认的Fn为fn),其余全部确认(F1)。SEQ取上行帧的序号。
	 */
	public ArrayList<TaskResultObject> sendConfirmOrder(TaskQueueObject taskObj, short fn) {
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (to == null) {
			return null;
		}
		byte[] up = taskObj.getTaskMessage();
		// In a full 376.1 uplink frame byte 12 is the AFN and byte 13 the SEQ; frames of 13 bytes
		// or fewer are confirmed with F1 and leave RSEQ unchanged.
		boolean linkCheck = up != null && up.length > 13 && up[12] == 0x02;
		if (up != null && up.length > 13) {
			// The confirmation echoes the uplink's sequence number, the low nibble of its SEQ.
			to.setTerminalRSEQ((byte) (up[13] & 0x0F));
		}
		to.setTerminalFIR(true);
		to.setTerminalFIN(true);
		to.setTerminalCON(false);
		to.setTerminalTpV(false);
		byte[] buf = new byte[16];
		int pos;
		if (linkCheck) {
			// F3 layout: P0 F3, the confirmed AFN 02H, then P0 with the given Fn and a 0x00 result
			// byte, 10 bytes within the 16-byte buffer.
			pos = Dl698Functions_13.putDaDt(buf, 0, 0, 3);
			buf[pos++] = 0x02;
			pos = Dl698Functions_13.putDaDt(buf, pos, 0, fn);
			buf[pos++] = 0x00;
		} else {
			// F1 is just P0 F1, giving a 6-byte frame with AFN and SEQ.
			pos = Dl698Functions_13.putDaDt(buf, 0, 0, 1);
		}
		// Built here rather than through buildFrame: PFC is not advanced, a different sequence
		// helper is used, and the task ID is set on the result.
		byte seqNum = Dl698commFunction_13.getSeqNumber1(terminalAddr);
		byte[] sendBuff = new byte[pos + 2];
		sendBuff[0] = 0x00;
		sendBuff[1] = seqNum;
		System.arraycopy(buf, 0, sendBuff, 2, pos);
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setFramePSEQ((short) (seqNum & 0x0F));
		resultObj.setResultType(1);
		resultObj.setTaskProtoType(taskObj.getTermTask().getProtocol());
		resultObj.setRetMsgLen(sendBuff.length);
		resultObj.setRetMsgBuf(sendBuff);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultObj);
		return retObjList;
	}

	// ---------------- AFN=10H 数据转发 ----------------

	/** 任务数据项中的转发参数(代码规约号+1001001~004):端口、控制字、报文超时、字节超时 */
	private int[] getForwardParam(TaskQueueObject taskObj) {
		// Defaults are port 2, control word 0x6B and both timeouts 0xBC; items in any Pn or Fn
		// whose code ends in 100100 followed by 1 to 4 replace entries 0 to 3, a later match
		// overwriting an earlier one.
		int[] param = { 2, 0x6B, 0xBC, 0xBC };
		for (Map<Short, List<Item>> fnMap : getPnFuncs(taskObj).values()) {
			for (List<Item> items : fnMap.values()) {
				if (items == null) {
					continue;
				}
				for (Item item : items) {
					String code = item.getCode();
					if (code == null || item.getValue() == null || code.length() < 7 || !code.substring(code.length() - 7, code.length() - 1).equals("100100")) {
						continue;
					}
					// The last character picks the slot, so 3 gives index 2, and other characters
					// are ignored; a value is cut to its low byte, so 300 becomes 44.
					int idx = code.charAt(code.length() - 1) - '1';
					if (idx >= 0 && idx < 4) {
						try {
							param[idx] = Integer.parseInt(item.getValue().trim()) & 0xFF;
						} catch (NumberFormatException e) {
							log.error("转发参数[{}]值[{}]错误", code, item.getValue());
						}
					}
				}
			}
		}
		return param;
	}

	/** AFN=10H F1 透明转发:端口号 控制字 报文超时 字节超时 长度(2) 转发内容 */
	public ArrayList<TaskResultObject> sendForwardF1(TaskQueueObject taskObj, byte[] frame) {
		int[] param = getForwardParam(taskObj);
		// 10 extra bytes hold the 4-byte DA/DT, 4 parameters and a 2-byte length; a 300-byte frame
		// writes length bytes 0x2C then 0x01.
		byte[] buf = new byte[frame.length + 10];
		int pos = Dl698Functions_13.putDaDt(buf, 0, 0, 1);
		for (int p : param) {
			buf[pos++] = (byte) p;
		}
		buf[pos++] = (byte) frame.length;
		buf[pos++] = (byte) (frame.length >> 8);
		System.arraycopy(frame, 0, buf, pos, frame.length);
		// Records the Fn actually sent; the F9 and time-sync builders set 9 and 13 the same way.
		taskObj.setTaskFnType((byte) 1);
		log.debug("透明转发内容:[{}]", HexDump.toHexString(frame));
		return buildFrame(taskObj, 0x10, true, true, buf, buf.length);
	}

	/** AFN=10H F9 转发主站直接对电表的抄读数据命令,数据标识取note */
	private ArrayList<TaskResultObject> sendDataForwardF9(TaskQueueObject taskObj, MeterInfo meterInfo) {
		byte[] buf = new byte[24];
		int pos = Dl698Functions_13.putDaDt(buf, 0, 0, 9);
		buf[pos++] = (byte) getForwardParam(taskObj)[0];
		buf[pos++] = 0;
		// The address is padded with 0 to 12 hex digits, 6 bytes, and converted with
		// hexStringToBByteArray, unlike the identifier below.
		byte[] addr = HexDump.hexStringToBByteArray(CommMethods.StretchStringByLen(meterInfo.getMeterAddr(), "0", 12));
		System.arraycopy(addr, 0, buf, pos, 6);
		pos += 6;
		byte[] dataFlag = HexDump.hexStringToByteArray(meterInfo.getNote());
		// A 2-byte identifier gets type byte 0 and any other length 1; pos always advances 4, so a
		// 2-byte identifier leaves two zero bytes after it, the new array being zeroed.
		buf[pos++] = (byte) (dataFlag.length == 2 ? 0 : 1);
		System.arraycopy(dataFlag, 0, buf, pos, dataFlag.length);
		pos += 4;
		taskObj.setTaskFnType((byte) 9);
		return buildFrame(taskObj, 0x10, true, true, buf, pos);
	}

	/** F12/F13对时:任务类型(命令类型) 电表数量(2) 电表地址(8)×n 主站时间(A.1) */
	private ArrayList<TaskResultObject> sendTimeForward(TaskQueueObject taskObj, int fn) {
		TaskInfo taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
		// A missing task or empty meter list returns null, not a failure result.
		if (taskInfo == null || taskInfo.getMeterInfos() == null || taskInfo.getMeterInfos().isEmpty()) {
			return null;
		}
		List<MeterInfo> meters = taskInfo.getMeterInfos();
		// 8 bytes per meter, plus 16 for DA/DT, command type, 2-byte count and the encoded time.
		byte[] buf = new byte[meters.size() * 8 + 16];
		int pos = Dl698Functions_13.putDaDt(buf, 0, 0, fn);
		// The first meter's command type is used for the whole batch.
		buf[pos++] = (byte) meters.get(0).getCmdType();
		// The count goes low byte first: 300 meters give 0x2C, 0x01.
		buf[pos++] = (byte) meters.size();
		buf[pos++] = (byte) (meters.size() >> 8);
		for (MeterInfo mi : meters) {
			byte[] addr = HexDump.hexStringToBByteArray(CommMethods.StretchStringByLen(mi.getMeterAddr(), "0", 16));
			System.arraycopy(addr, 0, buf, pos, 8);
			pos += 8;
		}
		byte[] now = func.TransDateToBuff(new Date(), 1);
		System.arraycopy(now, 0, buf, pos, now.length);
		pos += now.length;
		// 两种对时的应答均为批量结果,按F13解析
		taskObj.setTaskFnType((byte) 13);
		return buildFrame(taskObj, 0x10, true, true, buf, pos);
	}

	public ArrayList<TaskResultObject> sendDataForwardF12(TaskQueueObject taskObj) {
		return sendTimeForward(taskObj, 12);
	}

	public ArrayList<TaskResultObject> sendDataForwardF13(TaskQueueObject taskObj) {
		return sendTimeForward(taskObj, 13);
	}

	/**
	 * 数据转发入口(功能码16):首次下发时把任务的电表列表放入终端暂存区,按表的规约/命令类型确定步骤,
	 * 之后按步骤组帧(见sendDataForwarding)。
	 */
	public ArrayList<TaskResultObject> sendDataForwardingOrder(TaskQueueObject taskObj) {
		Dl698TransParent_13 transParent = new Dl698TransParent_13();
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (to == null) {
			return null;
		}
		// A negative step marks the first call for this task; later calls keep the step and the
		// terminal's meter list and go straight to building.
		if (taskObj.getStep() < 0) {
			TaskInfo taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
			if (taskInfo == null || taskInfo.getMeterInfos() == null || taskInfo.getMeterInfos().isEmpty()) {
				return returnFail(taskObj, "任务中电表列表为空");
			}
			List<MeterInfo> meterInfos = new ArrayList<>();
			for (MeterInfo mi : taskInfo.getMeterInfos()) {
				// Pads each address with 0 to 14 characters for 188 meters and 12 otherwise, null
				// counting as empty; the task's own MeterInfo objects are changed, not copies.
				mi.setMeterAddr(CommMethods.StretchStringByLen(mi.getMeterAddr() == null ? "" : mi.getMeterAddr(), "0", mi.getCmdType() == 188 ? 14 : 12));
				meterInfos.add(mi);
			}
			// sendDataForwarding reads this list, and its first meter alone decides the step.
			to.setMeterInfos(meterInfos);
			MeterInfo meterInfo = meterInfos.get(0);
			if (shareGlobalObjVar.isOOPMeter(String.valueOf(meterInfo.getVersion())) || meterInfo.getVersion() == 698) {
				return transParent.assFailTaskResultObject(taskObj, null, null, "暂不支持376.1终端转发面向对象电表报文", true, true);
			}
			String note = meterInfo.getNote() == null ? "" : meterInfo.getNote();
			// Checked in order: task type 7, or command type 3, 20 or 28 with a semicolon in the
			// note, gives step 8, and since && binds first, task type 7 alone suffices. Command
			// type 188, 0x0C, 0x05 or 0x09, or a note starting 0A, gives 4, and 0x17 gives 9.
			// Otherwise sm.askMeterNo true gives 0, identity type 2 gives 6, and anything else 1;
			// command type 3 without a semicolon thus ends at 0, 6 or 1.
			if (taskObj.getTermTask().getTaskType() == 7 || (meterInfo.getCmdType() == 3 || meterInfo.getCmdType() == 20 || meterInfo.getCmdType() == 28) && note.contains(";")) {
				// 透传:运维/设参任务(7),农排/费控流程经加密机算好的645命令(控制码03安全认证、14写数据、1C控制)
				taskObj.setStep(8);
			} else if (meterInfo.getCmdType() == 188 || meterInfo.getCmdType() == 0x0C || meterInfo.getCmdType() == 0x05 || meterInfo.getCmdType() == 0x09 || note.startsWith("0A")) {
				taskObj.setStep(4);
			} else if (meterInfo.getCmdType() == 0x17) {
				taskObj.setStep(9);
			} else if (Boolean.parseBoolean(PropertiesUtils.getProperty("sm.askMeterNo"))) {
				to.setAskMeterNo(true);
				taskObj.setStep(0);
			} else {
				to.setAskMeterNo(false);
				taskObj.setStep(meterInfo.getIdentityType() == 2 ? 6 : 1);
			}
			log.debug("终端[{}]数据转发电表[{}]命令类型[{}]步骤[{}]", to.getTmnlAssetNo(), meterInfo.getMeterAddr(), meterInfo.getCmdType(), taskObj.getStep());
		}
		return sendDataForwarding(taskObj);
	}

	/**
	 * 按步骤组转发报文:0读表号 1身份认证 3费控/参数设置 4抄读(645、188、F9) 6明文控制 8透传 9改波特率
	 */
	public ArrayList<TaskResultObject> sendDataForwarding(TaskQueueObject taskObj) {
		// The start time is reset on every call, each step included.
		taskObj.setStartTime(System.currentTimeMillis());
		Dl698TransParent_13 dp = new Dl698TransParent_13();
		String terminalAddr = taskObj.getTermTask().getTerminalAddr();
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (to == null) {
			return null;
		}
		if (to.getMeterInfos() == null || to.getMeterInfos().isEmpty()) {
			return returnFail(taskObj, "MeterInfos列表为空");
		}
		// Only the head of the terminal's meter list is used for the frame.
		MeterInfo meterInfo = to.getMeterInfos().get(0);
		String meterAddr = meterInfo.getMeterAddr();
		String note = meterInfo.getNote() == null ? "" : meterInfo.getNote();
		byte[] frame;
		try {
			switch (taskObj.getStep()) {
				case 0:
					frame = dp.assAmeterNoReport(meterAddr);
					break;
				case 1:
					frame = dp.buildIdentityReport(taskObj, to, meterInfo);
					if (frame == null) {
						return dp.assFailTaskResultObject(taskObj, null, null, "加密机调用失败", true, true);
					}
					// Counts the identity attempt; if the head of the terminal's task queue is a
					// different task, it is also moved to step 1 and its count raised.
					taskObj.setIdentityCnt(taskObj.getIdentityCnt() + 1);
					ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(terminalAddr);
					TaskQueueObject o = queue == null ? null : queue.peek();
					if (o != null && o != taskObj) {
						o.setStep(1);
						o.setIdentityCnt(o.getIdentityCnt() + 1);
					}
					break;
				case 3:
					// Step 3 returns the result built by Dl698ReceivePacket_13 as is, without F1
					// wrapping.
					return new Dl698ReceivePacket_13().buildControlOrSetReport(taskObj);
				case 4:
					if (meterInfo.getCmdType() == 188) {
						DataForward188Report report = new DataForward188Report();
						report.setMeterAddr(meterAddr);
						report.setMeterType(meterInfo.getVersion());
						report.setDataMark(note);
						frame = report.buildReport();
					} else if (meterInfo.getCmdType() == 0x09) {
						return sendDataForwardF9(taskObj, meterInfo);
					} else if (note.startsWith("0A")) {
						// The part after the first semicolon is the identifier to read; without it
						// the frame is null and a failure result follows.
						String[] tmp = note.split(";");
						frame = tmp.length < 2 ? null : dp.ass645ReadingDataReport(meterAddr, tmp[1]);
					} else {
						frame = dp.build645Report(meterInfo);
						// A 0x05 command with no note sends the F1 frame plus a second result from
						// timeSyncResult, so the list holds two entries.
						if (frame != null && meterInfo.getCmdType() == 0x05 && meterInfo.getNote() == null) {
							ArrayList<TaskResultObject> retObjList = sendForwardF1(taskObj, frame);
							retObjList.add(dp.timeSyncResult(taskObj, to));
							return retObjList;
						}
					}
					break;
				case 6: {
					// The note is split at colons; the second part is divided by 5 with integer
					// division, 30 giving 6 and 12 giving 2, and is 0 when absent.
					String[] notes = note.split(":");
					frame = dp.assControlMeterByOpenKey(meterAddr, notes[0], notes.length > 1 ? Integer.parseInt(notes[1]) / 5 : 0);
					break;
				}
				case 8:
					frame = dp.assPenetrateReport(meterInfo);
					break;
				case 9:
					frame = dp.assAmeterBaudRateReport(meterAddr, Dl698TransParent_13.getBaudWord(note));
					break;
				// Steps 2, 5, 7 and any other value log and return null rather than a failure
				// result.
				default:
					log.error("数据转发步骤错误,step=[{}]", taskObj.getStep());
					return null;
			}
		} catch (Exception e) {
			// Any exception while building, such as a non-numeric note part, becomes a failure
			// result.
			log.error("终端[{}]电表[{}]组装转发报文异常", to.getTmnlAssetNo(), meterAddr, e);
			return dp.assFailTaskResultObject(taskObj, null, null, "组装转发报文异常", true, true);
		}
		if (frame == null || frame.length == 0) {
			return dp.assFailTaskResultObject(taskObj, null, null, "组装转发报文失败", true, true);
		}
		return sendForwardF1(taskObj, frame);
	}

	private ArrayList<TaskResultObject> returnFail(TaskQueueObject taskObj, String note) {
		// Needs no terminal record: builds a Response with status 3 and B_RuntimeErr whose single
		// item carries the note text as its code, wrapped as a type 2 result with the call flag
		// set and firfin 0xBB.
		log.error("任务ID:[{}] {}", taskObj.getTermTask().getTaskId(), note);
		Response res = new Response();
		res.setTaskId(taskObj.getTermTask().getTaskId());
		res.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		res.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		res.setErrorCode(ErrorCode.B_RuntimeErr);
		res.setTaskStatus((short) 3);
		res.setNote(note);
		ResponseItem item = new ResponseItem();
		item.setErrorCode((short) ErrorCode.B_RuntimeErr.getId());
		item.setCode(note);
		List<ResponseItem> items = new ArrayList<>();
		items.add(item);
		res.setResponseItems(items);
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(res);
		resultObj.setResultType(2);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		resultObj.setCall(true);
		resultObj.setFirfin((byte) 0xBB);
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultObj);
		return retObjList;
	}
}
