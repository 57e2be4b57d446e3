/*
 * Decodes a class 1 data response frame (AFN 0x0C) into DbData records, one per (Pn, Fn) pair.
 * explainData checks the frame header and walks the data units by their DA/DT identifiers. For
 * each pair it calls getClass1Data, which looks up the Fn's layout string in C1_TABLE, decodes
 * value after value through decode and size, and names each value through
 * Dl698Functions_13.codeNames. The byte offset passes from call to call as the return value, so
 * each layout must consume exactly the bytes the frame holds, and a negative return discards the
 * whole frame. Record headers come from the shared ShareGlobalObj archives in initDbData.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.ami.database.map.measurepoint.EDataTotal;
import com.evmeren.ami.database.map.orgnization.OOrg;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一类数据(AFN=0CH)解析。每个Fn按数据单元格式串逐项解码:
 * T-终端抄表时间(A.15,作为数据时间) M-费率数 Ann-附录A格式 Bn-n字节BIN Sn-n字节位串 Zn-n字节位串(单项);
 * 后缀xN为N项,*为总及费率1~M(每组占13个编号),a+b*为每费率a、b成对出现;
 * ?a+b为前一字节有效标志位每置位一组(D0~D7,每组占a、b等项数个编号)。
 * 数据项编码见Dl698Functions_13.codeNames,序号按格式串中的位置固定编排。
 */
