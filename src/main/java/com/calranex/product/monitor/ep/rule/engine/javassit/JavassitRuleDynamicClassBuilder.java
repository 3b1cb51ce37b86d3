/*
 * Compiles rule selector expressions into boolean methods of one class per rule type with
 * Javassist, then keeps a loaded instance and reflective Method handles for calling them. The
 * calls must come in order: genDynamicRuleClass for a type, then genDynamicMethods to add methods,
 * then reloadClass to define and instantiate the class. Only after that do getDynamicObject,
 * getDynamicMethod and getDynamicMethodAssociate find anything. The three HashMaps are shared
 * mutable state keyed through the generated class name, and this class does no synchronization on
 * them.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;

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

public class JavassitRuleDynamicClassBuilder implements JavassitDynamicClassBuilder, Serializable {
	private static final long serialVersionUID=-6289359412979744542L;
	private Logger logger=Logger.getLogger(JavassitRuleDynamicClassBuilder.class);  
	/**
	 * Holds one instance per generated class name, replaced each time reloadClass defines that
	 * class again.
	 */
	private Map<String,Object> ruleInstanceCache=new HashMap<String,Object>();	
	/**
	 * Keys are class name, underscore, method name, e.g. EventRuleDynamic_$5_method_12 or
	 * EventRuleDynamic_$5_method_12_associate, the same strings the lookup methods rebuild from
	 * rule type and id.
	 */
	private Map<String,Method> ruleMethodCache=new HashMap<String,Method>(160);
	/**
	 * Filled only by genDynamicRuleClass; for a rule type never passed there the lookups build
	 * keys starting with "null" and return null.
	 */
	private Map<Integer,String> ruleType2ClassNameMap=new HashMap<Integer,String>();
	public CtClass genDynamicRuleClass(int ruleType) throws Exception{
		String dynamicClassName = "EventRuleDynamic_$"+ruleType;
		ruleType2ClassNameMap.put(ruleType, dynamicClassName);
		ClassPool pool = ClassPool.getDefault();
		// If the pool already holds this name from an earlier build, it is defrosted and makeClass
		// then overwrites it with an empty class, so each build starts with no methods.
		CtClass ruleClass =pool.getOrNull(dynamicClassName);
		if(ruleClass!=null){
			ruleClass.defrost();
		}
		logger.info("Start generating dynamic class for rules:"+dynamicClassName+"...");
		ruleClass =pool.makeClass(dynamicClassName);
		logger.info("Dynamic class: " +ruleClass.getName()+" gennrated.");
		return ruleClass;
	}
	public Method getDynamicMethod(CacheEntity cache) throws Exception {
		EventRuleEntity rule=(EventRuleEntity)cache;
		String dynamicClassName = ruleType2ClassNameMap.get(rule.getRuleType());
		// Rule type 5 with id 12 gives EventRuleDynamic_$5_method_12, the name genDynamicMethod
		// chose plus the class-name prefix reloadClass adds.
		String dynamicMethodName = dynamicClassName+"_method_"+rule.getId();		
		return ruleMethodCache.get(dynamicMethodName);
	}
	
	public Method getDynamicMethodAssociate(CacheEntity cache) throws Exception {
		EventRuleEntity rule=(EventRuleEntity)cache;
		String dynamicClassName = ruleType2ClassNameMap.get(rule.getRuleType());
		String dynamicMethodName = dynamicClassName+"_method_"+rule.getId()+"_associate";		
		return ruleMethodCache.get(dynamicMethodName);
	}
	
	public Object getDynamicObject(int ruleType) {
		String dynamicClassName = ruleType2ClassNameMap.get(ruleType);
		return ruleInstanceCache.get(dynamicClassName);
	}
	@Override
	public CtMethod[] genDynamicMethods(CacheEntity[] caches, CtClass cc) {
		CtMethod[] methods=new CtMethod[caches.length];//逻辑方法
		CtMethod method_associate=null;//关联指标方法
		for(int i=0;i<caches.length;i++){
			try {
				// A rule that fails to compile is logged and skipped, leaving null at its index in
				// the returned array; if only the associate method fails, the main method stays
				// added.
				methods[i]=genDynamicMethod(caches[i],cc);
				cc.addMethod(methods[i]);
				method_associate=genDynamicMethodAssociate(caches[i], cc);//关联指标方法
				if(method_associate!=null){
					cc.addMethod(method_associate);
				}
			} catch (Exception ex) {
				logger.warn("An exception occured when generate dynamic method, Rule: "+caches[i].getName()+"("+caches[i].getId()+"),Reason:"+ex.getMessage());
			}
		}
		return methods;
	} 
	
	public CtMethod genDynamicMethod(CacheEntity cache,CtClass cc) throws Exception {
		EventRuleEntity rule=(EventRuleEntity)cache;
		StringBuilder sb = new StringBuilder();
		// The generated source is public boolean method_<id>(FMEvent o){ if(<selector>) return
		// true; else return false; }, so the selector is Java source compiled by Javassist and may
		// refer to the event as o.
		sb.append("public  boolean ").append("method_")
				.append(rule.getId()).append("(com.calranex.product.monitor.ep.common.model.event.FMEvent o){\n");
		sb.append(" if(");
		// A null or empty selector becomes 1==1, so the method returns true for every event.
		if (rule.getSelector() == null||"".equals(rule.getSelector())) { //过滤条件可以没有
			sb.append("1==1");
		} else {
			sb.append(rule.getSelector());
		}
		sb.append(") {\n return true;\n} else {\nreturn false;}\n}\n");
		CtMethod cm = CtNewMethod.make(sb.toString(), cc);
		return cm;
	}
	
	
	public CtMethod genDynamicMethodAssociate(CacheEntity cache,CtClass cc) throws Exception {
		EventRuleEntity rule=(EventRuleEntity)cache;
		StringBuilder sb = new StringBuilder();
		// Same shape as genDynamicMethod but uses the associate selector and a name ending in
		// _associate, so both methods fit in one class.
		sb.append("public  boolean ").append("method_")
				.append(rule.getId()+"_associate").append("(com.calranex.product.monitor.ep.common.model.event.FMEvent o){\n");
		sb.append(" if(");
		if (rule.getAssociateSelector() == null||"".equals(rule.getAssociateSelector())) { //过滤条件可以没有
			sb.append("1==1");
		} else {
			sb.append(rule.getAssociateSelector());
		}
		sb.append(") {\n return true;\n} else {\nreturn false;}\n}\n");
		CtMethod cm = CtNewMethod.make(sb.toString(), cc);
		return cm;
	}
	
	@Override
	public void reloadClass(CtClass cc) throws Exception {
		String dynamicClassName=cc.getName();
		// Each reload gets a fresh loader, because one ClassLoader cannot define the same class
		// name twice.
		Class<?> c = new MyClassLoader().define(cc.getName(), cc.toBytecode(), getClass().getProtectionDomain());
		Object ruleObj =c.newInstance();
		ruleInstanceCache.put(dynamicClassName, ruleObj);
		// Current methods overwrite their old entries; keys for methods no longer in the class are
		// not removed.
		Method[] rms = c.getDeclaredMethods();
		for(Method rm:rms){
			ruleMethodCache.put(dynamicClassName+"_"+rm.getName(), rm);
		}
		ClassLoadingMXBean loadingBean = ManagementFactory.getClassLoadingMXBean();
		logger.info("Dynamic class rule "+dynamicClassName+" generate JVM class,total:"+loadingBean.getTotalLoadedClassCount()+",active:"+loadingBean.getLoadedClassCount()+",unloaded:"+loadingBean.getUnloadedClassCount());
	}
}
