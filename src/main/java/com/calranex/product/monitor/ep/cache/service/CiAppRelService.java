package com.calranex.product.monitor.ep.cache.service;

/**
 * App对象关系缓存，缓存子ci和父子关系的信息 Map<sonCode,parentCode>
 *
 **/
public interface CiAppRelService extends CacheRemoteService{
	
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "ciAppRelService";
	
}
