/*
 * Evaluates event rules by reflectively calling methods compiled into one dynamic class per rule
 * type. init builds a class for every type in RuleType.RuleTypeSet. onAdd and onUpdate rebuild
 * only the class for the affected rule's type, from all cached rules of that type. parse and
 * parseAssociate cast the entity to EventRuleEntity, pick the instance by its rule type and the
 * method by the rule, then invoke it with the event. When either lookup comes back empty, both
 * return null with a warning.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleType;
import com.calranex.product.monitor.ep.rule.engine.IRuleEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.CtClass;

import org.apache.log4j.Logger;

public class JavaassitRuleEngine implements IRuleEngine {

	private Logger logger = Logger.getLogger(JavaassitRuleEngine.class);

	/**
	 * Cast to EventRuleService wherever rules are fetched, so the constructor must receive that
	 * implementation.
	 */
	private JavaassitRuleService ruleService;

	private JavassitDynamicClassBuilder dynamicClassBuilder;

	public JavaassitRuleEngine(JavaassitRuleService ruleService, JavassitDynamicClassBuilder dynamicClassBuilder) {
		this.ruleService = ruleService;
		this.dynamicClassBuilder = dynamicClassBuilder;
	}

	@Override
	public Object parse(CacheEntity cache, FMEvent event) throws Exception {
		EventRuleEntity rule = (EventRuleEntity) cache;
		// Null when no class for this rule type has been built yet, or when its generation failed
		// before loading.
		Object ruleExecObj = dynamicClassBuilder.getDynamicObject(rule.getRuleType());
		if (ruleExecObj == null) {
			logger.warn("The dynamic class of the rule:" + cache.getName() + "(" + cache.getId() + ") is null.");
			return null;
		}
		Method ruleMethod = dynamicClassBuilder.getDynamicMethod(rule);

		if (ruleMethod == null) {
			logger.warn("The dynamic class method of the rule:" + rule.getName() + "(" + rule.getId() + ")is null.");
			return null;
		}
		
		// Whatever the generated method returns is passed back unchanged; exceptions thrown inside
		// it arrive wrapped in InvocationTargetException.
		return ruleMethod.invoke(ruleExecObj, event);
	}

	@Override
	public Object parseAssociate(CacheEntity cache, FMEvent event) throws Exception {
		EventRuleEntity rule = (EventRuleEntity) cache;
		Object ruleExecObj = dynamicClassBuilder.getDynamicObject(rule.getRuleType());
		if (ruleExecObj == null) {
			logger.warn("The dynamic class of the rule:" + rule.getName() + "(" + rule.getId() + ") is null.");
			return null;
		}
		Method ruleMethod = dynamicClassBuilder.getDynamicMethodAssociate(rule);

		if (ruleMethod == null) {
			logger.warn("The associate dynamic class of the rule::" + rule.getName() + "(" + rule.getId() + ")is null.");
			return null;
		}
		return ruleMethod.invoke(ruleExecObj, event);
	}

	/**
	 * Null slots in the array are dropped before generation; 100 is only the initial list
	 * capacity. Generation errors are logged, not rethrown.
	 */
	private void genEventRuleDynamicClass(CacheEntity[] caches, int ruleType) {
		List<EventRuleEntity> tmpRules = new ArrayList<EventRuleEntity>(100);
		for (CacheEntity ere : caches) {
			if (ere != null) {
				tmpRules.add((EventRuleEntity) ere);
			}
		}
		try {
			CtClass cc = dynamicClassBuilder.genDynamicRuleClass(ruleType);
			dynamicClassBuilder.genDynamicMethods(tmpRules.toArray(new EventRuleEntity[0]), cc);
			dynamicClassBuilder.reloadClass(cc);
		} catch (Exception e) {
			logger.error("Generation rule dynamic class error:" + e.getMessage(), e);
		}
	}

	@Override
	public void init() {
		
		// Each rule type gets its own dynamic class, built from the rules the service holds for
		// that type.
		for (int ruleType : RuleType.RuleTypeSet) {
			EventRuleEntity[] rules = ((EventRuleService) ruleService).getEventRulesByType(ruleType);
			genEventRuleDynamicClass(rules, ruleType);
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void onAdd(CacheEntity cache) {
		EventRuleEntity rule = (EventRuleEntity) cache;
		EventRuleEntity[] rules = ((EventRuleService) ruleService).getEventRulesByType(rule.getRuleType());
		genEventRuleDynamicClass(rules, rule.getRuleType());
	}

	@Override
	public void onUpdate(CacheEntity oldCache, CacheEntity newCache) {
		EventRuleEntity oldRule = (EventRuleEntity) oldCache;
		EventRuleEntity newRule = (EventRuleEntity) newCache;
		// The rebuild is skipped when the selectors are equal after trimming and the associate
		// selectors are either both null or both non-null and equal after trimming. A null main
		// selector, or one associate selector null while the other is "x", forces a rebuild.
		if (oldRule.getSelector() != null && newRule.getSelector() != null && oldRule.getSelector().trim().equals(newRule.getSelector().trim())) {
			// 规则的selector 不变. 同时 关联的selector 也没变
			if (oldRule.getAssociateSelector() == null && newRule.getAssociateSelector() == null) {
				logger.debug("Rule: " + oldRule.getName() + "(" + oldRule.getId() + "), selector not change");
				return;
			}
			if (oldRule.getAssociateSelector() != null && newRule.getAssociateSelector() != null && oldRule.getAssociateSelector().trim().equals(newRule.getAssociateSelector().trim())) {
				logger.debug("Rule: " + oldRule.getName() + "(" + oldRule.getId() + ") ,the selector and associate selector did not change.");
				return;
			}
		}

		// Only the class for the new rule's type is rebuilt; if the type changed, the old type's
		// class keeps this rule's method until that class is rebuilt.
		EventRuleEntity[] rules = ((EventRuleService) ruleService).getEventRulesByType(newRule.getRuleType());
		genEventRuleDynamicClass(rules, newRule.getRuleType());
	}

	/**
	 * Nothing is regenerated on delete.
	 */
	@Override
	public void onDelete(CacheEntity cache) {

	}

}
