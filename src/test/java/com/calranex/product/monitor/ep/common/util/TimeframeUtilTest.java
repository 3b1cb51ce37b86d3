/*
 * Parses Timeframe objects from JSON with fastjson, in the form rules store them, and checks
 * TimeframeUtil.isExecute for a single span, daily, weekly and monthly repeats, a window that
 * crosses midnight, and calendar date lists. Every instant comes from at() in the JVM's time zone,
 * so the checks depend on local wall-clock fields.
 */
package com.calranex.product.monitor.ep.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;

/** Whether a time lies in a rule's timeframe, for each loop type, as the rule JSON holds it. */
class TimeframeUtilTest {
	// 2024-05-06 is a Monday
	static final long SPAN_START = at(2024, 1, 1, 9, 0);
	/**
	 * Repeating types take only the time of day from start and end, 09:00 to 17:00, while type 0
	 * uses both full instants as the bounds of one span.
	 */
	static final long SPAN_END = at(2024, 12, 31, 17, 0);

	@Test
	void onceCoversTheWholeSpanAndNothingOutsideIt() {
		Timeframe once = timeframe("{\"loopType\":0,\"startTime\":" + SPAN_START + ",\"endTime\":" + SPAN_END + "}");
		assertTrue(TimeframeUtil.isExecute(once, at(2024, 5, 6, 3, 0)));
		assertFalse(TimeframeUtil.isExecute(once, at(2025, 1, 2, 12, 0)));
		assertFalse(TimeframeUtil.isExecute(once, at(2023, 12, 31, 12, 0)));
		// A null timeframe counts as always running, even for a time outside any span.
		assertTrue(TimeframeUtil.isExecute(null, at(2023, 12, 31, 12, 0)));
	}

	@Test
	void repeatingTypesHoldTheTimeOfDayWindowOnTheirDays() {
		Timeframe daily = loop(1, SPAN_START, SPAN_END);
		assertTrue(TimeframeUtil.isExecute(daily, at(2024, 5, 6, 12, 0)));
		assertFalse(TimeframeUtil.isExecute(daily, at(2024, 5, 6, 18, 0)));
		assertFalse(TimeframeUtil.isExecute(daily, at(2024, 5, 6, 8, 59)));

		// Days are numbered 1 for Monday to 7 for Sunday: the Monday and the following Sunday
		// pass, and the Tuesday between them fails.
		Timeframe weekly = loop(2, SPAN_START, SPAN_END, 1, 7);
		assertTrue(TimeframeUtil.isExecute(weekly, at(2024, 5, 6, 12, 0)));
		assertTrue(TimeframeUtil.isExecute(weekly, at(2024, 5, 12, 12, 0)));
		assertFalse(TimeframeUtil.isExecute(weekly, at(2024, 5, 7, 12, 0)));

		// Monthly days are days of the month, so 15 matches only the 15th.
		Timeframe monthly = loop(3, SPAN_START, SPAN_END, 15);
		assertTrue(TimeframeUtil.isExecute(monthly, at(2024, 5, 15, 12, 0)));
		assertFalse(TimeframeUtil.isExecute(monthly, at(2024, 5, 16, 12, 0)));

		// Loop type 4 does not hold even with all seven days listed, so it does not act as another
		// weekly form.
		assertFalse(TimeframeUtil.isExecute(loop(4, SPAN_START, SPAN_END, 1, 2, 3, 4, 5, 6, 7), at(2024, 5, 6, 12, 0)));
	}

	@Test
	void aWindowPastMidnightBelongsToTheDayItOpened() {
		// 22:00 - 02:00 on Mondays: Tuesday 01:00 is in, Monday 01:00 and Tuesday 03:00 are not
		Timeframe weekly = loop(2, at(2024, 1, 1, 22, 0), at(2024, 12, 31, 2, 0), 1);
		assertTrue(TimeframeUtil.isExecute(weekly, at(2024, 5, 6, 23, 0)));
		assertTrue(TimeframeUtil.isExecute(weekly, at(2024, 5, 7, 1, 0)));
		assertFalse(TimeframeUtil.isExecute(weekly, at(2024, 5, 6, 1, 0)));
		assertFalse(TimeframeUtil.isExecute(weekly, at(2024, 5, 7, 3, 0)));
	}

	@Test
	void calendarTypeHoldsOnTheCalendarsDates() {
		Timeframe calendar = timeframe("{\"loopType\":5,\"startTime\":" + SPAN_START + ",\"endTime\":" + SPAN_END + ",\"calendarId\":3}");
		// The calendar's dates are accepted either as a comma-separated list with dashes or as a
		// JSON array of compact dates.
		assertTrue(TimeframeUtil.isExecute(calendar, at(2024, 5, 1, 12, 0), "2024-05-01,2024-05-02"));
		assertTrue(TimeframeUtil.isExecute(calendar, at(2024, 5, 2, 12, 0), "[\"20240501\",\"20240502\"]"));
		assertFalse(TimeframeUtil.isExecute(calendar, at(2024, 5, 3, 12, 0), "2024-05-01,2024-05-02"));
		// Called without any dates, the calendar type does not hold, even on a day listed above.
		assertFalse(TimeframeUtil.isExecute(calendar, at(2024, 5, 1, 12, 0)));
	}

	static Timeframe loop(int loopType, long start, long end, Integer... days) {
		// The days field is added only when days are given, e.g. loop(3, s, e, 15) adds
		// "days":[15], while loop(1, s, e) adds nothing.
		return timeframe("{\"loopType\":" + loopType + ",\"startTime\":" + start + ",\"endTime\":" + end
				+ (days.length == 0 ? "" : ",\"days\":" + Arrays.asList(days)) + "}");
	}

	static Timeframe timeframe(String json) {
		return JSONObject.parseObject(json, Timeframe.class);
	}

	/**
	 * clear() zeroes the seconds and milliseconds that Calendar.getInstance() takes from the
	 * current time, and month is reduced by one because Calendar months start at 0.
	 */
	static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}
}
