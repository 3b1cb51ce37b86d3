/*
 * Evaluates a rule's selector as a BeanShell script against an event. One interpreter is built in
 * the constructor and reused by both EventRuleEntity overloads: each call binds the event through
 * initial() and then evaluates the script. The CacheEntity overloads return null, and the
 * lifecycle hooks do nothing.
 */
package com.calranex.product.monitor.ep.rule.engine;

import bsh.EvalError;
import bsh.Interpreter;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;

public class BSHRuleEngine implements IRuleEngine {

	/**
	 * Single interpreter shared by every parse call, so variables set by one script stay visible
	 * to the next evaluation.
	 */
	Interpreter itp = null;

	public BSHRuleEngine(EventRuleService eventRuleService) {
		itp = new Interpreter();
	}

	// 对过滤条件表达式解析
	public Object parse(EventRuleEntity rule, FMEvent event) throws Exception {
		// A rule with no action is skipped before its selector is evaluated; parseAssociate has no
		// such check.
		if(null==rule.getAction())return null;
		String script = rule.getSelector();
		Interpreter itp = initial(event);
		Object result = null;

		try {
			Object retObj = itp.eval(script);
			if (retObj != null) {
				result = retObj;
			}
			return result;
		} catch (EvalError e) {
			// When the EvalError carries a cause, the cause's message is reported instead of the
			// interpreter's own.
			Exception e1 = (Exception) e.getCause();
			String errorMsg = null;
			if (e1 != null) {
				errorMsg = e1.getMessage();
			} else {
				errorMsg = e.getMessage();
			}
			throw new Exception("Error when explaining expression:" + errorMsg, e);
		}
	}

	public Object parseAssociate(EventRuleEntity rule, FMEvent event) throws Exception {
		String script = rule.getSelector();
		Interpreter itp = initial(event);
		Object result = null;

		try {
			Object retObj = itp.eval(script);
			if (retObj != null) {
				result = retObj;
			}
			return result;
		} catch (EvalError e) {
			Exception e1 = (Exception) e.getCause();
			String errorMsg = null;
			if (e1 != null) {
				errorMsg = e1.getMessage();
			} else {
				errorMsg = e.getMessage();
			}
			throw new Exception("Error when explaining expression:" + errorMsg, e);
		}
	}

	// 表达式解析器设置
	private Interpreter initial(Object o) throws Exception {

		try {
			// The event is bound under IN_DATA_KEY, so scripts refer to it as o; each call
			// overwrites the previous binding.
			itp.set(IN_DATA_KEY, o);
			return itp;

		} catch (Exception e) {
			throw new Exception("Rule engine initialization error.");
		}

	}

	@Override
	public void init() {
	}

	@Override
	public void destroy() {
	}

	/**
	 * Timing harness: evaluates a fixed boolean expression 50000 times on a fresh interpreter and
	 * prints the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		Interpreter itp = new Interpreter();
		
		long t = System.currentTimeMillis();
		for(int i=0;i<50000;i++){
			try {
				itp.eval("(true)&&(false)&& !(true)");
			} catch (EvalError e) {
				e.printStackTrace();
			}
		}
		long t1 = System.currentTimeMillis();
		System.out.println("时间："+(t1-t)+"ms");
	}

	/**
	 * The interface's CacheEntity overloads are not used by this engine and yield null.
	 */
	@Override
	public Object parse(CacheEntity cache, FMEvent event) throws Exception {
		return null;
	}

	@Override
	public Object parseAssociate(CacheEntity cache, FMEvent event) throws Exception {
		return null;
	}

	@Override
	public void onAdd(CacheEntity cache) {
		
	}

	@Override
	public void onDelete(CacheEntity cache) {
		
	}

	@Override
	public void onUpdate(CacheEntity oldCache, CacheEntity newCache) {
		
	}

}
