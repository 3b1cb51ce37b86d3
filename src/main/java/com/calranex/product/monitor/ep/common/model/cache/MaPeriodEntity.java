/*
 * Carries one cached maintenance period as plain state: an active flag, the period type, a modify
 * time, a selector string, a timeframe and a CI code set. Each is reached only through its own
 * getter and setter, with no checks or copying.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;

import java.util.Set;

/**
 * 维护期缓存实体(MON_SYS_MA_PERIOD的一行). Period type 1 matches events through the selector,
 * any other type through the CI codes of MON_PERIOD_CI.
 */
public class MaPeriodEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private boolean active;

	/**
	 * Boxed, so it stays null until set; compare it by value, not by reference.
	 */
	private Integer periodType;

	private Long modifyTime;

	private String selector;

	private Timeframe timeframe;

	/**
	 * The setter keeps the caller's set itself, so later changes to that set show here.
	 */
	private Set<String> ciCodes;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Integer getPeriodType() {
		return periodType;
	}

	public void setPeriodType(Integer periodType) {
		this.periodType = periodType;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public Timeframe getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(Timeframe timeframe) {
		this.timeframe = timeframe;
	}

	public Set<String> getCiCodes() {
		return ciCodes;
	}

	public void setCiCodes(Set<String> ciCodes) {
		this.ciCodes = ciCodes;
	}
}
