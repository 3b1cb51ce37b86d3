/*
 * One static test that treats whitespace-only text the same as null.
 */
package com.calranex.product.monitor.ep.common.util;

/**
 * 字符串工具。
 */
public class StringUtil {

	/**
	 * null、空串或只含空白字符时为true。
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}
}
