/*
 * Remote-built scene cache that can be cleared and reloaded. It answers scene names, the CI ids
 * cached for a scene, and the list of all cached scene ids.
 */
package com.calranex.product.monitor.ep.cache.service;

import java.util.List;
import java.util.Set;

public interface SceneCacheService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "sceneCacheService";

	public void clearCache();

	public void reloadCache();

	/**
	 * 根据场景id获取场景名称[场景名称]
	 */
	public String getSceneNameInCache(long sceneId);

	/**
	 * 根据sceneId获取存在于缓存中的CIId
	 *
	 * @param sceneId
	 * @return
	 */
	public Set<Long> getCiBySceneId(long sceneId);

	/**
	 * 获取缓存中所有sceneId
	 * @return
	 */
	List<Long> getSceneInCache();
}