public class Dl698ExC1Data_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698ExC1Data_13.class);

	/**
	 * Helper for frame lengths, checksums and Appendix A decoders; its tables are static, so this
	 * per-parser instance holds no per-frame state.
	 */
	private Dl698Functions_13 func = new Dl698Functions_13();

	/** fn -> {pnType, 格式串};pnType 1测量点 2总加组 3终端 4直流模拟量 */
	private static final Map<Integer, Object[]> C1_TABLE = new HashMap<>();

	/**
	 * Registers the same pnType and layout under each listed Fn; a later call for an already
	 * listed Fn replaces the earlier entry.
	 */
	private static void c1(int pnType, String layout, int... fns) {
		for (int fn : fns) {
			C1_TABLE.put(fn, new Object[] { pnType, layout });
		}
	}

	static {
		// Tokens are separated by single spaces because getClass1Data splits the layout on one
		// space.
		c1(3, "A1", 2);
		c1(3, "Z31", 3);
		c1(3, "S1", 4);
		c1(3, "S1 S1 ?B1+S1+S1+S1+S1+S1", 5);
		c1(3, "B1 B1", 7);
		c1(3, "Z8", 8);
		c1(3, "S1 S1", 9);
		c1(3, "B4 B4", 10);
		c1(3, "B1 Z128", 14);
		c1(2, "A2", 17, 18, 24);
		// With "M A3*" the tariff count byte comes first, then the total and M tariff values of 4
		// bytes each; M = 4 consumes 1 + 5 × 4 = 21 bytes and numbers 1 + 13 = 14 slots.
		c1(2, "M A3*", 19, 20, 21, 22);
		c1(2, "A3", 23);
		c1(1, "T A9x4 A9x4 A5x4 A7x3 A25x4 A9x4", 25);
		c1(1, "T A8x4 A10x4 A17x4 A17x4", 26);
		c1(1, "T A1 B4 A10 A1 A10 A1 A10 A1 A10 A1 A10 A1", 27);
		c1(1, "T S2x7 S2x7", 28);
		c1(1, "T A14 A14 A11 A11 A14 A14 A11 A11 A14 A14 A11 A11", 31, 32);
		c1(1, "T M A14* A11* A11* A11*", 33, 34, 37, 38);
		c1(1, "T M A23* A17* A23* A17*", 35, 36, 39, 40);
		c1(1, "A5x6", 49);
		c1(4, "A2", 73);
		c1(1, "T M A14*", 129, 131, 137, 139, 177, 178);
		c1(1, "T M A11*", 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144);
		c1(1, "T M A23+A17*", 145, 146, 147, 148, 149, 150, 151, 152);
		c1(1, "T B1 A1 A1", 161);
		c1(1, "T A1", 162);
		c1(1, "T A10 A1 A10 A1", 165, 166);
		c1(1, "T A8 A14 A14 A11 A11 A11 A11 A11 A11", 167);
	}

	/**
	 * Returns a Response whose dbDatas is null for any rejected frame (too short, bad length,
	 * wrong AFN, unknown Fn, overrun, checksum or end byte), otherwise the decoded list. Fixed
	 * offsets: bytes 1-2 and 3-4 hold the length field twice, byte 6 the control byte, byte 12 the
	 * AFN, byte 13 the sequence byte, and data units start at byte 14.
	 */
	public Response explainData(TaskQueueObject taskObj) {
		Response resPonse = new Response();
		byte[] recBuf = taskObj.getTaskMessage();
		// Frames under 20 bytes are dropped without a report, before any fixed offset up to 13 is
		// read.
		if (recBuf == null || recBuf.length < 20) {
			resPonse.setDbDatas(null);
			return resPonse;
		}
		String tmnlAddress = taskObj.getTermTask().getTerminalAddr();
		int class1Length = func.getLength(recBuf[1], recBuf[2]);
		// Both length copies must agree, and the buffer must also hold the checksum and end byte:
		// class1Length bytes from offset 6 plus two trailing bytes give class1Length + 8. Example:
		// L bytes 0x52 0x00 give 20, so at least 28 bytes are needed.
		if (class1Length <= 0 || class1Length != func.getLength(recBuf[3], recBuf[4]) || class1Length + 8 > recBuf.length) {
			taskObj.addLowLessReports("报文长度错", "class1Length=" + class1Length + " error");
			resPonse.setDbDatas(null);
			return resPonse;
		}
		if (func.getInt(recBuf[12]) != 0x0C) {
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// end is the checksum offset, the first byte after the user data area; a length of 20
		// gives 26.
		int end = class1Length + 6;
		// Bit 0x20 of the control byte reserves 2 trailing bytes after the data units, so unit
		// parsing must stop before them.
		if ((recBuf[6] & 0x20) == 0x20) {
			end -= 2;
		}
		// Bit 0x80 of the sequence byte reserves 6 more trailing bytes; with both bits set, a
		// length of 20 gives end 18.
		if ((recBuf[13] & 0x80) == 0x80) {
			end -= 6;
		}
		ArrayList<DbData> dbDatasList = new ArrayList<>();
		int count = 14;
		try {
			// Each unit needs its 4-byte DA1 DA2 DT1 DT2 header before end; the pn and fn lists
			// expand into every combination, decoded pn-outer and fn-inner, so the unit bytes must
			// follow that order.
			while (count + 4 <= end) {
				List<Short> pns = Dl698Functions_13.getPns(recBuf[count], recBuf[count + 1]);
				List<Short> fns = Dl698Functions_13.getFns(recBuf[count + 2], recBuf[count + 3]);
				count += 4;
				for (short pn : pns) {
					for (short fn : fns) {
						count = getClass1Data(taskObj, recBuf, count, pn, fn, tmnlAddress, dbDatasList);
						// A negative offset means an unsupported Fn or a bad tariff count; records
						// already decoded from this frame are discarded too.
						if (count < 0) {
							resPonse.setDbDatas(null);
							return resPonse;
						}
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A truncated unit makes a decoder index past the buffer; this is reported and the
			// frame rejected instead of the exception escaping.
			taskObj.addLowLessReports("解析中报文长度异常", "ArrayIndexOutOfBoundsException");
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// The units must end exactly at end; any shortfall or overrun means a layout and the frame
		// disagree.
		if (count != end) {
			log.error("长度不正确;当前count为[{}] 数据区结束位置为[{}]", count, end);
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// The checksum covers class1Length bytes starting at the control byte, offset 6.
		if (recBuf[class1Length + 6] != func.checkSum(recBuf, 6, class1Length)) {
			taskObj.addLowLessReports("校验出错", "校验码不正确");
			resPonse.setDbDatas(null);
			return resPonse;
		}
		// 0x16 must follow the checksum as the closing byte.
		if (recBuf[class1Length + 7] != 0x16) {
			resPonse.setDbDatas(null);
			return resPonse;
		}
		resPonse.setDbDatas(dbDatasList);
		return resPonse;
	}

	/**
	 * Decodes one (pn, fn) unit starting at count and returns the offset just past it, or -1 on
	 * failure. values and slots grow in parallel: slots holds each value's position in the Fn's
	 * fixed item numbering, which skips numbers when fewer tariffs or flag bits are present, and
	 * names are then looked up by slot.
	 */
	private int getClass1Data(TaskQueueObject taskObj, byte[] buf, int count, short pn, short fn, String tmnlAddress, ArrayList<DbData> dbList) {
		Object[] unit = C1_TABLE.get((int) fn);
		if (unit == null) {
			log.error("getC1Data,fn:[{}] error ,任务ID:[{}]", fn, taskObj.getTermTask().getTaskId());
			taskObj.addLowLessReports("不支持的功能码", "getC1Data,fn:" + fn + " error");
			return -1;
		}
		TerminalObject to = ShareGlobalObj.getInstance().getTerminalPara(tmnlAddress);
		// A missing terminal or empty protocol code falls back to "6", which leads every item code
		// built below.
		String protocolCode = (to == null || to.getProtocolCode() == null || to.getProtocolCode().isEmpty()) ? "6" : to.getProtocolCode();
		String[] tokens = ((String) unit[1]).split(" ");
		List<Object> values = new ArrayList<>();
		List<Integer> slots = new ArrayList<>();
		Date readTime = null;
		int tariffs = 0;
		int slot = 0;
		for (String token : tokens) {
			// T reads a 5-byte A.15 time that also becomes the record time, and it takes a slot
			// like any single value.
			if (token.equals("T")) {
				readTime = func.getDate15(buf, count);
				values.add(readTime);
				slots.add(slot++);
				count += 5;
			} else if (token.equals("M")) {
				// M sets the tariff count used by every later * token in the same layout; more
				// than 12 is rejected because each tariff group has 13 slots, the total plus 12.
				tariffs = func.getInt(buf[count++]);
				if (tariffs > 12) {
					log.error("getC1Data,费率数[{}]错误,fn=[{}]", tariffs, fn);
					return -1;
				}
				values.add(tariffs);
				slots.add(slot++);
			} else if (token.endsWith("*")) {
				// For "A23+A17*" with M = 2, j runs 0..2 and each pass reads A23 then A17 (7
				// bytes), 21 bytes in all; the A23 values take slots s..s+2 and the A17 values
				// s+13..s+15.
				String[] group = token.substring(0, token.length() - 1).split("\\+");
				for (int j = 0; j <= tariffs; j++) {
					for (int g = 0; g < group.length; g++) {
						values.add(decode(group[g], buf, count));
						slots.add(slot + g * 13 + j);
						count += size(group[g]);
					}
				}
				// The block advances by 13 per group member whatever M was, so later slot numbers
				// stay fixed.
				slot += group.length * 13;
			} else if (token.startsWith("?")) {
				String[] group = token.substring(1).split("\\+");
				// The byte just before a ? token holds eight presence flags, and each set bit
				// D0..D7 reads one full group. With "?B1+S1+S1+S1+S1+S1" and flags 0x05, groups
				// for bits 0 and 2 are read (12 bytes) into slots s..s+5 and s+12..s+17.
				int flags = func.getInt(buf[count - 1]);
				for (int b = 0; b < 8; b++) {
					for (int g = 0; (flags >> b & 1) == 1 && g < group.length; g++) {
						values.add(decode(group[g], buf, count));
						slots.add(slot + b * group.length + g);
						count += size(group[g]);
					}
				}
				// Eight groups' worth of slots are reserved however many flags were set.
				slot += group.length * 8;
			} else {
				// Plain tokens may carry an xN repeat count: "A9x4" reads four 3-byte A.9 values
				// into four consecutive slots, while "Z128" has no x and is one 128-byte bit
				// string.
				int x = token.indexOf('x');
				int n = x > 0 ? Integer.parseInt(token.substring(x + 1)) : 1;
				String fmt = x > 0 ? token.substring(0, x) : token;
				for (int j = 0; j < n; j++) {
					values.add(decode(fmt, buf, count));
					slots.add(slot++);
					count += size(fmt);
				}
			}
		}
		// slot now counts every possible item of this Fn, so names has an entry for each; for fn
		// 25 with protocol "6" that is 24 names, the first "60C019001".
		String[] names = Dl698Functions_13.codeNames(protocolCode, 0x0C, fn, slot);
		if (fn == 5) {
			// HighVoltCtrlProcess按明码数据项读0C F5(48111F:481111为控制状态,首位保电投入)
			for (int i = 0; i < slot; i++) {
				// Names grow longer past the fifteenth slot: the 16th yields "4811110" and the
				// 50th, the last for this layout, "4811132".
				names[i] = String.format("48111%X", i + 1);
			}
		}
		ArrayList<DataCode> dataCodes = new ArrayList<>();
		// Each value is paired with the name of its recorded slot, so DataCode order follows byte
		// order, which interleaves slots for multi-group * tokens.
		for (int i = 0; i < values.size(); i++) {
			dataCodes.add(new DataCode(names[slots.get(i)], values.get(i), null));
		}
		// readTime stays null for layouts without T, and initDbData then stamps the current time.
		DbData db = initDbData(tmnlAddress, to, pn, (int) unit[0], readTime);
		db.setDataCodes(dataCodes);
		dbList.add(db);
		return count;
	}

	/**
	 * Byte width of one token; formats not listed, such as A2, A5, A7, A8 and S2, take 2 bytes,
	 * and Zn takes n. It must match what decode reads, since offsets are advanced by this value
	 * alone.
	 */
	private int size(String fmt) {
		switch (fmt) {
			case "A1":
				return 6;
			case "A9":
			case "A10":
			case "A23":
			case "A25":
				return 3;
			case "A3":
			case "A11":
			case "A13":
			case "A17":
			case "B4":
				return 4;
			case "A14":
			case "A15":
				return 5;
			case "B1":
			case "S1":
				return 1;
			default:
				if (fmt.startsWith("Z")) {
					return Integer.parseInt(fmt.substring(1));
				}
				return 2;
		}
	}

	/**
	 * Decodes one value at pos without moving any offset; the caller advances by size(fmt).
	 */
	private Object decode(String fmt, byte[] buf, int pos) {
		switch (fmt) {
			case "A1":
				return func.getDate1(buf, pos);
			case "A2":
				return func.TransData2(buf, pos);
			case "A3":
				return func.TransData3(buf, pos);
			case "A5":
				return func.TransData5(buf, pos);
			case "A7":
				return func.TransData7(buf, pos);
			case "A8":
				return func.TransData8(buf, pos);
			case "A9":
				return func.TransData9(buf, pos);
			case "A10":
				return func.TransData10(buf, pos);
			case "A11":
				return func.TransData11(buf, pos);
			case "A14":
				return func.TransData14(buf, pos);
			case "A17":
				return func.getDate17(buf, pos);
			case "A23":
				return func.TransData23(buf, pos);
			case "A25":
				return func.TransData25(buf, pos);
			case "B1":
				return func.getInt(buf[pos]);
			case "B4":
				return func.getLong(buf, pos, 4);
			default:
				// S1、S2、Zn:D0在前的位串
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < size(fmt); i++) {
					sb.append(func.transBS8ToStrBuffer(buf[pos + i]));
				}
				return sb.toString();
		}
	}

	/**
	 * Builds the record header for one unit. The defaults (dataId -1, not valid, CT and PT 1)
	 * remain when no archive entry is found or the lookup throws; pnType 2 looks up a total group,
	 * 4 a DC analogue point, 3 always point 0 of the terminal, and any other value the point for
	 * pn.
	 */
	private DbData initDbData(String tmnlAddress, TerminalObject to, short pn, int pnType, Date time) {
		ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();
		DbData db = new DbData();
		db.setDataId(-1L);
		db.setIsValid(false);
		db.setCT(1);
		db.setPT(1);
		try {
			String orgNo = null;
			if (pnType == 2) {
				EDataTotal total = shareGlobalObj.getEDataTotal(tmnlAddress, pn);
				if (total != null) {
					db.setDataId(total.getId());
					db.setIsValid(total.getIsValid());
					orgNo = total.getOrgNo();
				}
			} else {
				EDataMp mp = pnType == 4 ? shareGlobalObj.getDcMp(tmnlAddress, pn) : shareGlobalObj.getMp(tmnlAddress, pnType == 3 ? 0 : pn);
				if (mp != null) {
					db.setDataId(mp.getId());
					db.setIsValid(mp.getIsValid());
					db.setCT(mp.getCt());
					db.setPT(mp.getPt());
					db.setMeterID(mp.getMeterId() == null ? 0L : mp.getMeterId());
					orgNo = mp.getOrgNo();
				}
			}
			if (orgNo != null) {
				db.setOrgNo(orgNo);
				OOrg oorg = shareGlobalObj.getOrgPara(orgNo);
				if (oorg != null) {
					db.setAreaCode(oorg.getAreaCode());
				}
			}
		} catch (Exception e) {
			// A failed lookup is only logged, so the decoded values are still kept with default
			// header fields.
			log.error("终端[{}]测量点[{}]档案获取失败", tmnlAddress, pn, e);
		}
		if (to != null) {
			db.setTmnlAssetNo(to.getTmnlAssetNo());
		}
		db.setTmnlAddr(tmnlAddress);
		db.setPn(pn);
		// A null time or the getInvalideTime() sentinel is replaced by the current time.
		db.setTime(time == null || func.isInvalidTime(time) ? new Date() : time);
		db.setMark(0);
		db.setDataType(0);
		db.setDataGroup(12);
		return db;
	}
}
