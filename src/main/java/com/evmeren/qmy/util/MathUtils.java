/*
 * Formats message bytes for logs as space-separated uppercase hex pairs, for example {0x0A,0xFF}
 * gives "0A FF"; null gives "null".
 */
package com.evmeren.qmy.util;

public class MathUtils {

	/** 报文字节转为以空格分隔的大写十六进制文本,用于日志 */
	public static String parseBytes2Str(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
