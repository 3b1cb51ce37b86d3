package com.calranex.product.monitor.ep.common.model.cache;

/**
 * 日历缓存实体(mon_ma_period_calendar的一条). day holds the calendar's dates, for example
 * "2024-05-01,2024-05-02"; TimeframeUtil reads it for timeframes of loop type 5.
 */
public class CalendarEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String day;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}
}
