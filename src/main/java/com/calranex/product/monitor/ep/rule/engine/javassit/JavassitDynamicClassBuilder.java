/*
 * Steps for compiling rules: genDynamicRuleClass, then genDynamicMethods, then reloadClass. After
 * that, getDynamicObject and the two method lookups serve evaluation.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;

import java.lang.reflect.Method;

import javassist.CtClass;
import javassist.CtMethod;

public interface JavassitDynamicClassBuilder {

	Object getDynamicObject(int type);

	Method getDynamicMethod(CacheEntity cache) throws Exception;
	
	Method getDynamicMethodAssociate(CacheEntity cache) throws Exception;
	
	CtClass genDynamicRuleClass(int ruleType) throws Exception;
	
	CtMethod[] genDynamicMethods(CacheEntity[] caches, CtClass cc);
	
	void reloadClass(CtClass cc) throws Exception;
	
}
