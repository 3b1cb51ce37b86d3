/*
 * Scheduled job whose interval is read from the autoSyncMmdbDataInterval context value and whose
 * first run falls one interval after scheduling.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.calranex.product.monitor.ep.common.util.StringUtil;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 自动同步MMDB数据
 */
@Service("autoSyncMmdbDataJob")
public class AutoSyncMmdbDataJob extends EventBaseJob {
	private Logger logger = Logger.getLogger(AutoSyncMmdbDataJob.class);

	@Override
	@Autowired
	public void init() {
		String interval = (String) EPEContext.lookup("autoSyncMmdbDataInterval");
		if (!StringUtil.isEmpty(interval)) {
			this.setInterval(Long.parseLong(interval));
		} else {
			// The default of 24*3600000 ms is 86400000 ms, one day, and is used when the context
			// value is empty.
			this.setInterval(24*3600000L);
		}
	}

	@Override
	public void execute() {
	}

	@Override
	public String getJobName() {
		return "Auto sync MMDB data job";
	}

	@Override
	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis() + super.getInterval());
	}
}
