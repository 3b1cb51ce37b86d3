/*
 * Declares the user-group cache service, but every operation only logs a debug message or returns
 * a fixed value. The load and build methods, getCache and keys return null, and both names are
 * empty strings.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.UserGroupService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;

import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 人员组缓存获取业务具体实现 <br>
 */
@Order(8)
@Service("userGroupService")
public class UserGroupServiceImpl implements UserGroupService, EventCacheService {

    private Logger logger = Logger.getLogger(UserGroupServiceImpl.class);

    @Override
    @Autowired
    public Set<Long> startLoadCache() {
        logger.debug("not have done");
        // Callers get null here rather than an empty set, so any loop over the result needs a null
        // check first.
        return null;
    }

    @Override
    public void clearCache() {
        logger.debug("not have done");

    }

    @Override
    public void reloadCache() {
        logger.debug("not have done");
    }

    @Override
    public void updateCache(NotificationCache cache, int processType) {
        logger.debug("not have done");
    }

    @Override
    public Set<Long> buildEntity() {
        logger.debug("not have done");
        return null;
    }

    @Override
    public String getTableName() {
        return "";
    }

    /**
     * 获取缓存名称
     */
    @Override
    public String getCacheName() {
        return "";
    }

    /**
     * 获取缓存
     */
    @Override
    public Cache getCache() {
        // No cache backs this service, so calling a method on this result throws
        // NullPointerException.
        return null;
    }


    /**
     * 获取缓存key集合列表
     */
    @Override
    public Set<? extends Object> keys() {
        return null;
    }
}
