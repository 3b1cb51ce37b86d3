/*
 * Keeps a cache of maintenance-period entities keyed by id and keeps rule engine instance 2 in
 * step with it. A full load reads the period table and the period-to-CI table through the cache
 * container, using column names from a property. It builds one MaPeriodEntity per row and then
 * initialises the engine. Change notifications add, replace or evict single entries and pass the
 * new entity, plus the old one when cached, to the engine. Readers get active periods sorted
 * newest-modified first, or the inactive ones, from a snapshot of the cache keys.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.conf.MonSysMaPeriod;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 维护periodCache服务类
 */
@Order(5)
@Service("maPeriodService")
public class MaPeriodServiceImpl implements MaPeriodService, EventCacheService {
    private Logger logger = Logger.getLogger(MaPeriodServiceImpl.class);

    /**
     * Every load and change in this class is reported to the engine instance obtained with
     * getInstance(2), never to another instance.
     */
    @Autowired
    private RuleEngineFactory ruleEngineFactory;

    @Autowired
    private CacheContainerService cacheContainerService;



    /**
     * The table is loaded before init is called, so the engine starts against a filled cache. The
     * returned ids are empty if the load failed.
     */
    @Override
    public Set<Long> startLoadCache() {
        Set<Long>  keys = startLoad();
        ruleEngineFactory.getInstance(2).init();
        return keys;
    }

    @Override
    public void clearCache(){
        getCache().clear();
    }

    /**
     * Exceptions are logged and swallowed, so keys stays the empty set even when some rows were
     * already put into the cache before the failure.
     */
    private Set<Long> startLoad() {
        Set<Long> keys = new HashSet<>(0);
        try{
            keys = tableLoad2Cache(getTableName());
        }catch (Exception e){
            logger.error("Loading database table to cache exception, tableNamemaPeriodService," +
                    "Reason:"+e.getMessage(),e);
        }
        return keys;
    }


    /**
     * The property RULE_<table> must hold three names separated by '|', passed in order to
     * getData2Cache. The second, upper-cased, names the row field holding each id: for a value
     * a|id|b the id field is ID. A missing or empty property throws.
     */
    public Set<Long> tableLoad2Cache(String tableName)throws Exception {
        String cols = this.cacheContainerService.getProperty("RULE_" + tableName);

        if(cols == null || "".equals(cols)){
            throw new Exception("Cache data table not found in p.properties, tableName:" + "RULE_" + tableName );
        }

        // split takes a regex, so the pipe is escaped; fewer than three parts makes the indexing
        // below throw ArrayIndexOutOfBoundsException.
        String[] colArray = cols.split("\\|");
        Map<String, Map<String, String>> rtMap = this.cacheContainerService.getData2Cache(tableName, colArray[0], colArray[1], colArray[2]);
        Set<Long> keys = this.buildEntity(rtMap,colArray[1].toUpperCase());
        return keys;
    }

    /**
     * Uses the same RULE_<table> property format, but hands the three names to
     * getPeriodCiGroupByPeriodId, which returns CI codes grouped by period id.
     */
    public Map<Long, Set<String>> tableLoad2Map(String tableName)throws Exception {
        // 需要加载数据：MON_PERIOD_CI
        String cols = this.cacheContainerService.getProperty("RULE_" + tableName);

        if(cols == null || "".equals(cols)){
            throw new Exception("data table not found in p.properties, tableName:" + "RULE_" + tableName );
        }

        String[] colArray = cols.split("\\|");
        Map<Long, Set<String>> rtMap = this.cacheContainerService.getPeriodCiGroupByPeriodId(tableName, colArray[0], colArray[1], colArray[2]);
        return rtMap;
    }

    /**
     * Because the cache is cleared first, ids no longer in the table are gone after the reload,
     * and init runs on the engine again.
     */
    @Override
    public void reloadCache(){
        //先销毁缓存，再进行初始化
        getCache().clear();
        startLoadCache();

    }

