package com.calranex.product.monitor.ep.cache.service;

/**
 * Cache of event filter values, checked by value rather than by key.
 */
public interface EventFilterService extends CacheRemoteService{
    /**
     * 服务名称
     */
    public static final String SERVICE_NAME = "eventFilterService";
    
    /**
    * 缓存中是否包含value值
    * @Method: containsValue
    * @param value
    * @return boolean
    */
    boolean containsValue(String value);
}
