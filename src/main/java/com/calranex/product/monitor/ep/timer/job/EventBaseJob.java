/*
 * Base for timed event jobs: it holds the injected services, reads date formats and the region
 * from EPEContext, offers a lock kept as a database row, and runs the rule pipeline. A subclass
 * calls getLock before its work and breakLock after it. analyse walks the rules for one event;
 * doActionAsNeed checks each rule with checkAction (and checkTimer) and on a match changes the
 * event with doAction. doService then performs the action for the rule type: 4 notify, 7 ticket, 5
 * close, 8 workflow. Flags on the event and in the shared session map carry results back to the
 * caller.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.EccUserService;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.ICalendarCacheService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.cache.service.TeamService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.notify.NotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.model.rule.action.TicketAction;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.service.schedule.SimpleJob;
import com.calranex.product.monitor.ep.common.util.ServiceUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.calranex.product.monitor.ep.process.EPEContext;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.impl.NotifyService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 事件任务处理基类
 *
 */
public abstract class EventBaseJob extends SimpleJob {
	
	@Autowired
	public UserService userService;
	@Autowired
	public SeverityService severityService;
	@Autowired
	public TeamService teamService;
	@Autowired
	public EccUserService eccUserService;
	
	@Autowired
	protected EventRuleService eventRuleService;
	@Autowired
	private ICalendarCacheService calendarCacheService;
	@Autowired
	protected RuleEngineFactory ruleEngineFactory;
	@Autowired
	protected EventModelService eventModelService;
	@Resource(name = "serviceQSender")
	protected MQQueueSender qSender;
	@Resource(name = "mQQueueSender")
	protected MQQueueSender workflowSender;
	@Resource(name = "EventQSender")
	protected MQQueueSender eventSender;
	@Autowired
	protected EventDBService eventMemService;
	@Autowired
	protected IEventEsService eventEsService;
	@Autowired
	protected EventNotifyLogService eventNotifyLogService;
	@Autowired
	protected EPEContext EPEContext;
	@Autowired
	protected EventBaseProcessService eventBaseProcessService;
	@Autowired
    NotifyService notifyService;
	protected String region;
	protected SimpleDateFormat datetimeFormat;
	protected SimpleDateFormat dateFormat;
	//加锁的时间倍数
	protected int multiple =1;

	private Logger logger = Logger.getLogger(EventBaseJob.class);
	
	@Value("${weChat.enableCustomize}")
	private Boolean enableCustomize;
	@SuppressWarnings("unused")
	@Autowired
	private final void initOne() {
		this.datetimeFormat = new SimpleDateFormat((String) EPEContext.lookup("datetimeFormat"));
		this.dateFormat = new SimpleDateFormat((String) EPEContext.lookup("dateFormat"));
		this.region = (String) EPEContext.lookup("Engine.Group.Name");
	}

	@Override
	public Timestamp getEndTime() {
		// 50*365*24 is 438000 in int, then times the long 3600000L gives 1,576,800,000,000 ms,
		// about 50 years; the L suffix keeps the product from overflowing int.
		return new Timestamp(System.currentTimeMillis() + 50 * 365 * 24 * 3600000L);
	}

	@Override
	public String getJobGroup() {
		return "Event timing processing rule";
	}

	@Override
	public Timestamp getStartTime() {
		// Starts at once by default; AutoUpgradeJob overrides this with a start delayed by one
		// interval.
		return new Timestamp(System.currentTimeMillis());
	}

