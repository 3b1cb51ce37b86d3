package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.DictGroupEntity;

import java.util.List;

/**
 * Cache
 */
public interface DictGroupService extends CacheNativeService{
    /**
     * 服务名称
     */
	String SERVICE_NAME = "dictGroupService";
	
	/**
	 * 全部字典分组 cache key=groupId value=DictGroupEntity
	 * @Method: getList
	 * @return List<DictGroupEntity>
	 */
	List<DictGroupEntity> getList();
}
