package com.calranex.product.monitor.ep.cache.service;

import java.util.Map;
import java.util.Set;

/**
 * Caches whose entities are built from row maps fetched from the database.
 */
public interface CacheNativeService extends CacheEntityService{

	/**
	 * 构建实体
	 * @Method: buildEntity
	 * @param map
	 * @param IdxColName
	 * @return
	 * @throws Exception Set<?>
	 */
	public Set<?> buildEntity(Map<String,Map<String,String>> map,String IdxColName)throws Exception;
}
