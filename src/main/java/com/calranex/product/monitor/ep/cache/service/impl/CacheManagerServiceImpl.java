/*
 * Fans cache work out to every EventCacheService bean that Spring injects. At startup, ordered at
 * 1060, it calls startLoadCache on each cache in list order. For a change notification, it picks
 * the first cache whose table name matches the message's, ignoring case, and passes that cache the
 * message and its type.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.ep.cache.service.CacheEntityService;
import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.service.LifecycleService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1060)
@Service(CacheManagerService.SERVICE_NAME)
public class CacheManagerServiceImpl implements CacheManagerService,LifecycleService {
	private Logger logger = Logger.getLogger(CacheManagerServiceImpl.class);

	@Autowired
	private List<EventCacheService> cacheList;

	/**
	* @see com.calranex.product.monitor.ep.common.service.LifecycleService#startService()
	*/
	@Override
	public void startService() throws Exception {
		for (EventCacheService service : cacheList) {
			// The returned key set is ignored. An exception thrown by one cache stops the loop and
			// propagates out of startService, so later caches are not loaded.
			service.startLoadCache();
		}
	}

	/**
	* @see com.calranex.product.monitor.ep.common.service.LifecycleService#stopService()
	*/
	@Override
	public void stopService() throws Exception {

	}

	/**
	* @see com.calranex.product.monitor.ep.common.service.LifecycleService#getServiceName()
	*/
	@Override
	public String getServiceName() {
		return CacheManagerService.SERVICE_NAME;
	}




	@Override
	public void updateCache(NotificationCache cache) {
		// Both fields are required: type is unboxed to an int below, which would throw on null.
		if(null== cache.getTableName()||cache.getType()==null){
				
			logger.debug("Receive update cache message, but not contains tableName,update cache failed");
			return;
		}
		String tableName = cache.getTableName();
		int type = cache.getType();
		boolean isEqual = false; 
		for (EventCacheService service : cacheList) {
			// Every EventCacheService is cast to CacheEntityService, so a bean that implements
			// only the former makes this line throw ClassCastException. Only the first match is
			// updated because of the break.
			if (tableName.equalsIgnoreCase(((CacheEntityService) service).getTableName())) {
				isEqual = true;
				service.updateCache(cache, type);
				logger.debug("Receive update cache message, update cache:"+tableName+", update table:"+tableName+",");
				break;
			}
		}
		
		 if(!isEqual){
				logger.debug("Receive update cache message, but not matches tableName,update cache failed");
			 }
	}

}
