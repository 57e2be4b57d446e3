/*
 * Converts between byte arrays and uppercase hex text without separators, either in stored order
 * or reversed for fields sent with the low byte first.
 */
package com.evmeren.util;

/**
 * 十六进制文本与字节数组互转(大写,无分隔符)
 */
public class HexDump {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static StringBuilder toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask removes sign extension: for 0xAB, (b>>4)&0x0F is 0x0A, so the output is
			// "AB", not a negative index.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb;
	}

	public static String toHexString(byte b) {
		return toHexString(new byte[] { b }).toString();
	}

	/** 倒序输出:低字节在前的数据(序列号、随机数等)转为高字节在前的文本 */
	public static String toHexRString(byte[] bytes) {
		if (bytes == null) return null;	// 未协商的ESAM信息(TmnlESAM)中序列号为空
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = bytes.length - 1; i >= 0; i--) {
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** "1234AB" -> {0x12,0x34,0xAB};含非十六进制字符时抛NumberFormatException */
	public static byte[] hexStringToByteArray(String hex) {
		// A string of odd length loses its last character: "ABC" yields {0xAB}.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a non-hex character; lowercase letters are accepted.
			if (hi < 0 || lo < 0) {
				throw new NumberFormatException("非十六进制字符串:" + hex);
			}
			buf[i] = (byte) (hi << 4 | lo);
		}
		return buf;
	}

	/** 倒序转换:"1234AB" -> {0xAB,0x34,0x12},用于按低字节在前传输的数据 */
	public static byte[] hexStringToBByteArray(String hex) {
		byte[] buf = hexStringToByteArray(hex);
		// The bytes are swapped in place from both ends, and the middle byte of an odd-length
		// array stays where it is.
		for (int i = 0, j = buf.length - 1; i < j; i++, j--) {
			byte t = buf[i];
			buf[i] = buf[j];
			buf[j] = t;
		}
		return buf;
	}
}
