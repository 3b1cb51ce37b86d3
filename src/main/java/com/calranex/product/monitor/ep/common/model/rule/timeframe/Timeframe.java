package com.calranex.product.monitor.ep.common.model.rule.timeframe;

import java.io.Serializable;
import java.util.List;

/**
 * 生效时间段, stored as JSON in the TIMEFRAME column, e.g.
 * {"loopType":2,"startTime":1714532400000,"endTime":1735675200000,"days":[6,7]}.
 * startTime and endTime are epoch milliseconds and bound the whole period. loopType: 0 once
 * (the whole span from startTime to endTime), 1 daily, 2 weekly (days: 1 Monday .. 7 Sunday),
 * 3 monthly (days: 1 .. 31), 5 calendar (the dates of calendar calendarId); for the repeating
 * types the time of day runs from startTime's to endTime's. TimeframeUtil decides.
 */
public class Timeframe implements Serializable {

	private static final long serialVersionUID = 1L;

	private int loopType;

	private long startTime;

	private long endTime;

	private List<Integer> days;

	private long calendarId;

	public int getLoopType() {
		return loopType;
	}

	public void setLoopType(int loopType) {
		this.loopType = loopType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public List<Integer> getDays() {
		return days;
	}

	public void setDays(List<Integer> days) {
		this.days = days;
	}

	public long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}
}
