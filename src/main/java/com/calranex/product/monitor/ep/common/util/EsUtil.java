package com.calranex.product.monitor.ep.common.util;

/**
 * Builds the painless statements of an update by query, one "ctx._source.field=value;" per field.
 */
public class EsUtil {

	private EsUtil() {
	}

	/**
	 * Appends a string assignment; the value is quoted, its backslashes and single quotes escaped.
	 */
	public static void addScript(StringBuffer sb, String field, String value) {
		sb.append("ctx._source.").append(field).append("='")
				.append(value.replace("\\", "\\\\").replace("'", "\\'")).append("';");
	}

	public static void addScript(StringBuffer sb, String field, int value) {
		sb.append("ctx._source.").append(field).append("=").append(value).append(";");
	}

	/**
	 * Long values carry the L suffix, painless reads a bare number above the int range as an error.
	 */
	public static void addScript(StringBuffer sb, String field, long value) {
		sb.append("ctx._source.").append(field).append("=").append(value).append("L;");
	}
}
