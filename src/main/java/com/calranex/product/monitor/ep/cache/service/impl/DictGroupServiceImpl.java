/*
 * Keeps the "MON_SYS_DICT_GROUP" cache of dictionary-group entities keyed by their Long id. A full
 * load reads a "RULE_" property to get the column layout, pulls the rows through
 * CacheContainerService and builds one entity per row, each with an empty dictIds set. updateCache
 * applies change notifications one at a time, by process type: evict, add, or replace while
 * keeping the existing dictIds. getList and keys read entries back through the native Ehcache key
 * list.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.conf.MonSysDictGroup;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.DictGroupService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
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

/**
 * 缓存--数据字典分组服务接口实现类
 */
@Order(2)
@Service("dictGroupService")
public class DictGroupServiceImpl implements DictGroupService, EventCacheService {
	private Logger logger = Logger.getLogger(DictGroupServiceImpl.class);

    @Autowired
    private CacheContainerService cacheContainerService;

    @Override
	public Set<Long> startLoadCache() {
		try {
			return tableLoad2Cache(getCacheName(), getTableName());
		} catch (Exception e) {
			logger.error("Loading database table to cache exception, tableName" + getTableName() + ",Reason:" + e.getMessage(), e);
            return new HashSet<>(0);
		}
    }

    @Override
	public void clearCache() {
        getCache().clear();
    }

	/**
	 * The second column of the rule, upper-cased, becomes the row field that holds each group's
	 * id.
	 */
	public Set<Long> tableLoad2Cache(String cacheName, String tableName) throws Exception {
		// 获取此数据表的缓存字段配置
		String cols = cacheContainerService.getProperty("RULE_" + tableName);

		// A missing or empty rule throws, and startLoadCache catches it.
		if(cols == null || "".equals(cols)) {
			throw new Exception("Cache data table not found in p.properties, tableName:RULE_" + tableName);
		}
		// The pipe is escaped because split takes a regex; fewer than three parts throws
		// ArrayIndexOutOfBoundsException. Example: "a|group_id|c" gives key field "GROUP_ID".
		String[] colArray = cols.split("\\|");
		// 数据源由真实数据库提供
		Map<String, Map<String, String>> rtMap = cacheContainerService.getData2Cache(tableName, colArray[0], colArray[1], colArray[2]);
		return buildEntity(rtMap, colArray[1].toUpperCase());
    }

    @Override
	public void reloadCache() {
        // Clearing first means a failed load leaves the cache empty, because startLoadCache
        // swallows the error.
        clearCache();
		this.startLoadCache();
    }

    @Override
	public void updateCache(NotificationCache notifyEntity, int processType) {
        Cache cache = getCache();

        switch (processType) {
            case 0:
                // Type 0 deletes: each listed id is evicted, but only when an entry is present.
                if (null == notifyEntity.getIds()) {
                    logger.debug("DEL nothing...not contains ids.");
                    return;
                }

                long[] ids = notifyEntity.getIds();
                int length = ids.length;
                if (null == ids || length == 0) {
                    logger.debug("DEL nothing...ids..is.null.");
                    return;
                }
                for (long id : ids) {
                    if (null == cache.get(id, DictGroupEntity.class))
                        continue;
                    cache.evict(id);
                }
                break;
            // Type 1 adds a group parsed from the fastjson bean, starting with empty dictIds.
            case 1:
                JSONObject jsonObject = (JSONObject) notifyEntity.getBean();
                MonSysDictGroup bean = jsonObject.toJavaObject(MonSysDictGroup.class);
                DictGroupEntity entity = new DictGroupEntity();

                entity.setId(bean.getId());
                entity.setGroupName(bean.getGroupName());
                Set<Long> dictIds = new HashSet<>();
                entity.setDictIds(dictIds);
                cache.put(entity.getId(), entity);
                break;

            // Type 2 replaces a group's name but carries over its cached dictIds; if no entry
            // exists, it behaves like an add.
            case 2:
                jsonObject = (JSONObject) notifyEntity.getBean();
                bean = jsonObject.toJavaObject(MonSysDictGroup.class);
                entity = new DictGroupEntity();

                entity.setId(bean.getId());
                entity.setGroupName(bean.getGroupName());
                DictGroupEntity dictGroupEntity = cache.get(entity.getId(), DictGroupEntity.class);
                if (null != dictGroupEntity) {
                    entity.setDictIds(dictGroupEntity.getDictIds());
                    cache.evict(entity.getId());
                } else {
                    dictIds = new HashSet<>();
                    entity.setDictIds(dictIds);
                }
                cache.put(entity.getId(), entity);
                break;
            // Type 3 and any unknown type leave the cache unchanged.
            case 3:
                logger.debug("do nothing...");
                break;

            default:
                break;
        }
    }

    @Override
    public Set<Long> buildEntity(Map<String, Map<String, String>> rtMap, String keyField) {
        Cache cache = getCache();
        // Rows are keyed by rtMap's own keys, but each entity's id comes from the row's key-field
        // value.
        Set<Long> keys = new HashSet<>(rtMap.size());

        for (String key : rtMap.keySet()) {
            Map<String, String> row = rtMap.get(key);
            DictGroupEntity entity = new DictGroupEntity();
            // A missing or non-numeric id throws NumberFormatException, which reaches
            // startLoadCache, and rows already put stay cached.
            entity.setId(Long.valueOf(row.get(keyField)));
            // The group name is read from the column "GROUP_NAME".
            entity.setGroupName(row.get("Group_Name".toUpperCase()));
            Set<Long> dictIds = new HashSet<>();
            entity.setDictIds(dictIds);
            cache.put(entity.getId(), entity);
            keys.add(entity.getId());
        }
        return keys;
    }

    @Override
	public List<DictGroupEntity> getList() {
        Cache cache = getCache();
        Set<Long> keys = keys();

        // An empty cache yields an empty list.
        if (null == cache || keys.isEmpty())
            return new ArrayList<>(0);

        List<DictGroupEntity> list = new ArrayList<>(keys.size());
        for (Long key : keys) {
			DictGroupEntity entity = cache.get(key, DictGroupEntity.class);
            if (null == entity)
                continue;
            list.add(entity);
        }
        return list;
    }

    @Override
	public Set<Long> keys() {
        // Each key is cast to Long, matching how buildEntity and updateCache write them.
        Iterator it = ((net.sf.ehcache.Cache) getCache().getNativeCache()).getKeys().iterator();

        Set<Long> keys = new HashSet<Long>();
        while (it.hasNext()) {
            keys.add((Long) it.next());
        }
        return keys;
    }

    @Override
	public String getTableName() {
        return "MON_SYS_DICT_GROUP";
    }

    @Override
	public String getCacheName() {
        return "MON_SYS_DICT_GROUP";
    }

    @Override
	public Cache getCache() {
        return cacheContainerService.getCache(getCacheName());
    }
}
