/*
 * Loads application, deploy-unit and deploy-instance CIs from VMDB into the "CI_APP" cache, but
 * only when the enableCustomize setting is on. buildEntity queries the three classes, fetches each
 * class's CIs and turns them into entities. It collects app-to-unit and unit-to-instance links in
 * maps, then attaches those links to the entities before any cache write. Entries are keyed by
 * name under the APP_, UNIT_ and INSTANCE_ prefixes. startLoadCache and reloadCache wrap
 * buildEntity, and reloadCache clears the cache first. keys() reads keys straight from the native
 * Ehcache store.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.CiAppCacheService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.cache.ApplicationEntity;
import com.calranex.product.monitor.ep.common.model.cache.DeployInstanceEntity;
import com.calranex.product.monitor.ep.common.model.cache.DeployUnitEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.tarsier.base.client.external.vmdb.VmdbSide;
import com.calranex.product.vmdb.provider.ci.bean.CcCiClassInfo;
import com.calranex.product.vmdb.provider.ci.bean.CcCiInfo;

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

/**
 * <h2>Description:　　CI 应用信息缓存</h2>
 */
@Order(10)
@Service("ciAPPCacheService")
public class CiAppCacheServiceImpl implements CiAppCacheService, EventCacheService {
    private Logger logger = Logger.getLogger(CiAppCacheServiceImpl.class);

    @Autowired
    private CacheContainerService cacheContainerService;
    @Autowired
    private VmdbSide vmdbSide;

    /**
     * Gates both startLoadCache and reloadCache; when false, loading returns null and reloading
     * leaves the cache as it is.
     */
    @Value("${weChat.enableCustomize}")
    private Boolean enableCustomize;

    @Override
    public Set<String> startLoadCache() {
        // Stays null when loading is disabled, when buildEntity throws (logged, and entries
        // already put stay cached), or when no classes come back.
        Set<String> keys = null;
        if (enableCustomize) {
            logger.debug("Loading  ci application cache ... start ");
            try {
                keys = buildEntity();
            } catch (Exception e) {
                logger.error("An error occur when load ci information from VMDB", e);
            }
            logger.debug("Loading  ci application cache ... end ");
        }
        return keys;
    }

    @Override
    public void clearCache() {
        getCache().clear();
    }

    @Override
    public void reloadCache() {
        if (enableCustomize) {
            try {
                logger.debug("reload ci application cache ... start ");
                clearCache();
                buildEntity();
                logger.debug("reload ci application cache ... end");
            } catch (Exception e) {
                logger.error("Load Ci information from VMDB to cache exception," + e.getMessage(), e);
            }
        }
    }

    @Override
    public Cache getCache() {
        // The cache is looked up by name on every call rather than held in a field.
        return cacheContainerService.getCache(getCacheName());
    }

    @Override
    public String getTableName() {
        return "CI_APP";
    }

    @Override
    public String getCacheName() {
        return "CI_APP";
    }

