/*
 * Evaluates period rules by reflectively calling boolean methods compiled into one dynamic class
 * registered under type 0. init, onAdd and onUpdate each fetch the filtered period set from the
 * service and regenerate that whole class. parse and parseAssociate look up the cached instance
 * and the method for the entity's id, then invoke it with the event. When either lookup comes back
 * empty, both return null with a warning, as they do before init has run.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.rule.engine.IRuleEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javassist.CtClass;

import org.apache.log4j.Logger;

public class JavaassitPeriodEngine implements IRuleEngine {
	private Logger logger = Logger.getLogger(JavaassitPeriodEngine.class);
	/**
	 * Held as the bare interface and cast to MaPeriodService at each use, so the constructor must
	 * receive a MaPeriodService.
	 */
	private JavaassitRuleService ruleService;
	private JavassitDynamicClassBuilder dynamicClassBuilder;

	public JavaassitPeriodEngine(JavaassitRuleService ruleService, JavassitDynamicClassBuilder dynamicClassBuilder) {
		this.ruleService = ruleService;
		this.dynamicClassBuilder = dynamicClassBuilder;
	}

	@Override
	public Object parse(CacheEntity cache, FMEvent event) throws Exception {
		// Type 0 matches the genDynamicRuleClass(0) call in genEventRuleDynamicClass.
		Object ruleExecObj = dynamicClassBuilder.getDynamicObject(0);
		if (ruleExecObj == null) {
			logger.warn("The dynamic class of the rule:" + cache.getName() + "(" + cache.getId() + ") is null.");
			return null;
		}
		Method ruleMethod = dynamicClassBuilder.getDynamicMethod(cache);

		if (ruleMethod == null) {
			logger.warn("The dynamic class method of the rule:" + cache.getName() + "(" + cache.getId() + ")is null.");
			return null;
		}
		
		// The generated method returns boolean, so the result is a boxed Boolean; exceptions
		// thrown inside it arrive wrapped in InvocationTargetException.
		return ruleMethod.invoke(ruleExecObj, event);
	}

	@Override
	public Object parseAssociate(CacheEntity cache, FMEvent event) throws Exception {
		Object ruleExecObj = dynamicClassBuilder.getDynamicObject(0);
		if (ruleExecObj == null) {
			logger.warn("The dynamic class of the rule:" + cache.getName() + "(" + cache.getId() + ") is null.");
			return null;
		}
		// The builder generates every associate method to return true.
		Method ruleMethod = dynamicClassBuilder.getDynamicMethodAssociate(cache);

		if (ruleMethod == null) {
			logger.warn("The associate dynamic class of the rule::" + cache.getName() + "(" + cache.getId() + ")is null.");
			return null;
		}
		return ruleMethod.invoke(ruleExecObj, event);
	}

	/**
	 * Rebuilds the class from all periods at once. Errors are logged, not rethrown, so a failure
	 * before reloadClass leaves the previous instance and methods cached.
	 */
	private void genEventRuleDynamicClass(Set<MaPeriodEntity> maPeriods) {
		List<MaPeriodEntity> tmpRules = new ArrayList<MaPeriodEntity>(maPeriods);
		try {
			CtClass cc = dynamicClassBuilder.genDynamicRuleClass(0);
			dynamicClassBuilder.genDynamicMethods(tmpRules.toArray(new MaPeriodEntity[0]), cc);
			dynamicClassBuilder.reloadClass(cc);
		} catch (Exception e) {
			logger.error("Generation rule dynamic class error:" + e.getMessage(), e);
		}
	}

	@Override
	public void init() {
		Set<MaPeriodEntity> set = ((MaPeriodService) ruleService).getMaPeriodEntityAfterFilter();
		genEventRuleDynamicClass(set);
	}

	@Override
	public void destroy() {

	}

	@Override
	public void onAdd(CacheEntity cache) {
		Set<MaPeriodEntity> set = ((MaPeriodService) ruleService).getMaPeriodEntityAfterFilter();
		genEventRuleDynamicClass(set);
	}

	@Override
	public void onUpdate(CacheEntity oldCache, CacheEntity newCache) {
		MaPeriodEntity oldRule = (MaPeriodEntity) oldCache;
		MaPeriodEntity newRule = (MaPeriodEntity) newCache;
		// Regeneration is skipped only when both selectors are non-null, equal after trimming, and
		// both timeframes are null. For example, "a " and "a" with no timeframes skip, but any
		// timeframe forces a rebuild.
		if (oldRule.getSelector() != null && newRule.getSelector() != null && oldRule.getSelector().trim().equals(newRule.getSelector().trim())) {
			if (oldRule.getTimeframe() == null && newRule.getTimeframe() == null) {
				logger.debug("Rule: " + oldRule.getName() + "(" + oldRule.getId() + "), selector not change");
				return;
			}
		}

		Set<MaPeriodEntity> set = ((MaPeriodService) ruleService).getMaPeriodEntityAfterFilter();
		genEventRuleDynamicClass(set);
	}

	/**
	 * Nothing is regenerated here, so a deleted period's method stays cached until the next
	 * rebuild.
	 */
	@Override
	public void onDelete(CacheEntity cache) {

	}

}
