/*
 * Scheduled job that closes in-memory events matched by active auto-close rules. Under the
 * autoClear lock it loads the active rules of type 5. For each active rule it fetches up to 1000
 * events by the rule's associated SQL and asks the inherited analyse method whether each one
 * should close. It then archives the chosen serials to the history store, removes them from
 * memory, logs the rule action and passes each closed event to incident convergence.
 */
package com.calranex.product.monitor.ep.timer.job;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("autoCloseJob")
public class AutoCloseJob extends EventBaseJob {
	private Logger logger = Logger.getLogger(AutoCloseJob.class);
	@Autowired
	private EventProcessLogService eventProcessLogService;
	@Autowired
	private EventIncidentService eventIncidentService;

	@Override
	@Autowired
	public void init() {
		// autoCloseInterval must be present as a numeric string, or parsing fails during init.
		this.setInterval(Long.parseLong((String) EPEContext.lookup("autoCloseInterval")));
	}
 
	public void execute() {
		try {
			if (!this.getLock(eventMemService, "autoClear", super.getInterval())) {
				return;
			}
			// 5: 自动关闭规则类型
			EventRuleEntity[] rules = eventRuleService.getActiveEventRulesByType(5);

			if (rules.length == 0) {
				this.breakLock(eventMemService, "autoClear");
				logger.info("Events auto closing end. " + "Threr are no rule in auto close group!");
				return;
			}

			// One-element array so analyse receives the current rule through a holder that is
			// reset for each rule.
			EventRuleEntity currentRule[] = new EventRuleEntity[1];
			Map<String, Object> eventSession = null;
			int counter = 0;

			for (EventRuleEntity rule : rules) {
				if (!rule.isActive()) {
					continue;
				}
				counter = 0;
				currentRule[0] = rule;

				List<FMEvent> events = eventMemService.getEventByConditions(rule.getAssociateSql(), 1000);

				// A fresh session map per rule, so any state analyse keeps in it does not carry
				// across rules.
				eventSession = new LinkedHashMap<String, Object>(2);
				boolean needDo;
				Set<String> needClosedKeys = new HashSet<String>(events.size());
				for (FMEvent event : events) {
					// 事件在计划任务控制在黑名单区间中 不进行自动清除
					if (null != event.getInteger("BLACKOUT") && null != event.getInteger("FILTERTYPE")
							&& event.getInteger("BLACKOUT") == 1
							&& event.getInteger("FILTERTYPE") == 0) {
						continue;
					}
					needDo = analyse(event, currentRule, 5, eventSession);

					if (needDo) {
						// Serials go into a set, so a serial seen twice is closed once while
						// counter still counts both.
						needClosedKeys.add(event.get("SERIAL"));
						counter += 1;
					}
				}
				if (!needClosedKeys.isEmpty()) {
					// Archiving happens before removal from memory; the events list still holds
					// the objects, so the logging and convergence below work after deletion.
					eventEsService.autoCloseHisEvent(needClosedKeys);
					eventMemService.deleteEventByIds(needClosedKeys);
					for (FMEvent event : events) {
						if (!needClosedKeys.contains(event.get("SERIAL"))) {
							continue;
						}
						eventProcessLogService.writerRuleLog(event.get("SERIAL"),
								event.getInteger("SOURCEID"), rule.getId(),
								RuleTypeEnum.AUTO_CLEAR);
						eventIncidentService.convergeEvent(event);
					}
					if (counter > 0) {
						logger.info("System auto close [" + counter + "] events.");
					}
					currentRule[0] = null;
				}
			}
		} catch (Exception e) {
			logger.error("An exception occurred when event is automatically closed" + e.getMessage(), e);
		}

		// Also runs after a caught exception, so a failure partway through a rule still frees the
		// lock.
		this.breakLock(eventMemService, "autoClear");
	}

	public String getJobName() {
		return "Event Auto Close Job";
	}

	public Timestamp getStartTime() {
		return new Timestamp(System.currentTimeMillis() + super.getInterval());
	}
}
