package com.calranex.product.monitor.ep.cache.service;

import java.util.Set;

/**
 * 应用CI缓存,包含APP下所有CI
 * App的ciid=sceneId,并且APP下所有CI的sceneId=APP的ciId
 */
public interface CiAppService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
    String SERVICE_NAME = "ciAppService";
    
    /**
     * 获取应用缓存的所有CiId
     * @return
     */
    public Set<Long> getCiAppIds();
}
