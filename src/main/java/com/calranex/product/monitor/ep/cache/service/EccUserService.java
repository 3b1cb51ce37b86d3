/*
 * Remote-built user cache that maps a collection of duty codes to the user codes holding those
 * duties.
 */
package com.calranex.product.monitor.ep.cache.service;

import java.util.Collection;
import java.util.Set;

public interface EccUserService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "eccUserService";

    /**
     * 获取职责对应的用户编码
     * 
     * @param duties
     * @return
     */
    public Set<String> getUserCodesByEccDuties(Collection<String> duties);
}
