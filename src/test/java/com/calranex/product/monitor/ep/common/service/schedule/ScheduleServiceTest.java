/*
 * Schedules a job that records each run time and then throws, with a 100 ms interval and a window
 * that opens 400 ms from now and lasts 1 s. After 2 s it checks that runs kept coming despite
 * every failure and stayed inside the window.
 */
package com.calranex.product.monitor.ep.common.service.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** ScheduleService runs a job every interval from its start time until its end time, also when runs fail. */
class ScheduleServiceTest {

	@Test
	void runsAJobEveryIntervalBetweenItsStartAndEndThroughFailures() throws Exception {
		ScheduleService schedule = new ScheduleService();
		List<Long> runs = new CopyOnWriteArrayList<>();
		long start = System.currentTimeMillis() + 400;
		long end = start + 1000;
		SimpleJob job = new SimpleJob() {
			@Override
			public void init() {
			}

			@Override
			public void execute() {
				runs.add(System.currentTimeMillis());
				throw new IllegalStateException("every run fails");
			}

			@Override
			public Timestamp getStartTime() {
				return new Timestamp(start);
			}

			@Override
			public Timestamp getEndTime() {
				return new Timestamp(end);
			}
		};
		job.setInterval(100);
		schedule.addJob(job);
		// 2000 ms is past the window's end (400 ms delay plus 1000 ms span), so every run the
		// window allows has had its chance.
		Thread.sleep(2000);
		schedule.destroy();
		// Ten 100 ms steps fit in 1 s; the range 5 to 11 allows for timer drift and for a run at
		// each edge.
		assertTrue(runs.size() >= 5 && runs.size() <= 11, "about every 100 ms for 1 s: " + runs.size());
		// A first run up to 20 ms before start is accepted, and the last run must be strictly
		// before end.
		assertTrue(runs.get(0) >= start - 20 && runs.get(runs.size() - 1) < end, "only between start and end");
	}
}
