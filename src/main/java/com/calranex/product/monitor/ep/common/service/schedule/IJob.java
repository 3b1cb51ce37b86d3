package com.calranex.product.monitor.ep.common.service.schedule;

import java.sql.Timestamp;

/**
 * A timed job: ScheduleService runs execute() every getInterval() ms from getStartTime() until getEndTime().
 */
public interface IJob {

	/**
	 * 初始化(间隔等)
	 */
	void init();

	/**
	 * 执行任务
	 */
	void execute();

	String getJobName();

	String getJobGroup();

	/**
	 * 首次执行时间
	 */
	Timestamp getStartTime();

	/**
	 * 结束时间, no run after it
	 */
	Timestamp getEndTime();

	/**
	 * 执行间隔(毫秒)
	 */
	long getInterval();
}
