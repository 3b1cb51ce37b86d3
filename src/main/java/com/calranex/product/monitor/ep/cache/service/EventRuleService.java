/*
 * Event rule cache that is both a JavaassitRuleService and a natively built cache entity. Rules
 * are fetched by integer type, either all of them or only the active ones.
 */
package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavaassitRuleService;

public interface EventRuleService extends JavaassitRuleService,CacheNativeService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "eventRuleService";
		
	/**
	 * 根据类型获取事规则
	 * @param type
	 * @return
	 */
	EventRuleEntity[] getEventRulesByType(int type);
	
	/**
	 * 根据类型获取可用事规则
	 * @param type
	 * @return
	 */
	EventRuleEntity[] getActiveEventRulesByType(int type);
}
