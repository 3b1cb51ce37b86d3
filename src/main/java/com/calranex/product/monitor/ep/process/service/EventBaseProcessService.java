/*
 * Declares the contract for rule-based processing of FMEvent objects. It covers analysing an event
 * against an array of EventRuleEntity for a rule type within an EventSession, evaluating
 * expressions, JSON objects and notify actions against an event, checking events against cached
 * entries, and copying, reversing or resetting events.
 */
package com.calranex.product.monitor.ep.process.service;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.process.EventSession;

import java.text.SimpleDateFormat;
import java.util.Map;

public interface EventBaseProcessService {

	public static final String SERVICE_NAME = "eventBaseProcessService";

	/**
	 * Returns a boolean and may throw any Exception, so callers of analyse must handle or pass on
	 * checked failures.
	 */
	public boolean analyse(FMEvent fmEvent, EventRuleEntity[] rules, int ruleType, EventSession eventSession)
			throws Exception;

	/**
	 * The String overload is the only evalEvent variant with a return value; the JSONObject and
	 * AutoNotifyAction overloads return nothing.
	 */
	public String evalEvent(String expression, FMEvent event);

	public void evalEvent(JSONObject obj, FMEvent event);

	public void evalEvent(AutoNotifyAction action, FMEvent event);

	/**
	 * checkEvent, checkEventAssociate and checkMaPeriod share one signature of cache entry, event
	 * and int flag, and each of them declares Exception.
	 */
	public boolean checkEvent(CacheEntity cache, FMEvent event, int flag) throws Exception;

	public boolean checkEventAssociate(CacheEntity cache, FMEvent event, int flag) throws Exception;

	public Map<String, String> getEventMap(FMEvent event);

	public boolean checkSourceId(FMEvent event, int ruleType);

	public boolean checkTally(FMEvent event, int ruleType);

	public void reverseEvent(FMEvent event);

	public FMEvent cloneEvent(FMEvent event);

	public void reSetEvent(FMEvent oldEvent, FMEvent newEvent);

	public boolean checkMaPeriod(CacheEntity cache, FMEvent event, int flag) throws Exception;

	public String complemetCiInfo(FMEvent event, SimpleDateFormat sdf);

	public void setupUsers(AutoNotifyAction action, FMEvent event);

	public boolean checkStormEvent(FMEvent event, EventSession session);
}
