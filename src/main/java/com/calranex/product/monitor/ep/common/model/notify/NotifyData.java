/*
 * Stores notify values by key in one HashMap, read and written through get, set and the live map.
 */
package com.calranex.product.monitor.ep.common.model.notify;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知数据的HashMap实现，随通知容器以ObjectMessage发送。
 */
public class NotifyData implements INotifyData {

	private static final long serialVersionUID = -3315785437166384215L;

	/**
	 * A HashMap, so null keys and values are allowed and iteration order is not fixed.
	 */
	private HashMap<String, Object> dataMap = new HashMap<String, Object>();

	@Override
	public Object get(String key) {
		return dataMap.get(key);
	}

	@Override
	public void set(String key, Object value) {
		dataMap.put(key, value);
	}

	@Override
	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	@Override
	public String toString() {
		return "NotifyData" + dataMap;
	}
}
