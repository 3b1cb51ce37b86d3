/*
 * Sends recovery notifications for an event when the event.recover.notify.enable property is true.
 * process loads the active rules of type 6. For each active rule that needToNotify accepts, it
 * evaluates the rule's AutoNotifyAction against the event and calls notifyI in recovery mode. The
 * session passed is a fresh empty Set, which the channel methods never update. A rule log entry is
 * written only when notifyI reports success.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.RecoverNotifyService;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("recoverNotifyService")
public class RecoverNotifyServiceImpl implements RecoverNotifyService {

    private Logger logger = Logger.getLogger(RecoverNotifyServiceImpl.class);

    @Autowired
    private EventRuleService eventRuleService;

    @Autowired
    public EventProcessLogService eventProcessLogService;

    @Autowired
    public EventNotifyLogService eventNotifyLogService;

    @Autowired
    public EventBaseProcessService eventBaseProcessService;

    @Autowired
    public NotifyService notifyService;

    /**
     * Read with auto-unboxing in recoverNotify; a null value would throw there, and that catch
     * would log it.
     */
    @Value("${event.recover.notify.enable}")
    private Boolean enable;

    @Resource(name = "serviceQSender")
    public MQQueueSender qSender;

    @Autowired
    public void init(){
    }

    /**
     * Exceptions from process, including from the enable check, are logged and not rethrown to the
     * caller.
     */
    @Override
    public void recoverNotify(FMEvent event) {
        try {
            if (enable) {
                this.logger.info("Start execute recover notify.");
                process(event);
            }
        } catch (Exception e) {
            this.logger.error("An error occurred when event recover notify,reason:" + e.getMessage(), e);
        }
    }

    public void process(FMEvent event) {
        // An empty array ends the method early with a log line.
        EventRuleEntity[] rules = eventRuleService.getActiveEventRulesByType(6);
        if (rules.length == 0) {
            this.logger.info("There are no rules in the notify group.");
            return;
        }

        boolean needDo = false;
        boolean success = false;

        for (EventRuleEntity rule : rules) {
            // Each rule is checked with isActive again even though the list came from an
            // active-rules lookup.
            if (rule.isActive()) {
                // Each rule has its own try, so a failure on one rule is logged and the loop goes
                // on to the next.
                try {
                    needDo = notifyService.needToNotify(event, rule);
                    if (needDo) {
                        // An action that is not an AutoNotifyAction throws ClassCastException
                        // here, which the per-rule catch handles.
                        AutoNotifyAction action = (AutoNotifyAction) rule.getAction();
                        if (action != null) {
                            // Runs before notifyI, which reads NOTIFY_CONTENT$<type> and
                            // NOTIFY_TITLE$<type> from the event.
                            eventBaseProcessService.evalEvent(action, event);
                            // The channel methods only write flags into an EventSession or a Map,
                            // so this Set stays empty.
                            Set<String> eventSession = new HashSet<String>(0);
                            success = notifyService.notifyI(event, eventSession, action, rule.getId(), true);
                            // success follows notifyI's rule that the last channel result wins, so
                            // the rule log can be skipped even when an earlier channel succeeded.
                            if (success) {
                                eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), rule.getId(), RuleTypeEnum.AUTO_NOTIFY);
                            }
                        } else {
                            logger.info("The action of rule [" + rule.getName() + "] is null, the rule type is: " + rule.getRuleType());
                        }
                    }
                } catch (Exception ex) {
                    this.logger.error("An error occurred when auto notify rule [" + rule.getName() + "] execute," + ex.getMessage(), ex);
                }
            }
        }
    }

}
