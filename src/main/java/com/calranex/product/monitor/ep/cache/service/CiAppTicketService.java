package com.calranex.product.monitor.ep.cache.service;

/**
 * App对象是否存在工单缓存(则事件不做告警上送)
 * 
 *
 **/
public interface CiAppTicketService extends CacheRemoteService{

	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "ciAppTicketService";
	
	
	/**
	 * 清除缓存
	 */
	public void clearCache();
	
	/**
	 * 重新加载缓存
	 */
	public void reloadCache();
}
