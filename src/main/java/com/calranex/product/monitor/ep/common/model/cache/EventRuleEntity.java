/*
 * Cached form of one event rule, built from the raw MonSysRule values. The flags become booleans,
 * the timeframe and action become parsed Timeframe and BaseAction objects with the action's values
 * as a JSONObject, and the duration narrows from Long to Integer. getCacheType gives the key
 * prefix, and toString prints the rule as name(id).
 */
package com.calranex.product.monitor.ep.common.model.cache;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.rule.action.BaseAction;
import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;

import java.math.BigDecimal;

/**
 * 事件规则缓存实体(MON_SYS_RULE的一行).
 * selector/associateSelector are Java boolean expressions over the event "o" (FMEvent) that the
 * javassist engine compiles; associateSql is the SQL condition built from the selector html.
 */
public class EventRuleEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive int, so an unset type reads as 0 rather than null.
	 */
	private int ruleType;

	private BigDecimal priority;

	/**
	 * Primitive boolean; an entity built without this flag reads as inactive.
	 */
	private boolean active;

	/**
	 * Also false by default, which leaves the timeframe unused until the flag is set.
	 */
	private boolean activeTimeRange;

	private Timeframe timeframe;

	private BaseAction action;

	/**
	 * JSON values for the action, kept next to the parsed BaseAction rather than inside it.
	 */
	private JSONObject actionValues;

	private String associateSql;

	/** 持续时间(秒) */
	private Integer duration;

	/**
	 * Filter type as an Integer, copied unchanged from the raw row.
	 */
	private Integer filterType;

	private String selector;

	private String associateSelector;

	/**
	 * Copied unchanged from the raw row's Long.
	 */
	private Long modifyTime;

	/**
	 * 缓存key前缀, the rule table name that EventRuleServiceImpl also reads and evicts under:
	 * key = getCacheType() + "_" + id
	 */
	public String getCacheType() {
		// For a rule with id 42 the key is MON_SYS_RULE_42.
		return "MON_SYS_RULE";
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public BigDecimal getPriority() {
		return priority;
	}

	public void setPriority(BigDecimal priority) {
		this.priority = priority;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActiveTimeRange() {
		return activeTimeRange;
	}

	public void setActiveTimeRange(boolean activeTimeRange) {
		this.activeTimeRange = activeTimeRange;
	}

	public Timeframe getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(Timeframe timeframe) {
		this.timeframe = timeframe;
	}

	public BaseAction getAction() {
		return action;
	}

	public void setAction(BaseAction action) {
		this.action = action;
	}

	public JSONObject getActionValues() {
		return actionValues;
	}

	public void setActionValues(JSONObject actionValues) {
		this.actionValues = actionValues;
	}

	public String getAssociateSql() {
		return associateSql;
	}

	public void setAssociateSql(String associateSql) {
		this.associateSql = associateSql;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		// Null stays null and 3600 stays 3600, but intValue keeps only the low 32 bits, so
		// 2147483648 becomes -2147483648.
		this.duration = duration == null ? null : Integer.valueOf(duration.intValue());
	}

	public Integer getFilterType() {
		return filterType;
	}

	public void setFilterType(Integer filterType) {
		this.filterType = filterType;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getAssociateSelector() {
		return associateSelector;
	}

	public void setAssociateSelector(String associateSelector) {
		this.associateSelector = associateSelector;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	public String toString() {
		// A rule named cpu high with id 7 prints as cpu high(7); with no name set it prints as
		// null(7).
		return getName() + "(" + getId() + ")";
	}
}
