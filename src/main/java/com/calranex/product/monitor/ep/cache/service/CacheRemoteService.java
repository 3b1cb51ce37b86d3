/*
 * Cache entity whose buildEntity takes no rows or column arguments.
 */
package com.calranex.product.monitor.ep.cache.service;

import java.util.Set;

public interface CacheRemoteService extends CacheEntityService {
    /**
     * 构建实体
     * @Method: buildEntity
     * @return
     */
    public Set<?> buildEntity();
}