	/*
	 * 数据库锁，采用插入一条数据的方式
	 */
	protected boolean getLock(EventDBService eventDBService, String lockName, long interval) {
		// Acquiring means inserting a row named lockName; a unique-constraint failure means the
		// row already exists.
		boolean returnV = true;
		long now = System.currentTimeMillis();
		try {
			eventDBService.insertLock(lockName, now);
		}
		// 捕捉到一个SQL异常并且报类似IDX_UNIQUE_LOCK 唯一约束条件的，则检查锁的心跳
		// 心跳不为0且锁已超时则释放锁
		catch (SQLException e) {
			// A duplicate is recognised by the index name IDX_UNIQUE_LOCK or the Oracle ORA-00001
			// text in the message; any other SQLException is only logged as an error.
			if (e.getMessage().toUpperCase().indexOf("IDX_UNIQUE_LOCK") >= 0
					|| e.getMessage().toUpperCase().indexOf("ORA-00001: 违反唯一约束条件") >= 0) {
				long heartBeat = eventDBService.getLockHeartBeat(lockName);
				// A heartbeat of 0 never expires. Otherwise the lock is stale when older than
				// interval*multiple, e.g. interval 60000 and multiple 1 with a heartbeat 90000 ms
				// old; the row is deleted but this call still returns false, so a later run
				// acquires it.
				if (heartBeat != 0 && now - heartBeat > interval*multiple) {
					breakLock(eventDBService, lockName);
					logger.info("Execute " + lockName + " task,lock time is more than "+interval*multiple/1000 + " seconds. Unlocked");
				} else {
					logger.info("Execute " + lockName + " task,failed to obtain the execution of the lock, waiting for the next execution");
				}
			} else {
				logger.error("Execute " + lockName + " task,failed to obtain the execution of the lock", e);
			}
			returnV = false;
		}
		return returnV;
	}

	/*
	 * 释放锁，采用删除一条数据的方式
	 */
	protected void breakLock(EventDBService eventDBService, String lockName) {
		// Deletes by name only, so it removes the lock whoever holds it.
		eventDBService.deleteLock(lockName);
	}

	/**
	 * 规则分析
	 * @param event
	 * @param rules
	 * @param ruleType
	 * @param eventSession
	 * @throws Exception
	 */
	protected boolean analyse(FMEvent event, EventRuleEntity[] rules, int ruleType, Map<String, Object> eventSession) throws Exception {
		// Returns true if at least one matching rule's service succeeded; with an empty array it
		// returns at once and skips the flag copy at the end.
		boolean returnV = false;			
		if (rules.length == 0) {
			logger.debug("Threr are no rules in group [" + ruleType + "].");
			return false;
		}
		// Inactive rules are skipped; a failing rule is logged and the loop moves on to the next
		// rule.
		for (EventRuleEntity rule : rules) {
			if (!rule.isActive()) {
				continue;
			}
			try {
 				// The check and the event changes from doAction happen here, before the service,
 				// so a match alters the event even if the service then fails.
 				boolean needDo = this.doActionAsNeed(rule, event);

				if (needDo) {
					eventSession.put("action", rule.getAction());
					boolean success=this.doService(event, ruleType, eventSession, rule.getId());
					if (success){
						returnV = true;
					}
					// Close (5) and upgrade (4) rules stop at the first matching rule, whether or
					// not its service succeeded, and record its id in the session; other types let
					// every matching rule act.
					if (5 == ruleType) {
						eventSession.put("closeRulesId", rule.getId());
						break;
					} else if (4 == ruleType) {
						eventSession.put("upgradeRulesId", rule.getId());
						break;
					}
				}
			} catch (Exception ex) {
				logger.error("Execute the rule [" + rule + "] in group [" + ruleType + "]error,"+ex.getMessage(), ex);
			}
		}
		// Session flags set to "1" are copied onto the event; the person lists are only logged.
		if(eventSession.containsKey("ALARMSMS")
				&& "1".equals(eventSession.get("ALARMSMS"))){
            event.put("ALARMSMS", "1");
            @SuppressWarnings("unchecked")
			List<String> alarmSMSList = (List<String>) eventSession.get("ALARMSMS_PERSON");
    		logger.debug("SMS notification list: " + (alarmSMSList == null ? "" : alarmSMSList));  
            
		}
		if(eventSession.containsKey("ALARMEMAIL")
				&& "1".equals(eventSession.get("ALARMEMAIL"))){
	           event.put("ALARMEMAIL", "1");
	           @SuppressWarnings("unchecked")
			List<String> alarmEmailList = (List<String>) eventSession.get("ALARMEMAIL_PERSON");
	   		  logger.debug("Email notification list: " + (alarmEmailList == null ? "" : alarmEmailList));
		      
		}

		return returnV;
	}
	
	
	/**
	 * 按规则类别组对事件执行相应操作
	 * @param event
	 * @param ruleType
	 * @param eventSession
	 * @param ruleId
	 * 
	 * @return
	 */
	private boolean doService(FMEvent event, int ruleType, Map<String, Object> eventSession,Long ruleId) throws Exception {
		// Returns false for rule types other than 4, 5, 7 and 8, and for a skipped or failed send.
		INotifyDataContainer container;
		INotifyData element;
		AutoNotifyAction action;
		boolean isSuccess=false;
		// 对不同的规则类别组进行不同的操作
		switch (ruleType) {
		case 4:
			// analyse put the rule's action in the session just before this call.
			action = (AutoNotifyAction) eventSession.get("action");
			if (action != null) {
				isSuccess = this.notifyService.notifyI(event, eventSession, action, ruleId, false);
			} else {
				logger.info("The action of rule(id):"+ruleId+" is null. The rule type is"+ruleType);
			}
			break;
		case 7:
			TicketAction ticketAction = (TicketAction) eventSession.get("action");
			String alarmTicket = event.get("ALARMTICKET");
			// A ticket is sent only while ALARMTICKET is neither "1" nor "2", and a successful
			// send sets it to "1", so an event is ticketed once.
			if (!"1".equals(alarmTicket) && !"2".equals(alarmTicket)) {
				element = ServiceUtil.wrapperTicketDo(event, this.datetimeFormat, ticketAction);
				container = new NotifyDataContainer(1, 3);
				container.addElement(element);
				isSuccess = this.qSender.send(container);
				if (isSuccess) {
					event.put("ALARMTICKET", "1");
					logger.info("["+event.get("SERIAL")+"]" +"send ticket");
					
				}
			}

			break;

		case 5:
			// 自动关闭：状态设置为2并进行逆向处理
			event.put("STATUS", "2");
			this.eventBaseProcessService.reverseEvent(event);
			// Closing always counts as success.
			isSuccess=true;
			break;
		case 8:
			String alarmWorkFlow = event.get("ALARMWORKFLOW");
			// Workflow is sent only while ALARMWORKFLOW is not "1", "2" or "3"; a successful send
			// sets it to "1".
			if (!"1".equals(alarmWorkFlow) && !"2".equals(alarmWorkFlow) && !"3".equals(alarmWorkFlow)) {
				element = ServiceUtil.wrapperAutoDo(event);
				container = new NotifyDataContainer(1, 1000);
				container.addElement(element);
				isSuccess = this.workflowSender.send(container);
				if (isSuccess) {
					event.put("ALARMWORKFLOW", "1");
				}
			}

		}
		return isSuccess;

	}

