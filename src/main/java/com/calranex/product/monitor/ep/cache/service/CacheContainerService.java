package com.calranex.product.monitor.ep.cache.service;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import org.springframework.cache.Cache;

/**
 * Access point for the named caches, for table rows loaded through column filters, and for the
 * key/value settings of the cache properties file.
 */
public interface CacheContainerService {
    /**
     * 服务key
     */
    String SERVICE_NAME = "cacheContainerService";

    /**
     * 获取当前所有缓存名称
     * 
     * @return
     */
    Set<String> getCacheNames();

    /**
     * 获取缓存
     * 
     * @param cacheName
     * @return
     */
    Cache getCache(String cacheName);

    /**
     * 从数据库获取数据并放置到缓存中
     * 
     * @param tableName
     *            数据表名称
     * @param colStr
     *            sql中需查询的字段
     * @param keyFiled
     *            sql中限制查询范围的字段
     * @param fieldFilter
     *            过滤器,过滤空字段
     * @return Map<String,Map<String,String>> 返回结果 key:过滤字段,value:该行所有字段
     */
    Map<String, Map<String, String>> getData2Cache(String tableName,
            String colStr, String keyFiled, String fieldFilter);

    /**
     * 列出properties文件中所有可用的key值
     * @return Enumeration<Object>
     */
    Enumeration<Object> getKeysInProperty();
    
    /**
     * 通过key获取properties中的value值
     * @param key
     * @return  String    
     */
    String getProperty(String key);
    
    /**
     * 获取周期性维护计划所对应的CI
     * @return  Map<Long, Set<String>>    
     */
    public Map<Long, Set<String>> getPeriodCiGroupByPeriodId(String tableName, String colStr, String keyFiled, String fieldFilter);
}
