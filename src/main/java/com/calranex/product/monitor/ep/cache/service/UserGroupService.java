/*
 * Remote-built user group cache that adds only its service name.
 */
package com.calranex.product.monitor.ep.cache.service;

public interface UserGroupService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "userGroupService";
	
}
