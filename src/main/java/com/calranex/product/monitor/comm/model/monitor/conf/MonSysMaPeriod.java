/*
 * Serializable holder for one maintenance period row: id, name, type, active flag, selector,
 * timeframe text and modification time. Every value stays in raw form; nothing is parsed,
 * converted or checked here, so the selector and timeframe remain strings for the receiver to
 * interpret.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;

/**
 * 维护期配置(MON_SYS_MA_PERIOD), as carried in cache refresh messages; timeframe is the JSON text of a Timeframe.
 */
public class MonSysMaPeriod implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	/**
	 * Type code as an Integer; its meaning is given by whoever reads the message, not by this
	 * class.
	 */
	private Integer periodType;

	/**
	 * Flag kept as an Integer rather than a boolean, so it is null when the message leaves it out.
	 */
	private Integer active;

	private String selector;

	private String timeframe;

	/**
	 * Copied as a Long with no conversion; null when absent.
	 */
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

	public Integer getPeriodType() {
		return periodType;
	}

	public void setPeriodType(Integer periodType) {
		this.periodType = periodType;
	}

	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(String timeframe) {
		this.timeframe = timeframe;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}
}
