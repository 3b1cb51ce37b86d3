/*
 * Keeps event rules from the MON_SYS_RULE table in the Spring cache named RULE and feeds them to
 * the rule engine returned by ruleEngineFactory.getInstance(1). startLoadCache reads a column spec
 * from properties, loads the table rows, and turns each row into an EventRuleEntity in
 * buildEntity, stored under MON_SYS_RULE_<key>; it then initialises the engine. updateCache
 * applies single changes from a NotificationCache to both the cache and the engine: delete, add,
 * update or activation. The getters list every key of the underlying Ehcache, filter by active
 * flag and type, and sort with the comparator that startLoadCache creates, so that call has to run
 * first. SQL filter text for the rules is built by fillAssociateSql and setAutoUpgadeAssociateSql.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.conf.MonSysRule;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.protocol.RuleType;
import com.calranex.product.monitor.ep.common.model.rule.action.BaseAction;
import com.calranex.product.monitor.ep.common.model.rule.selector.Selector;
import com.calranex.product.monitor.ep.common.model.rule.selector.SelectorList;
import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;
import com.calranex.product.monitor.ep.common.util.RuleHelperUtil;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件规则Service
 */

@Order(1070)
@Service("eventRuleService")
public class EventRuleServiceImpl implements EventRuleService, EventCacheService {
    private Logger logger = Logger.getLogger(EventRuleServiceImpl.class);

	/**事件规则引擎工厂**/
	@Autowired
	private RuleEngineFactory ruleEngineFactory;
    /**
     * Orders rules by priority descending, then by modify time descending; it stays null until
     * startLoadCache assigns it.
     */
    private Comparator<EventRuleEntity> comparator;

	/**缓存容器**/
	@Autowired
	private CacheContainerService cacheContainerService;

	/**事件级别**/
	@Autowired
	public SeverityService severityService;

	/** 缓存管理 **/
	@Autowired
	private CacheManager cacheManager;

	@Override
	public Set<String> startLoadCache(){
		// Both comparisons put o2 before o1, so the order is descending. Example: priorities 5 and
		// 3 put the priority-5 rule first; with equal priorities, a rule with modify time 200
		// comes before one with 100.
		comparator = new Comparator<EventRuleEntity>() {
			@Override
			public int compare(EventRuleEntity o1, EventRuleEntity o2) {
				int n = o2.getPriority().compareTo(o1.getPriority());
				if (n == 0) {
					return o2.getModifyTime().compareTo(o1.getModifyTime());
				} else {
					return n;
				}
			}
		};
		 
		// startLoad logs its own failures and returns an empty set, so the engine is still
		// initialised when nothing was loaded.
		Set<String> keys = this.startLoad();
		ruleEngineFactory.getInstance(1).init();

		return keys;
	}

	@Override
	public void clearCache() {
		// Empties only the RULE cache and leaves the engine as it is; reloadCache re-initialises
		// the engine after reloading.
		this.getCache().clear();
	}

	/**
	 * Any failure, such as a missing property, a short column spec or a failing query, is logged
	 * here and yields an empty key set instead of propagating.
	 */
	private Set<String> startLoad() {
        try {
            return tableLoad2Cache(getCacheName(), getTableName());
        } catch (Exception e) {
            logger.error("Loading database table to cache exception, tableNameeventRuleService,Reason:" + e.getMessage(), e);
        }
		return new HashSet<String>(0);
	}
	/**
	 * 将数据库表加载到缓存中
	 * 
	 * @param cacheName 缓存名称
	 * @param tableName 表名
	 * @throws Exception 异常
	 */
	public Set<String> tableLoad2Cache(String cacheName, String tableName) throws Exception {
		// The property RULE_MON_SYS_RULE must hold at least three pipe-separated parts; with
		// fewer, colArray[1] or colArray[2] throws, and startLoad catches that.
		String cols = cacheContainerService.getProperty("RULE_" + tableName);
		if (cols == null || "".equals(cols)) {
			throw new Exception("Cache data table not found in p.properties, tableName:RULE_" + tableName);
		}
		// The pipe is escaped because split takes a regular expression; an unescaped | would match
		// the empty string and split between every character.
		String[] colArray = cols.split("\\|");
		// The second part of the spec is also upper-cased and passed to buildEntity as the row
		// field that holds the rule id.
		Map<String, Map<String, String>> rtMap = cacheContainerService.getData2Cache(tableName, colArray[0], colArray[1], colArray[2]);

		return buildEntity(rtMap, colArray[1].toUpperCase());
	}

