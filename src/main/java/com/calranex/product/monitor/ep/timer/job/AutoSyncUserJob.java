/*
 * Scheduled job that refreshes the user and team caches with records modified in the last
 * interval. The first execute widens its window back to the moment getStartTime was called, which
 * records the scheduled start, so getStartTime must run first.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("autoSyncUserJob")
public class AutoSyncUserJob extends EventBaseJob {

	private Logger logger = Logger.getLogger(AutoSyncUserJob.class);

	/**
	 * Both fields share the EventCacheService type; when several such beans exist, Spring matches
	 * each field by its name.
	 */
	@Autowired
	private EventCacheService userService;
	
	@Autowired
	private EventCacheService teamService;
	
	private Long userInterval = 60000L;

	private boolean isFirst = true;
	private Timestamp startTime;
	
	@Override
	@Autowired
	public void init() {
		String strUserInterval = (String) EPEContext.lookup("autoSyncUserInterval");
		if (!StringUtil.isEmpty(strUserInterval)) {
			// The default of 60000 ms stays unless autoSyncUserInterval holds a value, and that
			// value must parse as a long.
			userInterval = Long.parseLong(strUserInterval);
		}
		this.setInterval(userInterval);
	}

	@Override
	public void execute() {

		try {
			Date d = new Date();
			long endModifyTime = BinaryUtils.getNumberDateTime(d);
			// The window is one interval, t−60 s to t with the default, so consecutive runs
			// roughly meet edge to edge without overlap.
			d.setTime(d.getTime() - super.getInterval());

			long startModifyTime = BinaryUtils.getNumberDateTime(d);
			
			if(isFirst){
				isFirst = false;
				// The scheduled start less one interval is when the job was scheduled.
				startModifyTime = BinaryUtils.getNumberDateTime(new Date(this.startTime.getTime() - super.getInterval()));
			}

			NotificationCache dataTime = new NotificationCache();
			dataTime.setStartModifyTime(startModifyTime);
			dataTime.setEndModifyTime(endModifyTime);
			
			userService.updateCache(dataTime, 2);
			// Both caches use the same window; if the user update throws, the team update is
			// skipped for this run.
			teamService.updateCache(dataTime, 2);
		} catch (Exception e) {
			logger.error("Auto sync users to cache error:" + e.getMessage(), e);
		}
	}

	@Override
	public String getJobName() {
		return "Automatic Synchronization User Job";
	}

	@Override
	public Timestamp getStartTime() {
		startTime = new Timestamp(System.currentTimeMillis() + super.getInterval());
		return startTime;
	}
}
