/*
 * Scheduled job that, on each run, takes the autoClearHistory lock through the inherited event
 * store and then releases it; its first run is set one interval after scheduling.
 */
package com.calranex.product.monitor.ep.timer.job;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoClearHistoryJob extends EventBaseJob {

	private Logger logger = Logger.getLogger(AutoClearHistoryJob.class);

	@Override
	@Autowired
	public void init() {
	}

	@Override
	public void execute() {
		try {
			if (!super.getLock(eventMemService, "autoClearHistory", super.getInterval())) {
				return;
			}
		} catch (Exception e) {
			logger.error("Auto clear history error:" + e.getMessage(), e);
		}

		// Also reached when getLock throws, since the catch only logs.
		super.breakLock(eventMemService, "autoClearHistory");
	}

	@Override
	public String getJobName() {
		return "Auto clear history job.";
	}

	@Override
	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis() + super.getInterval());
	}
}
