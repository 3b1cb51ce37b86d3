/*
 * Holds one rule engine per integer key: 1 for event rules and 2 for periods, each paired with its
 * own dynamic class builder.
 */
package com.calranex.product.monitor.ep.rule.engine;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavaassitPeriodEngine;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavaassitRuleEngine;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavassitPeriodDynamicClassBuilder;
import com.calranex.product.monitor.ep.rule.engine.javassit.JavassitRuleDynamicClassBuilder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RuleEngineFactory{

	private Map<Integer, IRuleEngine> map = new HashMap<Integer, IRuleEngine>(2);
	
	@Autowired
	private EventRuleService eventRuleService;
	@Autowired
	private MaPeriodService maPeriodService;
	
	@Autowired
	protected void init(){
		// 开创一个JavaAssist引擎
		map.put(1, new JavaassitRuleEngine(eventRuleService,new JavassitRuleDynamicClassBuilder()));
		map.put(2, new JavaassitPeriodEngine(maPeriodService,new JavassitPeriodDynamicClassBuilder()));
	}

	/**
	 * Returns null for any type other than 1 or 2.
	 */
	public IRuleEngine getInstance(int type){
		return this.map.get(type);
	}

}
