/*
 * Caches team membership from the MON_GROUP_USER table, with one entry per group id that holds the
 * user codes of its members. Loading reads a column spec, fetches rows through the cache container
 * and groups them by GROUP_ID. The collected user ids are then turned into user codes through
 * UserService's user cache, so users not yet cached there contribute no code. updateCache reloads
 * the whole table and evicts groups that no longer appear, and getUsersByTeamIds merges the codes
 * of the requested groups.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.TeamService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.cache.TeamEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1080)
@Service("teamService")
public class TeamServiceImpl implements TeamService, EventCacheService {

    private Logger logger = Logger.getLogger(TeamServiceImpl.class);

    @Autowired
    private CacheContainerService cacheContainerService;

    @Autowired
    private UserService userService;

    /**
     * 将数据库数据加载到缓存容器中。数据表名称由具体实现进行确定。
     */
    @Override
    public Set<Long> startLoadCache() {
        try {
            return tableLoad2Cache(getCacheName(), getTableName());
        } catch (Exception e) {
            // Failures are logged and give an empty set, which makes updateCache return without
            // evicting anything.
            logger.error("Loading database table to cache exception, tableName" + getTableName() + ",Reason:" + e.getMessage(), e);
            return new HashSet<Long>(0);
        }
    }

    /**
     * 从数据库中加载数据 <br>
     *
     * @throws Exception 配置中找不到数据表时抛出
     */
    public Set<Long> tableLoad2Cache(String cacheName, String tableName) throws Exception {
        // The RULE_ spec must have at least three '|'-separated parts; the first three are passed
        // on to getData2Cache.
        String cols = cacheContainerService.getProperty("RULE_" + tableName);
        if (cols == null || "".equals(cols)) {
            throw new Exception("Cache data table not found in p.properties, tableName:RULE_" + tableName);
        } else {
            String[] colArray = cols.split("\\|");
            // key ,rowNum,Map<KeyName,KeyValue>
            Map<String, Map<String, String>> rtMap = cacheContainerService.getData2Cache(tableName, colArray[0],
                    colArray[1], colArray[2]);
            return buildEntity(rtMap, colArray[1].toUpperCase());
        }
    }

    /**
     * 将查询出的数据转化成Entity <br>
     *
     * @param keyField 该字段名称需要使用大写字母
     */
    @Override
    public Set<Long> buildEntity(Map<String, Map<String, String>> rtMap, String keyField) {

        Cache cache = this.getCache();
        Map<Long,TeamEntity> tempMap = new HashMap<Long, TeamEntity>();

        // Every row must carry numeric GROUP_ID and USER_ID values. Rows with the same group add
        // users to one entity, so rows (5,100), (5,101) and (6,100) give two teams.
        for (String key : rtMap.keySet()) {
            Map<String, String> row = rtMap.get(key);
            Long groupId = Long.valueOf(row.get("GROUP_ID"));
            TeamEntity entity = null;
            if (tempMap.containsKey(groupId)) {
                entity = tempMap.get(groupId);
            } else {
                entity = new TeamEntity();
                entity.setId(groupId);
                tempMap.put(groupId, entity);
            }

            Long userId = Long.valueOf(row.get("USER_ID"));
            entity.addUserId(userId);
        }

        Set<Long> keys = new HashSet<Long>(tempMap.keySet());

        for (TeamEntity each : tempMap.values()) {
            // User ids are swapped for codes through the user cache, and ids with no cached user
            // are dropped. The id set is then cleared, so only codes are cached.
            Set<String> userCodes = userService.getUserCodesByUserIds(each.getUserIds());
            each.clearUserIds();
            each.setUserCodes(userCodes);
            cache.put(each.getId(), each);
        }

        return keys;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void updateCache(NotificationCache cache, int processType) {
        logger.debug("update team_user cache ... start ");
        // startLoadCache rewrites every current group, which picks up changed memberships. An
        // empty result, from an empty table or a failed load, returns before anything is evicted.
        Set<Long> currentKeys = startLoadCache();
        if (null == currentKeys || currentKeys.isEmpty()) {
            return;
        }
        Cache cacheLocal = this.getCache();
        Set<Long> teamKeysCache = new HashSet<Long>(this.keys());
        // Cached ids minus reloaded ids leaves the groups that vanished from the table; for
        // example, cached {1,2,3} and reloaded {1,3} evicts 2.
        teamKeysCache.removeAll(currentKeys);

        if (!teamKeysCache.isEmpty()) {
            for (Long each : teamKeysCache) {
                cacheLocal.evict(each);
            }
        }
        logger.debug("update team_user cache ... end");

    }

    @Override
    public Cache getCache() {
        return cacheContainerService.getCache(getCacheName());
    }

    @Override
    public void clearCache() {
        this.getCache().clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reloadCache() {
        this.clearCache();
        this.startLoadCache();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Set<Long> keys() {
        // This needs an Ehcache-backed cache holding only Long keys; any other key type makes the
        // cast throw.
        Iterator it = ((net.sf.ehcache.Cache) getCache().getNativeCache()).getKeys().iterator();
        Set<Long> keys = new HashSet<Long>();
        while (it.hasNext()) {
            keys.add((Long) it.next());
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getUsersByTeamIds(Collection<Long> ids) {
        Cache cache = this.getCache();
        TeamEntity teamEntity = null;
        // Unknown ids and groups without codes are skipped, and codes shared by several groups
        // appear once. A null collection throws.
        Set<String> userCodes = new HashSet<String>(ids.size());
        for (Long id : ids) {
            teamEntity = cache.get(id, TeamEntity.class);
            if (null != teamEntity && null != teamEntity.getUserCodes() && !teamEntity.getUserCodes().isEmpty()) {
                userCodes.addAll(teamEntity.getUserCodes());
            }
        }
        return userCodes;
    }

    @Override
    public String getCacheName() {
        return "USER_TEAM";
    }

    @Override
    public String getTableName() {
        return "MON_GROUP_USER";
    }

}
