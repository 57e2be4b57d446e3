/*
 * Null-tolerant string helpers; whitespace-only strings count as empty.
 */
package com.evmeren.qmy.util;

public class StringUtil {

	/** 空值转为空串,其余取toString() */
	public static String removeNull(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().isEmpty();
	}
}