	@Override
	public void reloadCache() {
		// Clearing before loading keeps rules removed from the table from staying in the cache;
		// the engine is then re-initialised as in startLoadCache.
		this.clearCache();
		this.startLoad();
		ruleEngineFactory.getInstance(1).init();
	}

	@Override
	public void updateCache(NotificationCache cache, int processType) {
		// 获取缓存对象
		Cache local = this.getCache();

		// processType picks the change: 0 delete, 1 add, 2 update, 3 set activation; any other
		// value does nothing.
		switch (processType) {
		// 删除
		case 0:
			{
				// This branch only evicts the MON_SYS_RULE_<id> entries from the cache; the engine
				// is not called here.
				if (null == cache.getIds()) {
					logger.debug("DEL nothing...not contains ids.");
					// 无数据
					return;
				}
				long[] ids = cache.getIds();
				if (null == ids || ids.length == 0) {
					logger.debug("DEL nothing...ids..is.null.");
					// 无数据
					return;
				}
				for (long id : ids) {
					local.evict(this.getTableName() + "_" + id);
				}
				break;
			}
		// 新增
		case 1:
			// An add may carry a bean list, round-tripped through JSON into MonSysRule objects, a
			// single bean, or both, and every one present is applied. A failing rule in the list
			// is logged and skipped, but a failure on the single bean propagates to the caller.
			if (null != cache.getBeanList() && !cache.getBeanList().isEmpty()) {
				String jsonList = JSONObject.toJSONString(cache.getBeanList());
				List<MonSysRule> rules = JSONArray.parseArray(jsonList, MonSysRule.class);
		        for (MonSysRule rule : rules) {
		            try {
		            	 EventRuleEntity entity = new EventRuleEntity();
		            	 this.updateOneRule(rule, entity, local);
		            } catch (Exception e) {
		                logger.error("updateCache Rule error, this rule does not take effect key is " + rule.getId() + "|" + e.getMessage(), e);
		            }
		        }
			}
	     	if (null != cache.getBean()) {
	     		EventRuleEntity entity = new EventRuleEntity();
                // The cast expects the bean to be a fastjson JSONObject; any other type raises
                // ClassCastException.
                JSONObject jsonObject = (JSONObject) cache.getBean();
                MonSysRule rule = jsonObject.toJavaObject(MonSysRule.class);
                this.updateOneRule(rule, entity, local);
            }
			break;
		// 更新
		case 2:
			 {
				 // The update maps the rule to a new entity the same way updateOneRule does. It
				 // then looks up the previous cache entry so the engine gets onUpdate with the old
				 // and new entity, or onAdd when none is cached.
				 EventRuleEntity entity = new EventRuleEntity();
				 JSONObject jsonObject = (JSONObject) cache.getBean();
				 MonSysRule rule = jsonObject.toJavaObject(MonSysRule.class);
				 entity.setId(rule.getId());
				 entity.setName(rule.getName());
				 entity.setRuleType(rule.getRuleType());
				 entity.setPriority(rule.getPriority());
				 // Active starts false and becomes true only when the rule's active value is
				 // exactly 1.
				 entity.setActive(false);
				 entity.setModifyTime(rule.getModifyTime());
				 entity.setActiveTimeRange(rule.getActiveTimeRange() == 1);
				 String timeframeStr = rule.getTimeframe();
				 if (null != timeframeStr && !timeframeStr.isEmpty()) {
					 entity.setTimeframe(JSONObject.parseObject(timeframeStr, Timeframe.class));
				 }

				 int active = rule.getActive();
				 if (active == 1) {
					 entity.setActive(true);
				 }
				 String actionStr = rule.getAction();
				 if (null != actionStr && !actionStr.isEmpty()) {
					 // actionJson holds the raw action fields. For types 6 and 4, the nested
					 // ACTION key is parsed into the typed action and removed, so actionValues
					 // keep only the other keys. For types 12, 9 and 20, the whole text is the
					 // action, and actionJson is cleared, leaving actionValues empty.
					 JSONObject actionJson = JSONObject.parseObject(actionStr);
					 if (7 == entity.getRuleType()) {
						 // RuleType.actionClass gives the BaseAction subclass to parse into for
						 // each rule type.
						 BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
						 entity.setAction(baseAction);
					 }
					 if (6 == entity.getRuleType() || 4 == entity.getRuleType()) {
						 if (null != actionJson.getString("ACTION") && !"".equals(actionJson.getString("ACTION"))) {
							 String actionJsonStr = actionJson.getString("ACTION");
							 BaseAction baseAction = JSONObject.parseObject(actionJsonStr, RuleType.actionClass.get(entity.getRuleType()));
							 entity.setAction(baseAction);
							 actionJson.remove("ACTION");
						 }
						 if (4 == entity.getRuleType()) {
							 // setAutoUpgadeAssociateSql reads the entity's action, so this call
							 // has to follow the setAction above.
							 setAutoUpgadeAssociateSql(entity, JSONObject.parseObject(rule.getSelectorHtml()));
						 }
					 }

					 if (12 == entity.getRuleType() || 9 == entity.getRuleType() || 20 == entity.getRuleType()) {
						 BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
						 entity.setAction(baseAction);
						 actionJson.clear();
						 entity.setAssociateSql(fillAssociateSql(rule.getAssociateSelectorHtml()));
					 }

					 if (5 == entity.getRuleType()) {
						 JSONObject selector = JSONObject.parseObject(rule.getSelectorHtml());
						 // Rule type 5 keeps only rows with BLACKOUT != 1 and FILTERTYPE 0 or
						 // null, and appends the selector condition. Example: an empty selector
						 // string makes fillAssociateSql pass " 1=1" to toSqlCond, and its result
						 // follows the final AND.
						 entity.setAssociateSql(" WHERE BLACKOUT != 1 AND (FILTERTYPE = 0 OR FILTERTYPE IS NULL) AND " + fillAssociateSql(selector.getString("selector")));
					 }

					 entity.setActionValues(actionJson);
				 } else {
					 // Without action text, the action is null and the rule is forced inactive,
					 // even when active is 1.
					 entity.setAction(null);
					 entity.setActive(false);
				 }
				 entity.setDuration(rule.getDuration());
				 entity.setFilterType(rule.getFilterType());
				 // A null duration or filter type falls back to 0.
				 if (null == rule.getDuration()) {
					 entity.setDuration(0L);
				 }
				 if (null == rule.getFilterType()) {
					 entity.setFilterType(0);
				 }

				 entity.setAssociateSelector(rule.getAssociateSelector());
				 entity.setSelector(rule.getSelector());
				 // 更新之前先查询缓存中已有的规则
				 EventRuleEntity oldEntity = local.get(this.getTableName() + "_" + entity.getId(), EventRuleEntity.class);
				 //更新缓存
				 local.put(entity.getCacheType() + "_" + entity.getId(), entity);
				 entity.setModifyTime(rule.getModifyTime());
				 //存入引擎
				 if( null != oldEntity) {
					 // onUpdate runs only when the cache returned an earlier entry for this id;
					 // otherwise the rule is treated as new.
					 ruleEngineFactory.getInstance(1).onUpdate(oldEntity, entity);
				 }else {
					 ruleEngineFactory.getInstance(1).onAdd(entity);
				 }
			}
			break;
		// 更新激活状态
		case 3:
			 {
				 // One active flag, taken from the bean, is applied to every id; ids with no
				 // cached entry are skipped.
				 if (null == cache.getIds()) {
					 logger.debug("ACTIVE nothing...not contains ids.");
					 // 无数据
					 return;
				 }
				 long[] ids = cache.getIds();
				 int length = ids.length;
				 if (null == ids || length == 0) {
					 logger.debug("DEL nothing...ids..is.null.");
					 // 无数据
					 return;
				 }
				 JSONObject jsonObject = (JSONObject) cache.getBean();
				 MonSysRule bean = jsonObject.toJavaObject(MonSysRule.class);
				 int active = bean.getActive();
				 boolean isActive = active == 1;
				 EventRuleEntity entity = null;
				 for (long id : ids) {
					 // The entity is written back with put so the change is stored whether get
					 // returned the stored object or a copy.
					 entity = local.get(this.getTableName() + "_" + id, EventRuleEntity.class);
					 if(entity != null) {
						 entity.setActive(isActive);
						 local.put(entity.getCacheType() + "_" + id, entity);
					 }
				 }
				 break;
			 }
		default:
			break;
		}
	}

