package com.calranex.product.monitor.ep.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Turns an event as JSON (an Elasticsearch document with camelCase names such as lastOccurrence, or
 * a received message) into the upper-case keys of FMEvent (LASTOCCURRENCE).
 */
public class TransJsonUtil {

	private TransJsonUtil() {
	}

	/**
	 * Returns a new object with every key in upper case and the values unchanged; null gives null.
	 */
	public static JSONObject transObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		JSONObject ret = new JSONObject(obj.size());
		for (Map.Entry<String, Object> entry : obj.entrySet()) {
			ret.put(entry.getKey().toUpperCase(), entry.getValue());
		}
		return ret;
	}
}
