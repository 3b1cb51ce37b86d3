package com.calranex.product.monitor.ep.cache.service;

/**
 * APP对象缓存(验证APP对象是否存在)
 *
 **/
public interface CiAppCacheService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "ciAPPCacheService";
	
	/**
	 * 清除缓存
	 */
	public void clearCache();
	
	/**
	 * 重新加载缓存
	 */
	public void reloadCache();
}
