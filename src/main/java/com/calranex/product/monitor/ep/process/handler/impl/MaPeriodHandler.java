/*
 * Applies maintenance-period rules to an event. process handles a recovery event itself: it resets
 * the event's counters, writes it straight to history, and marks it unsuccessful. Any other event
 * goes to analyse with the session's maPeriodRules. analyse walks the active rules in set order
 * and stops at the first rule that passes checkMaPeriod and whose timeframe contains
 * LASTOCCURRENCE. When enableIntoCurrentList is false, that rule's match flags the event for
 * discard and analyse returns true. process then stores the event as discarded and writes a rule
 * log, using the rule id that analyse placed in slot 0 of the session's maPeriodRulesId array.
 * When the flag is true, the event is kept and only its SUMMARY gains a maintenance prefix.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.common.model.cache.CalendarEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.util.TimeframeUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 屏蔽期处理类
 */
@Service(MaPeriodHandler.SERVICE_NAME)
@Order(40)
public class MaPeriodHandler implements EventProcessHandler {

    private Logger logger = Logger.getLogger(MaPeriodHandler.class);

    public static final String SERVICE_NAME = "maPeriodHandler";

    @Autowired
    public EventProcessLogService eventProcessLogService;
    @Autowired
    public RuleEngineFactory ruleEngineFactory;
    @Autowired
    public EventBaseProcessService eventBaseProcessService;
    @Autowired
    public IEventEsService eventESService;
    /**
     * When true, an in-window event is kept and annotated rather than discarded, and analyse
     * returns false for it.
     */
    @Value("${monitor.discard.event.intoCurrentList}")
    private Boolean enableIntoCurrentList;

    @Override
    public void init() {
    }

