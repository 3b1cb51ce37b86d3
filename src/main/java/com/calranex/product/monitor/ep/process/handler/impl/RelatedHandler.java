/*
 * Runs the rules stored in the session under "severityRedefineRules" against the event through the
 * base process service, passing rule type 14. When that analysis reports a match, it refreshes
 * SEVERITYNAME and writes one rule log for each id in the session list "severityRedefineId". Any
 * exception is logged and swallowed, so the engine's loop goes on to the next handler.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 
 * 类功能：事件重定严重级别
 */
@Order(60)
@Service(RelatedHandler.SERVICE_NAME)
public class RelatedHandler implements EventProcessHandler {
	public static final String SERVICE_NAME = "relatedHandler";
	@Autowired
	public SeverityService severityService;
	/**
	 * 日志记录器
	 */
	private Logger logger = Logger.getLogger(RelatedHandler.class);
	/**
	 * 事件处理日志(规则)动作的服务类
	 */
	@Autowired
	private EventProcessLogService eventProcessLogService;
	/**
	 * 事件基本处理服务
	 */
	@Autowired
	private EventBaseProcessService eventBaseProcessService;

	@Override
	public void destroy() {
	}

	@Override
	public String getName() {
		return "Event Severity Related";
	}

	@Override
	public void init() {
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public void process(FMEvent event, EventSession eventSession) {
		try
		{
			// The engine loads this array into the session before any handler runs, using
			// getActiveEventRulesByType(14). The same 14 is passed here as the rule type.
			boolean hasAnalysed = eventBaseProcessService.analyse(event, (EventRuleEntity[])eventSession.lookup("severityRedefineRules"), 14, eventSession);
			if (hasAnalysed)
			{
				// The name is looked up only after a match, from whatever SEVERITY holds once
				// analysis has run.
				event.put("SEVERITYNAME", severityService.getSeverityName(event.get("SEVERITY")));
				// The ids come from the session list, not from the rules array, so only ids placed
				// there are logged.
				List<Long> ruleIds = (ArrayList<Long>) eventSession.lookup("severityRedefineId");
				for (Long ruleId : ruleIds) {
					this.eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), ruleId,
							RuleTypeEnum.SEVERITY_REDEFINE);
				}
			}
		}
		catch (Exception e)
		{
			this.logger.error("An error occured when redefine the event,reason:" + e.getMessage(), e);
		}
	}
}
