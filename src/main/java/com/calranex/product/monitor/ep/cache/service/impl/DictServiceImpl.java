/*
 * Keeps the rows of MON_SYS_DICT in a Spring cache as DictEntity objects keyed by id, and keeps
 * each cached dictionary group's id list in step with them. Loading takes the group ids already in
 * the group cache, builds a GROUP_ID filter from them, reads the rows through
 * CacheContainerService and hands them to buildEntity, which fills both caches. updateCache
 * applies notifications: 0 deletes, 1 adds and 2 updates, moving ids between group lists. The
 * lookups build the full cached list and scan it in order. The group cache must be filled first,
 * or loading returns an empty set.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.conf.MonSysDict;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.DictGroupService;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.cache.DictEntity;
import com.calranex.product.monitor.ep.common.model.cache.DictGroupEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(3)
@Service("dictService")
public class DictServiceImpl implements DictService, EventCacheService {

	private Logger logger = Logger.getLogger(DictServiceImpl.class);
	@Autowired
	private CacheContainerService cacheContainerService;

	@Autowired
	private DictGroupService dictGroupService;



	@Override
	public Set<Long> startLoadCache() {
		try {
			// Any failure in loading, including a missing property or an unparsable id, ends here,
			// so callers get an empty set instead of an exception.
			return tableLoad2Cache(getCacheName(), getTableName());
		} catch (Exception e) {
			logger.error("Loading database table to cache exception, tableNameeventRuleService,Reason:" 
										+ e.getMessage(), e);
		}
		return new HashSet<Long>(0);
	}


	@Override
	public void clearCache() {
		getCache().clear();
	}


	public Set<Long> tableLoad2Cache(String cacheName, String tableName) throws Exception {
		// Only dictionary rows of groups already cached are loaded. With no cached group, nothing
		// is queried.
		Set<?> keys = ((EventCacheService) dictGroupService).keys();
		if(keys.isEmpty())
			return new HashSet<Long>(0);
		// The property holds three parts separated by "|". The second part is the key column that
		// buildEntity reads, and the third part has the group filter appended to it.
		String cols  = cacheContainerService.getProperty("RULE_" + tableName);
		if (cols != null && !"".equals(cols)) {
			String[] colArray = cols.split("\\|");
			StringBuilder groupIds = new StringBuilder(" AND GROUP_ID IN (");
			// For group keys {1, 2} this builds " AND GROUP_ID IN (1,2,", and the next step turns
			// it into " AND GROUP_ID IN (1,2)".
			for (Iterator<?> it = keys.iterator(); it.hasNext();) {
				groupIds.append(it.next()).append(",");
			}
        	// Drops the trailing comma. There is always one, because the key set is not empty
        	// here.
        	String ids = groupIds.substring(0, groupIds.length() - 1);
             	ids += ")";
			Map<String, Map<String, String>> rtMap = cacheContainerService.getData2Cache(tableName, colArray[0], colArray[1], colArray[2]+ids);
			return buildEntity(rtMap, colArray[1].toUpperCase());
		} else {
			throw new Exception("Cache data table not found in p.properties, tableName:RULE_" + tableName);
		}
	}


	@Override
	public void reloadCache() {
		 this.clearCache();
		 this.startLoadCache();
	}


	@Override
	public void updateCache(NotificationCache notifyEntity, int processType) {
		// Both caches change together, so a group's id list matches the dictionary entries that
		// are cached.
		Cache cache = this.getCache();
		Cache cacheGroup = this.dictGroupService.getCache();
		switch (processType) {
		case 0:
			if(null == notifyEntity.getIds()){
				logger.debug("DEL nothing...not contains ids.");
				return;
			}
			long [] ids = notifyEntity.getIds();
			int length = ids.length;
			if(null == ids || length == 0 ){
				logger.debug("DEL nothing...ids..is.null.");
				return;
			}
			// The set of cached keys is taken once, before any eviction in the loop.
			Set<Long> keys = keys();
			for(long id : ids ){
				if(keys.contains(id)){
					// The id is removed from its group's list before the entry is evicted, because
					// the group id is read from the cached entry.
					DictGroupEntity group = cacheGroup.get(cache.get(id,DictEntity.class).getGroupId(), DictGroupEntity.class);
					if(null != group){
						group.getDictIds().remove(id);
					}
					cache.evict(id);
				}else{
					logger.debug("do not need to delete because not found id in cache | id:" + id);
				}
			}
			break;
		case 1:
			JSONObject jsonObject = (JSONObject)notifyEntity.getBean();
			MonSysDict dict = jsonObject.toJavaObject(MonSysDict.class);
			// An add is ignored unless its group is cached, so no entry is kept without a group
			// list that holds it.
			DictGroupEntity dictGroupEntity = cacheGroup.get(dict.getGroupId(), DictGroupEntity.class);
			if (null == dictGroupEntity) {
				logger.debug("do not need to add because  not found groupId in cache " + dict.getGroupId());
				return;
			}
			DictEntity entity = new DictEntity();
			entity.setId(dict.getId());
			entity.setCode(dict.getCode());
			entity.setChineseName(dict.getChineseName());
			entity.setEnglishName(dict.getEnglishName());
			entity.setGroupId(dict.getGroupId());
			cache.put(entity.getId(), entity);
			dictGroupEntity.getDictIds().add(entity.getId()); 
			break;
		case 2:
			JSONObject jsonObject2 = (JSONObject)notifyEntity.getBean();
			MonSysDict dict2 = jsonObject2.toJavaObject(MonSysDict.class);
			dictGroupEntity = cacheGroup.get(dict2.getGroupId(), DictGroupEntity.class);
			if (null == dictGroupEntity) {
				logger.debug("do not need to update because not found groupId in cache | groupId:" + dict2.getGroupId());
				return;
			}
			entity = new DictEntity();
			entity.setId(dict2.getId());
			entity.setCode(dict2.getCode());
			entity.setChineseName(dict2.getChineseName());
			entity.setEnglishName(dict2.getEnglishName());
			entity.setGroupId(dict2.getGroupId());
			// If the entry already exists, its id is taken out of its old group's list, so a
			// change of group moves the id. If the entry is not cached, the update works as an
			// add.
			DictEntity oldDict = cache.get(entity.getId(), DictEntity.class);
			DictGroupEntity oldGroup = null == oldDict ? null : cacheGroup.get(oldDict.getGroupId(), DictGroupEntity.class);
			if (null != oldGroup) {
				oldGroup.getDictIds().remove(entity.getId());
			}
			cache.put(entity.getId(), entity);
			dictGroupEntity.getDictIds().add(entity.getId()); 
			break;
		case 3:
			logger.debug("do nothing...");
			break;
		}
	}


	@Override
	public Set<Long> buildEntity(Map<String, Map<String, String>> rtMap, String keyField) {
		Cache cache = getCache();
		Cache groupCache = dictGroupService.getCache();
		Set<Long> keys = new HashSet<Long>(rtMap.size());
		for (String key : rtMap.keySet()) {
			Map<String, String> row = rtMap.get(key);
			DictEntity entity = new DictEntity();
			// A missing or non-numeric key throws NumberFormatException, which goes up to the
			// catch in startLoadCache.
			entity.setId(Long.valueOf(row.get(keyField)));
			entity.setCode(row.get("Code".toUpperCase()));
			entity.setChineseName(row.get("Chinese_Name".toUpperCase()));
			entity.setEnglishName(row.get("English_Name".toUpperCase()));		
			cache.put(entity.getId(), entity);
			keys.add(entity.getId());
			String groupIdStr = row.get("Group_Id".toUpperCase());
			if (null == groupIdStr || "".equals(groupIdStr)) {
				continue;
			}
			entity.setGroupId(Long.valueOf(groupIdStr));
			DictGroupEntity group = groupCache.get(Long.valueOf(groupIdStr), DictGroupEntity.class);
			if (null == group) {
				continue;
			}
			group.addElement(entity.getId());
		}
		return keys;
	}


	@Override
	public List<DictEntity> getList() {
		Cache cache = this.getCache();
		Set<Long> keys = this.keys();
		// Returns an empty list when nothing is cached.
		if (null == cache || keys.isEmpty()) {
			return new ArrayList<DictEntity>(0);
		}
		List<DictEntity> list = new ArrayList<DictEntity>(keys.size());
		DictEntity dictEntity = null;
		// Keys whose entry has gone between listing the keys and reading them give null and are
		// skipped.
		for (Long key : keys) {
			dictEntity = cache.get(key, DictEntity.class);
			if (null == dictEntity) {
				continue;
			}
			list.add(dictEntity);
		}
		return list;
	}
	
	
	@Override
	public DictEntity getDictByCode(String groupName, String code) {
		// The first group with an equal name wins. If no name matches, groupId stays 0, so only
		// entries with group id 0 can match.
		List<DictGroupEntity> groups = dictGroupService.getList();
		Long groupId = 0L;
		for(DictGroupEntity entity : groups){
			if(groupName.equals(entity.getGroupName())){
				groupId = entity.getId();
				break;
			}
		}
		if (groupId != null) {
			List<DictEntity> list = this.getList();
			for (DictEntity dict : list) {
				if (groupId.longValue() == dict.getGroupId().longValue() && code.equals(dict.getCode())) {
					return dict;
				}
			}
		}
		return null;
	}
	
	@Override
	public DictEntity getDictByCode(Long groupId, String code) {
		if (groupId != null) {
			List<DictEntity> list = this.getList();
			for (DictEntity dict : list) {
				if (groupId.longValue() == dict.getGroupId().longValue() && code.equals(dict.getCode())) {
					return dict;
				}
			}
		}
		return null;
	}

	@Override
	public DictEntity getDictByName(String groupName, String name) {
		List<DictGroupEntity> groups = dictGroupService.getList();
		Long groupId = 0L;
		for(DictGroupEntity entity : groups){
			if(groupName.equals(entity.getGroupName())){
				groupId = entity.getId();
				break;
			}
		}
		if (groupId != null) {
			List<DictEntity> list = this.getList();
			for (DictEntity dict : list) {
				// Matches when the Chinese name occurs anywhere inside name, so "ABC" itself and
				// "xABC" both match "ABC".
				if (groupId.equals(dict.getGroupId()) && name.indexOf(dict.getChineseName()) >= 0) {
					return dict;
				}
			}
		}
		return null;
	}

	

	@Override
	public String getEventSourceNameBySourceId(String sourceId) {
		List<DictEntity> list = this.getList();
		for (DictEntity dict : list) {
			// Only entries in group 1 are searched. The code is compared with sourceId, and the
			// Chinese name of the first match is returned.
			if (1L == dict.getGroupId() && sourceId.equals(dict.getCode())) {
				return dict.getChineseName();
			}
		}
		return null;
	}


	@Override
	public String getTableName() {
		return "MON_SYS_DICT";
	}

	@Override
	public String getCacheName() {
		return "MON_SYS_DICT";
	}

	@Override
	public Cache getCache() {
		return cacheContainerService.getCache(getCacheName());
	}

	@Override
	public Set<Long> keys() {
		// The Spring Cache interface has no key listing, so the keys are read from the underlying
		// Ehcache. The cast to Long holds for the keys this class puts.
		Iterator it = ((net.sf.ehcache.Cache)getCache().getNativeCache()).getKeys().iterator();
		Set<Long> keys = new HashSet<Long>();
		while(it.hasNext()){
			keys.add((Long)it.next());
		}
		return keys;
	}


}
