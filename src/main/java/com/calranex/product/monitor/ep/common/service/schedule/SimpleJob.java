package com.calranex.product.monitor.ep.common.service.schedule;

import java.sql.Timestamp;

/**
 * Base of the timed jobs: subclasses set their interval (ms) in init() and do their work in execute().
 * By default a job is named after its class, starts when it is scheduled and never ends.
 */
public abstract class SimpleJob implements IJob {

	/**
	 * 执行间隔(毫秒)
	 */
	private long interval;

	@Override
	public abstract void init();

	@Override
	public abstract void execute();

	@Override
	public String getJobName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getJobGroup() {
		return "DEFAULT";
	}

	@Override
	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * null: no end time
	 */
	@Override
	public Timestamp getEndTime() {
		return null;
	}

	@Override
	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
