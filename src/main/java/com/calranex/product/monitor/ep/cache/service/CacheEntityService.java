package com.calranex.product.monitor.ep.cache.service;

import org.springframework.cache.Cache;

/**
 * 缓存服务接口
 * @Description: TODO(缓存服务接口)  
 */
public interface CacheEntityService {
	/**
	 * 获取缓存名称
	 * @Title: getCacheName  
	 * @Description: TODO(获取缓存名称)  
	 * @return
	 */
	String getCacheName();
	/**
	 * 获取表名称
	 * @Title: getTableName  
	 * @Description: TODO(获取表名称)  
	 * @return
	 */
	String getTableName();
	/**
	 * 获取缓存对象
	 * @Title: getCache  
	 * @Description: TODO(获取缓存对象)  
	 * @return
	 */
	Cache getCache();
}
