/*
 * Builds DL/T 645 meter frames for reading, baud-rate change, identity authentication, plaintext
 * and ciphertext control, purse top-up, parameter setting and pass-through. It gets ciphertext
 * from the encryption machine held by ShareGlobalObj and hands each frame to
 * Dl698SendPacket_13.sendForwardF1, which wraps it in a 376.1 AFN=10H forward. On the receive side
 * it cuts the forwarded content out of the 376.1 frame at fixed offsets, finds the 645 frame and
 * subtracts 33H from its data. It then turns the meter answer into Response and TaskResultObject
 * values. Shared state lives in ShareGlobalObj: the terminal's meter list, whose first entry is
 * the current meter, the meter number saved after a meter-number read, and random number 2 and the
 * ESAM serial saved in TaskInfo after authentication. Several receive paths and failure results
 * are delegated to Dl698OOPTransParent.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.ami.database.map.measurepoint.EDataMp;
import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.Dl188Protocol.Dl188TransParent;
import com.evmeren.protocol.Dl645Protocol.DataForward645Report;
import com.evmeren.protocol.Dl645Protocol.Dl645AsduDataParser;
import com.evmeren.protocol.Dl698OOP.Dl698OOPTransParent;
import com.evmeren.protocolBase.AsduConverter;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 经376.1终端(AFN=10H)转发DL/T 645、CJ/T 188电表:组电表报文、解析电表应答。
 * 电表报文的组帧、加密机调用与应答解析同面向对象终端透传(Dl698OOPTransParent)共用,
 * 本类只负责376.1的AFN=10H封装(Dl698SendPacket_13.sendForwardF1)及从376.1报文中取出转发内容。
 */
public class Dl698TransParent_13 {
	private static final Logger log = LoggerFactory.getLogger(Dl698TransParent_13.class);

	/** 645电表操作者代码(同DataForward645Report) */
	private static final byte[] OPERATOR = { 0x12, 0x34, 0x56, 0x78 };

	/**
	 * Singleton giving access to terminal parameters, per-terminal task queues, front task info,
	 * measurement points and the encryptor.
	 */
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();
	/**
	 * Used for BCD conversion in bcd() and for turning the address bytes into text in
	 * retDataForwardF9.
	 */
	private Dl698Functions_13 func = new Dl698Functions_13();

	// ---------------- 645报文组帧 ----------------

	/** 645帧:68 地址(低字节在前) 68 控制码 长度 数据(+33H) CS 16 */
	public static byte[] build645(String meterAddr, int ctrl, byte[] data) {
		// A null address is treated as empty; the text is stretched with "0" to 12 characters, and
		// the next line keeps only its last 12 characters, so the address always fills exactly 6
		// bytes.
		String addr = CommMethods.StretchStringByLen(meterAddr == null ? "" : meterAddr.trim(), "0", 12);
		byte[] addrBytes = HexDump.hexStringToBByteArray(addr.substring(addr.length() - 12));
		int n = data == null ? 0 : data.length;
		// The frame length is 12 + n: 68, six address bytes, 68, control code, length, n data
		// bytes, checksum and 16; for example a 4-byte data identifier gives a 16-byte frame.
		byte[] frame = new byte[12 + n];
		frame[0] = 0x68;
		System.arraycopy(addrBytes, 0, frame, 1, 6);
		frame[7] = 0x68;
		frame[8] = (byte) ctrl;
		// Only the low 8 bits of n fit in the length byte, so data is expected to stay within 255
		// bytes.
		frame[9] = (byte) n;
		for (int i = 0; i < n; i++) {
			// Each data byte is stored plus 33H with byte wraparound; for example E0H becomes 13H.
			frame[10 + i] = (byte) (data[i] + 0x33);
		}
		// The checksum is the byte-wrapping (modulo 256) sum of every byte from the first 68
		// through the last data byte; the end byte 16 is written after it.
		byte cs = 0;
		for (int i = 0; i < 10 + n; i++) {
			cs += frame[i];
		}
		frame[10 + n] = cs;
		frame[11 + n] = 0x16;
		return frame;
	}

