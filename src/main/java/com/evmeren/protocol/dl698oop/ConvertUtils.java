/*
 * Static helpers for the object-oriented protocol: hex text to and from bytes, big-endian unsigned
 * reads, A-XDR length fields and byte-array joining. encodeLength and decodeLength are inverses,
 * and APDU.join uses encodeLength for element counts. getSplitHplc turns each record with a
 * nonzero collection source into one record per data item; checkHPLCType yields 1 for F209 codes.
 * Byte reversal in getSplitHplc follows a process-wide flag, which callers set through
 * setHPLCIDNeedInvert before splitting.
 */
package com.evmeren.protocol.dl698oop;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;

/**
 * 面向对象协议的转换工具：十六进制与字节互转、A-XDR 长度域
 */
public class ConvertUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	// 终端上报的HPLC芯片ID是否需要倒序
	private static boolean hplcIdNeedInvert = false;

	public static String bytes2hex(byte[] b) {
		// A null array gives an empty string rather than failing.
		return b == null ? "" : toHexString(b, 0, b.length);
	}

	public static String BytesToHexString(byte[] b) {
		return bytes2hex(b);
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so 0x0A maps to "0A".
	 */
	public static String toHexString(byte[] b, int off, int len) {
		char[] c = new char[len * 2];
		for (int i = 0; i < len; i++) {
			int v = b[off + i] & 0xFF;
			c[i * 2] = HEX[v >> 4];
			c[i * 2 + 1] = HEX[v & 0x0F];
		}
		return new String(c);
	}

	/**
	 * 十六进制串转字节
	 * @param hex 十六进制串
	 * @param start 起始字符位置
	 * @param len 字符个数
	 */
	public static byte[] transStrToBuff(String hex, int start, int len) {
		// Two characters make one byte, so an odd len drops the final character; "1A2B" with start
		// 0 and len 4 gives {0x1A, 0x2B}.
		byte[] b = new byte[len / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(start + i * 2, start + i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 大端字节转无符号整数（double-long-unsigned）
	 */
	public static long byte2DoubleLong(byte[] b) {
		long v = 0;
		for (byte x : b) {
			// Each byte shifts the total left eight bits, so {0x01, 0x02} gives 258; an empty
			// array gives 0.
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}

	/**
	 * A-XDR 长度域：小于128用1字节，否则 0x80|n 后跟 n 字节长度
	 */
	public static byte[] encodeLength(int len) {
		if (len < 0x80) {
			return new byte[] { (byte) len };
		}
		// n is the fewest bytes that hold len: 300 (0x012C) gives n = 2 and the result {0x82,
		// 0x01, 0x2C}.
		int n = len > 0xFFFF ? (len > 0xFFFFFF ? 4 : 3) : (len > 0xFF ? 2 : 1);
		byte[] b = new byte[n + 1];
		b[0] = (byte) (0x80 | n);
		// Filling from the end writes the length big-endian.
		for (int i = n; i > 0; i--) {
			b[i] = (byte) len;
			len >>>= 8;
		}
		return b;
	}

	/**
	 * 读 A-XDR 长度域
	 * @return {长度值, 长度域占用的字节数}
	 */
	public static int[] decodeLength(byte[] buf, int offset) {
		// Reverses encodeLength, so {0x82, 0x01, 0x2C} yields {300, 3}; a first byte below 0x80 is
		// itself the length.
		int first = buf[offset] & 0xFF;
		if (first < 0x80) {
			return new int[] { first, 1 };
		}
		int n = first & 0x7F;
		int len = 0;
		for (int i = 1; i <= n; i++) {
			len = (len << 8) | (buf[offset + i] & 0xFF);
		}
		return new int[] { len, n + 1 };
	}

	/**
	 * 按顺序拼接字节数组
	 */
	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/**
	 * 数据项是否为HPLC（本地通信模块，接口类对象 F209）通道参数
	 * @return 采集来源：1 HPLC通道参数，0 不是
	 */
	public static int checkHPLCType(String code) {
		// The F209 prefix is matched case-insensitively; null gives 0.
		return code != null && code.toUpperCase().startsWith("F209") ? 1 : 0;
	}

	/**
	 * 把HPLC通道参数的 DbData 拆成每个数据项一条，其它 DbData 不变；
	 * 配置要求时把芯片ID（长于表地址的十六进制值）按字节倒序
	 */
	public static ArrayList<DbData> getSplitHplc(ArrayList<DbData> dbDatas) {
		if (dbDatas == null) {
			return null;
		}
		ArrayList<DbData> result = new ArrayList<DbData>();
		for (DbData db : dbDatas) {
			// Records from source 0, or with no code list, pass through unchanged; a record with
			// an empty code list contributes nothing.
			if (db.getCollSource() == 0 || db.getDataCodes() == null) {
				result.add(db);
				continue;
			}
			for (DataCode code : db.getDataCodes()) {
				// The JSON round trip gives each split record its own copy of the other fields, so
				// setting codes on one leaves the rest alone.
				DbData one = JSON.parseObject(JSON.toJSONString(db), DbData.class);
				ArrayList<DataCode> codes = new ArrayList<DataCode>();
				Object value = code.getValue();
				// Only an even-length hex string longer than 12 characters is reversed:
				// "0102030405060708" becomes "0807060504030201", with uppercase output.
				if (hplcIdNeedInvert && value instanceof String && ((String) value).length() > 12 && ((String) value).matches("([0-9A-Fa-f]{2})+")) {
					byte[] b = transStrToBuff((String) value, 0, ((String) value).length());
					byte[] r = new byte[b.length];
					for (int i = 0; i < b.length; i++) {
						r[i] = b[b.length - 1 - i];
					}
					value = bytes2hex(r);
				}
				codes.add(new DataCode(code.getName(), value, code.getDescription()));
				one.setDataCodes(codes);
				result.add(one);
			}
		}
		return result;
	}

	public static boolean isHPLCIDNeedInvert() {
		return hplcIdNeedInvert;
	}

	/**
	 * Sets the shared flag read by every later getSplitHplc call.
	 */
	public static void setHPLCIDNeedInvert(boolean b) {
		hplcIdNeedInvert = b;
	}
}