    /**
     * processType 1 adds, 0 deletes, 2 updates and 3 changes status; any other value does nothing.
     * Add, update and status change expect the notification bean to be a fastjson JSONObject
     * convertible to MonSysMaPeriod.
     */
    @Override
    public void updateCache(NotificationCache notifyEntity, int processType){
        Cache localCache = getCache();
        switch (processType){
            // 新增
            case 1:
                MaPeriodEntity entity = new MaPeriodEntity();
                JSONObject jsonObject = (JSONObject)notifyEntity.getBean();
                MonSysMaPeriod maPeriod = jsonObject.toJavaObject(MonSysMaPeriod.class);
                entity.setId(maPeriod.getId());
                entity.setName(maPeriod.getName());
                // Active starts false and turns on only for an active value of exactly 1, so a
                // value of 2 leaves the period inactive.
                entity.setActive(false);
                entity.setPeriodType(maPeriod.getPeriodType());
                entity.setModifyTime(maPeriod.getModifyTime());
                int active = maPeriod.getActive();
                if(active == 1){
                    entity.setActive(true);
                }
                entity.setSelector(maPeriod.getSelector());
                String timeframeStr = maPeriod.getTimeframe();
                // A null or empty timeframe leaves the entity's timeframe unset, and the active
                // flag is kept as sent.
                if(null != timeframeStr && !timeframeStr.isEmpty()){
                    entity.setTimeframe(JSONObject.parseObject(timeframeStr,Timeframe.class));
                }
                // A type-1 period gets no CI list. Any other non-null type reads its CI codes from
                // the notification's bean list, serialised to JSON and parsed back as strings.
                if(null != entity.getPeriodType() && entity.getPeriodType() != 1) {
                    String jsonList = JSONObject.toJSONString(notifyEntity.getBeanList());
                    List<String> ciCodes = JSONArray.parseArray(jsonList,String.class);
                    entity.setCiCodes(new HashSet<String>(ciCodes));
                }
                // An add for an id already cached overwrites the entry, yet the engine still
                // receives onAdd, not onUpdate.
                localCache.put(entity.getId(), entity);
                ruleEngineFactory.getInstance(2).onAdd(entity);
                break;


            // 删除
            case 0:
                // Deletion only evicts entries; the rule engine is not notified. A missing or
                // empty id array just logs at debug.
                if(null == notifyEntity.getIds()){
                    logger.debug("DEL nothing...not contains ids.");
                    return;
                }
                long[] ids = notifyEntity.getIds();
                int length = ids.length;
                if(null == ids || length == 0){
                    logger.debug("DEL nothing...ids..is.null.");
                    return;
                }
                // Evicting an id that is not cached has no effect.
                for (long id : ids) {
                    localCache.evict(id);
                }
                break;
            // 修改
            case 2:
                // Key snapshot taken before the new entry is put, used below to decide whether to
                // evict first.
                Set<Long> keys = keys();
                //更新
                //更新时，判断是否已经在缓存中/已经被加载过
                MaPeriodEntity entity1 = new MaPeriodEntity();
                JSONObject jsonObject1 = (JSONObject)notifyEntity.getBean();
                //转成指定的对象
                MonSysMaPeriod maPeriod1 = jsonObject1.toJavaObject(MonSysMaPeriod.class);
                entity1.setId(maPeriod1.getId());
                entity1.setName(maPeriod1.getName());
                entity1.setActive(false);
                entity1.setPeriodType(maPeriod1.getPeriodType());
                entity1.setModifyTime(maPeriod1.getModifyTime());
                int active1 = maPeriod1.getActive();
                if(active1 == 1){
                    entity1.setActive(true);
                }
                // The CI codes default to an empty set here, so an updated type-1 period holds an
                // empty set rather than none.
                entity1.setCiCodes(new HashSet<>(0));
                if(null != entity1.getPeriodType() && entity1.getPeriodType() != 1) {
                    String jsonList1 = JSONObject.toJSONString(notifyEntity.getBeanList());
                    List<String> ciCodes = JSONArray.parseArray(jsonList1,String.class);
                    entity1.setCiCodes(new HashSet<String>(ciCodes));
                }
                entity1.setSelector(maPeriod1.getSelector());
                String timeframeStr1 = maPeriod1.getTimeframe();
                if(null != timeframeStr1 && !timeframeStr1.isEmpty()){
                    entity1.setTimeframe(JSONObject.parseObject(timeframeStr1,Timeframe.class));
                }

                //获取旧实体
                MaPeriodEntity oldEntity = localCache.get(entity1.getId(),MaPeriodEntity.class);

                // The old entity was read before the put. When it is absent the engine gets onAdd;
                // otherwise it gets onUpdate with old and new.
                if (keys.contains(entity1.getId())){
                    localCache.evict(entity1.getId());
                }
                localCache.put(entity1.getId(), entity1);

				// 规则对象的初始化策略
				if (null == oldEntity) {
					ruleEngineFactory.getInstance(2).onAdd(entity1);
				} else {
					ruleEngineFactory.getInstance(2).onUpdate(oldEntity, entity1);
				}
                break;
            // 状态变更
            case 3:
                // A status change replaces the cache entry, keeps the cached ciCodes and notifies
                // the rule engine.
                keys = keys();
                MaPeriodEntity entity2 = new MaPeriodEntity();
                JSONObject jsonObject2 = (JSONObject)notifyEntity.getBean();
                //转成指定的对象
                MonSysMaPeriod maPeriod2 = jsonObject2.toJavaObject(MonSysMaPeriod.class);
                entity2.setId(maPeriod2.getId());
                entity2.setName(maPeriod2.getName());
                entity2.setActive(false);
                entity2.setPeriodType(maPeriod2.getPeriodType());
                entity2.setModifyTime(maPeriod2.getModifyTime());
                int active2 = maPeriod2.getActive();
                if(active2 == 1){
                    entity2.setActive(true);
                }
                entity2.setSelector(maPeriod2.getSelector());
                String timeframeStr2 = maPeriod2.getTimeframe();
                if(null != timeframeStr2 && !timeframeStr2.isEmpty()){
                    entity2.setTimeframe(JSONObject.parseObject(timeframeStr2,Timeframe.class));
                }

                // With no cached entry the new entity gets no CI codes at all, and the engine
                // receives onAdd.
                MaPeriodEntity oldEntity2 = localCache.get(entity2.getId(),MaPeriodEntity.class);
                if (null != oldEntity2) {
                    entity2.setCiCodes(oldEntity2.getCiCodes());
                }
                if (keys.contains(entity2.getId())){
                    localCache.evict(entity2.getId());
                }
                localCache.put(entity2.getId(), entity2);
                if (null == oldEntity2) {
                    ruleEngineFactory.getInstance(2).onAdd(entity2);
                } else {
                    ruleEngineFactory.getInstance(2).onUpdate(oldEntity2, entity2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An id not in the cache is ignored. Otherwise the cached object itself is changed, then
     * evicted and put back, and the engine receives that same object as both old and new value.
     */
    @Override
	public void updateMaPeriodStatus(Long ruleId, boolean active) {
		Cache localCache = getCache();
		MaPeriodEntity entity = localCache.get(ruleId, MaPeriodEntity.class);
		Set<Long> keys = keys();
		if (keys.contains(ruleId)) {
			entity.setActive(active);
			localCache.evict(ruleId);
			localCache.put(ruleId, entity);
			// 规则对象的初始化策略
			ruleEngineFactory.getInstance(2).onUpdate(entity, entity);
		}
	}

    /**
     * 加载数据
     * @param  rtMap 从数据库加载的数据库
     * @param  keyField 表示Map中的key
     * */
    @Override
    public Set<Long> buildEntity(Map<String, Map<String, String>> rtMap, String keyField)throws Exception{
        //获取表时在p.properties中配置的周期和周期关联CI的关系
        Map<Long,Set<String>> ciCodesMap = tableLoad2Map("MON_PERIOD_CI");

        // The CI map is loaded once before the loop. Each row then becomes one entity, put into
        // the cache under its id and added to the returned keys.
        Cache cache = getCache();
        Set<Long> keys = new HashSet<>(rtMap.size());
        for(String key : rtMap.keySet() ){
            Map<String,String> map = rtMap.get(key);
            MaPeriodEntity entity = new MaPeriodEntity();
            // Id and MODIFY_TIME go through Long.valueOf, so a missing or non-numeric value throws
            // NumberFormatException and ends the load, leaving earlier rows cached.
            Long id =  Long.valueOf(map.get(keyField));
            entity.setId(id);
            entity.setName(map.get("Name".toUpperCase()));
            entity.setModifyTime(Long.valueOf(map.get("MODIFY_TIME")));
            //防止状态信息缺失
            entity.setActive(false);
            String periodType = map.get("PERIOD_TYPE");
            if(null != periodType && !periodType.trim().isEmpty()){
                entity.setPeriodType(Integer.valueOf(map.get("PERIOD_TYPE")));
                // Types other than 1 take their codes from the MON_PERIOD_CI map by id, and a
                // period absent there gets null. A blank PERIOD_TYPE leaves both type and codes
                // unset.
                if(entity.getPeriodType() != 1){
                    entity.setCiCodes(ciCodesMap.get(entity.getId()));
                }
            }
            // Only the exact string "1" activates the period.
            if("1".equals(map.get("ACTIVE"))){
                entity.setActive(true);
            }
            //转换Selector
            entity.setSelector(map.get("Selector".toUpperCase()));
            //转换Timeframe
            String timeframeStr = map.get("TIMEFRAME");
            // A blank timeframe forces the period inactive even if ACTIVE is "1": ACTIVE "1" with
            // TIMEFRAME " " ends up inactive.
            if(null != timeframeStr &&  !"".equals(timeframeStr.trim())){
                entity.setTimeframe(JSONObject.parseObject(timeframeStr,Timeframe.class));
            }else{
                entity.setTimeframe(null);
                //补救措施
                entity.setActive(false);
            }

            cache.put(entity.getId(), entity);
            keys.add(entity.getId());
        }
        return keys;
    }

    /**
     * Keeps only active entries. An id evicted between the key snapshot and the get returns null
     * and is skipped.
     */
    @Override
    public Set<MaPeriodEntity> getMaPeriodEntityAfterFilter(){
        Cache cache = this.getCache();
        Set<Long> keys = keys();
        if (null == cache || keys.isEmpty()){
            return new HashSet<>(0);
        }
        Set<MaPeriodEntity> set = new HashSet<>();
        for (Long key : keys) {
            MaPeriodEntity maPeriod = cache.get(key,MaPeriodEntity.class);
            if (null == maPeriod || !maPeriod.isActive()){
                continue;
            }
            set.add(maPeriod);
        }
        //对于匹配到的维护期根据修改时间进行降序排序，修改时间相同时按id区分
        Set<MaPeriodEntity> sortSet = new TreeSet<>((o1,o2)->{
            // Sorts by modify time, descending, then by id, ascending. Times 5 and 9 put 9 first;
            // two periods at time 5 with ids 3 and 7 come 3 then 7. The id tie-break matters
            // because a TreeSet drops elements that compare as 0.
            int result = o2.getModifyTime().compareTo(o1.getModifyTime());
            return result != 0 ? result : o1.getId().compareTo(o2.getId());
        });
        sortSet.addAll(set);
        return sortSet;
    }

    /**
     * Same scan as the active filter but keeps inactive entries, returned unsorted in a HashSet.
     */
    @Override
    public Set<MaPeriodEntity> getUnActiveMaPeriod(){
        Cache cache = this.getCache();
        Set<Long> keys = keys();
        if (null == cache ||keys.isEmpty()){
            return new HashSet<>(0);
        }
        Set<MaPeriodEntity> set = new HashSet<>();
        for (Long key : keys) {
            MaPeriodEntity maPeriod = cache.get(key,MaPeriodEntity.class);
            if (null == maPeriod || maPeriod.isActive()){
                continue;
            }
            set.add(maPeriod);
        }
        return set;
    }

    /**
     * The cache is looked up from the container by name on every call rather than held in a field.
     */
    @Override
	public Cache getCache() {
		return this.cacheContainerService.getCache(this.getCacheName());
	}

    /**
     * Table and cache share this name; tableLoad2Cache reads the property RULE_MON_SYS_MA_PERIOD
     * from it.
     */
    @Override
	public String getTableName() {
		return "MON_SYS_MA_PERIOD";
	}

    @Override
	public String getCacheName() {
		return "MON_SYS_MA_PERIOD";
	}

    /**
     * Reads keys from the native Ehcache store, so the Spring cache must wrap
     * net.sf.ehcache.Cache, and every key must be a Long or a ClassCastException follows. The
     * returned set is a fresh copy that later puts and evicts do not change.
     */
    @Override
    public  Set<Long> keys() {
        Iterator it = ((net.sf.ehcache.Cache)
                getCache().getNativeCache()).getKeys().iterator();
        Set<Long> keys = new HashSet<>();
        while (it.hasNext()) {
        	keys.add((Long) it.next());
        }
        return keys;
    }

}
