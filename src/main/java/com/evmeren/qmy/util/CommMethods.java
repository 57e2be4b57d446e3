/*
 * Left-pads strings to a minimum length; meter addresses become 16-character zero-padded numbers.
 */
package com.evmeren.qmy.util;

public class CommMethods {

	/** 在字符串左侧补fill直到长度达到len,超长不截断 */
	public static String StretchStringByLen(String str, String fill, int len) {
		StringBuilder sb = new StringBuilder();
		// Example: ("12","0",5) gives "00012".
		while (sb.length() + str.length() < len) {
			sb.append(fill);
		}
		return sb.append(str).toString();
	}

	/** 电表地址转为加密机使用的16位表号(左补0) */
	public static String ConvertMeterAddr(String meterAddr) {
		return StretchStringByLen(meterAddr.trim(), "0", 16);
	}
}