    @Override
    public Set<String> buildEntity() {
        // Both VMDB queries use this fixed domain id.
        Long domainId = 1L;
        Cache cache = getCache();

        // class name
        String appClass = "应用";
        String unitClass = "部署单元";
        String instanceClass = "部署实例";
        // These same three strings are later compared with each returned class name to pick how
        // its CIs are mapped.
        String[] classNames = { appClass, unitClass, instanceClass };

        // 1. 先获取类信息
        List<CcCiClassInfo> ciClassList = vmdbSide.queryCiClassList(domainId, null, classNames);

        // A null or empty class list returns null without touching the cache.
        if (ciClassList != null && !ciClassList.isEmpty()) {
            List<ApplicationEntity> appList = new LinkedList<ApplicationEntity>();// 应用列表
            List<DeployUnitEntity> unitList = new LinkedList<>();// 所有部署单元列表
            List<DeployInstanceEntity> instanceList = new LinkedList<>();// 所有部署实例列表;
            // Both maps are keyed by attributes of the child CI: units by their app ID attribute,
            // instances by their unit ID attribute.
            Map<String, Set<String>> appUnitMap = new HashMap<>();// 存储应用及包含的部署单元
            Map<String, Set<String>> unitInstanceMap = new HashMap<>();// 存储部署单元及包含的部署实例

            // Links are only gathered in this loop and attached afterwards, so the result does not
            // depend on the order in which the classes come back.
            for (CcCiClassInfo ciClassInfo : ciClassList) {
                // 2. 获取属于当前的类实例
                List<CcCiInfo> ciList = vmdbSide.queryCiInfoByClassId(domainId, ciClassInfo.getCiClass().getId());

                // A. 将app分类存储
                if (ciClassInfo.getCiClass().getClassName().equals(appClass)) {
                    for (CcCiInfo ciInfo : ciList) {
                        ApplicationEntity app = new ApplicationEntity();
                        app.setAppId((String) ciInfo.getAttrs().get("ID"));
                        app.setAppName((String) ciInfo.getAttrs().get("应用名称"));
                        app.setAppLevel((String) ciInfo.getAttrs().get("可用性等级"));
                        appList.add(app);
                    }
                }

                // B.将部署单元分类存储
                if (ciClassInfo.getCiClass().getClassName().equals(unitClass)) {
                    for (CcCiInfo ciInfo : ciList) {
                        DeployUnitEntity unit = new DeployUnitEntity();
                        String appId = (String) ciInfo.getAttrs().get("应用ID");
                        // id is the CI's own id, while deployUnitId is an attribute; only the
                        // attribute is used to match instances.
                        unit.setId(ciInfo.getCi().getId());
                        // 部署单元在CMDB中被有ID再定义,deployUnitId对应的属性值
                        unit.setDeployUnitId((String) ciInfo.getAttrs().get("部署单元ID"));
                        unit.setUnitName((String) ciInfo.getAttrs().get("部署单元名称"));
                        unit.setAppId(appId);
                        unit.setDatacenter((String) ciInfo.getAttrs().get("数据中心"));
                        unit.setUnitType((String) ciInfo.getAttrs().get("部署单元类型"));
                        unitList.add(unit);

                        // Example: units U1 and U2 both carrying app ID A1 give {"A1": {"U1",
                        // "U2"}}; units with no app ID are grouped under a null key, which HashMap
                        // allows.
                        if (appUnitMap.containsKey(appId)) {
                            Set<String> unitSet = appUnitMap.get(appId);
                            // AppUnit Relation out entity
                            unitSet.add((String) ciInfo.getAttrs().get("部署单元名称"));
                        } else {
                            Set<String> unitSet = new HashSet<String>();
                            unitSet.add((String) ciInfo.getAttrs().get("部署单元名称"));
                            appUnitMap.put(appId, unitSet);
                        }
                    }
                }

                // C.将部署实例分类存储
                if (ciClassInfo.getCiClass().getClassName().equals(instanceClass)) {
                    for (CcCiInfo ciInfo : ciList) {
                        DeployInstanceEntity instance = new DeployInstanceEntity();
                        // This attribute is the key into unitInstanceMap and must equal a unit's
                        // deployUnitId for the instance to be linked.
                        String unitId = (String) ciInfo.getAttrs().get("部署单元ID");

                        instance.setId(ciInfo.getCi().getId());
                        // The IP address attribute serves as the instance name and therefore as
                        // its cache key.
                        instance.setInstanceName((String) ciInfo.getAttrs().get("IP地址"));
                        instance.setUnitId(unitId);
                        instance.setUnitName((String) ciInfo.getAttrs().get("部署单元名称"));
                        instance.setAppId((String) ciInfo.getAttrs().get("应用ID"));
                        instance.setInstanceType((String) ciInfo.getAttrs().get("设备类型"));
                        instanceList.add(instance);

                        // Grouping works like appUnitMap, but the values are the instances' IP
                        // addresses.
                        if (unitInstanceMap.containsKey(unitId)) {
                            Set<String> instanceSet = unitInstanceMap.get(unitId);
                            // unitInstance Relation out entity
                            instanceSet.add((String) ciInfo.getAttrs().get("IP地址"));
                        } else {
                            Set<String> instanceSet = new HashSet<String>();
                            instanceSet.add((String) ciInfo.getAttrs().get("IP地址"));
                            unitInstanceMap.put(unitId, instanceSet);
                        }
                    }
                }
            }

            Set<String> keys = new HashSet<>();
            // 3.先存储应用类信息
            for (ApplicationEntity application : appList) {
                String appId = application.getAppId();
                // An app with no units gets null here, not an empty set.
                Set<String> unitSetInApp = appUnitMap.get(appId);
                application.setUnitList(unitSetInApp);
                // Apps are keyed by name, not ID: two apps with the same name leave only the later
                // one cached, and the key set holds the key once.
                cache.put("APP_" + application.getAppName(), application);
                keys.add("APP_" + application.getAppName());
            }

            // 4.存储部署单元
            for (DeployUnitEntity deployUnit : unitList) {
                String unitId = deployUnit.getDeployUnitId();
                // Example: a unit whose deployUnitId is D7 receives the set of IP addresses of all
                // instances whose unit ID attribute is D7, or null if there are none.
                deployUnit.setInstanceList(unitInstanceMap.get(unitId));
                cache.put("UNIT_" + deployUnit.getUnitName(), deployUnit);
                keys.add("UNIT_" + deployUnit.getUnitName());
            }

            // 5.存储部署实例
            for (DeployInstanceEntity instance : instanceList) {
                // Instances sharing an IP address overwrite one another, and the last one read
                // stays cached.
                cache.put("INSTANCE_" + instance.getInstanceName(), instance);
                keys.add("INSTANCE_" + instance.getInstanceName());
            }

            return keys;
        }

        return null;
    }

    @Override
    public void updateCache(NotificationCache cache, int processType) {

    }

    @Override
    public Set<String> keys() {
        // This assumes the Spring cache is backed by Ehcache, and that every key is a String, as
        // buildEntity writes them.
        Iterator it = ((net.sf.ehcache.Cache) getCache().getNativeCache()).getKeys().iterator();
        Set<String> keys = new HashSet<String>();
        while (it.hasNext()) {
            keys.add((String) it.next());
        }
        return keys;

    }

}
