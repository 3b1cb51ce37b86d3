/*
 * Holds the shared Spring CacheManager and the cache structure properties that the other cache
 * services read. As a LifecycleService ordered at 10, startService loads cache/p.properties from
 * the classpath root and falls back to the working directory. getKeysInProperty and getProperty
 * read those loaded properties, so startService must run before them. getCache resolves a named
 * cache, and when none exists it logs the problem and returns null. Table reads for cache loading
 * are handed straight to EventRuleDao.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.rule.dao.EventRuleDao;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(10)
@Service(CacheContainerService.SERVICE_NAME)
public class CacheContainerServiceImpl implements CacheContainerService,LifecycleService {
    
    private Logger logger = Logger.getLogger(CacheContainerServiceImpl.class);
    @Autowired
    private EventRuleDao eventRuleDao;
    @Autowired
    private CacheManager cacheManager;

    /**
     * Null until startService runs. If loading fails, prop keeps an empty or partly read
     * Properties.
     */
    private Properties prop;
    
    @Override
    public void startService() {
        try {
            prop = new Properties();
             // getResource only tests whether the classpath entry exists; the stream is then
             // opened by a separate call.
             URL cacheUrl = this.getClass().getResource("/cache/p.properties");
             if (cacheUrl == null) {
            	// 类路径中没有时从工作目录读取
            	FileInputStream fis = new FileInputStream("cache/p.properties");
            	prop.load(fis);
            	fis.close();
             } else {
            	InputStream is = this.getClass().getResourceAsStream("/cache/p.properties");
            	prop.load(is);
            	is.close();
             }
            logger.debug("Cache data structure:"+prop.toString());
        } catch (Exception e) {
            // A failure is only logged, so service startup continues with whatever prop holds.
            logger.error("EventRuleService init error,reason:" + e.getMessage(),e);
        }
    }

    @Override
    public Set<String> getCacheNames() {
        // Copies the names into a new HashSet, so changes made by callers do not reach the
        // manager's own collection.
        return new HashSet<>(cacheManager.getCacheNames());
    }
    @Override
    public Enumeration<Object> getKeysInProperty() {
        return prop.keys();
    }
    
    @Override
    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    @Override
    public Cache getCache(String cacheName) {
        Cache cache = null;
        try { 
            cache = cacheManager.getCache(cacheName);
            if(null==cache){
                // A missing cache becomes an exception only so it is logged with a stack trace;
                // the caller still receives null.
                throw new Exception("No cache found,cacheName:"+cacheName);
            }
        } catch (Exception e) {
            logger.error("Get cache exception,Reason"+e.getMessage(),e);
        }
        return cache;
    }

    /**
    * @see com.calranex.product.monitor.ep.common.service.LifecycleService#getServiceName()
    */
    @Override
    public String getServiceName() {
        return  CacheManagerService.SERVICE_NAME;
    }
    
    @SuppressWarnings("unchecked")
    public Set<String> getKeys(Cache cache){
        // The native cache must be a net.sf.ehcache.Cache or the cast throws
        // ClassCastException; keys that are not strings throw when read.
        Iterator<String> it = ((net.sf.ehcache.Cache) cache.getNativeCache()).getKeys().iterator();
        // Copies the keys into a new set, so the result does not follow later changes to the
        // cache.
        Set<String> keys = new HashSet<>();
        while(it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
    /**
    * @see com.calranex.product.monitor.ep.common.service.LifecycleService#stopService()
    */
    @Override
    public void stopService() throws Exception {
        logger.info("cache service is closed!");
    }
    /**
     * 从数据库获取数据并放置到缓存中
     * 
     * @param tableName 数据表名称
     * @param colStr    sql中需查询的字段
     * @param keyFiled  sql中限制查询范围的字段
     * @param fieldFilter 过滤器,过滤空字段
     * @return Map<String,Map<String,String>> 返回结果 key:过滤字段,value:该行所有字段
     */
    @Override
    public Map<String, Map<String, String>> getData2Cache(String tableName,String colStr,String keyFiled,String fieldFilter){
       // Delegates unchanged to EventRuleDao; this method itself writes nothing into any cache.
       return eventRuleDao.getData2Cache(tableName,colStr,keyFiled,fieldFilter);
    }
    
    /**
     * 获取周期性维护计划所对应的CI
     * @Method: getPeriodCiGroupByPeriodId
     * @param tableName
     * @param colStr
     * @param keyFiled
     * @param fieldFilter
     * @return Map<Long,Set<String>>
     */
    @Override
    public Map<Long, Set<String>>  getPeriodCiGroupByPeriodId(String tableName,String colStr,String keyFiled,String fieldFilter){
    	// Delegates unchanged to EventRuleDao, which groups the rows' values into sets keyed by
    	// period id.
    	return eventRuleDao.getPeriodCiGroupByPeriodId(tableName,colStr,keyFiled,fieldFilter);
    }
   
}
