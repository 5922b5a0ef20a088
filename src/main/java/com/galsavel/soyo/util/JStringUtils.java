/*
 * Static null and emptiness checks on strings; the Not variants just negate them.
 */
package com.galsavel.soyo.util;

/**
 * 字符串判断工具
 */
public class JStringUtils {

	/**
	 * 为null或长度为0
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 为null或只含空白字符
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		// An empty string skips the loop and counts as blank. Character.isWhitespace decides, so a
		// non-breaking space makes a string not blank.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