    /**
     * Used for adds. It maps the fields as in the update branch, with the type 4 SQL built after
     * the ACTION block, stores the entity and ends with onAdd, never onUpdate, even when the id is
     * already cached.
     */
    private void updateOneRule(MonSysRule rule, EventRuleEntity entity, Cache local) {
        entity.setId(rule.getId());
        entity.setName(rule.getName());
        entity.setRuleType(rule.getRuleType());
        entity.setPriority(rule.getPriority());
        entity.setActive(false);
        int active = rule.getActive();
        if (active == 1) {
            entity.setActive(true);
        }
        entity.setActiveTimeRange(rule.getActiveTimeRange() == 1);
        String timeframeStr = rule.getTimeframe();
        if (null != timeframeStr && !timeframeStr.isEmpty()) {
            entity.setTimeframe(JSONObject.parseObject(timeframeStr, Timeframe.class));
        }
        String actionStr = rule.getAction();
        if (null != actionStr && !actionStr.isEmpty()) {
            JSONObject actionJson = JSONObject.parseObject(actionStr);
            if (7 == entity.getRuleType()) {
                BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
                entity.setAction(baseAction);
            }
            if (6 == entity.getRuleType() || 4 == entity.getRuleType()) {
                if (null != actionJson.getString("ACTION") && !"".equals(actionJson.getString("ACTION"))) {
                    String actionJsonStr = actionJson.getString("ACTION");
                    BaseAction baseAction = JSONObject.parseObject(actionJsonStr, RuleType.actionClass.get(entity.getRuleType()));
                    entity.setAction(baseAction);
                    actionJson.remove("ACTION");
                }
            }

            if (12 == entity.getRuleType() || 9 == entity.getRuleType() || 20 == entity.getRuleType()) {
                BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
                entity.setAction(baseAction);
                actionJson.clear();
                entity.setAssociateSql(fillAssociateSql(rule.getAssociateSelectorHtml()));
            }

            if (5 == entity.getRuleType()) {
                JSONObject selector = JSONObject.parseObject(rule.getSelectorHtml());
                entity.setAssociateSql(" WHERE BLACKOUT != 1 AND (FILTERTYPE = 0 OR FILTERTYPE IS NULL) AND " + fillAssociateSql(selector.getString("selector")));
            }

			// Placed after the type 6/4 block, so the typed action from ACTION has already been
			// set when one was present.
			if (4 == entity.getRuleType()) {
				setAutoUpgadeAssociateSql(entity, JSONObject.parseObject(rule.getSelectorHtml()));
			}

            entity.setActionValues(actionJson);
        } else {
            entity.setAction(null);
            entity.setActive(false);
        }
        // A missing duration or filter type is stored as 0.
        entity.setDuration(rule.getDuration());
        if (null == rule.getDuration()) {
            entity.setDuration(0L);
        }
        entity.setFilterType(rule.getFilterType());
        if (null == rule.getFilterType()) {
            entity.setFilterType(0);
        }

        entity.setAssociateSelector(rule.getAssociateSelector());
        entity.setSelector(rule.getSelector());
        entity.setModifyTime(rule.getModifyTime());
        // 更新缓存
        local.put(entity.getCacheType() + "_" + entity.getId(), entity);
        // 存入引擎
        ruleEngineFactory.getInstance(1).onAdd(entity);
    }

