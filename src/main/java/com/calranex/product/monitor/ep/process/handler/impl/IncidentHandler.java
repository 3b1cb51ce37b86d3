/*
 * Sends an event through the converge rule group and hands a matched event to the incident service
 * for aggregation. process stops early for events that fail the source check, and for events that
 * fail the tally check unless NEED_UPD_INCIDENT is 1. It then runs the session's converge rules
 * through the shared analyse call. On a match it copies the scene, application and cluster flags
 * of the session's ConvergeAction, and the matching rule's id, onto the event before calling
 * convergeEvent. Any exception is logged and swallowed, so process never throws to its caller.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.rule.action.ConvergeAction;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 增量告警聚合处理类
 */
@Service(IncidentHandler.SERVICE_NAME)
@Order(150)
public class IncidentHandler implements EventProcessHandler {
	
	public static final String SERVICE_NAME = "incidentHandler";
	
	@Autowired
	public EventDBService eventDBService;
	@Autowired
	public EventProcessLogService eventProcessLogService;
	@Autowired
	public EventBaseProcessService eventBaseProcessService;
	@Autowired
    public EventNotifyLogService eventNotifyLogService;
	@Autowired
	public EventRuleService eventRuleService;
	@Autowired
	public EventIncidentService eventIncidentService;

	private Logger logger = Logger.getLogger(IncidentHandler.class);

	@Override
	public void init() throws Exception {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public String getName() {
		return "Event converge to incident";
	}

	@Override
	public void process(FMEvent event, EventSession eventSession) {
		try {
			if (!eventBaseProcessService.checkSourceId(event, 0)) {
				return;
			}
			
			// The containsKey test comes first, so getInteger is only read when NEED_UPD_INCIDENT
			// is present on the event.
			if (!eventBaseProcessService.checkTally(event, 1)
			    && (!event.containsKey("NEED_UPD_INCIDENT") || event.getInteger("NEED_UPD_INCIDENT") != 1)) {// 若需要刷新增量告警，即使去重标识不为1，也会进入聚合流程；
			    return;
			}
			
			// If the session holds no convergeRules entry, the cast yields null, rules.length
			// throws, and the catch block below logs the error.
			EventRuleEntity[] rules = (EventRuleEntity[]) eventSession.lookup("convergeRules");// 聚合规则列表;
			if (rules.length == 0) {
				logger.info("Threr are no rules in the event converge group.");
				return;
			}
			
			boolean hasAnalysed = eventBaseProcessService.analyse(event, rules, 20, eventSession);// 执行聚合规则
			
			if (hasAnalysed) {
				
			    // This cast relies on analyse having left the matched rule's action in the
			    // session, and that action being a ConvergeAction.
			    ConvergeAction action = (ConvergeAction)eventSession.getAction();
				event.putBoolean("convergeByScene", action.isScene());
				event.putBoolean("convergeByApp", action.isApplication());
				event.putBoolean("convergeByCluster", action.isCluster());
				// The recorded rule id is that of the rule whose action analyse left in the session.
				for (EventRuleEntity rule : rules) {
					// The match is by reference, not equals. If several rules share one action
					// object, the last of them in array order sets convergeRuleId.
					if (rule.getAction() == action) {
						event.put("convergeRuleId", rule.getId().toString());
					}
				}
				
				eventIncidentService.convergeEvent(event);// 聚合事件
			}			
		} catch (Exception e) {
            // Failures are only logged, so the event carries on to later handlers in whatever
            // state it reached.
            logger.error("An exception occurred during the collection of events. Causes: " + e.getMessage(), e);
        }
		
	}

}
