package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;

import java.util.Set;

/**
 * 事件缓存服务接口
 * @ClassName: EventCacheService  
 * @Description: TODO(事件缓存服务接口)  
 */
public interface EventCacheService {
    /**
     *启动加载内存缓存数据
     * @Title: startLoadCache  
     * @Description: TODO(启动加载内存缓存数据)  
     */
    public  Set<?>  startLoadCache() ;
    /**
     * 缓存清理
     * @Title: clearCache  
     * @Description: TODO(缓存清理)  
     */
    public void clearCache();
    /**
     * 重新加载缓存
     * @Title: reloadCache  
     * @Description: TODO(重新加载缓存)  
     */
    public void  reloadCache();
    /**
     * 更新缓存
     * @Title: updateCache  
     * @Description: TODO(更新缓存)  
     */
    public void updateCache(NotificationCache dataTime,int processType);
    
	/**
	 * 获取全部的key值
	 * @Title: keys  
	 * @Description: TODO(获取全部的key值)  
	 * @return
	 */
	Set<?> keys();
}