	/**
	 * 判断当前事件是否需要动作（采取动作）
	 * @param rule 当前规则
	 * @param event 当前事件
	 * @return
	 */
	protected boolean doActionAsNeed(EventRuleEntity rule, FMEvent event) throws Exception {
		boolean need = this.checkAction(rule, event);
		if (need) {
			doAction(rule, event);
		}
		return need;
	}

	/**
	 * 判断事件是否需要动作
	 * @param rule
	 * 			规则
	 * @param event
	 * 			事件
	 * @return
	 */
	public boolean  checkAction(EventRuleEntity rule, FMEvent event) throws Exception {
		// Upgrade rules with autoGradeType 2 use a frequency test; every other rule needs
		// checkEvent to match and checkTimer to pass.
		if(rule.getRuleType() == 4){
			AutoNotifyAction ana = (AutoNotifyAction) rule.getAction();
			if(null != ana.getAutoGradeType() && ana.getAutoGradeType() == 2){
				int frequency = ana.getFrequence();
				// Frequency mode needs a duration and a frequency above 1, and the event must
				// match the rule with TALLY above the frequency; the duration is given in seconds
				// and turned into ms.
				if (rule.getDuration() != null && frequency > 1) {
					long duration = rule.getDuration()*1000L;
					if (this.eventBaseProcessService.checkEvent(rule, event,1) && event.getInteger("TALLY") > frequency) {
						long firstOccurrence = event.getLongDate("FIRSTOCCURRENCE");//首次时间
						long lastOccurrence = event.getLongDate("LASTOCCURRENCE");//末次时间
						long diff = lastOccurrence - firstOccurrence;
						// When all repeats fit within the duration, e.g. first and last occurrence
						// 40 s apart with a 60 s duration, the rule matches at once.
						if (diff <= duration) {
							// 实时告警 之差小于持续时间 则认为满足该条件
							// 告警时间差小于预期设置的时间差  且tally大于频度则直接认为属于生效范围 
							return true;
						}
						// Otherwise repeats sharing DUPLICATESERIAL are fetched from a window that
						// ends at LASTOCCURRENCE and reaches back the duration plus two job
						// intervals.
						List<FMEvent> events = eventEsService.getSortEventsByDuplicateSerial(event.get("DUPLICATESERIAL"),
								lastOccurrence - duration - 2L *super.getInterval(), lastOccurrence, 1000);

						// With no more than frequency repeats, no window can hold enough of them.
						if (null == events || events.size() <= frequency) {
							return false;
						}
						
						// For each start i, later repeats whose LASTOCCURRENCE lies within the
						// duration of event i are counted; the break treats the list as ascending.
						// Example: frequency 3, duration 60 s, repeats at 0, 10, 20, 30, 40 s give
						// num 4 > 3, a match.
						for (int i = 0; i + frequency < events.size(); i ++) {
							long first = events.get(i).getLongDate("LASTOCCURRENCE");
					        int num = 0;
						    for(int j=i+1;j<events.size();j++){
							     long attDuration = events.get(j).getLongDate("LASTOCCURRENCE")-first;
							     if(attDuration>duration){
							    	 break;
							     }else{
							    	 num++;
							    	 if(num > ana.getFrequence()){
							    		 return true;
							    	 }
							     }
							  }
							
						}
					}
					return false;
				}else{
					return false;
				}
				
			}else{
				return eventBaseProcessService.checkEvent(rule, event,1) && checkTimer(rule, event);
			}
			
		}else{
			return eventBaseProcessService.checkEvent(rule, event,1) && checkTimer(rule, event);
		}
		
	}

	
	/**
	 * 对事件执行规则的动作
	 * @param rule
	 * 			规则
	 * @param event
	 * 			事件
	 */
	protected void doAction(EventRuleEntity rule, FMEvent event) {
		// Field values from the rule are applied to the event first.
		JSONObject actionValues = rule.getActionValues();
		if (null != actionValues && !actionValues.isEmpty()) {
			eventBaseProcessService.evalEvent(actionValues, event);
		}
		
		
		// For upgrades, a negative severity offset keeps severity at least the minimum, and
		// otherwise at most the maximum.
		if(rule.getRuleType() == 4){
			AutoNotifyAction ana = (AutoNotifyAction) rule.getAction();
			// Only the sign of the offset is read here, and the clamp uses the severity currently
			// on the event.
			int offSeverity = ana.getSeverity();
			if(offSeverity<0){
				int minSeverity = this.severityService.getMinSeverity();
				int severity = event.getInteger("SEVERITY");
				if(severity<minSeverity){
					event.putInteger("SEVERITY", minSeverity);
				}
			}
			else{
				int maxSeverity = this.severityService.getMaxSeverity();
				int severity = event.getInteger("SEVERITY");
				if(severity>maxSeverity){
					event.putInteger("SEVERITY", maxSeverity);
				}
			}
		}
		 // The severity name is refreshed for every rule type, from SEVERITY as it stands after
		 // clamping.
		 event.put("SEVERITYNAME",this.severityService.getSeverityName(event.get("SEVERITY")));
		// Notify and upgrade rules (6 and 4) also apply their action to the event.
		if (rule.getRuleType() == 6|| rule.getRuleType() == 4) {
			AutoNotifyAction autoNotifyAction = (AutoNotifyAction) rule.getAction();
			eventBaseProcessService.evalEvent(autoNotifyAction, event);
		}
	}

	/**
	 * 检查持续时间
	 * @param rule
	 * 			规则
	 * @param event
	 * 			事件			
	 */
	protected boolean checkTimer(EventRuleEntity rule, FMEvent event) throws Exception {
		// A rule without a duration never passes; with a duration of 300, the event must have been
		// first seen at least 300000 ms ago.
		if (rule.getDuration() == null) {
			// 如果规则持续时间为空 则不满足条件
			return false;
		}
		// 获取规则持续时长 单位秒
		long duration = rule.getDuration();
		//事件首次出现时间
		Long firstOccurrence = event.getLongDate("FIRSTOCCURRENCE");
		// 比较当前时间与事件首次出现时间  之差大于规则持续时间则认为满足该条件
		return (System.currentTimeMillis() - firstOccurrence) >= duration * 1000;

	}

}
