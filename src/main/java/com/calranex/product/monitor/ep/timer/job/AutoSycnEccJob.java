/*
 * Scheduled job that, when ECC is enabled, asks the ECC user cache service to refresh with no time
 * window. Its first run comes one interval after scheduling, and it runs without taking a lock.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.util.StringUtil;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 自动同步ECC用户缓存
 */
@Service("autoSycnEccJob")
public class AutoSycnEccJob extends EventBaseJob {
	private Logger logger = Logger.getLogger(AutoSycnEccJob.class);

	@Value("${enableECC}")
	private Boolean enableEcc;

	@Autowired
	private EventCacheService eccUserService;

	@Override
	@Autowired
	public void init() {
		String eccInterval = (String) EPEContext.lookup("autoSyncEccInterval");
		// The interval comes from autoSyncEccInterval, with a default of 3600000 ms, one hour.
		if (!StringUtil.isEmpty(eccInterval)) {
			this.setInterval(Long.parseLong(eccInterval));
		} else {
			this.setInterval(3600000L);
		}
	}

	@Override
	public void execute() {

		try {
			if (enableEcc) {
				// Passes no NotificationCache, unlike the calendar and user jobs, which pass a
				// modify-time window with the same mode 2.
				eccUserService.updateCache(null, 2);
			}
		} catch (Exception e) {
			logger.error("Auto sync ECC user to cache error:" + e.getMessage(), e);
		}
	}

	@Override
	public String getJobName() {
		return "Automatic Synchronization ECC Job";
	}

	@Override
	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis() + super.getInterval());
	}
}
