/*
 * Periodically switches maintenance periods between active and inactive by checking each rule's
 * timeframe against the current time. Each run first takes a shared "maintainCheck" lock through
 * eventMemService; a run that misses the lock only reloads its period cache. The lock holder
 * checks inactive periods for a start and active ones for an end, writing the new status through
 * eventMemService first and then into the local cache. When a period ends and resending is
 * enabled, events discarded under that rule are sent downstream again in batches and then marked
 * as notified.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.ICalendarCacheService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.common.model.cache.CalendarEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.util.TimeframeUtil;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.uino.tarsier.elasticsearch.Page;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 事件维护时间窗处理
 *
 */
@Service("maintainCheckJob")
public class MaintainCheckJob extends EventBaseJob{
    private Logger logger = Logger.getLogger(MaintainCheckJob.class);
    
    public ArrayList<HashMap<String,String>> notifyRules;
    public ArrayList<HashMap<String,String>> ticketRules;
    public SimpleDateFormat format2;
    
    @Autowired
    private MaPeriodService maPeriodCacheService; 
    @Autowired
    private ICalendarCacheService calendarCacheService;
    
    /**
     * The source id and severity settings below are parsed as JSON arrays of integers, e.g.
     * "[1,2]", each time a period ends with resending enabled.
     */
    @Value("${monitor.resend.discard.events}")
    private boolean enableResend;
    
    @Value("${monitor.resend.discard.events.sourceId}")
    private String resendSourceIds;
    
    @Value("${monitor.resend.discard.events.severity}")
    private String resendSeverities;
    
    @Autowired
    public EventNotifyLogService eventNotifyLogService;
    
    /**
     * maintainCheckInterval has no default here, so a missing or non-numeric value makes
     * Long.parseLong throw during injection and bean creation fails.
     */
    @Autowired
    public void init() {
        this.setInterval(Long.parseLong((String)EPEContext.lookup("maintainCheckInterval")));
        format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        notifyRules = new ArrayList<HashMap<String,String>>();
        ticketRules = new ArrayList<HashMap<String,String>>();
    }
    
    public void execute() {
        try {
		    //获取任务执行锁
            if(!getLock(eventMemService, "maintainCheck", super.getInterval())) {
                //如果未获取到锁，需刷新缓存
                maPeriodCacheService.reloadCache();
                return ;
            }
            //1.取出不在执行区间内的规则
            Set<MaPeriodEntity> unActivedMaintainEntitys = maPeriodCacheService.getUnActiveMaPeriod();
            //2.取出在执行区间内的规则
            Set<MaPeriodEntity> activedMaintainEntitys = maPeriodCacheService.getMaPeriodEntityAfterFilter();

            // The active set was fetched before maintainStartCheck changes any status, so a period
            // that starts in this run is not end-checked until the next run.
            if (unActivedMaintainEntitys.size() > 0) maintainStartCheck(unActivedMaintainEntitys);
            if (activedMaintainEntitys.size() > 0) maintainEndNotify(activedMaintainEntitys);

        }catch(Exception e) {
            logger.error("Abnormal during the maintenance period:"+e.getMessage(),e);
        }
        // Placed after the catch, so the lock is released even when a check throws; the early
        // return above skips it.
        breakLock(eventMemService, "maintainCheck");
    }

    private void maintainEndNotify(Set<MaPeriodEntity> maintainEntitys) throws Exception{
        Date now = new Date();
        int counter = 0;
        Map<Long, CalendarEntity> calendarEntityMap = calendarCacheService.getCalendarEntityMap();
        for (MaPeriodEntity rule : maintainEntitys) {
            String maName = rule.getName();
            try {
                boolean isActive = false;
		// For loop type 5, the timeframe is evaluated against the rule's calendar days; if that
		// calendar is not cached, isActive stays false and the period is treated as ended.
		if(rule.getTimeframe().getLoopType()==5){
		    long  calendarId= rule.getTimeframe().getCalendarId();
		    if (calendarEntityMap.containsKey(calendarId)){
		        CalendarEntity ruleCalendar = calendarEntityMap.get(calendarId);
		        isActive = TimeframeUtil.isExecute(rule.getTimeframe(),now.getTime(),ruleCalendar.getDay());
		    }
		}else{
		    isActive=TimeframeUtil.isExecute(rule.getTimeframe(),now.getTime());
		}

                if (!isActive) {
                    
                    // Status 2 marks the period ended; a count of exactly 1 means this call
                    // changed the stored row, and only then is the cache updated and the end
                    // counted.
                    int count = eventMemService.updateMaPeriodStatus(rule.getId(), 2);
                    if ( count == 1) {
                        counter++;
                        logger.info("Start update maintenance period["+rule.getId()+"] cache status to unActive.");
                        maPeriodCacheService.updateMaPeriodStatus(rule.getId(),false);
                        logger.info("The maintenance period ["+maName+"]  is over.");
                    }
                    // Resending happens for every period found inactive here, whether or not this
                    // call changed its status.
                    if (enableResend) {
                    	reSendOpenEvents(rule.getId());
                    }
                }
            } catch (Exception e) {
                logger.error("Check Maintenance period"+maName+" start error:"+e.getMessage(), e);
            }
        }
        if (counter > 0) {
            logger.info("There are [" + counter + "] maintenance period has ended.");
        }
    }
    
