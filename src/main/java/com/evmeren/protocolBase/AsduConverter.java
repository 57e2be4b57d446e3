/*
 * Parses the data units of an upstream reply frame into a Response. convertBuffToDataObj finds
 * where the data units end from the length field, Tp and EC. For each 4-byte unit identifier it
 * expands the Pn and Fn lists, then reads the fields for every Pn/Fn pair as laid out in FORMAT,
 * decoding each one with field. Each field becomes one ResponseItem. A runtime failure stops
 * parsing and marks the response as a runtime error, while items already added are kept.
 */
package com.evmeren.protocolBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evmeren.commObjectPara.TaskQueueObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;

/**
 * Q/GDW 376.1 应用层数据单元的解析：数据单元标识 DT 转 Fn，
 * 级联(AFN=08H)、终端配置(AFN=09H)、参数查询(AFN=0AH)的应答报文转为 Response 的数据项。
 * 数据项编码：规约号 + AFN(查询参数记为04H) + Fn(2位十六进制) + 序号(3位)，如 "60405001"
 */
public class AsduConverter {
	private static final Logger log = LoggerFactory.getLogger(AsduConverter.class);

	/**
	 * AFN*1000+Fn 对应的数据单元格式：B n字节BIN（低字节在前，十进制），A n字节ASCII，H n字节原样十六进制，
	 * R n字节倒序十六进制（BCD日期等），I 4字节IP地址
	 */
	private static final Map<Integer, String> FORMAT = new HashMap<Integer, String>();

	static {
		// Keys combine the AFN and Fn, for example AFN 0AH with F3 gives 10*1000+3 = 10003.
		FORMAT.put(0x0A * 1000 + 1, "B1,B1,B2,H1,B1"); // 终端上行通信口通信参数
		// The field lengths of one entry add up to the bytes consumed per Pn/Fn pair, for example
		// I4,B2,I4,B2,A16 consumes 28.
		FORMAT.put(0x0A * 1000 + 3, "I4,B2,I4,B2,A16"); // 主站IP地址和端口
		FORMAT.put(0x0A * 1000 + 4, "H8,H8"); // 主站电话号码和短信中心号码
		FORMAT.put(0x0A * 1000 + 5, "B1,B2"); // 终端上行通信消息认证参数
		FORMAT.put(0x0A * 1000 + 6, "B2,B2,B2,B2,B2,B2,B2,B2"); // 终端组地址
		FORMAT.put(0x0A * 1000 + 8, "H1,B2,B1,B1,H3"); // 终端上行通信工作方式
		FORMAT.put(0x0A * 1000 + 9, "H8,H8"); // 终端事件记录配置
		FORMAT.put(0x0A * 1000 + 12, "H1,H1"); // 终端状态量输入参数
		FORMAT.put(0x0A * 1000 + 16, "A32,A32"); // 虚拟专网用户名、密码
		FORMAT.put(0x09 * 1000 + 1, "A4,A8,A4,R3,A11,A4,A4,R3"); // 终端版本信息
	}

	/**
	 * 数据单元标识 DT1 DT2 转为 Fn 列表：Fn = DT2*8 + 位号 + 1
	 */
	public ArrayList<Short> getFnVal(byte dt1, byte dt2) {
		ArrayList<Short> fns = new ArrayList<Short>();
		for (int i = 0; i < 8; i++) {
			if ((dt1 & (1 << i)) != 0) {
				// For example, DT1 = 0x05 and DT2 = 1 set bits 0 and 2, giving F9 and F11, while
				// DT1 = 0 gives an empty list.
				fns.add((short) ((dt2 & 0xFF) * 8 + i + 1));
			}
		}
		return fns;
	}

	/**
	 * 数据单元标识 DA1 DA2 转为 Pn 列表：DA1=DA2=0 为 p0，Pn = (DA2-1)*8 + 位号 + 1
	 */
	private List<Short> getPnVal(byte da1, byte da2) {
		List<Short> pns = new ArrayList<Short>();
		if (da1 == 0 && da2 == 0) {
			pns.add((short) 0);
			return pns;
		}
		for (int i = 0; i < 8; i++) {
			if ((da1 & (1 << i)) != 0) {
				// For example, DA1 = 0x80 and DA2 = 2 give (2-1)*8+7+1 = 16.
				pns.add((short) (((da2 & 0xFF) - 1) * 8 + i + 1));
			}
		}
		return pns;
	}

