/*
 * Serializable holder for one event rule row, with every value in raw form: flags as Integers,
 * timeframe, action and selectors as strings, duration as a Long. EventRuleEntity is the cached
 * counterpart; it holds booleans, a parsed Timeframe and BaseAction, and an Integer duration, and
 * its setDuration accepts this class's Long directly. Nothing is converted or checked here.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 事件规则配置(MON_SYS_RULE), as carried in cache refresh messages; timeframe, action and the selector html columns are JSON text.
 */
public class MonSysRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private Integer ruleType;

	/**
	 * BigDecimal so fractional priorities compare exactly; EventRuleEntity keeps the same type.
	 */
	private BigDecimal priority;

	/**
	 * Integer flag, null when absent; EventRuleEntity holds it as a boolean.
	 */
	private Integer active;

	/**
	 * Also an Integer flag here and a boolean in EventRuleEntity, where it sits next to the parsed
	 * timeframe.
	 */
	private Integer activeTimeRange;

	private String timeframe;

	/**
	 * Expression text; EventRuleEntity keeps it unchanged as its selector.
	 */
	private String selector;

	private String selectorHtml;

	/**
	 * Second selector, paired with associateSelectorHtml just as selector is paired with
	 * selectorHtml.
	 */
	private String associateSelector;

	private String associateSelectorHtml;

	private String action;

	/**
	 * Long here; EventRuleEntity narrows it to an Integer when it is copied across.
	 */
	private Long duration;

	private Integer filterType;

	private Long modifyTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getRuleType() {
		return ruleType;
	}

	public void setRuleType(Integer ruleType) {
		this.ruleType = ruleType;
	}

	public BigDecimal getPriority() {
		return priority;
	}

	public void setPriority(BigDecimal priority) {
		this.priority = priority;
	}

	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	public Integer getActiveTimeRange() {
		return activeTimeRange;
	}

	public void setActiveTimeRange(Integer activeTimeRange) {
		this.activeTimeRange = activeTimeRange;
	}

	public String getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(String timeframe) {
		this.timeframe = timeframe;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSelectorHtml() {
		return selectorHtml;
	}

	public void setSelectorHtml(String selectorHtml) {
		this.selectorHtml = selectorHtml;
	}

	public String getAssociateSelector() {
		return associateSelector;
	}

	public void setAssociateSelector(String associateSelector) {
		this.associateSelector = associateSelector;
	}

	public String getAssociateSelectorHtml() {
		return associateSelectorHtml;
	}

	public void setAssociateSelectorHtml(String associateSelectorHtml) {
		this.associateSelectorHtml = associateSelectorHtml;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Integer getFilterType() {
		return filterType;
	}

	public void setFilterType(Integer filterType) {
		this.filterType = filterType;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}
}
