package com.calranex.product.monitor.ep.common.model.notify;

import java.io.Serializable;
import java.util.Map;

/**
 * 一条通知数据：按键存放通知处理器读取的值（收件人、内容、流水号等）。
 */
public interface INotifyData extends Serializable {

	/**
	 * 取值
	 * @param key 键
	 * @return 值，不存在时为null
	 */
	Object get(String key);

	/**
	 * 设值
	 * @param key 键
	 * @param value 值
	 */
	void set(String key, Object value);

	/**
	 * 全部数据（活的Map，发送器直接读取）
	 * @return 数据Map
	 */
	Map<String, Object> getDataMap();
}
