package com.calranex.product.monitor.comm.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Copies beans through their JSON form, so properties of the same name are carried over between
 * different classes and nothing is shared with the source.
 */
public class MonitorUtil {

	private MonitorUtil() {
	}

	public static <T> T copy(Object src, Class<T> clazz) {
		if (src == null) {
			return null;
		}
		return JSON.parseObject(JSON.toJSONString(src), clazz);
	}

	public static <T> List<T> copy(List<?> src, Class<T> clazz) {
		if (src == null) {
			return null;
		}
		return JSON.parseArray(JSON.toJSONString(src), clazz);
	}
}
