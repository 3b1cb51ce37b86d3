package com.calranex.product.monitor.ep.common.util;

import com.calranex.product.monitor.ep.common.model.rule.timeframe.Timeframe;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 判断时间是否在规则的生效时间段内 (see Timeframe for the loop types). Times are read in the
 * JVM's default time zone.
 */
public final class TimeframeUtil {

	private TimeframeUtil() {
	}

	/**
	 * Whether time lies in the timeframe. A null timeframe sets no limit. Loop type 5 needs the
	 * calendar's days and is never in force here.
	 *
	 * @param timeframe 生效时间段
	 * @param time      epoch milliseconds
	 */
	public static boolean isExecute(Timeframe timeframe, long time) {
		return isExecute(timeframe, time, null);
	}

	/**
	 * Whether time lies in the timeframe; day holds the dates of the timeframe's calendar (loop
	 * type 5) as text, e.g. "2024-05-01,2024-05-02" or a JSON array of such dates (yyyyMMdd works
	 * too).
	 *
	 * @param timeframe 生效时间段
	 * @param time      epoch milliseconds
	 * @param day       日历日期
	 */
	public static boolean isExecute(Timeframe timeframe, long time, String day) {
		if (timeframe == null) {
			return true;
		}
		if (time < timeframe.getStartTime() || time > timeframe.getEndTime()) {
			return false;
		}
		int loopType = timeframe.getLoopType();
		if (loopType == 0) {
			return true;
		}
		if (loopType != 1 && loopType != 2 && loopType != 3 && loopType != 5) {
			return false;
		}
		long startOfDay = timeOfDay(timeframe.getStartTime());
		long endOfDay = timeOfDay(timeframe.getEndTime());
		long now = timeOfDay(time);
		// The date that counts is the one the daily window opened on, which for a window past
		// midnight (22:00 - 02:00) at 01:00 is the day before.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);
		// Equal times of day mean the whole day.
		if (startOfDay < endOfDay) {
			if (now < startOfDay || now > endOfDay) {
				return false;
			}
		} else if (startOfDay > endOfDay) {
			if (now < startOfDay && now > endOfDay) {
				return false;
			}
			if (now <= endOfDay) {
				date.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		switch (loopType) {
		case 1:
			return true;
		case 2:
			int weekDay = date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : date.get(Calendar.DAY_OF_WEEK) - 1;
			return timeframe.getDays() != null && timeframe.getDays().contains(weekDay);
		case 3:
			return timeframe.getDays() != null && timeframe.getDays().contains(date.get(Calendar.DAY_OF_MONTH));
		default:
			return calendarDays(day).contains(String.format("%04d%02d%02d", date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)));
		}
	}

	/**
	 * Milliseconds since the local midnight of the given instant.
	 */
	private static long timeOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
				+ c.get(Calendar.MILLISECOND);
	}

	/**
	 * The calendar's dates as yyyyMMdd: every run of digits and date separators in the text is
	 * one date, its digits kept.
	 */
	private static Set<String> calendarDays(String day) {
		Set<String> days = new HashSet<String>();
		if (day == null) {
			return days;
		}
		StringBuilder digits = new StringBuilder(8);
		for (int i = 0; i <= day.length(); i++) {
			char c = i < day.length() ? day.charAt(i) : ',';
			if (Character.isDigit(c)) {
				digits.append(c);
			} else if (c != '-' && c != '/' && c != '.') {
				if (digits.length() == 8) {
					days.add(digits.toString());
				}
				digits.setLength(0);
			}
		}
		return days;
	}
}
