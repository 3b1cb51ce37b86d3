package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.DictEntity;

import java.util.List;

/**
 * Dictionary lookups by group and code or name.
 */
public interface DictService extends CacheNativeService {

	/**
	 * 服务名称
	 */
	String SERVICE_NAME = "dictService";

	/**
	 * 全部字典 cache key=id value=DictEntity
	 * 
	 * @Method: getList
	 * @return List<DictEntity>
	 */
	List<DictEntity> getList();

	/**
	 * 根据字典code获取字典
	 * 
	 * @Method: getDictByCode
	 * @param code
	 * @return DictEntity
	 */
	DictEntity getDictByCode(Long groupId, String code);

	/**
	 * 根据字典name获取字典entity
	 * @param name
	 * @return
	 */
	DictEntity getDictByName(String groupCode, String name);
	
	/**
	 * Same lookup as getDictByCode, but the group is given by its code instead of its id.
	 */
	DictEntity getDictByCode(String groupCode, String code);

	/**
	 * 根据数据源id获取数据源名称--缓存没有，直接从数据库获取
	 * @param sourceId
	 * @return
	 */
	public abstract String getEventSourceNameBySourceId(String sourceId);
	

}
