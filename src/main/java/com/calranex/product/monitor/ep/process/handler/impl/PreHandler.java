/*
 * Fills in the base fields every event needs before the later handlers see it. The event id is
 * copied into SERIAL and ID, and the node name is stamped from the session. A missing
 * FIRSTOCCURRENCE falls back to LASTOCCURRENCE. The SMS, email and ticket flags are reset to 0.
 * The original summary and severity are saved, and the severity name is resolved. Finally, each
 * injected ParticularProfession bean runs doBiz on the event in list order. There is no try/catch,
 * so any exception here propagates to the caller.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.ParticularProfession;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 前置处理器
 */
@Service(PreHandler.SERVICE_NAME)
@Order(10)
public class PreHandler implements EventProcessHandler {

    private Logger logger = Logger.getLogger(PreHandler.class);

    public static final String SERVICE_NAME = "preHandler";

    // 获取初始化好的业务
    @Autowired
    private List<ParticularProfession> particularProfessions;
    @Autowired
    private SeverityService severityService;

    @Override
    public void process(FMEvent event, EventSession eventSession) {
        String eventId = event.getId();
        event.put("SERIAL", eventId);// 事件SERIAL，即事件ID
        event.put("ID", eventId);
        event.put("SERVERNAME",
            (String) eventSession.lookup("serverName"));// 标记事件所在节点;
        event.put("SERVERSERIAL", "1");// 标记事件已做过获取serial操作;
        // 首次产生时刻缺失时取最后产生时刻
        Long firstOccurrence = event.getLongDate("FIRSTOCCURRENCE");// 事件首次产生时刻
        // If LASTOCCURRENCE is also missing, the value copied here is whatever getLongDate returns
        // for it.
        if (firstOccurrence == null)
            event.putLongDate("FIRSTOCCURRENCE",
                event.getLongDate("LASTOCCURRENCE"));
        // StateChange缺失时置为空
        Long stateChange = event.getLongDate("STATECHANGE");
        // A missing STATECHANGE is set explicitly as a null entry, not left absent.
        if (null == stateChange) {
            event.put("STATECHANGE", null);
        }

        // 短信、邮件、工单标志置为0
        event.putInteger("ALARMSMS", 0);
        event.putInteger("ALARMEMAIL", 0);
        event.putInteger("ALARMTICKET", 0);

        // Only SOURCESUMMARY is shortened, and SUMMARY stays whole. A 1500-character summary keeps
        // its first 1020 characters, while one of exactly 1024 characters is stored in full.
        if (event.get("SUMMARY").length() > 1024) {// 摘要长度
            event.put("SOURCESUMMARY",
                event.get("SUMMARY").substring(0,
                    1020));// 原始告警摘要，截取前1020字再做存放
        } else {
            event.put("SOURCESUMMARY",
                event.get("SUMMARY"));// 原始告警摘要
        }
        // SOURCESEVERITY becomes the incoming source value, an underscore, then SEVERITY. For
        // example, "3" and 5 give "3_5".
        event.put("SOURCESEVERITY",
            event.get("SOURCESEVERITY") + "_"
                                                             + event.get("SEVERITY"));// 源级别值;
        event.put("SEVERITYNAME", this.severityService
            .getSeverityName(event.getInteger("SEVERITY").toString()));
        logger.debug("Event prepare.");
        // Each business hook sees the event with all of the fields above already set.
        for (ParticularProfession pp : this.particularProfessions) {
            pp.doBiz(event, eventSession);
        }

    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public String getName() {
        return "Event Preproccess";
    }

}