	@Override
	public Cache getCache() {
		// Looks the cache up by name on every call, so the cache manager must define a cache named
		// RULE.
		return cacheManager.getCache(this.getCacheName());
	}

	/**
	 * 根据规则类型获取事件规则
	 * 
	 * @param ruleType 规则类型
	 * @return 事件规则
	 */
	@Override
	public EventRuleEntity[] getEventRulesByType(int ruleType) {
		Cache cache = this.getCache();

		// Keys come from the native Ehcache and values are fetched one by one; a key can return
		// null if its entry expired or was evicted in between, and such keys are skipped.
		Set<String> keys = this.keys();
		List<EventRuleEntity> eRules = new ArrayList<EventRuleEntity>();
		EventRuleEntity value = null;
		for (String key : keys) {
			value = cache.get(key, EventRuleEntity.class);
			if (null == value || value.getRuleType() != ruleType) {
				continue;
			}
			eRules.add(value);
		}
		EventRuleEntity[] eRulesArray = eRules.toArray(new EventRuleEntity[0]);
		// Sorting uses the comparator set in startLoadCache: highest priority first, then newest
		// modify time.
		Arrays.sort(eRulesArray, comparator);
		return eRulesArray;
	}

	/**
	 * 获取指定类型的激活规则，按优先级和修改时间倒序排列
	 * 
	 * @param ruleType 规则类型
	 * @return 事件规则
	 */
	@Override
	public EventRuleEntity[] getActiveEventRulesByType(int ruleType) {
		Cache cache = this.getCache();
		
		Set<String> keys = this.keys();
		List<EventRuleEntity> eRules = new ArrayList<EventRuleEntity>();
		
		EventRuleEntity value = null;
		for (String key : keys) {
			value = cache.get(key, EventRuleEntity.class);
			if (null == value) {
				continue;
			}
			if (!value.isActive()) {
				continue;
			}
			if (value.getRuleType() != ruleType) {
				continue;
			}
			eRules.add(value);
		}
		EventRuleEntity[] eRulesArray = eRules.toArray(new EventRuleEntity[0]);
		Arrays.sort(eRulesArray, comparator);
		return eRulesArray;
	}

