/*
 * Contract for routing a change notification to the cache whose table name matches it.
 */
package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;

public interface CacheManagerService {

	/**
	 * 服务名称
	 */
	String SERVICE_NAME = "cacheManagerService";

	/**
	 * 接受到变化消息更新缓存
	 * 
	 * @param msg
	 */
	void updateCache(NotificationCache msg);

}
