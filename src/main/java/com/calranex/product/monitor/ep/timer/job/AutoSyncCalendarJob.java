/*
 * Scheduled job that every 30 seconds refreshes the duty calendar cache with changes made in a
 * recent modify-time window. getStartTime records the first run time, and the first execute uses
 * it to start the window at the moment of scheduling. For that reason getStartTime must be called
 * before the first execute.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 自动同步值班表缓存
 */
@Service("autoSyncCalendarJob")
public class AutoSyncCalendarJob extends EventBaseJob {
	private Logger logger = Logger.getLogger(AutoSyncCalendarJob.class);
	
	@Autowired
	private EventCacheService calendarCacheService;

	/**
	 * Fixed at 30000 ms; init applies it and no property overrides it.
	 */
	private Long interval = 30000L;

	private boolean isFirst = true;
	private Timestamp startTime;
	@Override
	@Autowired
	public void init() {
		this.setInterval(interval);
	}

	@Override
	public void execute() {

		try {
			Date d = new Date();
			long endModifyTime = BinaryUtils.getNumberDateTime(d);
			// The window spans two intervals, so a run at time t covers t−60 s to t, and runs 30 s
			// apart overlap by 30 s.
			d.setTime(d.getTime() - super.getInterval() * 2);

			long startModifyTime = BinaryUtils.getNumberDateTime(d);
			
			if(isFirst){
				isFirst = false;
				// The scheduled start less one interval is when the job was scheduled.
				startModifyTime = BinaryUtils.getNumberDateTime(new Date(this.startTime.getTime() - super.getInterval()));
			}

			NotificationCache dataTime = new NotificationCache();
			dataTime.setStartModifyTime(startModifyTime);
			dataTime.setEndModifyTime(endModifyTime);
			
			calendarCacheService.updateCache(dataTime, 2);
		} catch (Exception e) {
			logger.error("Auto sync calendar to cache error:" + e.getMessage(), e);
		}
	}

	@Override
	public String getJobName() {
		return "Automatic Synchronization Calendar Job";
	}

	@Override
	public Timestamp getStartTime() {
		startTime = new Timestamp(System.currentTimeMillis() + super.getInterval());
		return startTime;
	}
}
