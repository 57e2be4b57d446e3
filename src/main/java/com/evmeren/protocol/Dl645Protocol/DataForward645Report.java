/*
 * Builds outgoing meter frames and decodes replies that share one layout: 0x68, a 6-byte address
 * sent low byte first, 0x68, a control byte, a length byte, a data field with 0x33 added to each
 * byte, a byte-sum checksum and 0x16. Callers fill the request fields through setters, then call
 * buildReport(ArrayList) for a frame addressed to a meter or buildCollectorReport for one
 * addressed to a collector. Both write into a scratch buffer, patch the length and checksum,
 * return a trimmed copy and store its hex in dataValue. parseReport and parseReport_97 run the
 * other way: checkReport finds the frame start, the data field is unscrambled, and meterAddr,
 * cmdType, dataMark and dataValue are overwritten with the decoded results. Because building also
 * pads or replaces meterAddr, collector and password in place, an instance always carries the
 * values of the last frame it built or parsed.
 */
package com.evmeren.protocol.Dl645Protocol;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.terminal.ProtocolDataFlag;
import com.evmeren.fe.dl645.Dl645Global;
import com.evmeren.fe.dl645.Dl645ProtocolItem;
import com.evmeren.qmy.util.DateTimeUtil;
import com.evmeren.util.HexDump;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataForward645Report {

	private static final Logger log = LoggerFactory.getLogger(DataForward645Report.class);

	/**
	 * Collector address as hex digits; buildCollectorReport left-pads it to 12 digits in place
	 * before sending it.
	 */
	private String collector = null;

	/**
	 * Meter address as hex digits. buildReport pads it in place or replaces it. parseReport sets
	 * it from the received frame, high byte first.
	 */
	private String meterAddr = null;

	private String meterNo = null;

	/**
	 * Internal command code that get645CmdType or getCollectorCmdType maps to the control byte.
	 * Per the switch comments, 0x0C is read, 0x04 is write and 0x05 is time setting. After
	 * parsing, it holds the raw control byte sign-extended, so 0x91 becomes -111.
	 */
	private int cmdType = 0x00;

	/**
	 * Data identifier as hex text, 8 digits or 4 digits for the short form. It is copied into the
	 * frame in string order, without reversal.
	 */
	private String dataMark = null;

	/**
	 * Output slot: the hex of the last built frame, or the labelled text from the last parse.
	 */
	private String dataValue = null;

	private String password = null;

	/**
	 * When nonzero, the byte is appended after the data identifier and turns a plain read into
	 * control 0x12.
	 */
	private byte seq = 0;

	/**
	 * pointNum and dataTime are used only when building a load-curve request whose seq is 0.
	 */
	private int pointNum;

	private Date dataTime;

	/**
	 * Minutes added to the current time before it is encoded for a time-setting frame.
	 */
	private int timeDelay = 0;

	@Override
	public String toString() {
		// cmdType is cast to a byte first, so only its low 8 bits are shown as hex.
		return String.format("电表地址:%1$-16s表号:%2$-16s命令类型:%3$-8s数据标识:%4$s%n报文:%5$s%n", meterAddr, meterNo, "0x" + HexDump.toHexString((byte) cmdType),
				dataMark, dataValue);
	}

	public byte[] buildCollectorReport(String dataStart) {

		// The frame is assembled in this 1024-byte scratch array and copied to an exact-size array
		// at the end.
		byte[] sendBuff = new byte[1024];

		int frameIndex = 0;

		try {
			sendBuff[frameIndex++] = 0x68;

			// 补位
			while (collector.length() < 12)
				collector = "0" + collector;

			byte[] collectorBytes = null;

			try {
				// reverseString swaps the order of the digit pairs, so "000000000123" becomes
				// "230100000000" and the low byte goes out first. Bad hex is logged, and the
				// method returns null.
				collectorBytes = HexDump.hexStringToByteArray(reverseString(collector));
			} catch (Exception e) {
				log.debug("表地址中含有错误字符");
				return null;
			}

			// 采集器地址
			frameIndex = buildReport(sendBuff, frameIndex, collectorBytes);
			// 帧起始符
			sendBuff[frameIndex++] = 0x68;
			// 控制码
			sendBuff[frameIndex++] = getCollectorCmdType(cmdType);

			// 长度
			int lenPos = frameIndex;
			// Placeholder for the length. It is patched at the end, once the size of the data
			// field is known.
			sendBuff[frameIndex++] = 0;

			// 数据域
			frameIndex = buildCollectorData(sendBuff, frameIndex);

			// Counts every byte after the length byte. Example: a 6-byte meter address plus a
			// 4-byte identifier puts frameIndex at 20 with lenPos 9, so the length is 10. The cast
			// keeps only the low 8 bits.
			sendBuff[lenPos] = (byte) (frameIndex - lenPos - 1);

			// 校验
			sendBuff[frameIndex] = getCrc(sendBuff, frameIndex);
			// The checksum is written before the index moves, so it covers the first 0x68 through
			// the last data byte but not itself.
			frameIndex++;
			// 结束
			sendBuff[frameIndex++] = 0x16;

			byte[] buff = new byte[frameIndex];
			System.arraycopy(sendBuff, 0, buff, 0, frameIndex);

			dataValue = HexDump.toHexString(buff).toString();

			return buff;
		} catch (Exception e) {
			// Any runtime failure, such as a null collector, ends in a null return after logging.
			log.error("", e);
			return null;
		}

	}

	/**
	 * Only cmdType 0x0C writes anything here; any other command returns frameIndex unchanged,
	 * giving a zero length. Identifier "01008004" puts six 0xA5 bytes where the meter address
	 * would go. Otherwise the padded, pair-reversed meterAddr is written, followed by the
	 * identifier, the optional seq byte and a +0x33 pass over everything written. If a hex
	 * conversion fails, the method returns early and skips that +0x33 pass.
	 */
	public int buildCollectorData(byte[] sendBuff, int frameIndex) {
		int start = frameIndex;

		if (cmdType == 0x0C) {
			if (dataMark.equals("01008004")) {
				sendBuff[frameIndex++] = (byte) 0xA5;
				sendBuff[frameIndex++] = (byte) 0xA5;
				sendBuff[frameIndex++] = (byte) 0xA5;
				sendBuff[frameIndex++] = (byte) 0xA5;
				sendBuff[frameIndex++] = (byte) 0xA5;
				sendBuff[frameIndex++] = (byte) 0xA5;

			} else {
				byte[] meterBytes = null;

				// 补位
				while (meterAddr.length() < 12)
					meterAddr = "0" + meterAddr;

				try {
					meterBytes = HexDump.hexStringToByteArray(reverseString(meterAddr));
				} catch (Exception e) {
					log.debug("表地址中含有错误字符");
					return frameIndex;
				}

				frameIndex = buildReport(sendBuff, frameIndex, meterBytes);
			}

			byte[] markBytes = null;

			try {
				markBytes = HexDump.hexStringToByteArray(dataMark);
			} catch (Exception e) {
				log.debug("数据标识中含有未知字符");
				return frameIndex;
			}

			frameIndex = buildReport(sendBuff, frameIndex, markBytes);

			if (seq != 0x00) {
				sendBuff[frameIndex++] = seq;
			}

			// Each data byte gains 0x33, wrapping modulo 256, so 0x00 becomes 0x33 and 0xA5
			// becomes 0xD8.
			dataAddNumber(sendBuff, start, frameIndex - start, 0x33);
		}

		return frameIndex;
	}

	/**
	 * Right-pads the field itself with '0' to six characters and packs each pair of digits into
	 * one byte. The first digit goes in the low nibble and the second in the high nibble, so
	 * "123456" yields 0x21 0x43 0x65. Characters past the sixth are ignored. On an exception, the
	 * partly filled array is returned.
	 */
	public byte[] getMeterPassword() {
		if (password == null)
			return null;

		while (password.length() < 6)
			password = password + "0";

		byte[] pw = new byte[3];

		try {
			for (int i = 0; i < 6; i += 2) {
				pw[i / 2] = (byte) (password.charAt(i) - '0' + (password.charAt(i + 1) - '0') * 16);
			}
		} catch (Exception e) {
			log.error("", e);
			return pw;
		}

		return pw;
	}

	public byte[] buildReport(ArrayList<byte[]> data) {
		byte[] dataTime;
		// Scratch buffer of 512 bytes. The helper buildReport leaves out any piece that would not
		// fit.
		byte[] sendBuff = new byte[512];

		int frameIndex = 0;

		try {
			sendBuff[frameIndex++] = 0x68;

			log.debug("dataMark=[{}] cmdType=[{}]", dataMark, cmdType);

			// A null or empty identifier replaces whatever address was set with twelve 9s. A null
			// or over-long address then makes the method return null before anything is sent.
			if (dataMark == null || dataMark.length() == 0) {
				meterAddr = "999999999999";
			}

			// 长度或格式错误
			if (meterAddr == null || meterAddr.length() > 12) {
				log.debug("电表地址格式错误");
				return null;
			}

			// 补位
			while (meterAddr.length() < 12)
				meterAddr = "0" + meterAddr;

			byte[] meterBytes = null;

			try {
				meterBytes = HexDump.hexStringToByteArray(reverseString(meterAddr));
			} catch (Exception e) {
				log.debug("表地址中含有错误字符");
				return null;
			}

			// 表地址
			frameIndex = buildReport(sendBuff, frameIndex, meterBytes);
			// 帧起始符
			sendBuff[frameIndex++] = 0x68;
			// 控制码
			sendBuff[frameIndex++] = get645CmdType(cmdType);

			// 长度
			int lenPos = frameIndex;
			sendBuff[frameIndex++] = 0;

			// 长度或格式错误
			if (dataMark == null || (dataMark.length() != 4 && dataMark.length() != 8))
				;
			else {
				try {
					// Only 4- or 8-digit identifiers are copied; any other length adds no
					// identifier bytes. meterBytes is reused here as a holder.
					meterBytes = HexDump.hexStringToByteArray(dataMark);
				} catch (Exception e) {
					log.debug("数据标识中含有未知字符");
					return null;
				}

				// 数据标识
				frameIndex = buildReport(sendBuff, frameIndex, meterBytes);

				// 数据序号域
				if (seq != 0x00) {
					sendBuff[frameIndex++] = seq;
				}
			}

			// A time-setting frame with no caller-supplied data builds its own payload from the
			// current clock. Caller data, when given, is used as it is.
			if (cmdType == 0x05 && data == null) {
				Date date = new Date();
				LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(date);
				dataTime = null;
				data = new ArrayList<>();

				if (dataMark != null && (dataMark.equals("01010004") || dataMark.equals("02010004"))) {

					// For these two identifiers, the payload starts with 0x02 followed by the
					// three password bytes (zeros when no password is set), then the fixed bytes
					// 0x12 0x34 0x56 0x78.
					byte[] secret = new byte[4];
					
					secret[0] = 0x02; //权限
					byte[] password = getMeterPassword();
					if (password == null)
						password = new byte[3];
					
					secret[1] = password[0];
					secret[2] = password[1];
					secret[3] = password[2];

					data.add(secret);

					// 写死
					byte[] code = new byte[4];
					code = new byte[] { 0x12, 0x34, 0x56, 0x78 };

					data.add(code);
				}

				// Each field n is packed as BCD, n / 10 * 16 + n % 10, so minute 45 becomes 0x45.
				// The year is taken minus 2000. The six bytes run from seconds up to the year,
				// with timeDelay already added.
				if (dataMark == null) {
					dateTime = dateTime.plusMinutes(this.timeDelay);

					dataTime = new byte[6];

					dataTime[5] = (byte) ((dateTime.getYear() - 2000) / 10 * 16 + (dateTime.getYear() - 2000) % 10);
					dataTime[4] = (byte) (dateTime.getMonthValue() / 10 * 16 + dateTime.getMonthValue() % 10);
					dataTime[3] = (byte) (dateTime.getDayOfMonth() / 10 * 16 + dateTime.getDayOfMonth() % 10);
					dataTime[2] = (byte) (dateTime.getHour() / 10 * 16 + dateTime.getHour() % 10);
					dataTime[1] = (byte) (dateTime.getMinute() / 10 * 16 + dateTime.getMinute() % 10);
					dataTime[0] = (byte) (dateTime.getSecond() / 10 * 16 + dateTime.getSecond() % 10);
				} else if (dataMark.equals("01010004")) {
					dataTime = new byte[4];
					
					// getDayOfWeek runs from 1 for Monday to 7 for Sunday, so % 7 maps Sunday to
					// 0. No delay is added to the date form.
					dataTime[0] = (byte) (dateTime.getDayOfWeek().getValue() % 7);  //周

					dataTime[1] = (byte) (dateTime.getDayOfMonth() / 10 * 16 + dateTime.getDayOfMonth() % 10);  //日
					dataTime[2] = (byte) (dateTime.getMonthValue() / 10 * 16 + dateTime.getMonthValue() % 10);  //月
					dataTime[3] = (byte) ((dateTime.getYear() - 2000) / 10 * 16 + (dateTime.getYear() - 2000) % 10); //年

				} else if (dataMark.equals("02010004")) {
					// The time-only form adds the delay, then writes seconds, minutes and hours,
					// lowest first.
					dateTime = dateTime.plusMinutes(this.timeDelay);

					dataTime = new byte[3];

					dataTime[2] = (byte) (dateTime.getHour() / 10 * 16 + dateTime.getHour() % 10);
					dataTime[1] = (byte) (dateTime.getMinute() / 10 * 16 + dateTime.getMinute() % 10);
					dataTime[0] = (byte) (dateTime.getSecond() / 10 * 16 + dateTime.getSecond() % 10);
				}

				if (dataTime != null)
					data.add(dataTime);
			}

			// 数据域
			if (data != null) {
				// Pieces are appended in list order.
				for (int i = 0; i < data.size(); i++) {
					frameIndex = buildReport(sendBuff, frameIndex, data.get(i));
				}
			}
			
			// This identifier also gets the fixed bytes 0x78 0x56 0x34 0x12 appended after any
			// data.
			if (dataMark != null && dataMark.equalsIgnoreCase("FF028107")) {
				frameIndex = buildReport(sendBuff, frameIndex, new byte[] {0x78, 0x56, 0x34, 0x12});
			}

			// The item is looked up by dataMark in table 13. A curve request is recognised either
			// by the item's curve flag or by an identifier ending in "06".
			Dl645ProtocolItem dl645ProtocolItem = (Dl645ProtocolItem) Dl645Global.getInstance().getDl645ItemMap(13).get(dataMark);

			if((dl645ProtocolItem != null && dl645ProtocolItem.getIsCurve()) || (dataMark != null && dataMark.endsWith("06"))) {
				// Only the first frame (seq 0) carries the point count and the start time. The
				// count is a single BCD byte, so 96 becomes 0x96 and values above 99 do not fit.
				// The time runs minute through year, with no seconds.
				if(seq == 0x00) {
					log.info("下发负荷曲线数据  pointNum:[{}] dataTime [{}]", this.pointNum, this.dataTime);
					
					byte[] curveByte = new byte[6];
					curveByte[0] = (byte) (pointNum / 10 * 16 + pointNum % 10);
					
					LocalDateTime dateTime = DateTimeUtil.Date2LocalDateTime(this.dataTime);
					
					curveByte[5] = (byte) ((dateTime.getYear() - 2000) / 10 * 16 + (dateTime.getYear() - 2000) % 10);
					curveByte[4] = (byte) (dateTime.getMonthValue() / 10 * 16 + dateTime.getMonthValue() % 10);
					curveByte[3] = (byte) (dateTime.getDayOfMonth() / 10 * 16 + dateTime.getDayOfMonth() % 10);
					curveByte[2] = (byte) (dateTime.getHour() / 10 * 16 + dateTime.getHour() % 10);
					curveByte[1] = (byte) (dateTime.getMinute() / 10 * 16 + dateTime.getMinute() % 10);
					
					frameIndex = buildReport(sendBuff, frameIndex, curveByte);		
				} else {
					log.debug("下发负荷曲线数据读后续帧,电表地址:[{}], 数据项:[{}],seq:[{}]", meterAddr, dataMark, seq);
				}
			}

			// The +0x33 range runs from the byte after the length up to and including index
			// frameIndex. That last byte is the checksum slot, which getCrc overwrites next.
			// Scrambling before the checksum means the checksum covers the scrambled bytes.
			dataAddNumber(sendBuff, lenPos + 1, frameIndex - lenPos, 0x33);

			sendBuff[lenPos] = (byte) (frameIndex - lenPos - 1);

			// 校验
			sendBuff[frameIndex] = getCrc(sendBuff, frameIndex);
			frameIndex++;
			// 结束
			sendBuff[frameIndex++] = 0x16;

			byte[] buff = new byte[frameIndex];
			System.arraycopy(sendBuff, 0, buff, 0, frameIndex);

			dataValue = HexDump.toHexString(buff).toString();

			log.debug("dataValue:[{}]", dataValue);
			
			return buff;
		} catch (Exception e) {
			// Any exception is logged at debug level, and the method returns null.
			log.debug("数据异常", e);
			return null;
		}
	}

	/**
	 * Scans for 0x68 with another 0x68 seven bytes later, with the 6-byte address in between. At
	 * least one byte must follow the second 0x68. The method returns a copy from that offset, so
	 * leading 0xFE bytes are dropped, and null if no match exists. The checksum and 0x16 are not
	 * verified.
	 */
	public static byte[] checkReport(byte[] report) {
		int pos = 0;

		// 查找有效报文地址
		for (; pos < report.length; pos++) {
			if ((report[pos] == 0x68) && (pos + 7 < report.length) && (report[pos + 7] == 0x68)) {
				break;
			}
		}

		// 没有找到
		if (!(pos + 8 < report.length))
			return null;

		byte[] tmpBuff = new byte[report.length - pos];
		System.arraycopy(report, pos, tmpBuff, 0, tmpBuff.length);

		return tmpBuff;
	}

	/**
	 * The & 0xff is needed because Java bytes are signed. An all-0xFE input gives an empty array.
	 */
	public static byte[] removeReportFE(byte[] report) {
		int pos = 0;

		// 跳过前导FE
		for (; pos < report.length; pos++) {
			if ((report[pos]&0xff) != 0xfe) {
				break;
			}
		}

		byte[] tmpBuff = new byte[report.length - pos];
		System.arraycopy(report, pos, tmpBuff, 0, tmpBuff.length);

		return tmpBuff;
	}
	
	/**
	 * Same scan and copy as checkReport.
	 */
	public static byte[] checkReportNew(byte[] report) {
		int pos = 0;

		// 查找有效报文地址
		for (; pos < report.length; pos++) {
			if ((report[pos] == 0x68) && (pos + 7 < report.length) && (report[pos + 7] == 0x68)) {
				break;
			}
		}

		// 没有找到
		if (!(pos + 8 < report.length))
			return null;

		byte[] tmpBuff = new byte[report.length - pos];
		System.arraycopy(report, pos, tmpBuff, 0, tmpBuff.length);

		return tmpBuff;
	}

	/**
	 * Works on the copy from checkReport, so the caller's array keeps its scrambled bytes. A
	 * length below 4 makes the array size negative, which throws and returns null.
	 */
	public String parseReport(ArrayList<DataCode> dataCodes, byte[] report) {
		try {
			report = checkReport(report);
			if (report == null)
				return null;

			int mask = 0x000000ff;

			// 表地址
			meterAddr = reverseData(report, 1, 6);
			// 控制码
			cmdType = report[8];
			// 数据长度
			dataAddNumber(report, 10, report[9] & mask, -0x33);

			// 不包含数据标识的长度
			int dataLen = (report[9] & mask) - 4;

			byte[] data = new byte[dataLen];

			// 数据标识0-4
			byte[] mark = new byte[4];
			// The identifier is kept in wire order, matching the order buildReport writes it, so
			// dataMark can be compared with the strings used when building.
			System.arraycopy(report, 10, mark, 0, 4);

			dataMark = HexDump.toHexString(mark).toString();

			// 数据
			System.arraycopy(report, 14, data, 0, data.length);

			// The payload is reversed to high byte first before it is interpreted.
			String dataString = reverseData(data, 0, data.length);

			String markString = HexDump.toHexString(mark).toString();

			ProtocolDataFlag flag = new ProtocolDataFlag();
			

			// These two identifiers are decoded locally; all others go to ProtocolDataFlag.
			if (markString.equals("01000006") || markString.equals("FF009004")) {
				dataValue = parseSubstationValue(markString, dataString);
			} else {
				dataValue = flag.parseValue(markString, dataString, dataCodes);
			}

			// A missing label is concatenated as "null:" by Java string rules.
			dataValue = ProtocolDataFlag.getFlagValueFlagMap().get(dataMark)+":"+dataValue;
			return dataValue;
		} catch (Exception e) {
			log.error("报文解析异常", e);
			return null;
		}
	}

	/**
	 * For "01000006", the text must start with "A0A0" and split on "AA" into exactly 7 pieces, or
	 * null is returned. The time comes from hex characters 6 to 15. Piece 0 from character 16
	 * holds 3 voltages (2 bytes each), 3 currents (3 bytes each) and the frequency (2 bytes) at
	 * offsets 0, 2, 4, 6, 9, 12 and 15. Pieces 1 to 5 each restart at offset 0.
	 */
	private String parseSubstationValue(String dataFlag, String val) {
		Dl645DataParserTools func = new Dl645DataParserTools();
		if (dataFlag.equals("01000006")) {
			Object value = null;
			val = HexDump.toHexString(HexDump.hexStringToBByteArray(val)).toString();
			if (!(val.startsWith("A0A0")))
				return null;

			String[] values = val.split("AA");
			if (values.length != 7)
				return null;

			byte[] buff = HexDump.hexStringToByteArray(val.substring(6, 16));
			int pos = 0;

			String result = new String();
			result += "负荷数据存储时间:";
			value = (func.getDateStyle3(buff, pos));
			result += value;

			buff = HexDump.hexStringToByteArray(values[0].substring(16));

			for (int i = 0; i < 3; i++) {
				if (i == 0)
					result += " A相电压:";
				else if (i == 1)
					result += " B相电压:";
				else if (i == 2)
					result += " C相电压:";

				value = (func.getDataStyle1Double(buff, pos, 2, 1));
				result += value;
				result += "V";

				pos += 2;
			}

			// Only failures in the current, frequency and power fields are caught here. Others
			// propagate to the caller's catch, which also returns null.
			try {
				for (int i = 0; i < 3; i++) {
					if (i == 0)
						result += " A相电流:";
					else if (i == 1)
						result += " B相电流:";
					else if (i == 2)
						result += " C相电流:";

					value = (func.getDataStyle17(buff, pos, 3, 3));
					result += value;
					result += "A";

					pos += 3;
				}

				result += " 频率:";
				value = (func.getDataStyle1Double(buff, pos, 2, 2));
				result += value;
				result += "Hz";

				pos = 0;
				buff = HexDump.hexStringToByteArray(values[1]);

				for (int i = 0; i < 4; i++) {
					if (i == 0)
						result += " 总有功功率:";
					else if (i == 1)
						result += " A相有功功率:";
					else if (i == 2)
						result += " B相有功功率:";
					else if (i == 3)
						result += " C相有功功率:";

					value = (func.getDataStyle17(buff, pos, 3, 4));
					result += value;
					result += "KW";

					pos += 3;
				}

				for (int i = 0; i < 4; i++) {
					if (i == 0)
						result += " 总无功功率:";
					else if (i == 1)
						result += " A相无功功率:";
					else if (i == 2)
						result += " B相无功功率:";
					else if (i == 3)
						result += " C相无功功率:";

					value = (func.getDataStyle17(buff, pos, 3, 4));
					result += value;
					result += "KVar";

					pos += 3;
				}
			} catch (Exception e) {
				log.error("", e);
				return null;
			}

			pos = 0;
			buff = HexDump.hexStringToByteArray(values[2]);

			for (int i = 0; i < 4; i++) {
				if (i == 0)
					result += " 总功率因数:";
				else if (i == 1)
					result += " A相功率因数:";
				else if (i == 2)
					result += " B相功率因数:";
				else if (i == 3)
					result += " C相功率因数:";

				value = (func.getDataStyle1Double(buff, pos, 2, 3));
				result += value;

				pos += 2;
			}

			pos = 0;
			buff = HexDump.hexStringToByteArray(values[3]);

			for (int i = 0; i < 4; i++) {
				if (i == 0)
					result += " 正向有功总电能:";
				else if (i == 1)
					result += " 反向有功总电能:";
				else if (i == 2)
					result += " 组合无功1总电能:";
				else if (i == 3)
					result += " 组合无功2总电能:";

				value = (func.getDataStyle1Double(buff, pos, 4, 2));
				result += value;

				if (i > 1)
					result += "Kvarh";
				else
					result += "KWh";

				pos += 4;
			}

			pos = 0;
			buff = HexDump.hexStringToByteArray(values[4]);

			for (int i = 0; i < 4; i++) {
				if (i == 0)
					result += " 第一象限无功总电能:";
				else if (i == 1)
					result += " 第二象限无功总电能:";
				else if (i == 2)
					result += " 第三象限无功总电能:";
				else if (i == 3)
					result += " 第四象限无功总电能:";

				value = (func.getDataStyle1Double(buff, pos, 4, 2));
				result += value;

				result += "Kvarh";

				pos += 4;
			}

			pos = 0;
			buff = HexDump.hexStringToByteArray(values[5]);

			for (int i = 0; i < 2; i++) {
				if (i == 0)
					result += " 当前有功需量:";
				else if (i == 1)
					result += " 当前无功需量:";

				value = (func.getDataStyle1Double(buff, pos, 3, 4));
				result += value;

				if (i == 0)
					result += "kW";
				else
					result += "kvar";

				pos += 3;
			}

			return result;
		} else if (dataFlag.equals("FF009004")) {
			// The last two hex characters are shown literally as the count, so a payload ending in
			// "12" reports 12.
			String result = "已召测到";

			result += val.substring(val.length() - 2, val.length());
			result += "块电表档案";

			return result;
		} else
			return null;
	}

	/**
	 * Decodes one sample frame with an empty code list and prints the result.
	 */
	public static void main(String[] args) {

		DataForward645Report report = new DataForward645Report();
		ArrayList<DataCode> dataCodes = new ArrayList<DataCode>();
		byte[] msg = HexDump.hexStringToByteArray(
				"6833337508000168910C34333434466734634B57394C8B16");
		System.out.println(report.parseReport(dataCodes, msg));
	}

	/**
	 * Same flow as parseReport, but with a 2-byte identifier, data starting at offset 12 and no
	 * local special cases. Failures are logged without the stack trace.
	 */
	public String parseReport_97(ArrayList<DataCode> dataCodes, byte[] report) {
		try {
			report = checkReport(report);
			if (report == null)
				return null;

			int mask = 0x000000ff;

			// 表地址
			meterAddr = reverseData(report, 1, 6);

			// 控制码
			cmdType = report[8];

			// 数据长度
			dataAddNumber(report, 10, report[9] & mask, -0x33);

			// 不包含数据标识的长度
			int dataLen = (report[9] & mask) - 2;

			byte[] data = new byte[dataLen];

			// 数据标识0-2
			byte[] mark = new byte[2];
			System.arraycopy(report, 10, mark, 0, 2);

			dataMark = HexDump.toHexString(mark).toString();

			// 数据
			System.arraycopy(report, 12, data, 0, data.length);

			String dataString = reverseData(data, 0, data.length);

			String markString = HexDump.toHexString(mark).toString();

			ProtocolDataFlag flag = new ProtocolDataFlag();

			dataValue = flag.parseValue_97(markString, dataString, dataCodes);

			dataValue = ProtocolDataFlag.getFlagValueFlagMap().get(dataMark)+":"+dataValue;
			return dataValue;
		} catch (Exception e) {
			log.debug("报文解析异常");
			return null;
		}
	}

	// 加字节中的数值
	public byte[] dataAddNumber(byte[] buffer, int start, int len, int num) {
		// Works in place on [start, start + len), wrapping modulo 256: 0xF0 + 0x33 gives 0x23, and
		// num -0x33 undoes +0x33. A range past the array end throws.
		for (int i = start; i < start + len; i++) {
			buffer[i] = (byte) ((buffer[i] + num) & 0xff);
		}

		return buffer;
	}

	private byte getCrc(byte[] sendBuff, int frameIndex) {
		// The byte sum wraps, so 0x80 + 0x90 gives 0x10.
		byte crc = 0x00;

		for (int i = 0; i < frameIndex; i++)
			crc += sendBuff[i];

		return crc;
	}

	public String reverseString(String s) {
		// Reverses the order of the digit pairs. With an odd length, the loop stops before index
		// 0, so "12345" gives "4523" and the leading digit is lost.
		if (s == null || s.length() <= 1)
			return s;

		String ret = new String();

		// 字节对换
		for (int i = s.length() - 2; i >= 0; i -= 2) {
			ret += s.charAt(i);
			ret += s.charAt(i + 1);
		}

		return ret;
	}

	private byte getCollectorCmdType(int cmdType) {
		// Only 0x04 maps to 0x14; every other code, read included, gives 0x11.
		switch (cmdType) {
		case 0x0C: // 读数据
			return 0x11;
		case 0x04: // 写数据
			return 0x14;
		default:
			return 0x11;
		}
	}

	/**
	 * For reads, the order of checks matters. "FF028107" gives 0x03, a 4-digit identifier gives
	 * 0x01, a nonzero seq gives 0x12, and anything else gives 0x11. A null identifier on a read
	 * throws at length(), so buildReport returns null. For time setting, a null identifier gives
	 * 0x08, otherwise 0x14. Other codes pass through as the low byte.
	 */
	private byte get645CmdType(int cmdType) {
		switch (cmdType) {
		case 10:
		case 0x0C: // 读数据
			if (dataMark != null && dataMark.equalsIgnoreCase("FF028107")) {
				return 0x03;
			}
			
			if (dataMark.length() == 4) // 97规约
				return 0x01;
			
			if (seq != 0x00)
				return 0x12;
			
			return 0x11;

		case 0x04: // 写数据
			return 0x14;
		case 0x05: // 校时
			if (dataMark == null)
				return 0x08;
			return 0x14;
			
		default:
			return (byte) cmdType;
		}
	}

	/**
	 * Copies data at frameIndex and returns the next free index. If the data would overrun buff,
	 * nothing is written and the index comes back unchanged.
	 */
	private int buildReport(byte[] buff, int frameIndex, byte[] data) {
		// 参数错误
		if (!(frameIndex >= 0 && data.length >= 0 && buff.length >= (frameIndex + data.length)))
			return frameIndex;

		// 报文拷贝
		for (int i = 0; i < data.length; i++) {
			buff[frameIndex++] = data[i];
		}

		return frameIndex;
	}

	/**
	 * Returns the hex of buff[start..start+len-1] in reverse order. A negative start or len
	 * returns the whole buffer unreversed.
	 */
	public String reverseData(byte[] buff, int start, int len) {
		// 参数错误
		if (!(buff != null && start >= 0 && len >= 0))
			return HexDump.toHexString(buff).toString();

		byte[] ret = new byte[len];

		int pos = 0;

		// 字节对换
		for (int i = ((start + len) - 1); i >= start; i--) {
			ret[pos++] = buff[i];
		}

		return HexDump.toHexString(ret).toString();
	}

	public String getCollector() {
		return collector;
	}

	public void setCollector(String collector) {
		this.collector = collector;
	}

	public String getMeterAddr() {
		return meterAddr;
	}

	public void setMeterAddr(String meterAddr) {
		this.meterAddr = meterAddr;
	}

	public String getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(String meterNo) {
		this.meterNo = meterNo;
	}

	public int getCmdType() {
		return cmdType;
	}

	public void setCmdType(int cmdType) {
		this.cmdType = cmdType;
	}

	public String getDataMark() {
		return dataMark;
	}

	public void setDataMark(String dataMark) {
		this.dataMark = dataMark;
	}

	public String getDataValue() {
		return dataValue;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte getSeq() {
		return seq;
	}

	public void setSeq(byte seq) {
		this.seq = seq;
	}

	public int getPointNum() {
		return pointNum;
	}

	public void setPointNum(int pointNum) {
		this.pointNum = pointNum;
	}

	public Date getDataTime() {
		return dataTime;
	}

	public void setDataTime(Date dataTime) {
		this.dataTime = dataTime;
	}

	public int getTimeDelay() {
		return timeDelay;
	}

	public void setTimeDelay(int timeDelay) {
		this.timeDelay = timeDelay;
	}
}
