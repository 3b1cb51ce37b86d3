/*
 * Runs the auto-notify rules for an event and records the outcome on the event and in the session.
 * process stops early for events that fail the source check. It also stops for events that fail
 * the tally check, unless their source is listed in the repeat-notify config. Each active rule
 * that needToNotify accepts has its action evaluated into the event, is sent through notifyI, and
 * has its id appended to the session's notifyRulesId list. The session's ALARM flags are then
 * copied onto the event. If any send succeeded, setNotifyFlag stores them, and the event is queued
 * as an update to the history store. One rule log is written per collected rule id.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.impl.NotifyService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件通知处理器
 */
@Service(NotifyHandler.SERVICE_NAME)
@Order(110)
public class NotifyHandler implements EventProcessHandler {

    public static final String SERVICE_NAME = "notifyHandler";

    @Autowired
    public EventRuleService eventRuleService;
    @Autowired
    public EventProcessLogService eventProcessLogService;
    @Autowired
    public EventNotifyLogService eventNotifyLogService;
    @Autowired
    public EventBaseProcessService eventBaseProcessService;
    @Autowired
    public RuleEngineFactory ruleEngineFactory;
    @Autowired
    public NotifyService notifyService;
    @Resource(name = "serviceQSender")
    public MQQueueSender qSender;
    private Logger logger = Logger.getLogger(NotifyHandler.class);
    @Value("${weChat.enableCustomize}")
    private Boolean enableCustomize;
    /**
     * When false, hitConfig always returns false, so every event must pass the tally check to be
     * notified.
     */
    @Value("${event.repeat.notify.enable}")
    private Boolean enableRepeatNotify;
    /**
     * A comma-separated list of source ids, matched by hitConfig.
     */
    @Value("${event.repeat.notify.sourceIds}")
    private String repeatNotifySourceIds;
    @Autowired
    private EventDBService eventMemService;
    @Autowired
    private SeverityService severityService;

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
        // The queue sender is shut down together with this handler.
        qSender.destroy();
    }

    @Override
    public String getName() {
        return "Event Notify";
    }

    @Override
    public void process(FMEvent event, EventSession eventSession) {
        try {
            if (!eventBaseProcessService.checkSourceId(event, 0)) {
                return;
            }
            // A source listed in the repeat-notify config skips the tally check, so its events are
            // notified even when checkTally fails.
            if (!hitConfig(event) && !eventBaseProcessService.checkTally(event, 1)) {
                return;
            }

            EventRuleEntity[] rules = (EventRuleEntity[]) eventSession.lookup("notifyRules");
            if (rules.length == 0) {
                logger.info("There are no rules in the notify group.");
                return;
            }
            // SEVERITYNAME is recomputed here from the current SEVERITY, because earlier handlers
            // may have changed SEVERITY since PreHandler first set the name.
            event.put("SEVERITYNAME", this.severityService
                .getSeverityName(event.getInteger("SEVERITY").toString()));
            boolean isNotified = false;
            boolean needDo = false;
            boolean success = false;
            for (EventRuleEntity rule : rules) {
                if (rule.isActive()) {
                    try {
                        // A rule is only acted on when needToNotify accepts the event for that
                        // rule.
                        needDo = notifyService.needToNotify(event, rule);
                        if (!needDo) {
                            continue;
                        }
                        AutoNotifyAction action = (AutoNotifyAction) rule.getAction();
                        if (action != null) {
                            // evalEvent runs before notifyI, so the notification is built from the
                            // event as the action has filled it in.
                            eventBaseProcessService.evalEvent(action, event);

                            // Only a true result sets isNotified. The rule id is added to
                            // notifyRulesId whether or not the send succeeded.
                            success = notifyService.notifyI(event, eventSession, action,
                                rule.getId(), false);
                            if (success) {
                                isNotified = true;
                            }
                            ((ArrayList) eventSession.lookup("notifyRulesId")).add(rule.getId());
                        } else {
                            logger.info("The action of rule [" + rule.getName()
                                        + "] is null, the rule type is: " + rule.getRuleType());
                        }
                    } catch (Exception ex) {
                        logger.error("An error occured when auto notify rule [" + rule.getName()
                                     + "] execute," + ex.getMessage(), ex);
                    }
                }
            }

            Set<String> alarm = new HashSet<String>();
            // The session flags are compared with the string "1". If a flag is absent or holds
            // another value, the event keeps its existing value, which PreHandler set to 0 for SMS
            // and email.
            if ("1".equals(eventSession.lookup("ALARMSMS"))) {
                event.putInteger("ALARMSMS", 1);
                alarm.add("ALARMSMS");
            }
            if ("1".equals(eventSession.lookup("ALARMEMAIL"))) {
                event.putInteger("ALARMEMAIL", 1);
                alarm.add("ALARMEMAIL");
            }
            if ("1".equals(eventSession.lookup("ALARMWECHAT"))) {
                event.putInteger("ALARMWECHAT", 1);
            }
            if (isNotified) {
                // Only columns 0 and 1 are filled: the flag value and the field name. The third
                // row is set to "1" and ALARMWORKFLOW only when the WeChat or custom flag is "1",
                // and its entries stay null otherwise.
                String[][] notifyArray = new String[3][3];
                notifyArray[0][0] = (String) eventSession.lookup("ALARMSMS");
                notifyArray[0][1] = "ALARMSMS";

                notifyArray[1][0] = (String) eventSession.lookup("ALARMEMAIL");
                notifyArray[1][1] = "ALARMEMAIL";

                if ("1".equals(eventSession.lookup("ALARMWECHAT"))
                    || "1".equals(eventSession.lookup("ALARMCUSTOM"))) {
                    notifyArray[2][0] = "1";
                    notifyArray[2][1] = "ALARMWORKFLOW";
                }

                Long now = System.currentTimeMillis();

                // The history update is queued only when setNotifyFlag returns a positive count.
                int count = this.eventMemService.setNotifyFlag(event.get("SERIAL"), now,
                    notifyArray);
                if (count > 0) {
                    JSONObject fields = new JSONObject(3);
                    fields.put("ALARMSMS", event.getInteger("ALARMSMS"));
                    fields.put("ALARMEMAIL", event.getInteger("ALARMEMAIL"));
                    FMEvent transferEvent = new FMEvent(fields);
                    // The event itself, marked IFNOTIFY "1" with transfer flag UPD, is what goes
                    // into the session's history transfer list.
                    event.put("IFNOTIFY", "1");
                    event.setTransferFlag("UPD");
                    eventSession.addTransferHisEvent(event);// 更新历史事件库
                }
            }
            // One rule log is written per collected id, including rules whose notification did not
            // succeed.
            if (eventSession.lookup("notifyRulesId") != null) {
                List<Long> ruleIds = (ArrayList) eventSession.lookup("notifyRulesId");
                for (Long ruleId : ruleIds) {
                    eventProcessLogService.writerRuleLog(event.getId(),
                        event.getInteger(
                            "SOURCEID"),
                        ruleId, RuleTypeEnum.AUTO_NOTIFY);
                }
            }
        } catch (Exception e) {
            logger.error("An error occured when event notify,reason:" + e.getMessage(), e);
        }
    }

    /**
     * 命中配置检查：事件来源是否在重复通知配置的来源列表中
     */
    private boolean hitConfig(FMEvent event) {

        if (!enableRepeatNotify) {
            return false;
        }
        // Wrapping both strings in commas makes the check match whole ids only. For example,
        // source 12 matches ",3,12,40," through ",12,", but source 1 does not, even though "12"
        // contains "1". Entries must be written without spaces, because ", 12," would not match
        // ",12,".
        String sourceId = "," + event.get("SOURCEID") + ",";
        String sourceIds = "," + repeatNotifySourceIds + ",";
        if (sourceIds.indexOf(sourceId) >= 0) {
            return true;
        }

        return false;
    }

}
