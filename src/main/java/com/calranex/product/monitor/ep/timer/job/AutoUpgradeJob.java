/*
 * Raises the severity of alarm events that match active upgrade rules (rule type 4). Each run
 * takes the database lock "autoUpgrade", loads every active rule's matching events and passes each
 * event to the inherited analyse with only that rule. A matched event gets Severity and Grade
 * written back, notify flags set, and rule and operate logs written. Each rule's upgraded events
 * then go as one batch to the search service and the incident service. init must run first, as it
 * sets the interval used by the lock timeout and the start time.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.OperateTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 自动升级告警，对满足升级规则的告警自动升级告警等级
 *
 */
@Service("autoUpgradeJob")
public class AutoUpgradeJob extends EventBaseJob {

	public ArrayList<EventRuleEntity> upgradeRules;
	public ArrayList<EventRuleEntity> notifyRules;
	public ArrayList<EventRuleEntity> ticketRules;
	public ArrayList<EventRuleEntity> autoRules;
	
	@Resource(name = "eventTransferHandler")
	public EventTransferHandler eventTransferHandler;
	@Autowired
    public EventProcessLogService eventProcessLogService;
	@Autowired
	public  EventNotifyLogService eventNotifyLogService;
	
	@Autowired
	public EventIncidentService eventIncidentService;

	private Logger logger = Logger.getLogger(AutoUpgradeJob.class);

	/**
	 * Spring calls this during injection; a missing or non-numeric "autoUpgradeInterval" value
	 * makes Long.parseLong throw.
	 */
	@Autowired
	public void init() {
		String value = (String) EPEContext.lookup("autoUpgradeInterval");
		this.setInterval(Long.parseLong(value));
		upgradeRules = new ArrayList<EventRuleEntity>();
		notifyRules = new ArrayList<EventRuleEntity>();
		ticketRules = new ArrayList<EventRuleEntity>();
		autoRules = new ArrayList<EventRuleEntity>();
	}

	@Override
	public void execute() {
		try {
			// False means another run holds the lock or a stale lock was only just removed;
			// returning here also skips the release at the end, so another run's lock stays in
			// place.
			if (!getLock(eventMemService, "autoUpgrade", super.getInterval())) {
				return;
			} 
			
			// 升级规则在组4
			EventRuleEntity[] upgradeRules = eventRuleService.getActiveEventRulesByType(4);

			// This return bypasses the release at the end of the method, so the lock has to be
			// freed here.
			if (upgradeRules.length == 0) {
				// 没有规则取消
				breakLock(eventMemService, "autoUpgrade");
				logger.info("Events auto upgrade end! There are no rules in auto upgrade group.");
				return;
			}

			// These holders are reused for every event; the person lists sit in the session by
			// reference, so clearing them per event also clears what the session sees.
			int counter = 0;
			Map<String, Object> eventSession = new LinkedHashMap<String, Object>();
			List<String> alarmSmsPerson = new ArrayList<String>(30);
			List<String> alarmEmailPerson = new ArrayList<String>(30);
			List<String> alarmWeChatPerson = new ArrayList<String>(30);
			// The one-element array limits analyse to the current rule, and every event flagged in
			// this run shares the same notifyTime.
			EventRuleEntity[] currentRule = new EventRuleEntity[1];
			Long notifyTime = System.currentTimeMillis();
			
			for (EventRuleEntity rule : upgradeRules) {
				if (!rule.isActive())
					continue;
				counter = 0;

				// 获取规则查询出的事件集合
				currentRule[0] = rule;
				List<FMEvent> events = eventMemService.getEventByConditions(rule.getAssociateSql(), 1000);
				List<FMEvent> upDatedEvents = new ArrayList<FMEvent>();
				List<String> smsEvents = new ArrayList<String>();
				List<String> emailEvents = new ArrayList<String>();
				for (FMEvent event : events) {
					// 对于事件查询出的人员重置
					alarmSmsPerson.clear();
					alarmEmailPerson.clear();
					alarmWeChatPerson.clear();
					eventSession.clear();

					eventSession.put("datetimeFormat", datetimeFormat);
					eventSession.put("ALARMSMS_PERSON", alarmSmsPerson);
					eventSession.put("ALARMEMAIL_PERSON", alarmEmailPerson);
					eventSession.put("ALARMWECHAT_PERSON", alarmWeChatPerson);

					// analyse checks the rule, changes the event on a match and returns true only
					// if the notification succeeded.
					boolean needDo = this.analyse(event, currentRule, 4, eventSession);

					if (needDo) {
						// 更新升级事件
						String[] fields = {"Severity","Grade"};
						String[] condFields ={"Serial"};
						// Only Severity and Grade are persisted, matched on Serial.
						eventMemService.updateEventMemFieldsByFields(event,fields,condFields);
						// 事件通知是否成功
						boolean notifyWorkflow = "1".equals(eventSession.get("ALARMWECHAT"))
								||"1".equals(eventSession.get("ALARMCUSTOM"));
						// Each row pairs a flag value with its field name; a third row
						// {"1","ALARMWORKFLOW"} is added only when WeChat or custom notification
						// is "1", e.g. ALARMWECHAT "1" gives a 3x2 array, otherwise 2x2.
						String[][] notifyArray = new String[notifyWorkflow ? 3 : 2][2];
						notifyArray[0][0] = (String) eventSession.get("ALARMSMS");
						notifyArray[0][1] = "ALARMSMS";
						notifyArray[1][0] = (String) eventSession.get("ALARMEMAIL");
						notifyArray[1][1] = "ALARMEMAIL";
						if(notifyWorkflow){
							notifyArray[2][0]="1";
							notifyArray[2][1] ="ALARMWORKFLOW";
						}
						// Serials whose SMS or email flag is "1" are gathered for the batch update
						// below.
						if ("1".equals(notifyArray[0][0])) {
							smsEvents.add(event.get("SERIAL"));
						}
						if("1".equals(notifyArray[1][0])){
							emailEvents.add(event.get("SERIAL"));
						}
						// 更新通知字段方法
						eventMemService.setNotifyFlag(event.get("SERIAL"), notifyTime,notifyArray);
						eventProcessLogService.writerRuleLog(event.get("SERIAL"),event.getInteger("SOURCEID"), rule.getId(), RuleTypeEnum.AUTO_UPGRADE);
						eventProcessLogService.writerOperateLog(event.get("SERIAL"),event.getInteger("SOURCEID"), OperateTypeEnum.AUTO_UPGRADE, "auto Upgrade");
						logger.info("autoUpdateGrade::" + event.get("SERIAL"));
						counter++;
					    upDatedEvents.add(event);
					}
				}
				if(!upDatedEvents.isEmpty()){
					eventEsService.autoUpGradeEvents(upDatedEvents,smsEvents,emailEvents);
					// counter and the list size grow together, so both logged numbers match.
					logger.info("The system automatically upgrades " + upDatedEvents.size()+"==="+counter+" events");
					eventIncidentService.autoUpdateIncident(upDatedEvents);
				}
			}

		} catch (Exception e) {
			// An exception stops the remaining rules of this run; control then reaches the lock
			// release below.
			logger.error("An exception occurred when the alarm event was automatically upgraded:" + e.getMessage(), e);
		}

		breakLock(eventMemService, "autoUpgrade");
	}

	@Override
	public String getJobName() {
		return "Event Auto Upgrade Job";
	}

	@Override
	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis() + this.getInterval());
	}

}