    @Override
    public void process(FMEvent event, EventSession eventSession) {
        try {
            // Recovery events never reach analyse. They get the same TALLY, ACKNOWLEDGED, GRADE
            // and DUPLICATESERIAL reset that the discard branch in analyse applies.
            if (event.getBooleanValue("ISRECOVER")) {
                // 恢复事件不走过滤
                event.putInteger("TALLY", 1);
                event.putInteger("ACKNOWLEDGED", 0);
                event.putInteger("GRADE", 0);
                // DUPLICATESERIAL is pointed at the event's own SERIAL.
                event.put("DUPLICATESERIAL",
                    event.get("SERIAL"));

                eventESService.insertHistoryEvent(event);// 立即落地；
                event.setSuccess(false);// 直接返回，不再继续处理；
                return;
            }

            // On a match, analyse writes the matching rule id into slot 0 of the session's
            // maPeriodRulesId array, and the rule log below reads it back.
            boolean hasAnalysed = analyse(event,
                (Set<MaPeriodEntity>) eventSession.lookup("maPeriodRules"), eventSession);// 执行屏蔽期规则

            if (hasAnalysed) {
                // analyse returns true only after setting FILTERTYPE to 2, so every hit reported
                // by analyse takes the discard path.
                if (event.getInteger("FILTERTYPE") == 2 // 维护期屏蔽事件
                ) {
                    logger.info("Event[" + event.getId()
                                + "] has been discard by maintenance period rule: ["
                                + event.get("RULENAME") + "]. Event message:"
                                + event.getAll().toString());
                    eventESService.insertDiscardEvent(event);// 丢弃事件写库
                    event.setSuccess(false);
                }
                // This overwrites the integer BLACKOUT of 1 that analyse wrote with the string
                // "1".
                event.put("BLACKOUT", "1");// 屏蔽期内的事件均打标
                // Slot 0 holds the id of the rule that matched, as written by analyse just before
                // its break.
                long ruleId = ((long[]) eventSession.lookup("maPeriodRulesId"))[0];
                eventProcessLogService.writerRuleLog(event.getId(),
                    event.getInteger("SOURCEID"), ruleId,
                    RuleTypeEnum.MA_PERIOD);// 如果命中，记录日志
            }
        } catch (Exception e) {
            logger.error("An exception occured when filter events, " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only when a rule matched and enableIntoCurrentList is false. In the
     * keep-and-annotate case it returns false, but it still writes MAPERIODID and the session rule
     * id. An empty rule set returns false without touching the event.
     */
    public boolean analyse(FMEvent event, Set<MaPeriodEntity> rules, EventSession eventSession) {
        boolean hasAnalysed = false;
        if (rules.isEmpty()) {
            logger.info("There are no rules in [Maintenance period rule].");
            return false;
        }
        // Calendars are keyed by calendar id. Only rules with loop type 5 read them.
        Map<Long, CalendarEntity> calendarEntityMap = (Map<Long, CalendarEntity>) eventSession
            .lookup("maPeriodCalendar");

        boolean needDo = false;
        for (MaPeriodEntity rule : rules) {
            // Inactive rules are skipped before the more costly checks.
            if (!rule.isActive())
                continue;// 不是激活的规则
            try {
                needDo = eventBaseProcessService.checkMaPeriod(rule, event, 2);
                if (!needDo) {
                    continue;
                }
                boolean isActive = false;
                // 是否在生效时间内
                try {
                    // LASTOCCURRENCE must be epoch milliseconds. A non-numeric value throws inside
                    // the inner try, leaves isActive false, and the rule is skipped.
                    String lastOccurrence = event.get("LASTOCCURRENCE");
                    Date date = new Date(Long.parseLong(lastOccurrence));

                    // A calendar rule whose calendar id is missing from the session map is never
                    // active, because isActive keeps its false default.
                    if (rule.getTimeframe().getLoopType() == 5) {// 日历
                        long calendarId = rule.getTimeframe().getCalendarId();
                        if (calendarEntityMap.containsKey(calendarId)) {// 规则中有日历的放入
                            CalendarEntity ruleCalendar = calendarEntityMap.get(calendarId);// 日历
                            isActive = TimeframeUtil.isExecute(rule.getTimeframe(), date.getTime(),
                                ruleCalendar.getDay());
                        }
                    } else {
                        isActive = TimeframeUtil.isExecute(rule.getTimeframe(), date.getTime());
                    }
                } catch (Exception de) {
                    logger.error("Execution time check error.", de);
                }
                // The first rule found active wins. The break at the end of this block stops any
                // later rule from changing the event.
                if (isActive) {
                    if (!this.enableIntoCurrentList) {
                        event.putInteger("BLACKOUT", 1);
                        event.putInteger("FILTERTYPE", 2);// 2-维护期屏蔽
                        event.putInteger("TALLY", 1);
                        event.putInteger("ACKNOWLEDGED", 0);
                        event.putInteger("GRADE", 0);
                        event.put("DUPLICATESERIAL",
                            event.get("SERIAL"));
                        event.put("RULENAME", rule.getName());
                        // The identifier is MA_, then SOURCECINAME, SOURCEIDENTIFIER and
                        // SOURCEALERTKEY, joined by underscores. For example, host1, cpu and load
                        // give MA_host1_cpu_load.
                        String identifier = "MA_"
                                            + event.get(
                                                "SOURCECINAME")
                                            + "_"
                                            + event.get(
                                                "SOURCEIDENTIFIER")
                                            + "_"
                                            + event.get(
                                                "SOURCEALERTKEY");
                        // The identifier is written both as the IDENTIFIER field and through
                        // setIdentifier on the event object.
                        event.put("IDENTIFIER", identifier);
                        event.setIdentifier(identifier);
                        event.put("MAPERIODID",
                            String.valueOf(rule.getId()));
                        hasAnalysed = true;
                    } else {
                        event.put("MAPERIODID",
                            String.valueOf(rule.getId()));
                        logger.debug(
                            "Enable into current, the discard event will show in current list.");
                        // The window shown comes from the timeframe's start and end values,
                        // formatted as MM/dd HH:mm in the JVM's default time zone.
                        long endTime = rule.getTimeframe().getEndTime();
                        long startTime = rule.getTimeframe().getStartTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                        String timeRange = sdf.format(new Date(startTime)) + " - "
                                           + sdf.format(new Date(endTime));
                        // The original summary is kept after the prefix. The result reads ##维护中##,
                        // then the rule name, then ##时间 with the time range, then ## and the old
                        // SUMMARY.
                        event.put("SUMMARY", "##维护中##" + rule.getName() + "##时间 " + timeRange
                                             + "##" + event.get("SUMMARY"));
                        // Returning false here means process neither discards the event nor writes
                        // a rule log for it.
                        hasAnalysed = false;
                    }
                    ((long[]) eventSession.lookup("maPeriodRulesId"))[0] = rule.getId();

                    break;
                }
            } catch (Exception ex) {
                // A failure in one rule is logged, and the loop moves on to the next rule.
                logger.error("An error occured when execute the rule[" + rule.getName()
                             + "] in group [Maintenance period]," + ex.getMessage(), ex);
            }
        }
        return hasAnalysed;
    }

    @Override
    public String getName() {
        return "maPeriodHandler";
    }

    @Override
    public void destroy() {
    }

}
