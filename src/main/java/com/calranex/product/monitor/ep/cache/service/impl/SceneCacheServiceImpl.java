/*
 * Rebuilds a cache of monitored scenes keyed by scene id, each value a map of scene name and the
 * set of CI ids in the scene's diagrams. A reload clears the cache and fetches the scene list over
 * HTTP from the configured root. For each scene it then posts the diagram ids to a second endpoint
 * for CI ids, and stores only scenes that have at least one CI. Lookups read the name or CI set
 * from that map; change notifications are ignored, so the cache changes only on reload.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.comm.model.scene.ScSceneDiagram;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.SceneCacheService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.util.RestUtil;
import com.calranex.product.monitor.provider.scene.bean.ScSceneInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(6)
@Service("sceneCacheService")
public class SceneCacheServiceImpl implements SceneCacheService, EventCacheService {
	private Logger logger = Logger.getLogger(SceneCacheServiceImpl.class);

	@Autowired
	private CacheContainerService cacheContainerService;

	/**
	 * Base URL for both REST calls; the endpoint paths are appended to it.
	 */
	@Value("${integration.scene.root}")
	private String httpEmvRoot;

	/**
	 * Keys of the per-scene map stored as each cache value; reloadCache writes and the getters
	 * read these same keys.
	 */
	private static String KEY_SCENE_NAME = "sceneName";
	private static String KEY_CI_SET = "ciSet";

	/**
	 * Load failures are logged, not thrown, and the result is always an empty set whatever was
	 * cached.
	 */
	@Override
	public Set<String> startLoadCache() {
		// 先删除缓存，再加载
		try {
			reloadCache();
		} catch (Exception e) {
			logger.error("An error occur when load scene cache.", e);
		}
		return new HashSet<>(0);

	}

	@Override
	public void clearCache() {
		getCache().clear();
	}

	@Override
	public void reloadCache() {
		logger.debug("Start clear scene cache...");
		clearCache();
		logger.debug("Start reload scene data to cache...");
		// 根据条件拼接参数
		JSONObject json = new JSONObject(2);
		json.put("domainId", 1L);
		json.put("isMonitor", 1);
		String respStr = "";
		List<ScSceneInfo> sceneList = new ArrayList<>(0);
		// If this call or its parsing fails, the error is logged and sceneList stays empty, so the
		// cache stays cleared.
		try {
			respStr = RestUtil.sendPostRequest(this.httpEmvRoot + "/eventAdapter/scene/querySceneInfoListByEvent",
					json.toString(), null);

			JSONObject response = JSONObject.parseObject(respStr);
			sceneList = JSONObject.parseArray(response.getString("data"), ScSceneInfo.class);
		} catch (Exception e1) {
			logger.error(
					" call monitor /eventAdapter/scene/querySceneInfoListByEvent error." + json.toString() + ":::" + respStr,
					e1);
		}
		for (ScSceneInfo sceneInfo : sceneList) {
			Long sceneId = sceneInfo.getScene().getId();
			String sceneName = sceneInfo.getScene().getSceneName();
			logger.debug("sceneName:" + sceneName);
			List<ScSceneDiagram> diagramList = sceneInfo.getSceneDiagrams();
			Set<Long> ciSet = null;
			List<Long> diagramIds = new LinkedList<>();
			// A scene without a diagram list is skipped and nothing is cached for it.
			if (diagramList == null) {
				logger.error("The diagrams in the scene is null. " + sceneName);
				continue;
			} else {
				// 逐一添加拓扑图ids
				for (ScSceneDiagram diagramInfo : diagramList) {
					// Diagram id "-1" is left out; any other id must parse as a long, or
					// NumberFormatException leaves reloadCache, since this parse is outside the
					// try.
					if (!diagramInfo.getDiagramId().equals("-1")) {
						diagramIds.add(Long.parseLong(diagramInfo.getDiagramId()));
					}
				}

				// 构造获取服务id的参数
				JSONObject diagramJson = new JSONObject();
				diagramJson.put("diagramIds", diagramIds);

				try {
					String queryCisRespStr = RestUtil
							.sendPostRequest(this.httpEmvRoot + "/eventAdapter/scene/queryCisInDiagram",
									diagramJson.toString(), null);

					// An empty response leaves ciSet null, later replaced by an empty set, so the
					// scene is not stored; a failed call skips the scene.
					if (!BinaryUtils.isEmpty(queryCisRespStr)) {
						JSONObject queryCisResponse = JSONObject.parseObject(queryCisRespStr);
						List<Long> ciIdList = JSONObject.parseArray(queryCisResponse.getString("data"), Long.class);
						ciSet = new HashSet<Long>(ciIdList);
					}

				} catch (Exception e2) {
					logger.error("Call monitor /eventAdapter/scene/querySceneInfoListByEvent error."
							+ diagramJson.toString(), e2);
					continue;
				}

			}

			if (ciSet == null) {
				ciSet = new HashSet<>();
			}
			Map<String, Object> cacheMap = new HashMap<String, Object>();
			cacheMap.put(KEY_SCENE_NAME, sceneName);
			cacheMap.put(KEY_CI_SET, ciSet);
			//存放缓存信息
			Cache sceneCache = getCache();
			Set<Long> keys = keys();
			// Only scenes with CIs are stored. One with none is evicted if present, which after
			// the clear at the start only happens for an id already stored earlier in this same
			// loop.
			if (ciSet.size() > 0) {
				sceneCache.put(sceneId, cacheMap);
			} else {
				if(keys.contains(sceneId)){
					sceneCache.evict(sceneId);
				}
			}
		}

	}

	@Override
	public Cache getCache() {
		return this.cacheContainerService.getCache(this.getCacheName());
	}

	@Override
	public List<Long> getSceneInCache() {
		List<Long> keyList = new ArrayList<Long>(keys());
		return keyList;
	}

	/**
	 * The id is boxed to Long, matching the keys written by reloadCache; an uncached id gives a
	 * null map and a NullPointerException.
	 */
	@Override
	public Set<Long> getCiBySceneId(long sceneId) {
		@SuppressWarnings("unchecked")
		Map<String, Object> cacheMap = getCache().get(sceneId, Map.class);
		return (Set<Long>) cacheMap.get(KEY_CI_SET);
	}

	@Override
	public String getSceneNameInCache(long sceneId) {
		@SuppressWarnings("unchecked")
		Map<String, Object> cacheMap = getCache().get(sceneId, Map.class);
		String name = (String) cacheMap.get(KEY_SCENE_NAME);
		return name;
	}

	@Override
	public String getTableName() {
		return "SCENE";
	}

	@Override
	public String getCacheName() {
		return "SCENE";
	}

	/**
	 * Returns null; the scene cache is filled only by reloadCache.
	 */
	@Override
	public Set<String> buildEntity() {
		return null;
	}

	@Override
	public void updateCache(NotificationCache cache, int processType) {
	}

	/**
	 * Same key snapshot as the period service: the native Ehcache store is read and every key must
	 * be a Long.
	 */
	@Override
	public Set<Long> keys() {
        Iterator it = ((net.sf.ehcache.Cache)
                getCache().getNativeCache()).getKeys().iterator();

        Set<Long> keys = new HashSet<>();
        while (it.hasNext()) {
            keys.add((Long) it.next());
        }
        return keys;
    }

}
