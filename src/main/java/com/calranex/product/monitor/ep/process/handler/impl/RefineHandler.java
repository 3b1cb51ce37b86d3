/*
 * Applies the redefine rules from the session's refineRules through the shared analyse call, with
 * rule type 1. On a match it recomputes SEVERITYNAME from SEVERITY. If LASTOCCURRENCE is date text
 * rather than digits, it converts it back to epoch milliseconds. It then shortens an over-long
 * EVENTTITLE and writes one rule log for each id in the session's refineRulesId list. Any
 * exception is logged and swallowed, which skips the steps that follow it.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EPEContext;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 二次处理类
 */
@Service(RefineHandler.SERVICE_NAME)
@Order(30)
public class RefineHandler implements EventProcessHandler {

    public static final String SERVICE_NAME = "refineHandler";

    @Autowired
    public EventProcessLogService eventProcessLogService;
    @Autowired
    public EventRuleService eventRuleService;
    @Autowired
    public RuleEngineFactory ruleEngineFactory;
    @Autowired
    public SeverityService severityService;

    private Logger logger = Logger.getLogger(RefineHandler.class);
    @Autowired
    private EventBaseProcessService eventBaseProcessService;

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getName() {
        return "Event Redefine";
    }

    @Override
    public void process(FMEvent event, EventSession eventSession) {
        try {
            boolean hasAnalysed = this.eventBaseProcessService.analyse(event,
                (EventRuleEntity[]) eventSession.lookup("refineRules"), 1, eventSession);// 执行自动重定义规则
            if (hasAnalysed) {
                // SEVERITY is read here as a string. The other handlers convert it through
                // getInteger first.
                event.put("SEVERITYNAME", this.severityService
                    .getSeverityName(event.get("SEVERITY")));
                // 重定义字段格式化
                EPEContext context = eventSession.getContext();
                // LASTOCCURRENCE is already epoch milliseconds from the receive check. Only date text
                // that a rule action set is read in the configured datetimeFormat and stored back
                // as epoch milliseconds.
                String lastOccurrence = event.get("LASTOCCURRENCE");
                // The pattern accepts an optional minus sign followed by digits only, so a value
                // such as 12345 is left as is. Text that does not parse in the configured format
                // throws a ParseException. The catch below logs it, and the title trim and rule
                // logs are skipped.
                if (!lastOccurrence.matches("-?\\d+")) {
                    String dateFormatConfig = String
                        .valueOf(context.lookup("datetimeFormat"));
                    SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatConfig);
                    Date date = dateFormat.parse(lastOccurrence);
                    event.putLongDate("LASTOCCURRENCE", date.getTime());
                }
                // 处理标题长度
                String eventTitle = event.get("EVENTTITLE");
                // A null title is left alone. A title longer than 255 characters is cut to 254, so
                // a 300-character title keeps its first 254 characters.
                if (eventTitle != null && eventTitle.length() > 255) {
                    this.logger.info(
                        "The event title is too long and will be automatically intercepted. Please check the redefine rules");
                    event.put("EVENTTITLE",
                        eventTitle.substring(0, 254));
                }

                // analyse is expected to have filled this list. If the entry is missing, the loop
                // throws and the catch below logs the error.
                List<Long> ruleIds = (ArrayList) eventSession.lookup("refineRulesId");
                for (Long ruleId : ruleIds) {
                    this.eventProcessLogService.writerRuleLog(event.getId(),
                        event.getInteger("SOURCEID"), ruleId,
                        RuleTypeEnum.REDEFINE);
                }
            }
        } catch (Exception e) {
            this.logger.error(
                "An error occured when redefine the event,reason:" + e.getMessage(), e);
        }
    }
}
