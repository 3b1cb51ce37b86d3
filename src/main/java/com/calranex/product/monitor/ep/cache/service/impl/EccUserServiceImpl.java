/*
 * Keeps, in the ECC_DUTY cache, a map from duty name to the user names on that duty, fetched from
 * the REST URL in monitor.ecc.user.url. sendRest posts to the URL and parses the JSON rows,
 * returning null on any error or when nothing comes back. buildEntity clears the cache and refills
 * it, merging rows that share a duty. Only startLoadCache checks enableECC; reloadCache and
 * updateCache always fetch. getUserCodesByEccDuties turns duty names into user codes through
 * UserService.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EccUserService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.EccUserBean;
import com.calranex.product.monitor.ep.common.model.cache.EccUserEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.util.RestUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1071)
@Service("eccUserService")
public class EccUserServiceImpl implements EccUserService, EventCacheService {

	private Logger logger = Logger.getLogger(EccUserServiceImpl.class);

	@Autowired
	private CacheContainerService cacheContainerService;
	@Autowired
	private UserService userService;
	@Value("${monitor.ecc.user.url}")
	private String noahDutyUrl;
	@Value("${enableECC}")
	private Boolean enableECC;

	@Override
	public Set<String> startLoadCache() {
		// When the flag is off, nothing is fetched and an empty set is returned.
		if(enableECC){
			logger.debug("Loading ecc_user cache ... start ");
			try{
				return buildEntity();
			}catch(Exception e){
				logger.error("Loading ecc_user list to cache error. Reason:" + e.getMessage(), e);
				logger.debug("Loading ecc_user cache ... end");
			}
		}
		return new HashSet<String>(0);
	}

	@Override
	public void clearCache() {
		logger.debug("clear ecc_user cache ... start ");
		getCache().clear();
		logger.debug("clear ecc_user cache ... end");

	}

	@Override
	public void reloadCache() {
		logger.debug("reload ecc_user cache ... start ");
		// The cache is cleared before the fetch, so a failed fetch leaves it empty.
		this.clearCache();
		this.buildEntity();
		logger.debug("reload ecc_user cache ... end");
	}

	@Override
	public Cache getCache() {
		return cacheContainerService.getCache(getCacheName());
	}

	@Override
	public void updateCache(NotificationCache cache, int processType) {
		logger.debug("update ecc_user cache ... start ");
		// The notification and processType are not used. The full list is fetched again, and
		// cached duties missing from it are evicted. If the fetch fails, buildEntity returns an
		// empty set and the cached duties are kept.
		Set<String> duties = buildEntity();
		Cache cacheLocal = this.getCache();
		// Cached keys minus the fetched duties leaves the duties that are no longer listed. For
		// example, cached {A, B, C} and fetched {A, B} leave {C} to evict.
		Set<String> dutyKeysCache = new HashSet<String>(keys());
		dutyKeysCache.removeAll(duties);
		// An empty fetch result means the fetch failed, so nothing is evicted.
		if(!duties.isEmpty() && !dutyKeysCache.isEmpty()){
			for(String each : dutyKeysCache){
				cacheLocal.evict(each);
			}
		}
		logger.debug("update ecc_user cache ... end");
	}

	@Override
	public Set<String> buildEntity() {
		List<EccUserBean> list = sendRest();
	    if(null == list){
	    	return new HashSet<String>(0);
	    }
		Cache cache = this.getCache();
		// Cleared only after a non-null fetch, so a failed fetch leaves the old entries in place.
		cache.clear();
		EccUserEntity eccUser = null;
		Set<String> keys = new HashSet<String>(list.size());
		for(EccUserBean each : list){
			// Several rows can name the same duty. The first row creates the entity with
			// addUserNames(..., true), and later rows add to it with false. The entity is then put
			// again, so the cache holds the merged object. The id is always 0.
			eccUser = cache.get(each.getDuty(), EccUserEntity.class);
			if(null == eccUser){
				eccUser = new EccUserEntity();
				eccUser.setId(0L);
				eccUser.setDutyName(each.getDuty());
				eccUser.addUserNames(each.getDuty(), each.getName(), true);
				cache.put(each.getDuty(), eccUser);
				keys.add(each.getDuty());
			}else{
				eccUser.setId(0L);
				eccUser.setDutyName(each.getDuty());
				eccUser.addUserNames(each.getDuty(), each.getName(), false);
				cache.evict(each.getDuty());
				cache.put(each.getDuty(), eccUser);
				keys.add(each.getDuty());
			}
		}
		// The count logged is the cache's key count, not the size of the returned set.
		logger.debug("have Loaded ecc_user cache ..."+"num:: " + keys().size());
		return keys;
	}

	

	@Override
	public String getTableName() {
		return "ECC_DUTY";
	}

	@Override
	public String getCacheName() {
		return "ECC_DUTY";
	}

	@Override
	public Set<String> keys() {
		Iterator it = ((net.sf.ehcache.Cache)getCache().getNativeCache()).getKeys().iterator();
		Set<String> keys = new HashSet<String>();
		while(it.hasNext()){
			keys.add((String)it.next());
		}
		return keys;
	}

	@Override
	public Set<String> getUserCodesByEccDuties(Collection<String> dutyNames) {
		Cache cache = this.getCache();
		EccUserEntity eccUserEntity =  null;
		Set<String> userCodes = new HashSet<String>(dutyNames.size());
		for(String dutyName : dutyNames){
			eccUserEntity =  cache.get(dutyName, EccUserEntity.class);
			if(null !=  eccUserEntity && null != eccUserEntity.getUserNames() && !eccUserEntity.getUserNames().isEmpty()){
				logger.debug(dutyName+ "eccUserEntity.getUserNames() "+ eccUserEntity.getUserNames());
				userCodes.addAll(userService.getUserCodesByUserName(eccUserEntity.getUserNames()));
				logger.debug("eccUserEntity.userCodes() "+ userCodes);
				eccUserEntity =  null;
			}
		}
		return userCodes;
	}

	/**
	 * A response with code 200 has its data parsed. Any other response is flagged as an error when
	 * success is false, but its data is still parsed. Network, parse and missing-field exceptions
	 * are logged and flagged as errors.
	 */
	private List<EccUserBean> sendRest() {
		
	    String respStr = "";
	    List<EccUserBean> list = null;
	    boolean isErr = false;
	    try{
	      respStr = RestUtil.sendPostRequest(noahDutyUrl, null, null);
	      JSONObject resp = JSONObject.parseObject(respStr);
	      if(resp.containsKey("code") && resp.getInteger("code") == 200){
	        String data = resp.getString("data");
	        list = JSONArray.parseArray(data, EccUserBean.class);
	      }else{
	        if(!resp.getBoolean("success")){
	        	isErr = true;
	        }
	        String data = resp.getString("data");
	        list = JSONArray.parseArray(data, EccUserBean.class);
	      }
	    }catch(Exception e){
	      logger.error("remote ecc rest error or error response string",e);
	      isErr = true;
	    }
	    // An error, a null list or an empty list all give null, which buildEntity treats as a
	    // failed fetch that keeps the cache as it is.
	    if(isErr || list == null || list.isEmpty()){
	    	logger.error("ecc load nothing");
	    	return null;
	    }
	    return list;
	}

}