    private void maintainStartCheck(Set<MaPeriodEntity> maintainEntitys) throws Exception{
        Date now = new Date();
        int counter = 0;
        Map<Long, CalendarEntity> calendarEntityMap = calendarCacheService.getCalendarEntityMap();
        for (MaPeriodEntity rule : maintainEntitys) {
            String maName = rule.getName();
            try {
                boolean isActive = false;
		// As in maintainEndNotify, a loop type 5 rule whose calendar is not cached keeps isActive
		// false, so it never starts.
		if(rule.getTimeframe().getLoopType()==5){
		    long  calendarId= rule.getTimeframe().getCalendarId();
		    if (calendarEntityMap.containsKey(calendarId)){
		        CalendarEntity ruleCalendar = calendarEntityMap.get(calendarId);
		        isActive = TimeframeUtil.isExecute(rule.getTimeframe(),now.getTime(),ruleCalendar.getDay());
		    }
		}else{
		    isActive=TimeframeUtil.isExecute(rule.getTimeframe(),now.getTime());
		}
                if (isActive) {
                    // Status 1 marks the period started, and the cache is flipped to active only
                    // when exactly one stored row changed.
                    int count = eventMemService.updateMaPeriodStatus(rule.getId(), 1);
                    if (count == 1) {
                        counter++;
                        logger.info("Start update maintenance period["+rule.getId()+"] cache status to unActive.");
                        maPeriodCacheService.updateMaPeriodStatus(rule.getId(), true);
                        logger.info("The maintenance period ["+maName+"]  has started.");
                    }
                   
                }
            } catch (Exception e) {
                logger.error("Check Maintenance period"+maName+" start error:"+e.getMessage(), e);
            }
        }
        if (counter > 0) {
            logger.info("There are [" + counter + "] maintenance period has started.");
        }
    }
    /**
     * 维护期结束后，重新发送被丢弃的事件给下个微服务，并且更新这部分事件的IFNOTIFY字段
     */
    private void reSendOpenEvents(long ruleId) {
    	JSONArray sourceIdArray = JSONArray.parseArray(resendSourceIds);//可以有多个采集源系统id
    	JSONArray severityArray = JSONArray.parseArray(resendSeverities);//需要重发的事件等级
        // Discarded events are fetched by rule id and filtered by the configured source ids and
        // severities; a null page or zero count sends nothing and marks nothing.
        Page<JSONObject> eventPage = eventEsService.getDiscardEventsByRuleId(String.valueOf(ruleId), sourceIdArray.toJavaList(Integer.class), severityArray.toJavaList(Integer.class));
        if (eventPage != null && eventPage.getCount().intValue() > 0) {
            List<JSONObject> events = eventPage.getResults();
            //分批发送,每次50个事件
            int sendLimit = 50;
            //给下游发送的最新版的事件
            List<JSONObject> newList = new ArrayList<>();
            //需要更新ifNotify字段的事件serial
            List<String> serialList = new ArrayList<>();
            // Each event is tagged 99 and stripped of filterType and blackout, and its
            // epoch-millisecond times are rewritten as formatted strings before it is queued.
            for (int i=0; i<events.size(); i++) {
                JSONObject eventObj = events.get(i);
                eventObj.put("tag", 99);//标识此事件为重新发送的维护期内被丢弃的事件
                eventObj.remove("filterType");
                eventObj.remove("blackout");
                //时间类型转换成String
                eventObj.put("lastOccurrence", datetimeFormat.format(new Date(eventObj.getLong("lastOccurrence"))));
                eventObj.put("firstOccurrence", datetimeFormat.format(new Date(eventObj.getLong("firstOccurrence"))));
                newList.add(eventObj);
                // A batch goes out when 50 events are queued or at the last event, e.g. 120 events
                // are sent as 50, 50 and 20.
                if (sendLimit == newList.size() || i == events.size()-1) {//每满50个事件或到最后一个事件时发送一批
                    eventSender.send(newList.toString());
                    newList.clear();
                }
                serialList.add(eventObj.getString("serial"));
            }
            // IFNOTIFY is set only after every batch has been sent, so an exception while sending
            // leaves all fetched events unmarked.
            JSONObject updateJson = new JSONObject();
            updateJson.put("IFNOTIFY", 1);
            eventEsService.updateDiscardEventsBySerials(serialList, updateJson);
        }
    }

    public String getJobName() {
        return "Maintenance Period Check Job";
    }

    @Override
    public Timestamp getStartTime() {
        // As in IncidentJob, the first run starts one interval from now.
        return new Timestamp(System.currentTimeMillis() + super.getInterval());
    }
    
}
