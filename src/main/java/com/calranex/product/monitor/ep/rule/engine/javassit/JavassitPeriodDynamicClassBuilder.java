/*
 * Compiles periods into one Javassist class holding a boolean method per period, then loads it and
 * caches the instance and methods. genDynamicRuleClass names the class by type and records that
 * name. genDynamicMethods adds a selector method and an always-true associate method for each
 * entity. reloadClass defines the bytecode in a new loader, instantiates it and stores its
 * methods. The lookups only read the three maps that these steps fill.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;

import java.io.Serializable;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.apache.log4j.Logger;

public class JavassitPeriodDynamicClassBuilder implements JavassitDynamicClassBuilder, Serializable {

	private static final long serialVersionUID = -6289359412979744542L;
	
	private Logger logger = Logger.getLogger(JavassitPeriodDynamicClassBuilder.class);
	
	/**
	 * Instance of each loaded dynamic class, keyed by class name; a reload overwrites the entry.
	 */
	private Map<String, Object> ruleInstanceCache = new HashMap<String, Object>();
	/**
	 * Keyed as className + "_" + methodName. For example, class EventPeriodDynamic_$0 and method
	 * method_7 give "EventPeriodDynamic_$0_method_7", the same key getDynamicMethod builds for id
	 * 7. Entries are only added or overwritten, never removed.
	 */
	private Map<String, Method> ruleMethodCache = new HashMap<String, Method>(160);
	/**
	 * Records which class name belongs to each type; the lookups depend on it being filled by
	 * genDynamicRuleClass.
	 */
	private Map<Integer, String> ruleType2ClassNameMap = new HashMap<Integer, String>(1);
	
	
	@Override
	public CtClass genDynamicRuleClass(int ruleType) throws Exception {
		String dynamicClassName = "EventPeriodDynamic_$" + ruleType;
		ruleType2ClassNameMap.put(ruleType, dynamicClassName);

		ClassPool pool = ClassPool.getDefault();
		// A class of this name already in the pool is defrosted before makeClass replaces it with
		// a new empty class.
		CtClass ruleClass = pool.getOrNull(dynamicClassName);
		if (ruleClass != null) {
			ruleClass.defrost();
		}

		logger.info("Start generating dynamic class for maPeriods:" + dynamicClassName + "...");
		ruleClass = pool.makeClass(dynamicClassName);
		logger.info("Dynamic class: " + ruleClass.getName() + " gennrated.");
		return ruleClass;
	}

	@Override
	public Method getDynamicMethod(CacheEntity cache) throws Exception {
		
		// Always reads type 0. Before genDynamicRuleClass(0) has run, the name is null, the key
		// becomes "null_method_7" for id 7, and the lookup returns null.
		String dynamicClassName = ruleType2ClassNameMap.get(0); // EventPeriodDynamic_$0
		String dynamicMethodName = dynamicClassName + "_method_" + cache.getId();

		return ruleMethodCache.get(dynamicMethodName);
	}

	@Override
	public Method getDynamicMethodAssociate(CacheEntity cache) throws Exception {
		String dynamicClassName = ruleType2ClassNameMap.get(0); // EventPeriodDynamic_$0
		String dynamicMethodName = dynamicClassName + "_method_" + cache.getId() + "_associate";

		return ruleMethodCache.get(dynamicMethodName);
	}

	@Override
	public Object getDynamicObject(int ruleType) {
		String dynamicClassName = ruleType2ClassNameMap.get(ruleType);
		return ruleInstanceCache.get(dynamicClassName);
	}

	@Override
	public CtMethod[] genDynamicMethods(CacheEntity[] caches, CtClass cc) {
		// Generate the Ctmethod of each rule
		CtMethod[] methods = new CtMethod[caches.length];
		CtMethod method_associate = null;
		for (int i = 0; i < caches.length; i++) {
			try {
				methods[i] = genDynamicMethod(caches[i], cc);
				cc.addMethod(methods[i]);

				// generate associate method.
				method_associate = genDynamicMethodAssociate(caches[i], cc);
				if (method_associate != null) {
					cc.addMethod(method_associate);
				}
			} catch (Exception ex) {
				logger.warn("An exception occured when generate dynamic method, Rule: " + caches[i].getName() + "(" + caches[i].getId() + "),Reason:" + ex.getMessage());
			}
		}

		return methods;
	}

	/**
	 * Generate the CtMethod of single rule.
	 * @param cache
	 * @param cc
	 * @return
	 * @throws Exception
	 */
	public CtMethod genDynamicMethod(CacheEntity cache, CtClass cc) throws Exception {
		MaPeriodEntity maPeriodEntity = (MaPeriodEntity) cache;
		StringBuilder sb = new StringBuilder();
		// The selector is pasted verbatim as Java source and must compile as a boolean expression
		// over the parameter o. A null or empty selector becomes 1==1, so it always matches. For
		// example, id 7 with "o.getX()>3" yields method_7, returning true only when that test
		// holds.
		sb.append("public  boolean ").append("method_").append(maPeriodEntity.getId()).append("(com.calranex.product.monitor.ep.common.model.event.FMEvent o){\n");
		sb.append(" if(");
		if (maPeriodEntity.getSelector() != null && !"".equals(maPeriodEntity.getSelector())) {
			sb.append(maPeriodEntity.getSelector());
		} else {
			sb.append("1==1");
		}
		sb.append(")").append(" {\n").append(" return true;\n").append("} else {\n").append("return false;").append("}\n}\n");

		CtMethod cm = CtNewMethod.make(sb.toString(), cc);
		return cm;
	}

	/**
	 * Generate the associate CtMethod of single rule, which always returns true.
	 * @param cache
	 * @param cc
	 * @return
	 * @throws Exception
	 */
	public CtMethod genDynamicMethodAssociate(CacheEntity cache, CtClass cc) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Named method_<id>_associate, which getDynamicMethodAssociate finds under the class-name
		// prefix; its body always returns true.
		sb.append("public  boolean ").append("method_").append(cache.getId() + "_associate").append("(com.calranex.product.monitor.ep.common.model.event.FMEvent o){\n");
		sb.append(" if(");
		sb.append("1==1");
		sb.append(")").append(" {\n").append(" return true;\n").append("} else {\n").append("return false;").append("}\n}\n");

		CtMethod cm = CtNewMethod.make(sb.toString(), cc);
		return cm;
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void reloadClass(CtClass cc) throws Exception {
		String dynamicClassName = cc.getName();
		// A new loader instance on every reload allows the same class name to be defined again,
		// since one loader can define a given name only once.
		Class c = new MyClassLoader().define(cc.getName(), cc.toBytecode(), getClass().getProtectionDomain());

		Object ruleObj = c.newInstance();
		ruleInstanceCache.put(dynamicClassName, ruleObj);
		Method[] rms = c.getDeclaredMethods();
		for (Method rm : rms) {
			// Prefixing with the class name produces the keys getDynamicMethod and
			// getDynamicMethodAssociate rebuild from the entity id.
			ruleMethodCache.put(dynamicClassName + "_" + rm.getName(), rm);
		}
		// JVM class-loading counts are logged after each reload, so the number of classes kept
		// loaded across reloads can be watched.
		ClassLoadingMXBean loadingBean = ManagementFactory.getClassLoadingMXBean();

		logger.info("Dynamic class maperiod " + dynamicClassName + " generate JVM class,total:" + loadingBean.getTotalLoadedClassCount() + "," + "active:" + loadingBean.getLoadedClassCount()
				+ ",unloaded:" + loadingBean.getUnloadedClassCount());

	}
}
