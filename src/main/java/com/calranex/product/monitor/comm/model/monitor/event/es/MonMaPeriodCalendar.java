package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;

/**
 * Maintenance period calendar (ES index mon_ma_period_calendar).
 */
public class MonMaPeriodCalendar implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	/** the calendar's days, as TimeframeUtil reads them */
	private String day;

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

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

}
