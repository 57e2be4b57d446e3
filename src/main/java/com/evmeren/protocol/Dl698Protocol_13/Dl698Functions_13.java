/*
 * Shared helper for a protocol stack: static tables map class 2 Fns and class 3 ERC codes to unit
 * descriptors, codeNames builds their item codes, and the Fn/Pn helpers convert between numbers
 * and the DA/DT bitmap bytes. The rest converts raw frame bytes: length field, checksum,
 * little-endian integers, hex and ASCII strings, BCD numbers and times on the decode side, and
 * TransToBcd, TransDateToBuff and encodeData on the encode side. Decoders return INVALID or the
 * invalid-time sentinel for non-BCD bytes but index straight into the buffer, so callers must make
 * sure the bytes exist. TimeBeforeProcess and TimeAfterProcess shift freeze dates by the same day
 * count in opposite directions.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.protocol.Dl645Protocol.Dl645DataParserTools;
import com.evmeren.qmy.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Q/GDW 376.1-2013 附录A数据格式、Fn/Pn分组及二类/三类数据单元表。
 * 无效数据(0xEE等非BCD码)数值返回INVALID,时间返回getInvalideTime()。
 */
public class Dl698Functions_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698Functions_13.class);

	/**
	 * Sentinel from the numeric decoders for non-BCD input; the integer-returning ones cast it,
	 * still -9999.
	 */
	public static final int INVALID = -9999;
	private static final Dl645DataParserTools tools645 = new Dl645DataParserTools();

	/** 二类数据单元描述:pnType 1测量点 2总加组 3终端 4直流模拟量;tdType 0无 1日 2月 3曲线;countType见Dl698ExC2Data_13 */
	public static class C2DataUnit {
		/**
		 * For countType 1 and 2 Fns bytLength is the per-tariff byte width and countContent is 0;
		 * fixed-content Fns have bytLength 0 and countContent set instead. codeStr holds one item
		 * code per data item.
		 */
		private final int pnType, tdType, countType, countContent, bytLength, valueType;
		private final String[] codeStr;

		C2DataUnit(int pnType, int tdType, int countType, int countContent, int bytLength, int valueType, String[] codeStr) {
			this.pnType = pnType;
			this.tdType = tdType;
			this.countType = countType;
			this.countContent = countContent;
			this.bytLength = bytLength;
			this.valueType = valueType;
			this.codeStr = codeStr;
		}

		public int getPnType() { return pnType; }
		public int getTdType() { return tdType; }
		public int getCountType() { return countType; }
		public int getCountContent() { return countContent; }
		public int getBytLength() { return bytLength; }
		public int getValueType() { return valueType; }
		public String[] getCodeStr() { return codeStr; }

		@Override
		public String toString() {
			return String.format("pnType=%d tdType=%d countType=%d countContent=%d bytLength=%d valueType=%d codes=%d",
					pnType, tdType, countType, countContent, bytLength, valueType, codeStr.length);
		}
	}

	/** 三类数据(事件ERC)单元描述:pnType 1、3为测量点事件,2、4为终端事件 */
	public static class C3DataUnit {
		private final int pnType;
		private final String[] codeStr;

		C3DataUnit(int pnType, String[] codeStr) {
			this.pnType = pnType;
			this.codeStr = codeStr;
		}

		public int getPnType() { return pnType; }
		public String[] getCodeStr() { return codeStr; }
	}

	/** fn -> {pnType, tdType, countType, countContent, bytLength, valueType, 数据项个数} */
	private static final Map<Integer, int[]> C2_TABLE = new HashMap<>();
	/** erc -> {pnType, 数据项个数} */
	private static final Map<Integer, int[]> C3_TABLE = new HashMap<>();

	/**
	 * Parameter order is pnType, tdType, countType, content, byte length, item count, then the
	 * Fns; valueType is always 0 here. Example: c2(1, 1, 1, 0, 17, 54, 1, 2, 9, 10) makes Fns 1,
	 * 2, 9 and 10 daily measuring-point units of 54 items with 17 bytes per tariff.
	 */
	private static void c2(int pnType, int tdType, int countType, int content, int byt, int codes, int... fns) {
		for (int i = 0; i < fns.length; i++) {
			C2_TABLE.put(fns[i], new int[] { pnType, tdType, countType, content, byt, 0, codes });
		}
	}

	/** 曲线类:valueType依次为各fn的相别(0总 1A 2B 3C 4零序) */
	private static void curve(int pnType, int byt, int codes, int[] fns, int... valueTypes) {
		for (int i = 0; i < fns.length; i++) {
			// Curves always get tdType 3, countType 3 and content 0; a Fn past the given
			// valueTypes gets 0, so all twelve Fns of the 97..148 call get valueType 0.
			C2_TABLE.put(fns[i], new int[] { pnType, 3, 3, 0, byt, valueTypes.length > i ? valueTypes[i] : 0, codes });
		}
	}

	private static void c3(int pnType, int codes, int... ercs) {
		for (int erc : ercs) {
			C3_TABLE.put(erc, new int[] { pnType, codes });
		}
	}

	static {
		// 电能示值/需量(总、费率1~M):countType 1,每费率字节数
		c2(1, 1, 1, 0, 17, 54, 1, 2, 9, 10);
		c2(1, 2, 1, 0, 17, 54, 17, 18);
		c2(1, 1, 1, 0, 14, 54, 3, 4, 11, 12);
		c2(1, 2, 1, 0, 14, 54, 19, 20);
		// 电能量(总、费率1~M):countType 2
		c2(1, 1, 2, 0, 4, 13, 5, 6, 7, 8);
		c2(1, 2, 2, 0, 4, 13, 21, 22, 23, 24);
		c2(2, 1, 2, 0, 4, 13, 58, 59);
		c2(2, 2, 2, 0, 4, 13, 61, 62);
		// 测量点日/月统计
		c2(1, 1, 0, 32, 0, 12, 25);
		c2(1, 2, 0, 32, 0, 12, 33);
		c2(1, 1, 0, 24, 0, 8, 26);
		c2(1, 2, 0, 24, 0, 8, 34);
		c2(1, 1, 0, 93, 0, 39, 27);
		c2(1, 2, 0, 93, 0, 39, 35);
		c2(1, 1, 0, 14, 0, 6, 28);
		c2(1, 2, 0, 16, 0, 6, 36);
		c2(1, 1, 0, 38, 0, 15, 29);
		c2(1, 2, 0, 38, 0, 15, 37);
		c2(1, 1, 0, 4, 0, 2, 30);
		c2(1, 2, 0, 4, 0, 2, 38);
		c2(1, 1, 0, 10, 0, 4, 31);
		c2(1, 1, 0, 56, 0, 16, 32);
		c2(1, 2, 0, 12, 0, 4, 39);
		c2(1, 1, 0, 72, 0, 18, 41);
		c2(1, 1, 0, 8, 0, 2, 42);
		c2(1, 1, 0, 6, 0, 3, 43);
		c2(1, 2, 0, 6, 0, 3, 44);
		c2(1, 1, 0, 10, 0, 2, 45);
		c2(1, 2, 0, 10, 0, 2, 46);
		// 终端日/月统计(p0)
		c2(3, 1, 0, 4, 0, 2, 49);
		c2(3, 1, 0, 4, 0, 4, 50);
		c2(3, 2, 0, 4, 0, 2, 51);
		c2(3, 2, 0, 4, 0, 4, 52);
		c2(3, 1, 0, 4, 0, 1, 53);
		c2(3, 2, 0, 4, 0, 1, 54);
		// 总加组统计
		c2(2, 1, 0, 12, 0, 5, 57);
		c2(2, 2, 0, 12, 0, 5, 60);
		c2(2, 2, 0, 6, 0, 2, 65, 66);
		// 谐波统计
		c2(1, 1, 0, 114, 0, 38, 113, 114, 115, 116, 117, 118);
		c2(1, 1, 4, 0, 0, 38, 121, 122, 123);
		c2(1, 1, 4, 0, 0, 6, 124, 125, 126);
		// 直流模拟量越限统计
		c2(4, 1, 0, 14, 0, 6, 129);
		c2(4, 2, 0, 14, 0, 6, 130);
		// 分相电能示值(前置抄表时间5字节)
		c2(1, 1, 0, 15, 0, 5, 153, 155);
		c2(1, 1, 0, 12, 0, 5, 154, 156);
		c2(1, 2, 0, 15, 0, 5, 157, 159);
		c2(1, 2, 0, 12, 0, 5, 158, 160);
		// 日冻结/抄表日冻结/月冻结 电能示值(总、费率1~M)
		c2(1, 1, 1, 0, 5, 15, 161, 163, 169, 171);
		c2(1, 1, 1, 0, 4, 15, 162, 164, 165, 166, 167, 168, 170, 172, 173, 174, 175, 176);
		c2(1, 2, 1, 0, 5, 15, 177, 179, 201, 202, 203, 204, 205, 206, 207, 208);
		c2(1, 2, 1, 0, 4, 15, 178, 180, 181, 182, 183, 184);
		c2(1, 1, 1, 0, 7, 28, 185, 186, 187, 188, 189, 190, 191, 192);
		c2(1, 2, 1, 0, 7, 28, 193, 194, 195, 196);
		// 电能表控制/购用电/开关/参数修改/结算信息
		c2(1, 1, 0, 13, 0, 5, 209);
		c2(1, 1, 0, 36, 0, 11, 210, 225);
		c2(1, 1, 0, 4, 0, 3, 211);
		c2(1, 2, 0, 4, 0, 3, 212);
		c2(1, 2, 0, 18, 0, 5, 213);
		c2(1, 2, 0, 24, 0, 5, 214);
		c2(1, 2, 0, 36, 0, 11, 215);
		c2(1, 2, 1, 0, 10, 29, 216);
		// 扩展日冻结数据
		c2(1, 1, 5, 0, 0, 1, 220, 221, 222);
		c2(1, 1, 0, 68, 0, 17, 233);
		c2(1, 1, 0, 40, 0, 16, 235);
		c2(3, 1, 0, 103, 0, 21, 246);
		c2(1, 1, 5, 0, 0, 8, 250);
		c2(1, 1, 5, 0, 0, 40, 251);
		c2(1, 1, 5, 0, 0, 12, 252);
		c2(1, 0, 5, 0, 0, 7, 306);
		// 曲线
		curve(2, 2, 1, new int[] { 73, 74 });
		curve(2, 4, 1, new int[] { 75, 76 });
		curve(1, 3, 1, new int[] { 81, 82, 83, 84, 85, 86, 87, 88 }, 0, 1, 2, 3, 0, 1, 2, 3);
		curve(1, 2, 1, new int[] { 89, 90, 91 }, 1, 2, 3);
		curve(1, 3, 1, new int[] { 92, 93, 94, 95 }, 1, 2, 3, 4);
		curve(1, 4, 1, new int[] { 97, 98, 99, 100, 101, 102, 103, 104, 145, 146, 147, 148 });
		curve(1, 2, 1, new int[] { 105, 106, 107, 108 }, 0, 1, 2, 3);
		curve(1, 6, 4, new int[] { 109, 110 });
		curve(4, 2, 1, new int[] { 138 });
		curve(1, 5, 3, new int[] { 142, 143, 144 }, 1, 2, 3);
		curve(3, 1, 1, new int[] { 217 });
		curve(3, 7, 2, new int[] { 218 });
		curve(1, 33, 12, new int[] { 219 });
		curve(1, 3, 2, new int[] { 234 });
		curve(1, 9, 3, new int[] { 450, 451, 452 });
		curve(1, 3, 3, new int[] { 453 });

		// 三类数据:终端事件
		c3(2, 4, 1, 2);
		c3(2, 2, 3, 4, 20);
		c3(2, 3, 5, 12, 36, 41);
		c3(2, 6, 6, 52, 61);
		c3(2, 5, 7, 23, 63);
		c3(2, 4, 14, 16, 51, 56, 58, 64);
		c3(2, 8, 19);
		c3(2, 1, 21, 45, 78);
		c3(2, 10, 22);
		c3(2, 2, 32);
		c3(2, 7, 35);
		c3(2, 12, 42, 43, 60);
		// 三类数据:测量点事件
		c3(1, 2, 8);
		c3(1, 11, 9, 10, 17);
		c3(1, 9, 11);
		c3(1, 3, 13, 71, 72, 73, 74, 75, 76, 77);
		c3(1, 43, 15);
		c3(1, 7, 18, 24, 25, 57);
		c3(1, 5, 26, 28, 29, 31, 59);
		c3(1, 4, 27, 30, 34);
		c3(1, 15, 33);
		c3(1, 17, 37, 38);
		c3(1, 6, 39, 40);
		c3(1, 8, 55);
	}

	/** 数据项编码:规约号+AFN+Fn(3位十六进制)+序号(3位),同B_COMM_PROTOCOL_ITEM.PROT_ITEM_NO */
	public static String[] codeNames(String protocolCode, int afn, int fn, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			// Example: protocol "6", AFN 0x0D, fn 161 and i = 0 give "60D0A1001"; fn is written in
			// hex, the item number in decimal.
			names[i] = String.format("%s%02X%03X%03d", protocolCode, afn, fn, i + 1);
		}
		return names;
	}

	public C2DataUnit getC2DataUnit(short fn) {
		return getC2DataUnit(fn, "6");
	}

	public C2DataUnit getC2DataUnit(short fn, String protocolCode) {
		int[] r = C2_TABLE.get((int) fn);
		if (r == null) {
			return null;
		}
		// A null or empty code is treated as "6", the same default Dl698ExC1Data_13 uses.
		String prot = protocolCode == null || protocolCode.isEmpty() ? "6" : protocolCode;
		int content = r[3];
		int codes = r[6];
		// 09版日/月电压统计无越限率等9项
		if ((fn == 27 || fn == 35) && prot.equals("5")) {
			// Only content and item count change; all other fields still come from the table.
			content = 66;
			codes = 30;
		}
		return new C2DataUnit(r[0], r[1], r[2], content, r[4], r[5], codeNames(prot, 0x0D, fn, codes));
	}

	public C3DataUnit getC3DataUnit(short erc) {
		int[] r = C3_TABLE.get((int) erc);
		if (r == null) {
			return null;
		}
		// Events ignore the terminal's protocol code: names always start with "6" and AFN 0x0E,
		// with the ERC number in the Fn position, so ERC 14 gives the 4 names "60E00E001" to
		// "60E00E004".
		return new C3DataUnit(r[0], codeNames("6", 0x0E, erc, r[1]));
	}

	// ---------------- Fn/Pn分组 ----------------

	/** Fn组号:DT2+1,即(fn-1)/8+1 */
	public Map<Short, ArrayList<Short>> getClass1FnGroupMap(ArrayList<Short> fns) {
		Map<Short, ArrayList<Short>> map = new TreeMap<>();
		for (Short fn : fns) {
			if (fn == null || fn <= 0) {
				continue;
			}
			// TreeMap keeps groups in ascending order and each list keeps input order; null and
			// non-positive Fns are dropped. Fns 1-8 form group 1, and 25 falls in group 4.
			map.computeIfAbsent((short) ((fn - 1) / 8 + 1), k -> new ArrayList<>()).add(fn);
		}
		return map;
	}

	/** Pn组号:DA2,p0为0 */
	public Map<Short, ArrayList<Short>> getClass1PnGroupMap(ArrayList<Short> pns) {
		Map<Short, ArrayList<Short>> map = new TreeMap<>();
		for (Short pn : pns) {
			if (pn == null || pn < 0) {
				continue;
			}
			// pn 0 forms its own group 0, pn 1-8 group 1, pn 9 group 2; nulls and negatives are
			// dropped.
			map.computeIfAbsent((short) (pn == 0 ? 0 : (pn - 1) / 8 + 1), k -> new ArrayList<>()).add(pn);
		}
		return map;
	}

	public Map<Short, ArrayList<Short>> getClass2FnGroupMap(ArrayList<Short> fns) {
		return getClass1FnGroupMap(fns);
	}

	public Map<Short, ArrayList<Short>> getClass2PnGroupMap(ArrayList<Short> pns) {
		return getClass1PnGroupMap(pns);
	}

	/**
	 * Keeps the first occurrence of each value in its original order, rewriting the same list.
	 */
	public void removeDuplicateWithOrder(ArrayList<Short> list) {
		LinkedHashSet<Short> set = new LinkedHashSet<>(list);
		list.clear();
		list.addAll(set);
	}

	/** 数据单元标识DA1 DA2 DT1 DT2;pn=0xFFFF为全部测量点(FF 00) */
	public static int putDaDt(byte[] buf, int pos, int pn, int fn) {
		// Both 0xFFFF and -1 select every point, written as DA1 0xFF and DA2 0.
		if (pn == 0xFFFF || pn == -1) {
			buf[pos++] = (byte) 0xFF;
			buf[pos++] = 0;
		} else if (pn == 0) {
			buf[pos++] = 0;
			buf[pos++] = 0;
		} else {
			// pn 10 gives DA1 0x02 and DA2 2; fn 25 below gives DT1 0x01 and DT2 3. The result is
			// pos + 4 in every branch.
			buf[pos++] = (byte) (1 << ((pn - 1) % 8));
			buf[pos++] = (byte) ((pn - 1) / 8 + 1);
		}
		buf[pos++] = (byte) (1 << ((fn - 1) % 8));
		buf[pos++] = (byte) ((fn - 1) / 8);
		return pos;
	}

	/** DA1 DA2 -> 测量点列表 */
	public static ArrayList<Short> getPns(byte da1, byte da2) {
		ArrayList<Short> pns = new ArrayList<>();
		// DA1 and DA2 both zero mean point 0 alone.
		if (da1 == 0 && da2 == 0) {
			pns.add((short) 0);
			return pns;
		}
		for (int i = 0; i < 8; i++) {
			if ((da1 & (1 << i)) != 0) {
				// Each set DA1 bit adds one point from group DA2: DA1 0x05 with DA2 2 gives 9 and
				// 11.
				pns.add((short) (((da2 & 0xFF) - 1) * 8 + i + 1));
			}
		}
		return pns;
	}

	/** DT1 DT2 -> Fn列表 */
	public static ArrayList<Short> getFns(byte dt1, byte dt2) {
		ArrayList<Short> fns = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			if ((dt1 & (1 << i)) != 0) {
				// DT1 0x01 with DT2 3 gives fn 25, reversing putDaDt; several set bits give
				// several Fns of one group.
				fns.add((short) ((dt2 & 0xFF) * 8 + i + 1));
			}
		}
		return fns;
	}

	// ---------------- 帧与基本转换 ----------------

	/** 长度域L1 L2(低2位为规约标识) -> 用户数据区长度 */
	public int getLength(byte l1, byte l2) {
		// The two bytes form a little-endian 16-bit value whose low 2 bits are dropped: 0x52 0x00
		// gives 82 >> 2 = 20.
		return ((l1 & 0xFF) | ((l2 & 0xFF) << 8)) >> 2;
	}

	public byte checkSum(byte[] buf, int start, int len) {
		int sum = 0;
		// Sums signed bytes; the cast to byte keeps the sum modulo 256, the same as an unsigned
		// sum, and the loop stops at the buffer end instead of throwing.
		for (int i = start; i < start + len && i < buf.length; i++) {
			sum += buf[i];
		}
		return (byte) sum;
	}

	public int getInt(byte b) {
		return b & 0xFF;
	}

	public short getShort(byte b) {
		return (short) (b & 0xFF);
	}

	/** 低字节在前的无符号整数 */
	public long getLong(byte[] buf, int pos, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Reads from the last byte backwards so the first byte ends lowest: 0x10 0x27 0x00
			// 0x00 gives 10000.
			v = (v << 8) | (buf[pos + i] & 0xFF);
		}
		return v;
	}

	public int TransBcdToBinay(byte b) {
		return TransBcdToBinay(b & 0xFF);
	}

	public int TransBcdToBinay(int b) {
		// 0x59 gives 59; nibble values are not range-checked here.
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	public int TransBinayToBcd(byte b) {
		int v = b & 0xFF;
		// 59 gives 0x59.
		return ((v / 10) << 4) | (v % 10);
	}

	public boolean checkIllegal(byte[] buf, int pos, int len) {
		return tools645.checkIllegal(buf, pos, len);
	}

	public boolean checkValuesAll0(byte[] buf, int pos, int len) {
		return tools645.checkValuesAll0(buf, pos, len);
	}

	public Date getInvalideTime() {
		return tools645.getInvalideTime();
	}

	/** 是否为无效时间(getInvalideTime()或空) */
	public boolean isInvalidTime(Date date) {
		return date == null || date.equals(getInvalideTime());
	}

	/** 倒序(高字节在前)十六进制串,如表地址、A.12 */
	public String TransBinBufferToStrRevser(byte[] buf, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos + len - 1; i >= pos; i--) {
			sb.append(String.format("%02X", buf[i] & 0xFF));
		}
		return sb.toString();
	}

	public String TransBcdToStr(byte[] buf, int pos, int len) {
		return TransBinBufferToStrRevser(buf, pos, len);
	}

	/** 同TransBcdToStr,长度为0或越界时返回可取部分 */
	public String TransBcdToStr1(byte[] buf, int pos, int len) {
		if (len <= 0 || pos >= buf.length) {
			return "";
		}
		return TransBinBufferToStrRevser(buf, pos, Math.min(len, buf.length - pos));
	}

	/** 正序十六进制串(如内嵌645报文) */
	public String TransBcdToStr2(byte[] buf, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < pos + len && i < buf.length; i++) {
			sb.append(String.format("%02X", buf[i] & 0xFF));
		}
		return sb.toString();
	}

	public String AsciiToString(byte[] buf, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < pos + len && i < buf.length; i++) {
			// Zero bytes are skipped anywhere in the range, not only at the end, and the result is
			// trimmed.
			if (buf[i] != 0) {
				sb.append((char) (buf[i] & 0xFF));
			}
		}
		return sb.toString().trim();
	}

	/** 字符串转定长ASCII,不足补0 */
	public byte[] StringToAscii(String str, int len) {
		byte[] buf = new byte[len];
		// A longer string is cut at len bytes, and a shorter or null one is padded with zero
		// bytes.
		if (str != null) {
			byte[] src = str.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
			System.arraycopy(src, 0, buf, 0, Math.min(len, src.length));
		}
		return buf;
	}

	/** BS8:D0在前的位串 */
	public StringBuffer transBS8ToStrBuffer(byte b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// Bit i becomes character i, so 0x05 gives "10100000", and transBS8ToStrBuffer1 turns
			// it into "00000101".
			sb.append((b >> i) & 1);
		}
		return sb;
	}

	/** BS8:D7在前的位串 */
	public String transBS8ToStrBuffer1(byte b) {
		return new StringBuilder(transBS8ToStrBuffer(b)).reverse().toString();
	}

	// ---------------- 附录A数据格式 ----------------

	/** len字节BCD(低字节在前),signed时最高字节D7为符号位;非BCD返回INVALID */
	private double bcdValue(byte[] buf, int pos, int len, int decimals, boolean signed) {
		// Walks bytes from the highest down, adding two digits each, then divides by 10^decimals.
		// Example A.5 bytes 0x34 0x82: the sign bit is set, digits 02 then 34 give 234, /10 =
		// 23.4, result -23.4. A nibble above 9 returns INVALID before any sign is applied.
		long digits = 0;
		boolean negative = false;
		for (int i = len - 1; i >= 0; i--) {
			int b = buf[pos + i] & 0xFF;
			if (signed && i == len - 1) {
				negative = (b & 0x80) != 0;
				b &= 0x7F;
			}
			int hi = b >> 4, lo = b & 0x0F;
			if (hi > 9 || lo > 9) {
				return INVALID;
			}
			digits = digits * 100 + hi * 10 + lo;
		}
		double v = digits / Math.pow(10, decimals);
		return negative ? -v : v;
	}

	/** A.2 ±XXX×10^(4-G),G3G2G1为字节2的D7~D5,S为D4 */
	public double TransData2(byte[] buf, int pos) {
		int b1 = buf[pos + 1] & 0xFF;
		int lo = buf[pos] & 0xFF;
		if ((lo >> 4) > 9 || (lo & 0x0F) > 9 || (b1 & 0x0F) > 9) {
			return INVALID;
		}
		// Three BCD digits, the low nibble of byte 2 being the hundreds. Bytes 0x45 0x81 give
		// digits 145 and G = 4, so 145 × 10^0 = 145; with G = 7 the same digits give 0.145.
		int digits = (b1 & 0x0F) * 100 + (lo >> 4) * 10 + (lo & 0x0F);
		int g = (b1 >> 5) & 0x07;
		double v = digits * Math.pow(10, 4 - g);
		// Rounds to three decimals to clear the floating error of negative powers of ten.
		v = Math.round(v * 1000) / 1000.0;
		return (b1 & 0x10) != 0 ? -v : v;
	}

	/** A.3 ±XXXXXXX,字节4 D6为单位(0:kWh/厘 1:MWh/元),D4为符号;按kWh/厘返回 */
	public long TransData3(byte[] buf, int pos) {
		int b3 = buf[pos + 3] & 0xFF;
		// Byte 4's high nibble holds flags, so only its low nibble joins the BCD digits.
		byte[] tmp = { buf[pos], buf[pos + 1], buf[pos + 2], (byte) (b3 & 0x0F) };
		double v = bcdValue(tmp, 0, 4, 0, false);
		if (v == INVALID) {
			return INVALID;
		}
		// D6 set multiplies by 1000: bytes 0x00 0x00 0x01 0x40 give 10000 × 1000 = 10000000.
		long r = (long) v * ((b3 & 0x40) != 0 ? 1000 : 1);
		return (b3 & 0x10) != 0 ? -r : r;
	}

	/** A.5 ±XXX.X */
	public double TransData5(byte[] buf, int pos) {
		return bcdValue(buf, pos, 2, 1, true);
	}

	/** A.6 ±XX.XX */
	public double TransData6(byte[] buf, int pos) {
		return bcdValue(buf, pos, 2, 2, true);
	}

	/** A.7 XXX.X */
	public double TransData7(byte[] buf, int pos) {
		return bcdValue(buf, pos, 2, 1, false);
	}

	/** A.8 XXXX */
	public int TransData8(byte[] buf, int pos) {
		return (int) bcdValue(buf, pos, 2, 0, false);
	}

	/** A.9 ±XX.XXXX */
	public double TransData9(byte[] buf, int pos) {
		return bcdValue(buf, pos, 3, 4, true);
	}

	/** A.10 XXXXXX */
	public double TransData10(byte[] buf, int pos) {
		return bcdValue(buf, pos, 3, 0, false);
	}

	/** A.11 XXXXXX.XX */
	public double TransData11(byte[] buf, int pos) {
		return bcdValue(buf, pos, 4, 2, false);
	}

	/** A.12 XXXXXXXXXXXX */
	public long TransData12(byte[] buf, int pos) {
		return (long) bcdValue(buf, pos, 6, 0, false);
	}

	/** A.13 XXXX.XXXX */
	public double TransData13(byte[] buf, int pos) {
		return bcdValue(buf, pos, 4, 4, false);
	}

	/** A.14 XXXXXX.XXXX */
	public double TransData14(byte[] buf, int pos) {
		return bcdValue(buf, pos, 5, 4, false);
	}

	/** A.22 X.X */
	public double TransData22(byte[] buf, int pos) {
		return bcdValue(buf, pos, 1, 1, false);
	}

	/** A.23 XX.XXXX */
	public double TransData23(byte[] buf, int pos) {
		return bcdValue(buf, pos, 3, 4, false);
	}

	/** A.25 ±XXX.XXX */
	public double TransData25(byte[] buf, int pos) {
		return bcdValue(buf, pos, 3, 3, true);
	}

	/** A.27 XXXXXXXX */
	public long TransData27(byte[] buf, int pos) {
		return (long) bcdValue(buf, pos, 4, 0, false);
	}

	/** 扩展格式29:XXXXXXXX.XX(5字节) */
	public double TransData29(byte[] buf, int pos) {
		return bcdValue(buf, pos, 5, 2, false);
	}

	/** 扩展格式30:±XXXXXXX.XX(5字节,D7符号) */
	public double TransData30(byte[] buf, int pos) {
		return bcdValue(buf, pos, 5, 2, true);
	}

	/** 扩展格式31:XXXX.XX(3字节) */
	public double TransData31(byte[] buf, int pos) {
		return bcdValue(buf, pos, 3, 2, false);
	}

	/** 状态字ST(2字节):两个D0在前的位串 */
	public Object[] TransDataST(byte[] buf, int pos) {
		return new Object[] { transBS8ToStrBuffer(buf[pos]).toString(), transBS8ToStrBuffer(buf[pos + 1]).toString() };
	}

	private Date toDate(int year, int month, int day, int hour, int min, int sec) {
		try {
			// Out-of-range fields such as month 13 make LocalDateTime.of throw, which yields the
			// invalid-time sentinel.
			return DateTimeUtil.LocalDateTime2Date(LocalDateTime.of(year, month, day, hour, min, sec));
		} catch (Exception e) {
			return getInvalideTime();
		}
	}

	private int[] bcdBytes(byte[] buf, int pos, int len) {
		int[] v = new int[len];
		for (int i = 0; i < len; i++) {
			int b = buf[pos + i] & 0xFF;
			// One non-BCD byte rejects the whole field as null.
			if ((b >> 4) > 9 || (b & 0x0F) > 9) {
				return null;
			}
			v[i] = TransBcdToBinay(b);
		}
		return v;
	}

	/** A.1 秒分时日 星期-月 年 */
	public Date getDate1(byte[] buf, int pos) {
		// Byte 5 carries the week day in D7~D5, and masking with 0x1F leaves the month; years are
		// 2000 plus the two digits.
		byte[] tmp = { buf[pos], buf[pos + 1], buf[pos + 2], buf[pos + 3], (byte) (buf[pos + 4] & 0x1F), buf[pos + 5] };
		int[] v = bcdBytes(tmp, 0, 6);
		return v == null ? getInvalideTime() : toDate(2000 + v[5], v[4], v[3], v[2], v[1], v[0]);
	}

	/** A.15 分时日月年 */
	public Date getDate15(byte[] buf, int pos) {
		int[] v = bcdBytes(buf, pos, 5);
		return v == null ? getInvalideTime() : toDate(2000 + v[4], v[3], v[2], v[1], v[0], 0);
	}

	/** A.17 分时日月,年取当前年(晚于当前时刻则为上一年) */
	public Date getDate17(byte[] buf, int pos) {
		int[] v = bcdBytes(buf, pos, 4);
		if (v == null) {
			return getInvalideTime();
		}
		LocalDateTime now = LocalDateTime.now();
		Date d = toDate(now.getYear(), v[3], v[2], v[1], v[0], 0);
		// A date more than one day after now is taken as last year's, so a December record read in
		// early January keeps its year.
		if (!d.equals(getInvalideTime()) && d.after(DateTimeUtil.LocalDateTime2Date(now.plusDays(1)))) {
			d = toDate(now.getYear() - 1, v[3], v[2], v[1], v[0], 0);
		}
		return d;
	}

	/** A.18 分时日,年月取数据时标ref */
	public Date getDate18(byte[] buf, int pos, Date ref) {
		int[] v = bcdBytes(buf, pos, 3);
		if (v == null) {
			return getInvalideTime();
		}
		// Without ref, year and month come from the current time.
		LocalDateTime r = ref == null ? LocalDateTime.now() : DateTimeUtil.Date2LocalDateTime(ref);
		return toDate(r.getYear(), r.getMonthValue(), v[2], v[1], v[0], 0);
	}

	/** 扩展格式32:秒分时日月年(4位年,7字节) */
	public Date getDate32(byte[] buf, int pos) {
		int[] v = bcdBytes(buf, pos, 7);
		// The year spans two bytes, the later holding the century digits: v[6] × 100 + v[5].
		return v == null ? getInvalideTime() : toDate(v[6] * 100 + v[5], v[4], v[3], v[2], v[1], v[0]);
	}

	// ---------------- 下行数据编码 ----------------

	/** 数值型附录A格式 -> {字节数, 小数位, 是否带符号} */
	private static final Map<Integer, int[]> BCD_FORMATS = new HashMap<>();
	/** 时间型附录A格式 -> 字段(s秒 m分 h时 D日 M月 Y年 W星期-月),低字节在前 */
	private static final Map<Integer, String> DATE_FORMATS = new HashMap<>();

	static {
		// Each row is {format, bytes, decimals, signed flag}; format 9 is 3 bytes, 4 decimals,
		// signed, the same shape TransData9 decodes.
		int[][] bcd = { { 4, 1, 0, 1 }, { 5, 2, 1, 1 }, { 6, 2, 2, 1 }, { 7, 2, 1, 0 }, { 8, 2, 0, 0 }, { 9, 3, 4, 1 }, { 10, 3, 0, 0 },
				{ 11, 4, 2, 0 }, { 12, 6, 0, 0 }, { 13, 4, 4, 0 }, { 14, 5, 4, 0 }, { 22, 1, 1, 0 }, { 23, 3, 4, 0 }, { 25, 3, 3, 1 },
				{ 26, 2, 3, 0 }, { 27, 4, 0, 0 } };
		for (int[] f : bcd) {
			BCD_FORMATS.put(f[0], new int[] { f[1], f[2], f[3] });
		}
		// Each letter is one BCD byte in order from the first byte; W is the month with the week
		// day in D7~D5, as getDate1 expects.
		DATE_FORMATS.put(1, "smhDWY");
		DATE_FORMATS.put(15, "mhDMY");
		DATE_FORMATS.put(16, "smhD");
		DATE_FORMATS.put(17, "mhDM");
		DATE_FORMATS.put(18, "mhD");
		DATE_FORMATS.put(19, "mh");
		DATE_FORMATS.put(20, "DMY");
		DATE_FORMATS.put(21, "MY");
		DATE_FORMATS.put(24, "hD");
	}

	/** BCD编码(低字节在前),signed时负数置最高字节D7 */
	public byte[] TransToBcd(double value, int len, int decimals, boolean signed) {
		// Scales the magnitude to an integer and writes two digits per byte, lowest first: -23.4
		// with 2 bytes, 1 decimal, signed gives 0x34 0x82, the bcdValue example input. Digits
		// beyond len bytes are dropped.
		long digits = Math.round(Math.abs(value) * Math.pow(10, decimals));
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) TransBinayToBcd((byte) (digits % 100));
			digits /= 100;
		}
		if (signed && value < 0) {
			buf[len - 1] |= (byte) 0x80;
		}
		return buf;
	}

	/** 按附录A时间格式编码 */
	public byte[] TransDateToBuff(Date date, int format) {
		// format must be a DATE_FORMATS key, or fields is null; the default branch below covers Y,
		// the year modulo 100.
		String fields = DATE_FORMATS.get(format);
		LocalDateTime t = DateTimeUtil.Date2LocalDateTime(date);
		byte[] buf = new byte[fields.length()];
		for (int i = 0; i < buf.length; i++) {
			switch (fields.charAt(i)) {
				case 's': buf[i] = (byte) TransBinayToBcd((byte) t.getSecond()); break;
				case 'm': buf[i] = (byte) TransBinayToBcd((byte) t.getMinute()); break;
				case 'h': buf[i] = (byte) TransBinayToBcd((byte) t.getHour()); break;
				case 'D': buf[i] = (byte) TransBinayToBcd((byte) t.getDayOfMonth()); break;
				case 'M': buf[i] = (byte) TransBinayToBcd((byte) t.getMonthValue()); break;
				// The week day from java.time runs Monday 1 to Sunday 7 and fits the three bits
				// D7~D5.
				case 'W': buf[i] = (byte) (TransBinayToBcd((byte) t.getMonthValue()) | (t.getDayOfWeek().getValue() << 5)); break;
				default: buf[i] = (byte) TransBinayToBcd((byte) (t.getYear() % 100)); break;
			}
		}
		return buf;
	}

	/**
	 * 参数值编码:format为附录A格式号(数值、时间型),其余按len字节BIN(低字节在前)。
	 * A.2按量级选择G,A.3超过7位时按MWh/元(G=1)。时间值格式yyyy-MM-dd HH:mm:ss。
	 */
	public byte[] encodeData(int format, String value, int len) throws Exception {
		if (DATE_FORMATS.containsKey(format)) {
			String v = value.trim();
			// Pattern follows length: up to 10 characters date only, up to 16 with minutes, longer
			// with seconds.
			String pattern = v.length() <= 10 ? "yyyy-MM-dd" : v.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
			return TransDateToBuff(new java.text.SimpleDateFormat(pattern).parse(v), format);
		}
		if (format == 2) {
			double v = Double.parseDouble(value);
			int g = 7;
			// G starts at 7, the smallest multiplier 10^-3, and drops until the scaled value fits
			// three digits. For 12345, G = 3 gives 1234.5, still too big, and G = 2 gives 123.45,
			// so the bytes are 0x23 then 0x41 once the flags are added, which TransData2 reads
			// back as 12300.
			while (g > 0 && Math.abs(v) / Math.pow(10, 4 - g) > 999) {
				g--;
			}
			byte[] b = TransToBcd(v / Math.pow(10, 4 - g), 2, 0, false);
			b[1] = (byte) ((b[1] & 0x0F) | (g << 5) | (v < 0 ? 0x10 : 0));
			return b;
		}
		if (format == 3) {
			double v = Double.parseDouble(value);
			// Magnitudes above 9999999 need more than 7 digits, so the value is sent in thousands
			// with D6 set; the sign goes in D4 because TransToBcd encodes only the magnitude.
			boolean mwh = Math.abs(v) > 9999999;
			byte[] b = TransToBcd(mwh ? v / 1000 : v, 4, 0, false);
			b[3] = (byte) ((b[3] & 0x0F) | (mwh ? 0x40 : 0) | (v < 0 ? 0x10 : 0));
			return b;
		}
		int[] f = BCD_FORMATS.get(format);
		if (f != null) {
			return TransToBcd(Double.parseDouble(value), f[0], f[1], f[2] == 1);
		}
		// Any other format is a little-endian binary integer of len bytes; higher bytes of v are
		// cut off.
		long v = Long.parseLong(value.trim());
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	// ---------------- 冻结时标处理 ----------------

	/**
	 * 冻结方式03/04的终端以冻结时刻(次日)标记日冻结示值;电能量类(Dl698commFunction_13.ElectricityType.Energy)不调整。
	 * fn为二类数据Fn+500。
	 */
	private int freezeShiftDays(TerminalObject to, short fn) {
		if (to == null) {
			return 0;
		}
		String mode = to.getFreezeMode();
		// Only freeze modes "03" and "04" shift, and a terminal with a null mode does not.
		if (!"03".equals(mode) && !"04".equals(mode)) {
			return 0;
		}
		// Energy-type Fns keep their date; every other type moves by one day.
		return Dl698commFunction_13.getElectricityType(fn) == Dl698commFunction_13.ElectricityType.Energy ? 0 : 1;
	}

	/** 下发前:主站日期 -> 终端冻结时标 */
	public Date TimeBeforeProcess(TerminalObject to, Date start, short fn, TaskQueueObject taskObj) {
		int days = freezeShiftDays(to, fn);
		// With no shift or no date start is returned as is; otherwise the date moves forward by
		// the count TimeAfterProcess later subtracts.
		if (days == 0 || start == null) {
			return start;
		}
		log.debug("终端[{}]冻结方式[{}],fn=[{}]下发时标后移[{}]天", to.getTmnlAssetNo(), to.getFreezeMode(), fn, days);
		return DateTimeUtil.LocalDateTime2Date(DateTimeUtil.Date2LocalDateTime(start).plusDays(days));
	}

	/** 解析后:终端冻结时标 -> 主站日期 */
	public Date TimeAfterProcess(TerminalObject to, short fn, Date time, int countType) {
		int days = freezeShiftDays(to, fn);
		// Subtracts the same day count TimeBeforeProcess adds, so a round trip returns the
		// original date.
		if (days == 0 || time == null) {
			return time;
		}
		return DateTimeUtil.LocalDateTime2Date(DateTimeUtil.Date2LocalDateTime(time).minusDays(days));
	}
}
