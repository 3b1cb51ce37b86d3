/*
 * Periodic job that watches A+ status APM alerts in the in-memory event store and raises derived
 * critical events through the inherited event sender. Each run first takes the autoGenAPMEvent
 * lock, then runs two independent checks. One check sends a single summary event when enough
 * distinct applications alerted within a recent window. The other sends one event per alert that
 * has stayed open past a configured age. Both checks query events with SOURCEID 2 and CISTATUS A+,
 * and both build events with Severity 7 and SourceID 666.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service(value = "apmAlerJob")
public class APMAlertJob extends EventBaseJob{
	
	private Logger logger = Logger.getLogger(APMAlertJob.class);
	/**
	 * Static and never reset, so summary ids run AutoCreatByApmJob0, AutoCreatByApmJob1 and onward
	 * for the life of the class.
	 */
	private static int sourceEventIdSeq = 0;
	@Value(value = "${apm.job.enable}")
	private Boolean enableApmJob;
	/**
	 * Window length in milliseconds for the summary check; 600000 selects events whose
	 * LASTOCCURRENCE falls in the last ten minutes.
	 */
	@Value(value = "${apm.job.timearea}")
	private String apmTimeAreaBack;
	/**
	 * Age threshold in milliseconds for the unclosed check; it also sets the width of the
	 * FIRSTOCCURRENCE band queried.
	 */
	@Value(value = "${apm.job.unClosed.timearea}")
	private String apmUnClosedTime;
	/**
	 * Minimum count of distinct applications, parsed as an int, that triggers a summary event.
	 */
	@Value(value = "${apm.job.event.num}")
	private String apmAppNum;
	@Value(value = "${apm.job.interval}")
	private String apmJobInterval;

	@Override
	@Autowired
	public void init() {
		String jobInterval = this.apmJobInterval;
		// Falls back to 30000 ms when the property is empty; a non-numeric value throws
		// NumberFormatException during init.
		if (!StringUtil.isEmpty(jobInterval)) {
			this.setInterval(Long.parseLong(jobInterval));
		} else {
			this.setInterval(30000L);
		}
	}

	@Override
	public String getJobName() {
		return "APM Alert Job";
	}
	
	@Override
	public void execute() {
		// When the lock is not obtained the run returns without calling breakLock.
		if (!super.getLock(eventMemService, "autoGenAPMEvent", super.getInterval())) {
			return;
		}
		if(enableApmJob){
			try {
				occurManyApmAlert();
			} catch (Exception e) {
				logger.error("An exception occurred when excute APM job" + e.getMessage(), e);
			}
			// Each check has its own try, so a failure in the summary check still lets this one
			// run, and the lock is released afterwards either way.
			try {
				unClosedApmAlert();
			} catch (Exception e) {
				logger.error("An exception occurred when excute APM job" + e.getMessage(), e);
			}
		}
		super.breakLock(eventMemService, "autoGenAPMEvent");
	}
	
	//发生A+级别告警的应用数达到配置值时，自动产生新的告警
	private void occurManyApmAlert() {
		
		JSONObject paramMap = new JSONObject();
		paramMap.put("SOURCEID", "2");
		paramMap.put("CISTATUS", "A+");
		FMEvent event = new FMEvent(paramMap);
		String[] fields = {"SOURCEID", "CISTATUS"};
		Long currentTime = System.currentTimeMillis();
		List<FMEvent> list = eventMemService.getEventsByTimeAndFields(event, fields, "LASTOCCURRENCE", currentTime-Long.parseLong(apmTimeAreaBack), currentTime);
		Set<String> appNameSet = new HashSet<String>();
		Map<String, Set<String>> appUnitMap = new HashMap<String, Set<String>>();
		// Events without CIAPPLICATION are ignored; deploy units are kept per application only
		// when KPIDOMAIN is present, and the sets absorb repeats.
		for (int i = 0; i < list.size(); i++) {
			String eventAppName = list.get(i).getFieldMap().getString("CIAPPLICATION");
			if(eventAppName != null){
				appNameSet.add(eventAppName);
				String deployUnit = list.get(i).getFieldMap().getString("KPIDOMAIN");
				if(deployUnit != null){
					if(!appUnitMap.containsKey(eventAppName)){
						Set<String> unitSet = new HashSet<>();
						unitSet.add(deployUnit);
						appUnitMap.put(eventAppName,unitSet);
					}else{
						Set<String> unitSet = appUnitMap.get(eventAppName);
						unitSet.add(deployUnit);
						appUnitMap.put(eventAppName,unitSet);
					}
				}
			}
		}
		// With a threshold of 3 and alerts from apps a, b, c and d in the window, four names meet
		// the threshold and a summary is built.
		if(appNameSet.size() >= Integer.parseInt(apmAppNum)){
			StringBuffer summary = new StringBuffer();
			// Only the first three names in HashSet iteration order, which is unspecified, are
			// written out; the total count follows them.
			int loop = appNameSet.size() > 3 ? 3 : appNameSet.size();
			Iterator<String> iter = appNameSet.iterator();
			for(int j = 0; j < loop; j++){
				String appName = iter.next();
				summary.append("应用=");
				summary.append(appName);
				summary.append(",");
				Set<String> unitNames = appUnitMap.get(appName);
				if(unitNames != null){
					for(String unitName : unitNames){
						summary.append("部署单元=");
						summary.append(unitName);
						summary.append(",");
					}
				}
				// Drops the trailing comma after the last unit, or after the app name when it has
				// no units, before the entry is closed with a semicolon.
				summary.deleteCharAt(summary.length() - 1);
				summary.append(";");
			}
			// The minutes figure is integer division, so 600000 ms prints as 10 and 90000 ms
			// prints as 1.
			summary.append("等" + appNameSet.size() + "个应用在" + Long.parseLong(apmTimeAreaBack)/(1000 * 60) + "分钟内都发生了APM告警");
			HashMap<String, String> genEventMap = new HashMap<>();
			genEventMap.put("Severity", "7");
			genEventMap.put("Summary", summary.toString());
			
			genEventMap.put("LastOccurrence", datetimeFormat.format(new Date()));
			genEventMap.put("Status", "1");
			genEventMap.put("SourceID", "666");
			genEventMap.put("SourceEventID", "AutoCreatByApmJob"+sourceEventIdSeq++);
			genEventMap.put("SourceCIName", "APM_Auto_Create_CI");
			genEventMap.put("SourceAlertKey", "APM_Auto_Create_KPI");
			genEventMap.put("SourceSeverity", "Critical");
			genEventMap.put("SourceIdentifier", "APM_Auto_Create_Indentifier");
			logger.info("The A+ APM event has occurred "+ appNameSet.size() +" times. Send a new event.");
			logger.info(genEventMap);
			eventSender.send(genEventMap);
		}
	}
	
	
	//A+级别APM告警持续配置时长未关闭时，为每条告警生成新的告警
	private void unClosedApmAlert() {
		
		JSONObject paramMap = new JSONObject();
		paramMap.put("SOURCEID", "2");
		paramMap.put("CISTATUS", "A+");
		FMEvent event = new FMEvent(paramMap);
		String[] fields = {"SOURCEID", "CISTATUS"};
		Long currentTime = System.currentTimeMillis();
		// Selects alerts first seen between two thresholds ago and one threshold ago; with 600000
		// ms, that is alerts opened 10 to 20 minutes before now. An alert stays in that band for a
		// full threshold length, so it can be picked up on several runs.
		List<FMEvent> list = eventMemService.getEventsByTimeAndFields(event, fields, "FIRSTOCCURRENCE", currentTime-Long.parseLong(apmUnClosedTime)*2, currentTime-Long.parseLong(apmUnClosedTime));
		for (int i = 0; i < list.size(); i++) {
			StringBuffer summary = new StringBuffer();
			summary.append(list.get(i).getFieldMap().get("SUMMARY") + ", APM告警已经持续"
							+ Long.parseLong(apmUnClosedTime) / (1000 * 60) + "分钟");
			HashMap<String, String> genEventMap = new HashMap<>();
			genEventMap.put("Severity", "7");
			genEventMap.put("Summary", summary.toString());
			genEventMap.put("LastOccurrence", datetimeFormat.format(new Date()));
			genEventMap.put("Status", "1");
			genEventMap.put("SourceID", "666");
			// The id is built from the source SERIAL, so repeated sends for one alert carry the
			// same SourceEventID.
			genEventMap.put("SourceEventID", "unclosedApmEvent_"+list.get(i).get("SERIAL"));
			genEventMap.put("SourceCIName", "APM_unclosed_CI_"+list.get(i).get("SOURCECINAME"));
			genEventMap.put("SourceAlertKey", "APM_unclosed_KPI_"+list.get(i).get("SOURCEALERTKEY"));
			genEventMap.put("SourceSeverity", "Critical");
			genEventMap.put("SourceIdentifier", "APM_unclosed_Indentifier");
			logger.info("The APM event lasts ten minutes. Send a new event.");
			logger.info(genEventMap);
			eventSender.send(genEventMap);
		}
	}
	
	
}