	/**
	 * 返回所有激活的规则
	 * @return 激活的规则
	 */
	public EventRuleEntity[] getAllEventRules() {
		// Same scan as the methods above but with no type filter: it returns the active rules of
		// every type, sorted.
		Cache cache = this.getCache();
		Set<String> keys = this.keys();
		List<EventRuleEntity> eRules = new ArrayList<EventRuleEntity>();
		EventRuleEntity value = null;
		for (String key : keys) {
			value = cache.get(key, EventRuleEntity.class);
			if (null == value) {
				continue;
			}
			if (!value.isActive()) {
				continue;
			}
			eRules.add(value);
		}
		EventRuleEntity[] eRulesArray = eRules.toArray(new EventRuleEntity[0]);
		Arrays.sort(eRulesArray, comparator);
		return eRulesArray;
	}

	@Override
    public Set<String> buildEntity(Map<String, Map<String, String>> rtMap, String keyField) {
		Cache cache = this.getCache();

        // The returned keys carry the same MON_SYS_RULE_ prefix as the cache entries, for example
        // MON_SYS_RULE_42 for map key 42.
        Set<String> keys = new HashSet<String>(rtMap.size());
        for (String key : rtMap.keySet()) {
            try {
                Map<String, String> row = rtMap.get(key);
                EventRuleEntity entity = new EventRuleEntity();
                // The id comes from the key field named in the column spec. A missing or
                // non-numeric value throws, is caught below, and only this row is skipped.
                entity.setId(Long.valueOf(row.get(keyField)));
                // Column names are upper-cased before lookup, so the row maps must use upper-case
                // names, for example NAME and RULE_TYPE.
                entity.setName(row.get("Name".toUpperCase()));
                entity.setRuleType(Integer.valueOf(row.get("Rule_Type".toUpperCase())));
                entity.setPriority(new BigDecimal(row.get("Priority".toUpperCase())));
                entity.setActive(false);
                // Flags count as set only when the value is the string "1"; null or any other text
                // leaves them false.
                if ("1".equals(row.get("ACTIVE"))) {
                    entity.setActive(true);
                }
                if ("1".equals(row.get("ACTIVE_TIME_RANGE"))) {
                    entity.setActiveTimeRange(true);
                }
                String timeframeStr = row.get("TIMEFRAME");
                // A blank timeframe clears the timeframe and turns off the time range, even when
                // ACTIVE_TIME_RANGE is 1.
                if (null != timeframeStr && !"".equals(timeframeStr.trim())) {
                    entity.setTimeframe(JSONObject.parseObject(timeframeStr, Timeframe.class));
                } else {
                    entity.setTimeframe(null);
                    entity.setActiveTimeRange(false);
                }
                String actionStr = row.get("ACTION");
                if (null != actionStr && !"".equals(actionStr.trim())) {
                    JSONObject actionJson = JSONObject.parseObject(actionStr);
                    if (7 == entity.getRuleType()) {
                        BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
                        entity.setAction(baseAction);
                    }
                    if (6 == entity.getRuleType() || 4 == entity.getRuleType()) {
                        if (null != actionJson.getString("ACTION") && !"".equals(actionJson.getString("ACTION"))) {
                            String actionJsonStr = actionJson.getString("ACTION");
                            BaseAction baseAction = JSONObject.parseObject(actionJsonStr, RuleType.actionClass.get(entity.getRuleType()));
                            entity.setAction(baseAction);
                            actionJson.remove("ACTION");
                        }
                    }

                    if (12 == entity.getRuleType() || 9 == entity.getRuleType() || 20 == entity.getRuleType()) {
                        BaseAction baseAction = JSONObject.parseObject(actionStr, RuleType.actionClass.get(entity.getRuleType()));
                        entity.setAction(baseAction);
                        actionJson.clear();
                        entity.setAssociateSql(fillAssociateSql(row.get("ASSOCIATE_SELECTOR_HTML".toUpperCase())));
                    }

                    if (5 == entity.getRuleType()) {
                        JSONObject selector = JSONObject.parseObject(row.get("SELECTOR_HTML".toUpperCase()));
                        entity.setAssociateSql(" WHERE BLACKOUT != 1 AND (FILTERTYPE = 0 OR FILTERTYPE IS NULL) AND " + fillAssociateSql(selector.getString("selector")));
                    }

                    if (4 == entity.getRuleType()) {
                        setAutoUpgadeAssociateSql(entity, JSONObject.parseObject(row.get("SELECTOR_HTML".toUpperCase())));
                    }

                    entity.setActionValues(actionJson);
                } else {
                    entity.setAction(null);
                    entity.setActive(false);
                }
                String durationStr = row.get("Duration".toUpperCase());
                // An empty or missing duration or filter type defaults to 0; non-numeric text
                // throws and drops the row.
                if (null != durationStr && !"".equals(durationStr.toString())) {
                    entity.setDuration(Long.valueOf(row.get("Duration".toUpperCase())));
                } else {
                    entity.setDuration(0L);
                }
                String filterType = row.get("Filter_Type".toUpperCase());
                if (null != filterType && !"".equals(filterType.toString())) {
                    entity.setFilterType(Integer.valueOf(row.get("Filter_Type".toUpperCase())));
                } else {
                    entity.setFilterType(0);
                }

                entity.setAssociateSelector(row.get("Associate_Selector".toUpperCase()));
                entity.setSelector(row.get("Selector".toUpperCase()));
                // MODIFY_TIME is required; when it is missing, Long.valueOf throws and the row is
                // not cached.
                entity.setModifyTime(Long.valueOf(row.get("MODIFY_TIME")));
                // The cache key uses the map key, not the id field, and the same string goes into
                // the returned set.
                cache.put(this.getTableName() + "_" + key, entity);
                keys.add(this.getTableName() + "_" + key);
            } catch (Exception e) {
                logger.error("load Rule error, this rule does not take effect key is " + key + "|" + e.getMessage(), e);
            }
        }
        return keys;
    }