	/**
	 * Null parts are skipped both when summing the length and when copying, so concat(null, x)
	 * yields a copy of x; assPenetrateReport relies on this to build its data up from null.
	 */
	private static byte[] concat(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p == null ? 0 : p.length;
		}
		byte[] buf = new byte[len];
		int pos = 0;
		for (byte[] p : parts) {
			if (p != null) {
				System.arraycopy(p, 0, buf, pos, p.length);
				pos += p.length;
			}
		}
		return buf;
	}

	/**
	 * Returns a new array in reverse order and leaves the input unchanged; the argument must not
	 * be null.
	 */
	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/** 读数据:2字节数据标识为97规约(01H),4字节为07规约(11H);dataFlag按传输顺序 */
	public byte[] ass645ReadingDataReport(String meterAddr, String dataFlag) {
		// The hex text is converted in the order given; a 2-byte identifier selects control code
		// 01H, and any other length, including 4 bytes, selects 11H.
		byte[] di = HexDump.hexStringToByteArray(dataFlag);
		return build645(meterAddr, di.length == 2 ? 0x01 : 0x11, di);
	}

	/** 读表号(04000402) */
	public byte[] assAmeterNoReport(String meterAddr) {
		// The identifier 04000402 is given low byte first, which is the order it travels in on the
		// line.
		return build645(meterAddr, 0x11, new byte[] { 0x02, 0x04, 0x00, 0x04 });
	}

	/** 更改通信速率(17H),特征字 */
	public byte[] assAmeterBaudRateReport(String meterAddr, byte baudWord) {
		// The data field is the single feature-word byte produced by getBaudWord.
		return build645(meterAddr, 0x17, new byte[] { baudWord });
	}

	/**
	 * A null rate and any unlisted text, for example "2400", fall through to 08H.
	 */
	public static byte getBaudWord(String baud) {
		switch (baud == null ? "" : baud) {
			case "600": return 0x02;
			case "1200": return 0x04;
			case "4800": return 0x10;
			case "9600": return 0x20;
			case "19200": return 0x40;
			default: return 0x08;
		}
	}

	/** 身份认证(03H,070000FF):操作者代码 密文1 随机数1 分散因子,各字段低字节在前 */
	public byte[] assIdentityAuthenticationReport(String meterAddr, byte[] random1, byte[] pwdReport, byte[] fsyz) {
		// The data field is the identifier FF000007 (070000FF low byte first), four zero bytes for
		// the operator code, then ciphertext 1, random number 1 and the dispersion factor, each
		// reversed. With the 8-byte inputs from buildIdentityReport this gives 4+4+8+8+8 = 32
		// bytes.
		return build645(meterAddr, 0x03, concat(new byte[] { (byte) 0xFF, 0x00, 0x00, 0x07 }, new byte[4], reverse(pwdReport), reverse(random1), reverse(fsyz)));
	}

	/**
	 * 控制命令明文N1~N8:N1命令类型(1A跳闸 1B合闸允许 2A报警 2B报警解除 3A保电 3B保电解除 1C直接合闸 1D/1E延时合闸),
	 * N2延时(5分钟),N3~N8命令有效截止时间(当前+1小时,秒分时日月年)
	 */
	public byte[] assControlData_JmBeforeReport(boolean cf, boolean cfjc, boolean heZai, boolean fenZai, boolean bd, boolean bdjc,
			boolean hezha1, boolean hezha2, boolean hezha3, int delayMin) {
		// The first true flag wins, in the order cf, cfjc, heZai, fenZai, bd, bdjc, hezha1,
		// hezha2, hezha3; if all are false the command type is 0.
		int n1 = cf ? 0x2A : cfjc ? 0x2B : heZai ? 0x1B : fenZai ? 0x1A : bd ? 0x3A : bdjc ? 0x3B : hezha1 ? 0x1C : hezha2 ? 0x1D : hezha3 ? 0x1E : 0;
		// The clock is read once, so all six deadline fields come from the same instant, one hour
		// ahead of now.
		LocalDateTime t = LocalDateTime.now().plusHours(1);
		byte[] data = new byte[8];
		data[0] = (byte) n1;
		// The delay byte is filled only for the two delayed-closing commands; for all others it is
		// 0.
		data[1] = (byte) ((hezha2 || hezha3) ? delayMin : 0);
		// Bytes 2–7 are BCD second, minute, hour, day, month and two-digit year; for example a
		// deadline time of 14:05:09 starts the field with 09 05 14.
		System.arraycopy(bcd(t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100), 0, data, 2, 6);
		return data;
	}

	/** 明文控制(1CH,02级密码):用于不需身份认证的电表,controlType同note(01~09) */
	public byte[] assControlMeterByOpenKey(String meterAddr, String controlType, int delay) {
		// controlType "01" to "09" sets the matching flag in the order of the parameters; any
		// other string sets none, which gives command type 0.
		byte[] n = assControlData_JmBeforeReport("01".equals(controlType), "02".equals(controlType), "03".equals(controlType),
				"04".equals(controlType), "05".equals(controlType), "06".equals(controlType), "07".equals(controlType),
				"08".equals(controlType), "09".equals(controlType), delay);
		// The data field is password level 02 with three zero bytes, the operator code and the 8
		// plaintext bytes, 16 bytes in all.
		return build645(meterAddr, 0x1C, concat(new byte[] { 0x02, 0x00, 0x00, 0x00 }, OPERATOR, n));
	}

	/** 密文控制(1CH,98级)或参数设置(14H,一类99级/二类98级):数据标识 密码 操作者代码 密文 */
	public byte[] assControlReport(String meterAddr, byte[] jmAfterReport, byte[] dataFlag, int classFlag, String note, int version) {
		// classFlag 0 means a control command: control code 1CH with level 98, and dataFlag is not
		// placed in the frame.
		if (classFlag == 0) {
			return build645(meterAddr, 0x1C, concat(new byte[] { (byte) 0x98, 0x00, 0x00, 0x00 }, OPERATOR, jmAfterReport));
		}
		// classFlag 1 uses level 99; any other nonzero value uses 98. Both use control code 14H
		// with the data identifier placed first.
		byte level = (byte) (classFlag == 1 ? 0x99 : 0x98);
		return build645(meterAddr, 0x14, concat(dataFlag, new byte[] { level, 0x00, 0x00, 0x00 }, OPERATOR, jmAfterReport));
	}

	/** 远程充值(03H,070102FF):数据标识+加密机输出 */
	public byte[] buildControlBuffer(String meterAddr, byte[] jmAfterReport, int controlType) {
		// Always yields the top-up frame: purseBuffer with open set to false.
		return purseBuffer(meterAddr, jmAfterReport, false);
	}

	/** 远程开户(070101FF)/充值(070102FF) */
	private byte[] purseBuffer(String meterAddr, byte[] jmAfterReport, boolean open) {
		// The identifier bytes go low byte first: FF, 01 for account opening or 02 for top-up, 01,
		// 07.
		return build645(meterAddr, 0x03, concat(new byte[] { (byte) 0xFF, (byte) (open ? 0x01 : 0x02), 0x01, 0x07 }, jmAfterReport));
	}

	/** 费控数据(开户/充值/透支限值)明文:note中';'后的十六进制数据 */
	public byte[] buildControlData(int controlType, String val, int flag) {
		// Every ':' and ';' is removed and the rest is converted as one hex string, so any text
		// before a ';' is converted as well.
		return HexDump.hexStringToByteArray(val.replace(":", "").replace(";", ""));
	}

	/** 参数设置明文(高字节在前):04000101/04000102取当前日期时间,其余为note中';'后的十六进制数据 */
	public byte[] assSetParamData_JmBeforeReport(String note) {
		// The first part of note is the data identifier written low byte first; for example
		// "01010004" stands for 04000101, date and week.
		String[] parts = note.split(";");
		LocalDateTime now = LocalDateTime.now();
		if (parts[0].equals("01010004")) {
			// Date as BCD year, month, day, week; % 7 turns Sunday (DayOfWeek 7) into 0 and keeps
			// Monday as 1.
			return bcd(now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(), now.getDayOfWeek().getValue() % 7);
		}
		if (parts[0].equals("02010004")) {
			// Time as BCD hour, minute, second from the same clock reading.
			return bcd(now.getHour(), now.getMinute(), now.getSecond());
		}
		// For other identifiers the text after the first ';' is converted with its ':' removed;
		// without a ';' an empty string is converted instead.
		return HexDump.hexStringToByteArray(parts.length > 1 ? parts[1].replace(":", "") : "");
	}

	/**
	 * Each value is narrowed to a byte before func.TransBinayToBcd, which is why callers pass year
	 * % 100 rather than the full year.
	 */
	private byte[] bcd(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) func.TransBinayToBcd((byte) values[i]);
		}
		return b;
	}

	/** 个性化变更:各子数据标识的值按数据标识顺序拼接 */
	public byte[] assSetParamData_JmBeforeReport(String note, Map<String, String> dataFlagSummary) {
		// Copying into a TreeMap sorts the keys in natural string order, so the values are joined
		// in ascending data-identifier order whatever the input map's order; a null map gives an
		// empty string to convert.
		StringBuilder sb = new StringBuilder();
		if (dataFlagSummary != null) {
			for (String v : new TreeMap<>(dataFlagSummary).values()) {
				sb.append(v.replace(":", ""));
			}
		}
		return HexDump.hexStringToByteArray(sb.toString());
	}

	/** 一类参数(ESAM参数文件,ParameterUpdate)判断,同Dl698ReceivePacket_13.buildControlOrSetReport的CLASS_FLAG规则 */
	private boolean isClass1(String note, int version) {
		// name is the text before the first ';', or the whole note when it has no ';'.
		String name = note.split(";")[0];
		// A bare identifier with no ';' counts as class 1 only under version 13 and only for these
		// four identifiers.
		if (note.indexOf(';') < 0) {
			return version == 13 && (name.equals("FF010504") || name.equals("FF020504") || name.equals("FF040604") || name.equals("FF050604"));
		}
		// With a ';', class 1 means the name contains CLASS1, is one of the codes 07 to 12 or
		// FF010007, or is 203 under version 13.
		return name.contains("CLASS1") || name.equals("07") || name.equals("08") || name.equals("09") || name.equals("10")
				|| name.equals("11") || name.equals("12") || name.equals("FF010007") || (version == 13 && name.equals("203"));
	}

	private byte[] dataFlagOf(String note) {
		// Dl698ReceivePacket_13.Init_DataFlag is tried first; when it returns null, the hex text
		// before ';' is used as given.
		byte[] df = new Dl698ReceivePacket_13().Init_DataFlag(note);
		return df != null ? df : HexDump.hexStringToByteArray(note.split(";")[0]);
	}

	/** ESAM更新命令 04 D6 8x:费率电价(0405xxxx)为当前套83/备用套84,其余参数信息文件82 */
	public byte[] assUpdateCommand(String note, byte di2, int controlType, int version) {
		// File 82H is the default, used for every case except tariff prices under a control type
		// of 0.
		int file = 0x82;
		if (di2 == 0x05 && controlType == 0) {
			// For tariff prices, when byte index 1 of the identifier is 02 the backup set 84H is
			// chosen, otherwise the current set 83H.
			file = dataFlagOf(note)[1] == 0x02 ? 0x84 : 0x83;
		}
		return new byte[] { 0x04, (byte) 0xD6, (byte) file };
	}

	/** ESAM文件内起始位置,二类参数为0 */
	public int assStartPos(String note, int controlType, int version) {
		// Class-2 parameters and any nonzero controlType always start at position 0.
		if (controlType != 0 || !isClass1(note, version)) {
			return 0;
		}
		byte[] df = dataFlagOf(note);
		// Third identifier byte 05 means a tariff price; for example a first byte of 03 gives 4 ×
		// (3 − 1) = 8.
		if (df[2] == 0x05) {
			// 费率电价n在电价文件中偏移4(n-1),FF为整套
			return (df[0] & 0xFF) == 0xFF ? 0 : 4 * ((df[0] & 0xFF) - 1);
		}
		// Other class-1 identifiers are matched by their hex text from toHexRString against fixed
		// offsets, for example 04001001 gives 16; unlisted identifiers give 0.
		switch (HexDump.toHexRString(df)) {
			case "04000108": return 10;
			case "04001001": return 16;
			case "04001002": return 20;
			case "04000306": return 24;
			case "04000307": return 27;
			case "0400040E": return 36;
			case "04000109": return 42;
			default: return 0;
		}
	}

	/**
	 * The returned name is a funcName case in getPwdFromPwdComputer: ParameterUpdate for class 1,
	 * ParameterElseUpdate otherwise.
	 */
	public String assSoLibName(String note, int controlType, int version) {
		return controlType == 0 && isClass1(note, version) ? "ParameterUpdate" : "ParameterElseUpdate";
	}

	/** Lc:一类为数据+MAC,二类另加数据标识 */
	public int assLC(int len, int classFlag) {
		// Class 1 adds 4 bytes to len; other classes add 8, the extra 4 bytes holding the data
		// identifier. For example 6 data bytes under class 2 give Lc 14.
		return classFlag == 1 ? len + 4 : len + 8;
	}

	/** 分散因子:表号/地址右对齐为8字节 */
	public byte[] getfsyz(String meterNo) {
		// A null number is treated as empty; an odd-length string gets a leading '0', for example
		// "123" becomes "0123", so the hex conversion has whole bytes.
		String no = meterNo == null ? "" : meterNo.trim();
		if (no.length() % 2 != 0) {
			no = "0" + no;
		}
		byte[] b = HexDump.hexStringToByteArray(no);
		byte[] fsyz = new byte[8];
		// Keeps the last 8 bytes, right-aligned, with zero fill on the left; a 6-byte address
		// lands in bytes 2–7, and a 10-byte input drops its first 2 bytes.
		System.arraycopy(b, Math.max(0, b.length - 8), fsyz, Math.max(0, 8 - b.length), Math.min(8, b.length));
		return fsyz;
	}

	/** 身份认证类型1用表号(bakString),否则用读到的表号或表地址 */
	private byte[] fsyzOf(TerminalObject to, MeterInfo mi, String meterAddr) {
		// Identity type 1 uses bakString; otherwise the meter number saved by recMeterNoReport is
		// used, and the meter address only when none is saved. `to` must be non-null here.
		if (mi.getIdentityType() == 1) {
			return getfsyz(mi.getBakString());
		}
		if (to.getMeterNo() != null) {
			return getfsyz(HexDump.toHexString(to.getMeterNo()).toString());
		}
		return getfsyz(meterAddr);
	}

	/** 测量点密钥标志为1时使用第二套(联永信)密钥 */
	private String encryptVersion(String terminalAddr, String meterAddr) {
		try {
			// Looks up the measurement point by terminal and meter address; only a metPwd of "1"
			// selects the second key set "1".
			EDataMp mp = shareGlobalObjVar.getMpByCommAddr(terminalAddr, meterAddr);
			if (mp != null && "1".equals(mp.getMetPwd())) {
				log.info("终端地址为[{}]下挂电表地址为[{}]的密钥是联永信密钥", terminalAddr, meterAddr);
				return "1";
			}
		} catch (Exception e) {
			// A lookup failure is logged and falls through to "0", the default key set, so
			// encryption still goes ahead.
			log.error("", e);
		}
		return "0";
	}

	/** 调用加密机,输出写入out */
	public int getPwdFromPwdComputer(String funcName, int flag, byte[] in, byte[] out, String encryptVersion) {
		// Short form with no ESAM data and a discarded length list; out receives at most
		// out.length bytes.
		return getPwdFromPwdComputer(funcName, flag, in, null, out, new ArrayList<>(), encryptVersion);
	}

	/** 调用加密机,输出写入out,输出长度加入outLen */
	public int getPwdFromPwdComputer(String funcName, int flag, byte[] div, byte[] esam, byte[] out, ArrayList<Integer> outLen, String encryptVersion) {
		Encryptor encryptor = shareGlobalObjVar.getEncryptor();
		StringBuffer sb = new StringBuffer();
		// The encryptor takes the input as hex text and appends its hex result to sb.
		String in = HexDump.toHexString(div).toString();
		int ret;
		try {
			// flag is passed only to the functions whose signatures take it; an unknown funcName
			// is logged and yields -1.
			switch (funcName) {
				case "IdentityAuthentication": ret = encryptor.IdentityAuthentication(flag, in, sb, encryptVersion); break;
				case "UserControl": ret = encryptor.UserControl(flag, in, sb, encryptVersion); break;
				case "InCreasePurse": ret = encryptor.InCreasePurse(in, sb, encryptVersion); break;
				case "ParameterUpdate": ret = encryptor.ParameterUpdate(in, sb, encryptVersion); break;
				case "ParameterElseUpdate": ret = encryptor.ParameterElseUpdate(flag, in, esam == null ? "" : HexDump.toHexString(esam).toString(), sb, encryptVersion); break;
				case "Parameter1": ret = encryptor.Parameter1(in, sb, encryptVersion); break;
				case "Parameter2": ret = encryptor.Parameter2(in, sb, encryptVersion); break;
				default:
					log.error("不支持的加密机函数[{}]", funcName);
					ret = -1;
			}
		} catch (RuntimeException e) {
			log.error("加密机调用异常[{}]", funcName, e);
			ret = -1;
		}
		// On failure exactly one 0 is added, so callers that read outLen.get(0) after a call
		// always find an element.
		if (ret != 0) {
			outLen.add(0);
			return ret;
		}
		byte[] res = HexDump.hexStringToByteArray(sb.toString());
		// The copy is cut to out's size, but outLen records the full result length; for example a
		// 24-byte result in a 20-byte buffer copies 20 bytes and records 24.
		System.arraycopy(res, 0, out, 0, Math.min(res.length, out.length));
		outLen.add(res.length);
		return 0;
	}

	// ---------------- 加密645报文 ----------------

	private TaskInfo taskInfoOf(TaskQueueObject taskObj) {
		// Task info is looked up by this task's id; if none is found, the id of the task at the
		// head of the terminal's queue is tried.
		TaskInfo taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(taskObj.getTermTask().getTaskId());
		if (taskInfo == null) {
			ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
			TaskQueueObject o = queue == null ? null : queue.peek();
			if (o != null) {
				taskInfo = shareGlobalObjVar.getFrontTaskInfoByTaskId(o.getTermTask().getTaskId());
			}
		}
		return taskInfo;
	}

	/**
	 * The current meter is the first entry of the terminal's meter list; the result is null when
	 * the terminal is unknown or the list is null or empty.
	 */
	private MeterInfo currentMeter(TaskQueueObject taskObj) {
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (to == null || to.getMeterInfos() == null || to.getMeterInfos().isEmpty()) {
			return null;
		}
		return to.getMeterInfos().get(0);
	}

	/** 身份认证帧:分散因子 -> 加密机(随机数1+密文1) -> 645 */
	public byte[] buildIdentityReport(TaskQueueObject taskObj, TerminalObject to, MeterInfo mi) {
		byte[] fsyz = fsyzOf(to, mi, mi.getMeterAddr());
		log.debug("身份认证类型:[{}] 分散因子:[{}]", mi.getIdentityType(), HexDump.toHexString(fsyz));
		// The encryptor returns 16 bytes: the first 8 are random number 1 and the next 8 are
		// ciphertext 1.
		byte[] randomAndPwd = new byte[16];
		if (getPwdFromPwdComputer("IdentityAuthentication", 1, fsyz, randomAndPwd, encryptVersion(taskObj.getTermTask().getTerminalAddr(), mi.getMeterAddr())) != 0) {
			// null tells the caller that the encryptor failed; no frame is built.
			return null;
		}
		byte[] random1 = new byte[8];
		byte[] pwd = new byte[8];
		System.arraycopy(randomAndPwd, 0, random1, 0, 8);
		System.arraycopy(randomAndPwd, 8, pwd, 0, 8);
		// The halves and the dispersion factor are reversed inside assIdentityAuthenticationReport
		// before framing.
		return assIdentityAuthenticationReport(mi.getMeterAddr(), random1, pwd, fsyz);
	}

	/** 远程控制:随机数2+分散因子+ESAM序列号+控制明文 -> UserControl -> 645 */
	private byte[] meterControl645(TaskQueueObject taskObj, String meterAddr, byte[] esamSequence, byte[] random2, byte[] jmBeforeReport,
			byte[] dataFlag, String note, int version, StringBuilder err) {
		MeterInfo mi = currentMeter(taskObj);
		if (mi == null) {
			err.append("MeterInfos列表为空");
			return null;
		}
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		// The encryptor input is random number 2, the dispersion factor, the ESAM serial and the
		// 8-byte control plaintext, in that order.
		byte[] div = concat(random2, fsyzOf(to, mi, meterAddr), esamSequence, jmBeforeReport);
		// Room for 20 bytes of ciphertext; any longer output is cut to 20 bytes.
		byte[] jmAfterReport = new byte[20];
		if (getPwdFromPwdComputer("UserControl", 1, div, jmAfterReport, encryptVersion(taskObj.getTermTask().getTerminalAddr(), meterAddr)) != 0) {
			err.append("调用加密机接口失败");
			return null;
		}
		// classFlag 0 makes this a 1CH level-98 control frame; dataFlag is not placed in it.
		return assControlReport(meterAddr, jmAfterReport, dataFlag, 0, note, version);
	}

	/** 开户/充值:随机数2+分散因子+明文 -> InCreasePurse -> 645 */
	private byte[] purse645(TaskQueueObject taskObj, String meterAddr, byte[] random2, byte[] jmBeforeReport, int controlType, StringBuilder err) {
		MeterInfo mi = currentMeter(taskObj);
		if (mi == null) {
			err.append("MeterInfos列表为空");
			return null;
		}
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		// Scratch buffer for the output; the real ciphertext length comes from outLen.
		byte[] out = new byte[2048];
		ArrayList<Integer> outLen = new ArrayList<>();
		int ret = getPwdFromPwdComputer("InCreasePurse", 1, concat(random2, fsyzOf(to, mi, meterAddr), jmBeforeReport), null, out,
				outLen, encryptVersion(taskObj.getTermTask().getTerminalAddr(), meterAddr));
		// outLen always holds one entry after the call, so get(0) is safe; a zero length is
		// treated as a failure.
		if (ret != 0 || outLen.get(0) <= 0) {
			err.append("调用加密机参数更新接口失败");
			return null;
		}
		byte[] jmAfterReport = new byte[outLen.get(0)];
		System.arraycopy(out, 0, jmAfterReport, 0, jmAfterReport.length);
		// The frame opens an account when the current meter's note starts with FF010107 in any
		// letter case; otherwise it is a top-up.
		return purseBuffer(meterAddr, jmAfterReport, mi.getNote() != null && mi.getNote().toUpperCase().startsWith("FF010107"));
	}

	/** 参数设置:随机数2+分散因子+更新命令+起始位置+Lc+[数据标识]+明文 -> 一类/二类参数更新 -> 645 */
	private byte[] paramSet645(TaskQueueObject taskObj, String meterAddr, byte[] esam, byte[] random2, byte[] jmBeforeReport, byte[] updateCommand,
			int startPos, int lc, String soLibName, byte[] dataFlag, int classFlag, boolean isSpec, String note, int version, StringBuilder err) {
		MeterInfo mi = currentMeter(taskObj);
		if (mi == null) {
			err.append("MeterInfos列表为空");
			return null;
		}
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		// The input is random number 2, the dispersion factor, the 3-byte update command, the
		// start position and Lc bytes, the reversed data identifier (class 2 only) and the
		// plaintext. For class 1 the identifier is passed as null, which concat skips.
		byte[] div = concat(random2, fsyzOf(to, mi, meterAddr), updateCommand, new byte[] { (byte) startPos, (byte) lc },
				classFlag == 1 ? null : reverse(dataFlag), jmBeforeReport);
		// The output buffer is the input size plus 1024 bytes.
		byte[] out = new byte[div.length + 1024];
		ArrayList<Integer> outLen = new ArrayList<>();
		int ret = getPwdFromPwdComputer(soLibName, 1, div, esam, out, outLen, encryptVersion(taskObj.getTermTask().getTerminalAddr(), meterAddr));
		if (ret != 0 || outLen.get(0) <= 0) {
			err.append("调用加密机参数更新接口失败");
			return null;
		}
		byte[] jmAfterReport = new byte[outLen.get(0)];
		System.arraycopy(out, 0, jmAfterReport, 0, jmAfterReport.length);
		// With isSpec the plaintext goes into the frame instead of the ciphertext, although the
		// encryptor has still been called.
		return assControlReport(meterAddr, isSpec ? jmBeforeReport : jmAfterReport, dataFlag, classFlag, note, version);
	}

	/**
	 * A null frame means an earlier step failed: a failure result is built with meter removal and
	 * step change both set. Otherwise the frame goes out as AFN=10H F1.
	 */
	private ArrayList<TaskResultObject> forward(TaskQueueObject taskObj, byte[] frame, String err, int step) {
		if (frame == null) {
			return assFailTaskResultObject(taskObj, null, null, err, true, true);
		}
		ArrayList<TaskResultObject> retObjList = new Dl698SendPacket_13().sendForwardF1(taskObj, frame);
		ConcurrentLinkedQueue<TaskQueueObject> queue = shareGlobalObjVar.getTmnlTaskQueue(taskObj.getTermTask().getTerminalAddr());
		TaskQueueObject o = queue == null ? null : queue.peek();
		// The queue head may be a different object from taskObj, so both get the new step; the
		// head is skipped when its task id is not positive.
		if (o != null && o.getTermTask().getTaskId() > 0) {
			o.setStep(step);
		}
		taskObj.setStep(step);
		return retObjList;
	}

	/**
	 * Sends a ciphertext control frame and moves the task to step 2; err carries the reason when
	 * no frame could be built.
	 */
	public ArrayList<TaskResultObject> receiveMeterControl(AsduConverter asduConver, TaskQueueObject taskObj, String meterAddr, byte[] esamSequence,
			byte[] random2, byte[] jmBeforeReport, byte[] dataFlag, String note, int version) {
		StringBuilder err = new StringBuilder();
		byte[] frame = meterControl645(taskObj, meterAddr, esamSequence, random2, jmBeforeReport, dataFlag, note, version, err);
		return forward(taskObj, frame, err.toString(), 2);
	}

	/**
	 * Sends an account-opening or top-up frame and moves the task to step 2.
	 */
	public ArrayList<TaskResultObject> buildControlReport(AsduConverter asduConver, TaskQueueObject taskObj, String meterAddr, byte[] esamSequence,
			byte[] random2, byte[] jmBeforeReport, int controlType) {
		StringBuilder err = new StringBuilder();
		byte[] frame = purse645(taskObj, meterAddr, random2, jmBeforeReport, controlType, err);
		return forward(taskObj, frame, err.toString(), 2);
	}

	/**
	 * Sends a parameter-setting frame and moves the task to step 3.
	 */
	public ArrayList<TaskResultObject> receiveMeterParamSetData(AsduConverter asduConver, TaskQueueObject taskObj, String meterAddr, byte[] esam,
			byte[] random2, byte[] jmBeforeReport, byte[] updateCommand, int startPos, int lc, String soLibName, byte[] dataFlag,
			int classFlag, boolean isSpec, String note, int version) {
		StringBuilder err = new StringBuilder();
		byte[] frame = paramSet645(taskObj, meterAddr, esam, random2, jmBeforeReport, updateCommand, startPos, lc, soLibName, dataFlag,
				classFlag, isSpec, note, version, err);
		return forward(taskObj, frame, err.toString(), 3);
	}

	/** 抄读/校时帧(DataForward645Report) */
	public byte[] build645Report(MeterInfo meterInfo) {
		// bakString fills both the meter number and the password of the report.
		DataForward645Report report = new DataForward645Report();
		report.setCmdType(meterInfo.getCmdType());
		report.setDataMark(meterInfo.getNote());
		report.setMeterAddr(meterInfo.getMeterAddr());
		report.setMeterNo(meterInfo.getBakString());
		report.setCollector(meterInfo.getBelongCollector());
		report.setPassword(meterInfo.getBakString());
		report.setSeq(meterInfo.getSeq());
		report.setPointNum(meterInfo.getPointNum());
		report.setDataTime(meterInfo.getDataTime());
		report.setTimeDelay(meterInfo.getTimeDelay());
		log.debug(report.toString());
		// Without a collector the plain report is built; with one, the collector form is built.
		return report.getCollector() == null ? report.buildReport(null) : report.buildCollectorReport(null);
	}

	/** 广播校时(05H无数据标识)无应答,直接返回校时成功 */
	public TaskResultObject timeSyncResult(TaskQueueObject taskObj, TerminalObject to) {
		// Broadcast time sync gets no answer, so the meter list is cleared and a success result is
		// made up at once.
		to.setMeterInfos(null);
		Response res = newResponse(taskObj, ErrorCode.OK, "校时成功");
		res.setResponseItems(itemList(null, "校时成功", ErrorCode.OK));
		TaskResultObject resultObj = resultOf(taskObj, res);
		resultObj.setCall(true);
		resultObj.setFirfin((byte) 0xBB);
		return resultObj;
	}

	/** 透传:note为"数据标识;数据1:数据2:...",各数据按高字节在前给出 */
	public byte[] assPenetrateReport(MeterInfo meterInfo) {
		// Splitting with -1 keeps trailing empty parts, so "X;" yields an empty second part rather
		// than one part; a note with no ';' gives null.
		String[] notes = meterInfo.getNote().split(";", -1);
		if (notes.length <= 1) {
			return null;
		}
		byte[] datas = null;
		// Each ':'-separated piece is converted on its own and appended; empty pieces are skipped,
		// and if all are empty datas stays null.
		for (String d : notes[1].split(":")) {
			if (!d.isEmpty()) {
				datas = concat(datas, HexDump.hexStringToBByteArray(d));
			}
		}
		// The identifier is converted as written and placed before the data; an empty identifier
		// is skipped; cmdType becomes the control code.
		return build645(meterInfo.getMeterAddr(), meterInfo.getCmdType(), concat(notes[0].isEmpty() ? null : HexDump.hexStringToByteArray(notes[0]), datas));
	}

	// ---------------- 电表应答解析 ----------------

	/** 转发内容:376.1 AFN=10H报文取数据区,去前导FE */
	private byte[] forwardContent(byte[] buf, int len) {
		// A 376.1 frame is recognised by 68H at bytes 0 and 5 and 10H at byte 12, and its
		// forwarded content starts at byte 21. Any other buffer is passed on unchanged before the
		// leading FE bytes are stripped.
		if (buf.length > 21 && buf[0] == 0x68 && buf[5] == 0x68 && buf[12] == 0x10) {
			// At most len bytes are copied, and never past the buffer end; for example a 40-byte
			// buffer with len 30 copies min(30, 19) = 19 bytes.
			int n = Math.min(len, buf.length - 21);
			byte[] tmp = new byte[Math.max(n, 0)];
			System.arraycopy(buf, 21, tmp, 0, tmp.length);
			buf = tmp;
		}
		return DataForward645Report.removeReportFE(buf);
	}

	/** 645帧(自68H起),找不到返回null */
	private byte[] find645(byte[] buf, int len) {
		return DataForward645Report.checkReport(forwardContent(buf, len));
	}

	/** 645数据域(减33H) */
	private byte[] data645(byte[] f) {
		// The length comes from byte 9 but is clipped to the bytes that follow offset 10; each
		// byte is reduced by 33H with byte wraparound.
		int n = Math.min(f[9] & 0xFF, f.length - 10);
		byte[] d = new byte[Math.max(n, 0)];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) (f[10 + i] - 0x33);
		}
		return d;
	}

	private Response newResponse(TaskQueueObject taskObj, ErrorCode ec, String note) {
		Response res = new Response();
		res.setTaskId(taskObj.getTermTask().getTaskId());
		res.setTerminalAddr(taskObj.getTermTask().getTerminalAddr());
		res.setTmnlAssetNo(taskObj.getTermTask().getTmnlAssetNo());
		res.setFuncCode((short) taskObj.getTermTask().getFuncCode());
		res.setErrorCode(ec);
		res.setNote(note);
		res.setTaskStatus((short) 3);
		return res;
	}

	/**
	 * Builds a single-item list; the item's value is the meter id as text, or null when no meter
	 * is given.
	 */
	private List<ResponseItem> itemList(MeterInfo mi, String code, ErrorCode ec) {
		ResponseItem item = new ResponseItem();
		item.setValue(mi == null ? null : String.valueOf(mi.getMeterID()));
		item.setCode(code);
		item.setErrorCode((short) ec.getId());
		item.setStatus((short) 1);
		item.setPn((short) 0);
		item.setFn((short) 1);
		List<ResponseItem> items = new ArrayList<>();
		items.add(item);
		return items;
	}

	/**
	 * Wraps the response with no raw message bytes and the task id of taskObj.
	 */
	private TaskResultObject resultOf(TaskQueueObject taskObj, Response res) {
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(res);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskObj.getTermTask().getTaskId());
		return resultObj;
	}

	/** 异常应答错误信息字 -> 错误码 */
	private ErrorCode errOf(byte[] f) {
		byte[] d = data645(f);
		// The first data byte is the error word; empty data counts as 0 and gives NakAnswer. The
		// password bit 04H is checked before the no-data bit 02H, so 06H gives Password_Err.
		int err = d.length > 0 ? d[0] & 0xFF : 0;
		if ((err & 0x04) != 0) {
			return ErrorCode.Password_Err;
		}
		if ((err & 0x02) != 0) {
			return ErrorCode.NoData_Err;
		}
		return ErrorCode.NakAnswer;
	}

	private Response failResponse(TaskQueueObject taskObj, ErrorCode ec, String note) {
		Response res = newResponse(taskObj, ec, note);
		// The item value comes from the current meter, or is null when the meter list is empty.
		res.setResponseItems(itemList(currentMeter(taskObj), note, ec));
		return res;
	}

	/** 读表号应答(91H,04000402):成功时表号存入终端并返回null,失败返回说明 */
	public Response recMeterNoReport(TaskQueueObject taskObj, byte[] buf, int len) {
		byte[] f = find645(buf, len);
		// 12 bytes is the shortest 645 frame, one with no data.
		if (f == null || f.length < 12) {
			return failResponse(taskObj, ErrorCode.B_UP_REPORT_ERROR, "读取电表表号应答报文错误");
		}
		byte[] d = data645(f);
		// Bit 40H of the control code marks an abnormal answer. A normal answer must carry 4
		// identifier bytes plus 6 meter-number bytes.
		if ((f[8] & 0x40) != 0 || d.length < 10) {
			return failResponse(taskObj, errOf(f), "读取电表表号失败");
		}
		byte[] meterNo = new byte[6];
		// The meter number is taken from data bytes 4–9 and stored reversed on the terminal, where
		// fsyzOf picks it up for later encryptor calls.
		System.arraycopy(d, 4, meterNo, 0, 6);
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (to != null) {
			to.setMeterNo(reverse(meterNo));
			log.debug("读到电表表号:[{}]", HexDump.toHexRString(meterNo));
		}
		// null means success; any non-null Response is a failure that the caller reports.
		return null;
	}

	/** 身份认证应答(83H):随机数2、ESAM序列号(高字节在前)存入任务信息并返回null;否认(C3H)或错误返回说明 */
	public Response recIdentityAuthenticationReport(String terminalAddr, byte[] buf, int len, TaskQueueObject taskObj) {
		byte[] f = find645(buf, len);
		if (f == null || f.length < 12) {
			return failResponse(taskObj, ErrorCode.B_UP_REPORT_ERROR, "身份认证应答报文错误");
		}
		byte[] d = data645(f);
		if ((f[8] & 0x40) != 0) {
			// The error word is shown high byte first; for example data 04 00 gives "0004".
			String serr = d.length >= 2 ? String.format("%02X%02X", d[1], d[0]) : "";
			return failResponse(taskObj, ErrorCode.Authentication_Err, "身份认证失败,错误信息字:" + serr);
		}
		// 4 identifier bytes, 4 bytes of random number 2 and 8 bytes of ESAM serial are needed.
		if (d.length < 16) {
			return failResponse(taskObj, ErrorCode.B_UP_REPORT_ERROR, "身份认证应答数据长度错误");
		}
		byte[] random2 = new byte[4];
		byte[] esam = new byte[8];
		System.arraycopy(d, 4, random2, 0, 4);
		System.arraycopy(d, 8, esam, 0, 8);
		TaskInfo taskInfo = taskInfoOf(taskObj);
		if (taskInfo != null) {
			// Both values are stored reversed; with no task info they are not saved, but null
			// (success) is still returned.
			taskInfo.setRandom2(reverse(random2));
			taskInfo.setEsamSequence(reverse(esam));
		}
		log.debug("电表身份认证成功,终端:[{}] 随机数2:[{}] ESAM序列号:[{}]", terminalAddr, HexDump.toHexRString(random2), HexDump.toHexRString(esam));
		return null;
	}

	/** 376.1转发应答:step 0读表号,其余为身份认证 */
	public Response recIdentityAuthentication698Report(TaskQueueObject taskObj, byte[] packetBuff, int step) {
		// Bytes 19–20 hold the 376.1 data length low byte first; for example 12H 00H gives 18. It
		// limits how much forwardContent copies from byte 21.
		int len = (packetBuff[19] & 0xFF) | ((packetBuff[20] & 0xFF) << 8);
		if (step == 0) {
			return recMeterNoReport(taskObj, packetBuff, len);
		}
		return recIdentityAuthenticationReport(taskObj.getTermTask().getTerminalAddr(), packetBuff, len, taskObj);
	}

	/** 控制命令应答:9CH成功返回1,DCH否认返回0 */
	public int recControlReport(MeterInfo meterInfo, String terminalAddr, byte[] buf, int len, Response resPara) throws Exception {
		byte[] f = find645(buf, len);
		// Having no 645 frame is reported by throwing, not through resPara.
		if (f == null) {
			throw new Exception("控制应答中无645报文");
		}
		if ((f[8] & 0x40) != 0) {
			ErrorCode ec = errOf(f);
			resPara.setErrorCode(ec);
			resPara.setResponseItems(itemList(meterInfo, meterInfo.getNote(), ec));
			return 0;
		}
		// Any normal answer is a success, whatever its control code.
		resPara.setErrorCode(ErrorCode.OK);
		resPara.setResponseItems(itemList(meterInfo, meterInfo.getNote(), ErrorCode.OK));
		return 1;
	}

	/**
	 * 电表读/写应答:读数据(C=91H/92H/B1H/B2H/81H)按Dl645AsduDataParser解析为入库数据,
	 * 写数据等正常应答返回1,异常应答(D6=1)返回0
	 */
	public int recSetOneTypeReport(MeterInfo meterInfo, String terminalAddr, byte[] buf, int len, Response resPara) throws Exception {
		byte[] f = find645(buf, len);
		if (f == null || f.length < 12) {
			throw new Exception("应答中无645报文");
		}
		// The low 5 bits keep the function code, so 91H and B1H both map to 11H and answers with
		// follow-up frames are parsed too.
		int ctrl = f[8] & 0xFF;
		if ((ctrl & 0x40) != 0) {
			ErrorCode ec = errOf(f);
			resPara.setErrorCode(ec);
			resPara.setResponseItems(itemList(meterInfo, meterInfo.getNote(), ec));
			return 0;
		}
		int fc = ctrl & 0x1F;
		if (fc == 0x11 || fc == 0x12 || fc == 0x01 || fc == 0x02) {
			List<DbData> dbDatas = new Dl645AsduDataParser().parser(f, terminalAddr, meterInfo);
			// When both lists exist, the new records are appended after those already on resPara.
			if (resPara.getDbDatas() != null && dbDatas != null) {
				List<DbData> all = new ArrayList<>(resPara.getDbDatas());
				all.addAll(dbDatas);
				dbDatas = all;
			}
			resPara.setDbDatas(dbDatas);
		}
		resPara.setErrorCode(ErrorCode.OK);
		resPara.setResponseItems(itemList(meterInfo, meterInfo.getNote(), ErrorCode.OK));
		byte[] d = data645(f);
		// Data bytes 0–3 echo the identifier, and bytes 4–5 hold status word 3 low byte first; for
		// example 90H 00H gives alarm raised, open, connected, not protected.
		if ("03050004".equals(meterInfo.getNote()) && d.length >= 6) {// 状态字3(费控召测):预跳闸报警bit7;继电器状态bit4;继电器命令状态bit6;保电bit12
			int w = (d[4] & 0xFF) | (d[5] & 0xFF) << 8;
			resPara.getResponseItems().get(0).setCode(meterInfo.getNote() + ":" + ((w & 0x80) != 0 ? "已告警" : "未告警") + ";" + ((w & 0x10) != 0 ? "断闸" : "合闸")
					+ ";" + ((w & 0x40) != 0 ? "断" : "通") + ";" + ((w & 0x1000) != 0 ? "保电" : "非保电"));
		}
		return 1;
	}

	/** 有后续帧(B1H/B2H):在当前表后插入序号加1的同一读命令,移除当前表后即读后续帧 */
	public void read_next645(TaskQueueObject taskObj, String terminalAddr, MeterInfo meterInfo, byte[] buff645, Response resPara) {
		// Does nothing when the terminal or its meter list is missing.
		TerminalObject to = shareGlobalObjVar.getTerminalPara(terminalAddr);
		if (to == null || to.getMeterInfos() == null || to.getMeterInfos().isEmpty()) {
			return;
		}
		MeterInfo cur = meterInfo != null ? meterInfo : to.getMeterInfos().get(0);
		// The copy keeps every reading parameter and raises the sequence by 1; the byte cast wraps
		// 255 to 0.
		MeterInfo next = new MeterInfo();
		next.setMeterAddr(cur.getMeterAddr());
		next.setMeterID(cur.getMeterID());
		next.setCmdType(cur.getCmdType());
		next.setVersion(cur.getVersion());
		next.setIdentityType(cur.getIdentityType());
		next.setBakString(cur.getBakString());
		next.setNote(cur.getNote());
		next.setPointNum(cur.getPointNum());
		next.setDataTime(cur.getDataTime());
		next.setCollSource(cur.getCollSource());
		next.setBelongCollector(cur.getBelongCollector());
		next.setSeq((byte) (cur.getSeq() + 1));
		// Earlier records plus this answer's records travel with the follow-up entry, so data is
		// gathered across frames.
		List<DbData> previous = new ArrayList<>();
		if (cur.getPreviousDatas() != null) {
			previous.addAll(cur.getPreviousDatas());
		}
		if (resPara.getDbDatas() != null) {
			previous.addAll(resPara.getDbDatas());
		}
		next.setPreviousDatas(previous);
		// Inserted at index 1 so that, once the caller removes the current meter at index 0, the
		// follow-up read becomes current.
		to.getMeterInfos().add(1, next);
		// The response is flagged to continue rather than finish.
		resPara.setTaskStatus((short) 4);
		resPara.setContinue(true);
		log.debug("电表[{}]有后续帧,序号[{}]", cur.getMeterAddr(), next.getSeq());
	}

	/** 透传应答:数据项代码为note中的数据标识,值为数据域(去掉相同数据标识)的十六进制 */
	public ArrayList<TaskResultObject> receivePenetrateData(TaskQueueObject taskObj, byte[] buf, int len) {
		MeterInfo mi = currentMeter(taskObj);
		byte[] f = find645(buf, len);
		if (mi == null || f == null || f.length < 12) {
			return assFailTaskResultObject(taskObj, null, null, "透传应答报文错误", true, false);
		}
		// The data mark is the text before ';', or empty when the meter has no note.
		String dataMark = mi.getNote() == null ? "" : mi.getNote().split(";")[0];
		if ((f[8] & 0x40) != 0) {
			ResponseItem item = new ResponseItem();
			item.setErrorCode((short) errOf(f).getId());
			return assFailTaskResultObject(taskObj, null, item, "透传否认应答", true, false);
		}
		byte[] d = data645(f);
		String value = HexDump.toHexString(d).toString();
		// The echoed identifier is cut off only when the mark is 8 characters and the hex value
		// starts with it in upper case.
		if (dataMark.length() == 8 && value.startsWith(dataMark.toUpperCase())) {
			value = value.substring(8);
		}
		Response res = newResponse(taskObj, ErrorCode.OK, "透传成功");
		List<ResponseItem> items = itemList(mi, dataMark, ErrorCode.OK);
		items.get(0).setValue(value);
		res.setResponseItems(items);
		if ((f[8] & 0x1F) == 0x11) {	// 读数据应答另按645数据项解析(如电表运维读取的"03008004001")
			res.setDbDatas(new Dl645AsduDataParser().parser(f, taskObj.getTermTask().getTerminalAddr(), mi));
		}
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultOf(taskObj, res));
		return retObjList;
	}

	/**
	 * A new instance on every call, so no state is kept between delegated calls.
	 */
	private Dl698OOPTransParent oop() {
		return new Dl698OOPTransParent();
	}

	public ArrayList<TaskResultObject> receiveControlResponse(TaskQueueObject taskObj, byte[] buf, int len) {
		MeterInfo mi = currentMeter(taskObj);
		if (mi == null) {
			return assFailTaskResultObject(taskObj, null, null, "无电表信息", true, false);
		}
		// The 376.1 wrapper is stripped before delegation; receiveMeterDataReport below passes the
		// buffer unchanged.
		return oop().receiveControlResponse(taskObj, mi, taskObj.getTermTask().getTerminalAddr(), forwardContent(buf, len), len);
	}

	public ArrayList<TaskResultObject> receiveParamSetResponse(TaskQueueObject taskObj, byte[] buf, int len) {
		return oop().receiveParamSetResponse(taskObj, forwardContent(buf, len), len);
	}

	public ArrayList<TaskResultObject> receiveChgBaudRateData(TaskQueueObject taskObj, byte[] buf, int len) throws InterruptedException {
		return oop().receiveChgBaudRateData(taskObj, forwardContent(buf, len), len);
	}

	public ArrayList<TaskResultObject> receiveMeterDataReport(TaskQueueObject taskObj, byte[] buf, int len) {
		return oop().receiveMeterDataReport(taskObj, buf, len);
	}

	/** 抄读应答:188水表按Dl188TransParent,645电表同面向对象终端透传 */
	public ArrayList<TaskResultObject> receiveReadMeterDataResponse(TaskQueueObject taskObj, byte[] buf, int len) throws InterruptedException {
		MeterInfo mi = currentMeter(taskObj);
		// Anything that is not a 188 meter, including a missing meter, takes the 645 path.
		if (mi == null || mi.getCmdType() != 188) {
			return oop().receiveReadMeterDataResponse(taskObj, forwardContent(buf, len), len);
		}
		byte[] frame = forwardContent(buf, len);
		Response res = newResponse(taskObj, ErrorCode.OK, "188应答");
		int ret;
		try {
			// The stripped frame's own length is passed, not len.
			ret = new Dl188TransParent().recSet188Report(mi, taskObj.getTermTask().getTerminalAddr(), frame, frame.length, res, 0);
		} catch (Exception e) {
			log.error("解析188应答失败", e);
			return assFailTaskResultObject(taskObj, null, null, "解析188应答失败", true, false);
		}
		// Return values 1 and 188, or a NakAnswer code set on res, are reported as results;
		// anything else becomes a failure.
		if (ret != 1 && ret != 188 && res.getErrorCode() != ErrorCode.NakAnswer) {
			return assFailTaskResultObject(taskObj, null, null, "188应答无法识别", true, false);
		}
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		retObjList.add(resultOf(taskObj, res));
		return retObjList;
	}

	/** AFN=10H F9应答:端口 表地址 结果标识 字节数 数据标识 数据;结果5时按645数据解析 */
	public ArrayList<TaskResultObject> retDataForwardF9(TaskQueueObject taskObj, byte[] packetBuff) {
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		MeterInfo mi = currentMeter(taskObj);
		if (to == null || mi == null || packetBuff.length < 28) {
			return assFailTaskResultObject(taskObj, null, null, "F9应答报文错误", true, false);
		}
		// After the header at byte 19 come the 6-byte meter address, the result flag, the byte
		// count and the content.
		int pos = 19;
		String meterAddr = func.TransBinBufferToStrRevser(packetBuff, pos, 6);
		pos += 6;
		int flag = packetBuff[pos++] & 0xFF;
		int n = packetBuff[pos++] & 0xFF;
		// Flags 0 to 4 index this table, for example 1 gives NoAnswer; flag 5 is the success path.
		ErrorCode[] flagCodes = { ErrorCode.B_ISSUED_COMMAND_FAILS, ErrorCode.NoAnswer, ErrorCode.B_UP_REPORT_ERROR, ErrorCode.OK, ErrorCode.NakAnswer };
		ArrayList<TaskResultObject> retObjList = new ArrayList<>();
		// Success needs flag 5, at least 4 content bytes for the identifier, and content that fits
		// in the buffer. Any other case, including flag 5 that fails a length check, uses the
		// table when the flag is below 5 and B_UP_REPORT_ERROR otherwise.
		if (flag != 5 || n < 4 || pos + n > packetBuff.length) {
			ErrorCode ec = flag < flagCodes.length ? flagCodes[flag] : ErrorCode.B_UP_REPORT_ERROR;
			Response res = failResponse(taskObj, ec, "F9转发结果标识:" + flag);
			retObjList.add(resultOf(taskObj, res));
			new Dl698ReceivePacket_13().removeCurrentMeter(to);
			return retObjList;
		}
		byte[] content = new byte[n];
		System.arraycopy(packetBuff, pos, content, 0, n);
		// The content is rebuilt into a 645 read answer, 81H for version 97 and 91H otherwise, so
		// that Dl645AsduDataParser can parse it like a direct meter answer.
		byte[] f = build645(meterAddr, mi.getVersion() == 97 ? 0x81 : 0x91, content);
		Response res = newResponse(taskObj, ErrorCode.OK, "读数据成功");
		res.setDbDatas(new Dl645AsduDataParser().parser(f, taskObj.getTermTask().getTerminalAddr(), mi));
		res.setResponseItems(itemList(mi, mi.getNote(), ErrorCode.OK));
		retObjList.add(resultOf(taskObj, res));
		// The current meter is removed on both the success and the failure path.
		new Dl698ReceivePacket_13().removeCurrentMeter(to);
		return retObjList;
	}

	// ---------------- 结果对象 ----------------

	public ArrayList<TaskResultObject> assFailTaskResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList, ResponseItem resItem,
			String note, boolean removeMeters) {
		// Convenience form: chgStep takes the same value as removeMeters.
		return assFailTaskResultObject(taskObj, retObjList, resItem, note, removeMeters, removeMeters);
	}

	/** 失败结果(同面向对象终端透传);终端不在内存时只回失败应答 */
	public ArrayList<TaskResultObject> assFailTaskResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList, ResponseItem resItem,
			String note, boolean removeMeters, boolean chgStep) {
		// When the terminal is loaded, the shared handling is delegated; otherwise a B_RuntimeErr
		// result is built here, and removeMeters and chgStep have no effect.
		if (shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr()) != null) {
			return oop().assFailTaskResultObject(taskObj, retObjList, resItem, note, removeMeters, chgStep);
		}
		log.error(note);
		Response res = newResponse(taskObj, ErrorCode.B_RuntimeErr, note);
		res.setResponseItems(itemList(null, note, ErrorCode.B_RuntimeErr));
		TaskResultObject resultObj = resultOf(taskObj, res);
		resultObj.setCall(true);
		resultObj.setFirfin((byte) 3);
		if (retObjList == null) {
			retObjList = new ArrayList<>();
		}
		retObjList.add(resultObj);
		return retObjList;
	}

	public void removeMeterInfoForFail(List<MeterInfo> meterInfoList) {
		oop().removeMeterInfoForFail(meterInfoList);
	}

	/** 电表安全认证(cmdType 0xEE)身份认证失败,保留当前表由调用方重试 */
	public void assIdentityFailResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList, String note) {
		// Appends a failure result but leaves the current meter in place.
		retObjList.add(resultOf(taskObj, failResponse(taskObj, ErrorCode.Authentication_Err, note)));
	}

	/** 电表安全认证结束:返回随机数2(FF000007001)、ESAM序列号(FF000007002),移除当前表 */
	public ArrayList<TaskResultObject> assSecurityResultObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList) {
		TaskInfo taskInfo = taskInfoOf(taskObj);
		MeterInfo mi = currentMeter(taskObj);
		Response res = newResponse(taskObj, ErrorCode.OK, "电表安全认证成功");
		List<ResponseItem> items = new ArrayList<>();
		// A value is null when task info or the stored field is missing; the codes are FF000007001
		// for random number 2 and FF000007002 for the ESAM serial.
		String[] values = { taskInfo == null || taskInfo.getRandom2() == null ? null : HexDump.toHexString(taskInfo.getRandom2()).toString(),
				taskInfo == null || taskInfo.getEsamSequence() == null ? null : HexDump.toHexString(taskInfo.getEsamSequence()).toString() };
		for (int i = 0; i < values.length; i++) {
			ResponseItem item = itemList(mi, "FF00000700" + (i + 1), ErrorCode.OK).get(0);
			item.setValue(values[i]);
			items.add(item);
		}
		res.setResponseItems(items);
		TerminalObject to = shareGlobalObjVar.getTerminalPara(taskObj.getTermTask().getTerminalAddr());
		if (to != null) {
			new Dl698ReceivePacket_13().removeCurrentMeter(to);
		}
		if (retObjList == null) {
			retObjList = new ArrayList<>();
		}
		retObjList.add(resultOf(taskObj, res));
		return retObjList;
	}

	/**
	 * The result is appended to the caller's list and the returned reference is dropped, so
	 * callers pass a non-null list.
	 */
	public void assSecurityResObject(TaskQueueObject taskObj, ArrayList<TaskResultObject> retObjList) {
		assSecurityResultObject(taskObj, retObjList);
	}
}
