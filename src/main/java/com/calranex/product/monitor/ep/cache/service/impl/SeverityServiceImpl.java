/*
 * Caches severity levels from the MON_SYS_SEVERITY table in a named Spring cache keyed by the
 * numeric level, and mirrors level-to-Chinese-name pairs in a local map. Each cache entry holds
 * the id, the level and the Chinese and English names. startLoadCache reads a column spec from the
 * container's properties, fetches rows through the container and hands them to buildEntity, which
 * fills both stores. updateCache applies delete, add and update notifications to both stores, and
 * clearCache empties both. getList, getMaxSeverity and getMinSeverity read the cache, while
 * getSeverityName and getAllKeys read only the map.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.conf.MonSysSeverity;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.cache.SeverityEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1)
@Service("severityService")
public class SeverityServiceImpl implements SeverityService, EventCacheService {

    private Logger logger = Logger.getLogger(SeverityServiceImpl.class);

    @Autowired
    private CacheContainerService cacheContainerService;

    /**
     * Severity level to Chinese name, kept in step with the cache by buildEntity, updateCache and
     * clearCache. getSeverityName and getAllKeys read only this map.
     */
    private Map<Integer, String> severityMap = new ConcurrentHashMap<Integer, String>(8);

    /**
     * 将数据库数据加载到缓存容器中。数据表名称由具体实现进行确定。
     */
    @Override
    public Set<Integer> startLoadCache() {
        try {
            // Any Exception, including a missing property or a malformed column spec, is logged
            // here and yields an empty key set instead of propagating.
            return tableLoad2Cache(getCacheName(), getTableName());
        } catch (Exception e) {
            logger.error("Loading database table to cache exception, tableNameeventRuleService,Reason:" + e.getMessage(), e);
            return new HashSet<Integer>(0);
        }
    }

    /**
     * 执行清除缓存操作
     */
    @Override
    public void clearCache() {
        // Both stores are emptied together; clearing only the cache would leave names in the map
        // for levels that are no longer cached.
        this.getCache().clear();
        severityMap.clear();
    }

    /**
     * 从数据库中加载数据 <br>
     *
     * @throws Exception 配置中找不到数据表时抛出
     */
    public Set<Integer> tableLoad2Cache(String cacheName, String tableName) throws Exception {
        // The spec is looked up under RULE_ plus the table name and must have at least three
        // '|'-separated parts. The second part, upper-cased, names the column that holds the
        // entity id. With fewer parts the indexing below throws, and startLoadCache catches that.
        String cols = cacheContainerService.getProperty("RULE_"+tableName);
        if (cols == null || "".equals(cols) ) {
            throw  new Exception("Cache data table not found in p.properties, tableName:RULE_" + tableName);
        }
        else {
            String[] colArray = cols.split("\\|");
            // key ,rowNum,Map<KeyName,KeyValue>
            Map<String, Map<String, String>> rtMap = cacheContainerService.getData2Cache(tableName, colArray[0], colArray[1], colArray[2]);
            return buildEntity(rtMap, colArray[1].toUpperCase());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reloadCache() {
        // Clearing before loading drops levels that were deleted from the table. If the load
        // fails, both stores stay empty because startLoadCache swallows the error.
        this.clearCache();
        this.startLoadCache();
    }

    @Override
    public void updateCache(NotificationCache noticeCache, int processType) {

        // processType 0 deletes by id, 1 adds and 2 updates; 3 and any other value leave both
        // stores untouched.
        Cache cache = getCache();

        // 0: 删除, 1: 新增, 2: 更新, 3: 批量
        switch (processType) {
            case 0:
                if (null == noticeCache.getIds()) {
                    logger.debug("DEL nothing...not contains ids.");
                    return;
                }
                long[] ids = noticeCache.getIds();
                int length = ids.length;
                if (null == ids || length == 0) {
                    logger.debug("DEL nothing...ids..is.null.");
                    return;
                }

                // The cache is keyed by level, not by id, so an id-to-level index is built from
                // every cached entry first. For example, levels 1 and 3 cached with ids 10 and 30,
                // and notified ids {30, 99}, evict only level 3; id 99 is ignored.
                Map<Long , Integer> localTemp = new HashMap<Long , Integer>();

                Set<Integer> keys = keys();
                SeverityEntity severityEntity = null;

                for (Integer key : keys) {
                    severityEntity = cache.get(key, SeverityEntity.class);
                    if (null == severityEntity) {
                        continue;
                    }
                    localTemp.put(severityEntity.getId(),severityEntity.getSeverity());
                }

                for (long id : ids) {
                    if(localTemp.containsKey(id)){
                        cache.evict(localTemp.get(id));
                        severityMap.remove(localTemp.get(id));
                    }
                }

                break;
            case 1:
                // The entry is put under its level, replacing any entry already stored at that
                // level. An entry with the same id under another level is left in place.
                SeverityEntity entity = new SeverityEntity();

                JSONObject jsonObject = (JSONObject)noticeCache.getBean();
                MonSysSeverity severity = jsonObject.toJavaObject(MonSysSeverity.class);

                entity.setId(severity.getId());
                entity.setSeverity(severity.getSeverity());
                entity.setChineseName(severity.getChineseName());
                entity.setEnglishName(severity.getEnglishName());

                cache.put(entity.getSeverity(), entity);
                severityMap.put(entity.getSeverity(), entity.getChineseName());
                break;
            case 2:
                 jsonObject = (JSONObject) noticeCache.getBean();
                 severity = jsonObject.toJavaObject(MonSysSeverity.class);

                entity = new SeverityEntity();
                entity.setId(severity.getId());
                entity.setSeverity(severity.getSeverity());
                entity.setChineseName(severity.getChineseName());
                entity.setEnglishName(severity.getEnglishName());
                // An entry of the same id under another level is removed first.
                for (Integer key : keys()) {
                    SeverityEntity old = cache.get(key, SeverityEntity.class);
                    if (null != old && old.getId().equals(entity.getId()) && !key.equals(entity.getSeverity())) {
                        cache.evict(key);
                        severityMap.remove(key);
                    }
                }
                // The new entry replaces whatever is cached under its level. For example, id 7
                // moving from level 2 to level 4 first evicts key 2, then writes key 4.
                cache.put(entity.getSeverity(), entity);
                severityMap.put(entity.getSeverity(), entity.getChineseName());
                break;

            case 3:
                logger.debug("do nothing...");
                break;
            default:
                break;
        }

    }

    /**
     * 将查询出的数据转化成Entity <br>
     *
     * @param keyField 该字段名称需要使用大写字母
     */
    @Override
    public Set<Integer> buildEntity(Map<String, Map<String, String>> rtMap, String keyField) {

        Cache cache = this.getCache();
        Set<Integer> keys = new HashSet<Integer>(rtMap.size());

        // Row keys are not read. Each row supplies the id from keyField and the level and names
        // from the SEVERITY, CHINESE_NAME and ENGLISH_NAME columns. A missing or non-numeric id or
        // level throws NumberFormatException.
        for (String key : rtMap.keySet()) {
            Map<String, String> row = rtMap.get(key);
            SeverityEntity entity = new SeverityEntity();
            entity.setId(Long.valueOf(row.get(keyField.toUpperCase())));
            entity.setSeverity(Integer.parseInt(row.get("Severity".toUpperCase())));
            entity.setChineseName(row.get("Chinese_Name".toUpperCase()));
            entity.setEnglishName(row.get("English_Name".toUpperCase()));

            // Rows that share a level overwrite each other, so the last one read wins in both
            // stores, and the returned set holds that level once.
            cache.put(entity.getSeverity(), entity);
            severityMap.put(entity.getSeverity(), entity.getChineseName());

            keys.add(entity.getSeverity());
        }
        return keys;
    }

    /**
     * 获取缓存中所有数据 <br>
     */
    @Override
    public List<SeverityEntity> getList() {
        Cache cache = this.getCache();
        Set<Integer> keys = keys();
        // An empty cache gives an empty list. Keys whose entry has since been evicted are skipped
        // in the loop below.
        if (null == cache || keys.isEmpty()) {
            return new ArrayList<SeverityEntity>(0);
        }

        List<SeverityEntity> list = new ArrayList<SeverityEntity>(keys.size());
        SeverityEntity severityEntity = null;
        for (Integer key : keys) {
            severityEntity = cache.get(key, SeverityEntity.class);
            if (null == severityEntity) {
                continue;
            }
            list.add(severityEntity);
        }

        return list;
    }

    @Override
    public Cache getCache() {
        return cacheContainerService.getCache(getCacheName());
    }

    @Override
    public int getMaxSeverity() {
        List<SeverityEntity> list = this.getList();
        if (null == list || list.isEmpty()) {
            return 0;
        }
        // This is a linear scan from the first element, so levels 3, 1 and 5 give 5. An empty
        // cache gives 0, which looks the same as a cached level 0.
        Integer severity = list.get(0).getSeverity();
        int size = list.size();
        for (int i = 1; i < size; i++) {
            if (severity.compareTo(list.get(i).getSeverity()) < 0)
                severity = list.get(i).getSeverity();
        }
        return severity;
    }

    @Override
    public int getMinSeverity() {
        List<SeverityEntity> list = this.getList();
        if (null == list || list.isEmpty()) {
            return 0;
        }
        // This is the same scan with the comparison reversed, so levels 3, 1 and 5 give 1.
        Integer severity = list.get(0).getSeverity();
        int size = list.size();
        for (int i = 1; i < size; i++) {
            if (severity.compareTo(list.get(i).getSeverity()) > 0)
                severity = list.get(i).getSeverity();
        }
        return severity;
    }

    @Override
    public String getTableName() {
        return "MON_SYS_SEVERITY";
    }

    @Override
    public String getCacheName() {
        return "MON_SYS_SEVERITY";
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Set<Integer> keys() {
        // Keys are read from the underlying Ehcache instance. This needs the container to back
        // this cache with Ehcache and to store only Integer keys; otherwise the cast throws.
        Iterator it = ((net.sf.ehcache.Cache) getCache().getNativeCache()).getKeys().iterator();
        Set<Integer> keys = new HashSet<Integer>();
        while (it.hasNext()) {
            keys.add((Integer) it.next());
        }
        return keys;
    }

    @Override
    public Set<Integer> getAllKeys(){
        // This returns the map's live key view, which follows later updates to the map rather than
        // being a snapshot.
        return this.severityMap.keySet();
    }

    @Override
    public String getSeverityName(String severity) {
        // A non-numeric string throws NumberFormatException. An unknown level is echoed back, so
        // "9" with no level 9 returns "9".
        int sev = Integer.valueOf(severity);
        if (this.severityMap.containsKey(sev)) {
            return this.severityMap.get(sev);
        }

        return severity;
    }
}
