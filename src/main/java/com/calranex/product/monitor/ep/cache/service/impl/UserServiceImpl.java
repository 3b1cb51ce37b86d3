/*
 * Caches system operators as user entities keyed by op code, fetching them through VmdbSide
 * instead of a table spec. buildEntity queries a fixed operator list and writes each mapped entry,
 * reloadCache clears the cache and then repopulates it, and updateCache applies a time window of
 * changes, deletions included. Lookups by user name or id scan every cached entry, while lookup by
 * code reads entries directly. TeamServiceImpl uses the id lookup when it builds teams.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.binarys.product.sys.comm.model.sys.SysOp;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.tarsier.base.client.external.vmdb.VmdbSide;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(7)
@Service("userService")
public class UserServiceImpl implements UserService, EventCacheService {
    private Logger logger = Logger.getLogger(UserServiceImpl.class);
    
    @Autowired
    private CacheContainerService cacheContainerService;
    @Autowired
    private VmdbSide vmdbSide;

    /**
     * 将数据库数据加载到缓存容器中。数据表名称由具体实现进行确定。
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<String> startLoadCache() {
        logger.debug("Loading user cache ... start ");

        try {
            // Exceptions from the query or the cache are logged and the method falls through to an
            // empty set, so the end message below is logged only on that path.
            return this.buildEntity();
        } catch (Exception e) {
            logger.error("Loading user list to cache error. Reason:" + e.getMessage(), e);
        }

        logger.debug("Loading user cache ... end");
        return new HashSet<String>(0);
    }

    /**
     * 执行清除缓存操作
     */
    @Override
    public void clearCache() {
        logger.debug("clear user cache ... start ");

        this.getCache().clear();

        logger.debug("clear user cache ... end");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reloadCache() {
        logger.debug("reload user cache ... start ");

        this.clearCache();

        // The cache is cleared before the query, so a null or empty result leaves the cache empty
        // and returns without logging the end message.
        List<SysOp> opList = vmdbSide.querySysopListByCondition(1L, 1L, null, null, null, null, new Integer[] { 1 });

        if (null == opList || opList.isEmpty())
            return;

        Cache c = getCache();

        for (SysOp op : opList) {
            UserEntity user = this.setSysOpToUser(op);
            c.put(user.getUserCode(), user);
        }

        logger.debug("reload user cache ... end");
    }


    @SuppressWarnings("unchecked")
    @Override
    public void updateCache(NotificationCache dataTime, int processType) {
        logger.debug("update user cache ... start ");

        // Only operators modified between the notification's start and end times are fetched, and
        // deleted ones are included.
        List<SysOp> opList = vmdbSide.querySysopListByTimeHasDeleted(1L, 1L, dataTime.getStartModifyTime(), dataTime.getEndModifyTime());

        Cache localCache = getCache();

        if (null != opList && !opList.isEmpty()) {
            for (SysOp op : opList) {
                // Status 0 evicts the operator's code; any other status replaces the entry stored
                // under the same code.
                if (op.getDataStatus() == 0 ) {
                    localCache.evict(op.getOpCode());
                } else {
                    UserEntity user = this.setSysOpToUser(op);
                    localCache.evict(user.getUserCode());
                    localCache.put(user.getUserCode(), user);
                }
            }
            logger.debug("update user cache ... end");
        } else {
            logger.debug(" do not get any update users ");
        }
    }

    /**
     * 将查询出的数据转化成Entity <br>
     */
    @Override
    public Set<String> buildEntity() {

        // Existing entries are not cleared first, so users missing from this result stay cached
        // until a reload or a deletion notice removes them.
        List<SysOp> opList = vmdbSide.querySysopListByCondition(1L, 1L, null, null, null, null, new Integer[] { 1 });

        if (null == opList || opList.isEmpty())
            return new HashSet<String>(0);

        Cache cache = getCache();

        Set<String> keys = new HashSet<String>(opList.size());
        for (SysOp op : opList) {
            UserEntity user = setSysOpToUser(op);
            cache.evict(user.getUserCode());
            cache.put(user.getUserCode(), user);
            keys.add(user.getUserCode());
        }

        logger.debug("have Loaded user cache ...num:: " + keys.size());

        return keys;
    }

    /**
     * Copies only the id, code, mobile number, email, IM account and name; the IM account is
     * stored as the WeChat number.
     */
    private UserEntity setSysOpToUser(SysOp op) {
        UserEntity user = new UserEntity();
        user.setId(op.getId());
        user.setUserCode(op.getOpCode());
        user.setMobileNo(op.getMobileNo());
        user.setEmail(op.getEmailAdress());
        user.setWeChatNo(op.getImAccount());
        user.setUserName(op.getOpName());
        return user;
    }


    @Override
    public String getTableName() {
        return "USER";
    }

    /**
     * 获取缓存名称
     */
    @Override
    public String getCacheName() {
        return "USER";
    }

    /**
     * 获取缓存
     */
    @Override
    public Cache getCache() {
        return this.cacheContainerService.getCache(this.getCacheName());
    }

    /**
     * 获取缓存key集合列表
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Set<String> keys() {
        // This needs an Ehcache-backed cache holding only String keys; otherwise the cast throws.
        Iterator it = ((net.sf.ehcache.Cache) this.getCache().getNativeCache()).getKeys().iterator();
        Set<String> keys = new HashSet<String>();
        while (it.hasNext()) {
            keys.add((String) it.next());
        }

        return keys;
    }

    @Override
    public Set<String> getUserCodesByUserName(Set<String> userNames) {
        // Each call scans every cached user, so the cost grows with the number of users. A null
        // name set throws.
        Set<String> userCodes = new HashSet<String>(userNames.size());

        Cache cache = getCache();
        Set<String> userKeys = this.keys();
        UserEntity user = null;
        for (String key : userKeys) {
            user = cache.get(key, UserEntity.class);
            if (null == user) {
                continue;
            }

            if (userNames.contains(user.getUserName())) {
                userCodes.add(user.getUserCode());
            }
            user = null;
        }

        return userCodes;
    }

    @Override
    public Set<String> getUserCodesByUserIds(Set<Long> userIds) {
        // Null or empty ids give an empty set without touching the cache. Otherwise every cached
        // user is scanned for matching ids, so ids {4, 9} with only 4 cached give one code.
        if (null == userIds || userIds.isEmpty()) {
            return new HashSet<String>(0);
        }

        Set<String> userCodes = new HashSet<String>(userIds.size());

        Cache cache = getCache();
        Set<String> userKeys = this.keys();
        UserEntity user = null;
        for (String key : userKeys) {
            user = cache.get(key, UserEntity.class);
            if (null == user) {
                continue;
            }

            if (userIds.contains(user.getId())) {
                userCodes.add(user.getUserCode());
            }
            user = null;
        }

        return userCodes;
    }

    @Override
    public Set<UserEntity> getUsersByUserCodes(Set<String> userCodes) {
        Set<UserEntity> set = new HashSet<>(userCodes.size());
        Cache cache = getCache();
        UserEntity user = null;

        // Codes with no cached user are skipped, so the result can be smaller than the input.
        for (String key : userCodes) {
            user = cache.get(key, UserEntity.class);
            if(null == user){
                continue;
            }
            set.add(user);
            user = null;
        }

        return set;
    }
}
