/*
 * Maintenance period cache, built natively from rows, that is also a JavaassitRuleService. Besides
 * the filtered set of periods, it exposes the periods not yet cached and a full reload. It can
 * also switch one period's status by id in place, where true marks the period usable and false
 * marks it unusable.
 */
package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavaassitRuleService;

import java.util.Set;

public interface MaPeriodService extends JavaassitRuleService,CacheNativeService{
    /**
     * 服务名称
     */
	public static final String SERVICE_NAME = "maPeriodService";
	
    /**
     * 获取应用缓存
     * @return
     */
    public Set<MaPeriodEntity> getMaPeriodEntityAfterFilter();
    
    /**
     * 获取未添加到缓存的维护计划
     * @return
     */
    Set<MaPeriodEntity> getUnActiveMaPeriod();
    
    
    /**
     * 重新加载缓存
     * @Method: reloadCache
     * @return void
     */
    public void reloadCache();
    
    /**
     * 更新缓存中维护计划的状态
     * @param maPeriodId
     * @param sign(true,将状态修改为可用,false不可用）
     */
    void updateMaPeriodStatus(Long maPeriodId, boolean sign);
    
}