	/**
	 * 上行应答报文（taskObj 的报文）转为 Response
	 */
	public Response convertBuffToDataObj(TaskQueueObject taskObj) {
		TermTaskInfoLocal task = taskObj.getTermTask();
		byte[] buf = taskObj.getTaskMessage();
		Response resp = new Response();
		resp.setTaskId(task.getTaskId());
		resp.setTerminalAddr(task.getTerminalAddr());
		resp.setTmnlAssetNo(task.getTmnlAssetNo());
		resp.setFuncCode((short) task.getFuncCode());
		// A null protocol defaults to "6", which becomes the first character of every item code.
		String prot = task.getProtocol() == null ? "6" : task.getProtocol();

		// 68 L L 68 C A1A1 A2A2 A3 AFN SEQ 数据单元… [EC] [Tp] CS 16
		int userLen = (((buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8)) >> 2);
		// Dropping the low two bits of the length field leaves the user-data length counted from
		// index 6, so end is the index just past the user data.
		int afn = buf[12] & 0xFF;
		int end = 6 + userLen;
		// Bit 7 of the SEQ byte marks a 6-byte Tp at the tail, which is kept out of the data
		// units.
		if ((buf[13] & 0x80) != 0) {
			end -= 6; // Tp
		}
		// The 2-byte EC is left out only when bits 7 and 5 of the control byte are both set.
		if ((buf[6] & 0x80) != 0 && (buf[6] & 0x20) != 0) {
			end -= 2; // EC
		}
		// Parameter queries (AFN 0AH) appear as 04H in item codes, and other AFNs keep their own
		// value.
		int codeAfn = afn == 0x0A ? 0x04 : afn;
		int pos = 14;
		try {
			// The loop continues only while a whole 4-byte identifier fits before end.
			while (pos + 4 <= end) {
				List<Short> pns = getPnVal(buf[pos], buf[pos + 1]);
				List<Short> fns = getFnVal(buf[pos + 2], buf[pos + 3]);
				pos += 4;
				for (short pn : pns) {
					for (short fn : fns) {
						// The lookup uses the real AFN, so 0AH entries still match even though
						// their codes show 04H.
						String format = FORMAT.get(afn * 1000 + fn);
						if (format == null) {
							// 格式未知：余下数据整体作为一项
							format = "H" + (end - pos);
						}
						// For example, with 10 bytes left, an unknown Fn gives "H10", one item
						// holding all remaining bytes as hex, which also ends the loop.
						String[] fields = format.split(",");
						for (int i = 0; i < fields.length; i++) {
							// The length is the digits after the kind letter, so "A16" means kind
							// A with 16 bytes.
							int len = Integer.parseInt(fields[i].substring(1));
							ResponseItem item = new ResponseItem();
							item.setPn(pn);
							item.setFn(fn);
							// For example, protocol "6", AFN 0AH, F5 and the second field give
							// "60405002".
							item.setCode(String.format("%s%02X%02X%03d", prot, codeAfn, fn, i + 1));
							item.setValue(field(fields[i].charAt(0), buf, pos, len));
							item.setStatus((short) 1);
							item.setErrorCode((short) ErrorCode.OK.getId());
							resp.getResponseItems().add(item);
							// The cursor moves by the declared length whatever field returned, so
							// a wrong length shifts every later field.
							pos += len;
						}
					}
				}
			}
			resp.setErrorCode(ErrorCode.OK);
		} catch (RuntimeException e) {
			log.error("终端[{}]AFN[{}]应答报文解析失败", task.getTerminalAddr(), String.format("%02X", afn), e);
			resp.setErrorCode(ErrorCode.B_RuntimeErr);
		}
		// The task status is set to 3 on both success and failure.
		resp.setTaskStatus((short) 3);
		return resp;
	}

	/**
	 * Decodes len bytes starting at pos according to kind, without moving the caller's cursor.
	 */
	private String field(char kind, byte[] buf, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		switch (kind) {
		case 'B':
			long v = 0;
			// B reads little-endian, so bytes 0x34 0x12 give 4660.
			for (int i = len - 1; i >= 0; i--) {
				v = (v << 8) | (buf[pos + i] & 0xFF);
			}
			return String.valueOf(v);
		case 'A':
			// trim removes NUL and space padding from both ends.
			return new String(buf, pos, len, StandardCharsets.US_ASCII).trim();
		case 'I':
			return String.format("%d.%d.%d.%d", buf[pos] & 0xFF, buf[pos + 1] & 0xFF, buf[pos + 2] & 0xFF, buf[pos + 3] & 0xFF);
		case 'R':
			// R reverses the byte order, so 0x15 0x03 0x24 gives "240315".
			for (int i = len - 1; i >= 0; i--) {
				sb.append(String.format("%02X", buf[pos + i]));
			}
			return sb.toString();
		default:
			// H and any other kind print the bytes in order as uppercase hex.
			for (int i = 0; i < len; i++) {
				sb.append(String.format("%02X", buf[pos + i]));
			}
			return sb.toString();
		}
	}
}
