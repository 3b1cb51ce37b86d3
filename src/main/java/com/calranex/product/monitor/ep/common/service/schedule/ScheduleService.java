package com.calranex.product.monitor.ep.common.service.schedule;

import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 定时任务调度服务: runs each added job's execute() every interval (ms), the first time at its start time,
 * and no more after its end time. A run that throws is logged and the job keeps its schedule; one job's
 * runs never overlap. A job without an interval runs once.
 */
public class ScheduleService {
	private static final Logger logger = Logger.getLogger(ScheduleService.class);

	/**
	 * 调度线程数
	 */
	private static final int POOL_SIZE = 10;

	private final ScheduledExecutorService executor;

	public ScheduleService() {
		final AtomicInteger threadNumber = new AtomicInteger(1);
		executor = Executors.newScheduledThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "ScheduleService-" + threadNumber.getAndIncrement());
			}
		});
	}

	/**
	 * 添加任务
	 */
	public void addJob(IJob job) {
		long now = System.currentTimeMillis();
		Timestamp startTime = job.getStartTime();
		Timestamp endTime = job.getEndTime();
		long interval = job.getInterval();
		long delay = startTime == null ? 0L : Math.max(0L, startTime.getTime() - now);
		long end = endTime == null ? Long.MAX_VALUE : endTime.getTime();
		String name = "[" + job.getJobGroup() + "] " + job.getJobName();
		if (end <= now + delay) {
			logger.warn("Job " + name + " is not scheduled: its end time " + endTime + " is not after its start.");
			return;
		}
		JobRunner runner = new JobRunner(job, name, end);
		if (interval > 0) {
			runner.future = executor.scheduleAtFixedRate(runner, delay, interval, TimeUnit.MILLISECONDS);
		} else {
			runner.future = executor.schedule(runner, delay, TimeUnit.MILLISECONDS);
		}
		logger.info("Job " + name + " scheduled: first run in " + delay + " ms, every " + interval + " ms"
				+ (endTime == null ? "" : ", until " + endTime));
	}

	/**
	 * 停止调度
	 */
	public void destroy() {
		executor.shutdownNow();
	}

	/**
	 * One job's runs; cancels them once the end time has passed.
	 */
	private static class JobRunner implements Runnable {
		private final IJob job;
		private final String name;
		private final long end;
		private volatile ScheduledFuture<?> future;

		JobRunner(IJob job, String name, long end) {
			this.job = job;
			this.name = name;
			this.end = end;
		}

		@Override
		public void run() {
			if (System.currentTimeMillis() >= end) {
				if (future != null) {
					future.cancel(false);
				}
				logger.info("Job " + name + " has reached its end time.");
				return;
			}
			try {
				job.execute();
			} catch (Throwable t) {
				logger.error("Job " + name + " failed: " + t.getMessage(), t);
			}
		}
	}
}