	/**
	 * 根据过滤条件对象，组装RuleNode属性中规则的过滤条件
	 * @param selectorHtml 过滤条件
	 * @return 对象
	 */
    private String fillAssociateSql(String selectorHtml) {
		// Turns a JSON array of selector groups into " 1=1 AND ((a AND b) OR (c))": selectors in a
		// group are joined with AND, and groups with OR. Skipped selectors become 1=1 so the
		// AND/OR structure stays valid. Example: one group with status = 3 and host like x gives "
		// 1=1 AND ((status=3 AND 1=1))". A null or empty input gives just " 1=1".
		StringBuilder associateSql = new StringBuilder(" 1=1");
		Map<String, Selector> exps = new HashMap<>();
		if (null != selectorHtml && !selectorHtml.isEmpty()) {
			List<SelectorList> selectorList = JSONObject.parseArray(selectorHtml, SelectorList.class);
			if (null != selectorList && !selectorList.isEmpty()) {
				int i = 0;
				associateSql.append(" AND (");
				for (SelectorList each : selectorList) {
					if (i > 0) {
						associateSql.append(" OR ");
					}
					i++;
					associateSql.append("(");
					List<Selector> selectors = each.getSelectors();
					if (null != selectors && !selectors.isEmpty()) {
						int j = 0;
						for (Selector ele : selectors) {
							if (j > 0) {
								associateSql.append(" AND ");
							}
							j++;
							// An operator that equals like or not like in any case, or contains
							// lower-case like, is replaced by 1=1, so like selectors never narrow
							// the condition here.
							if ("like".equalsIgnoreCase(ele.getOperator().trim())
									|| "not like".equalsIgnoreCase(ele.getOperator().trim())
									|| ele.getOperator().contains("like")) {
								associateSql.append("1=1");
								continue;
							}
							// 字段值为空、字段为*时跳过
							if (null == ele.getValue() || "".equals(ele.getValue().trim())
									|| "*".equals(ele.getValue().trim())) {
								associateSql.append("1=1");
								continue;
							}
							// Property, operator and trimmed value are joined with no spaces, for
							// example status, = and 3 give status=3. Each such text is kept in
							// exps, keyed by itself, with its selector.
							StringBuilder cond = new StringBuilder().append(ele.getProperty()).append(ele.getOperator())
									.append(ele.getValue().trim());
							associateSql.append(cond);
							exps.put(cond.toString(), ele);
							j++;
						}
						associateSql.append(")");
					}
				}
				associateSql.append(")");
			}
		}
		// The raw condition text and the map from condition text to selector go to
		// RuleHelperUtil.toSqlCond, whose result is the returned SQL.
		return RuleHelperUtil.toSqlCond(associateSql.toString(), exps);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> keys() {
		@SuppressWarnings("rawtypes")
		Iterator it = ((net.sf.ehcache.Cache) this.getCache().getNativeCache()).getKeys().iterator();
		Set<String> keys = new HashSet<String>();
		while (it.hasNext()) {
			// Each key is cast to String; the keys written by this class are MON_SYS_RULE_
			// strings.
			keys.add((String) it.next());
		}
		return keys;
	}

	@Override
	public String getTableName() {
		return "MON_SYS_RULE";
	}

	@Override
	public String getCacheName() {
		return "RULE";
	}
	/**
	 * 自动升级的高级选择器特殊处理
	 */
	private void setAutoUpgadeAssociateSql(EventRuleEntity entity, JSONObject selector) {
		// The action is converted to JSON to read its severity field, so the entity's action must
		// already be set; a missing severity fails when unboxed for the comparison below.
		JSONObject json = (JSONObject) JSONObject.toJSON(entity.getAction());
		Integer severity = json.getInteger("severity");

		// A positive severity selects events above the minimum level, for example severity 2 gives
		// SEVERITY > min. Zero or a negative value selects events below the maximum level with
		// SEVERITY < max. Both also exclude blackout rows and rows with GRADE 1.
		if(severity > 0) {
			// severity大于0时，只选择级别高于最低级别的事件
			int minSeverity = severityService.getMinSeverity();
			entity.setAssociateSql(" WHERE (BLACKOUT != 1 or BLACKOUT is null) AND (FILTERTYPE = 0 OR FILTERTYPE IS NULL) AND GRADE != 1 AND SEVERITY > " + minSeverity + " AND " + fillAssociateSql(selector.getString("selector")));
		} else {
			// 否则只选择级别低于最高级别的事件
			int maxSeverity = severityService.getMaxSeverity();
			entity.setAssociateSql(" WHERE (BLACKOUT != 1 or BLACKOUT is null) AND (FILTERTYPE = 0 OR FILTERTYPE IS NULL) AND GRADE != 1 AND SEVERITY < " + maxSeverity + " AND " + fillAssociateSql(selector.getString("selector")));
		}
	}
	
}
