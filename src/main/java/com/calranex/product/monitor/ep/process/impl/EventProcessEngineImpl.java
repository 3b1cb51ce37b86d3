/*
 * Runs each incoming event through the list of EventProcessHandler beans, which Spring injects
 * sorted by @Order (for example, the severity handler at 60 runs before the ticket handler at
 * 120). For each event, handle builds a fresh EventSession with region, server name, formatters
 * and a storm check time, gives the event an id, and loads every active rule set into the session.
 * processEvent then calls each handler in turn, timing each one, and finally sends any queued
 * memory or history transfer events to the history transfer handler. startService allocates the id
 * sequence and initialises each handler; stopService destroys them; bean destruction clears the
 * list.
 */
package com.calranex.product.monitor.ep.process.impl;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.ICalendarCacheService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.TransferEvent;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.service.sequence.ISequence;
import com.calranex.product.monitor.ep.common.service.sequence.ISequenceService;
import com.calranex.product.monitor.ep.common.service.sequence.SequenceServiceException;
import com.calranex.product.monitor.ep.process.EPEContext;
import com.calranex.product.monitor.ep.process.EventProcessEngine;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 
 * 类功能：事件处理引擎实现
 */
@Order(1090)
@Service("eventProcessEngine")
public class EventProcessEngineImpl implements EventProcessEngine, LifecycleService {
    /**
     * 日志记录器
     */
    private static final Logger logger = Logger.getLogger(EventProcessEngineImpl.class);
    /**
     * 序列号生成服务
     */
    @Autowired
    private ISequenceService SequenceService;
    /**
     * 事件处理器Bean列表
     */
    @Autowired
    private List<EventProcessHandler> handlerList;
    /**
     * 历史事件传送处理器
     */
    @Resource(name = "historyEventsTransferHandler")
    private EventTransferHandler eventTransferHandler;
    /**
     * 事件规则服务
     */
    @Autowired
    private EventRuleService eventRuleService;
    /**
     * 维护时间段服务
     */
    @Autowired
    private MaPeriodService maPeriodService;
    /**
     * 日历缓存服务
     */
    @Autowired
    private ICalendarCacheService calendarCacheService;
    /**
     * 严重级别缓存服务
     */
    @Autowired
    private SeverityService severityService;
    /**
     * 事件处理引擎上下文配置
     */
    @Autowired
    private EPEContext context;
    /**
     * 事件计数器
     */
    private AtomicLong counter;
    /**
     * 引擎名称实例
     */
    private String engineName;
    /**
     * 事件ID生成器
     */
    private ISequence idGen;
    /**
     * 引擎开启标志
     */
    private boolean startFlag;
    /**
     * 所属的引擎组名称
     */
    private String epGroupName;

    /**
     * Spring注入时调用的初始化方法
     */
    @Autowired
    public void init() {
        // The group and engine names are read once here, at injection. The id generator is set
        // only later, by startService.
        this.counter = new AtomicLong();
        this.epGroupName = ((String) this.context.lookup("Engine.Group.Name"));
        this.engineName = ((String) this.context.lookup("Engine.Instance.Name"));
    }

    @Override
    public void handle(FMEvent event) {
        // t1 is taken before the session is set up, so the total time includes rule loading and id
        // generation.
        long t1 = System.currentTimeMillis();
        EventSession es = new EventSession(this.context);
        es.put("region", this.epGroupName);
        es.put("serverName", this.engineName);
        // Each event gets its own formatter instances, because SimpleDateFormat is not thread-safe
        // and handlers read these from the session.
        es.put("datetimeFormat", new SimpleDateFormat((String) this.context.lookup("datetimeFormat")));
        es.put("dateFormat", new SimpleDateFormat((String) this.context.lookup("dateFormat")));
        long stormCheckTime = getStormCheckTime();
        es.put("stormCheckTime", stormCheckTime);
        // For example, group "G", sequence value 42 and random 1234 give the id "G42-1234".
        StringBuffer sb = new StringBuffer(this.epGroupName);
        try {
            sb.append(this.idGen.next()).append("-").append(new Random().nextInt(10000));
            event.setId(sb.toString());
        } catch (SequenceServiceException e1) {
            // The fallback id has no separators after the colon. For example, group G, engine E,
            // millis 5000 and random 7 give "G:E50007".
            event.setId(this.epGroupName + ":" + this.engineName + System.currentTimeMillis()
                    + new Random().nextInt(10000));
        }
        // The id is also written into the event's fields under ID, so it travels with the field
        // map.
        event.put("ID", event.getId());
        try {
            loadRules(es);
            long t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) {
                logger.debug("[" + event.getId() + "]Load rule cost：" + (t2 - t1) + "ms");
            }
            es.put("Load rule cost:　", t2 - t1);
            processEvent(event, es);
        } catch (Exception e) {
            logger.error("Event processing engine has reached the limit of processing, refused to accept the event.", e);
            return;
        }
        long t4 = System.currentTimeMillis();
        es.put("Total event processing time", t4 - t1);
        logger.info("[" + event.getId() + "]Event processing engine process event[Identifier:" + event.getIdentifier()
                + "] cost:" + (t4 - t1) + "ms");
        // The counter counts only events that reached this point.
        logger.info("Event processing engine total process events:[" + this.counter.incrementAndGet() + "]");
    }

    public void startService() throws Exception {
        // Repeated starts are no-ops. The flag is set only after every handler's init succeeds. A
        // failing init is rethrown and leaves the engine unstarted, so a retry allocates the
        // sequence again.
        if (this.startFlag) {
            return;
        }
        logger.info("Starting the event processing engine [" + this.epGroupName + "][" + this.engineName + "]...");
        this.idGen = this.SequenceService.allocate("FMS_EVENT_SEQ", 1L, 1000);
        for (EventProcessHandler handler : this.handlerList) {
            try {
                handler.init();
            } catch (Exception ex) {
                logger.error("Initial event processing action: " + handler.getName() + " error,please check the config.", ex);
                throw ex;
            }
        }
        this.startFlag = true;

        // The max and min severity are read from the severity cache on every start and bound into
        // the shared context.
        this.context.bind("maxSeverity", this.severityService.getMaxSeverity());
        this.context.bind("minSeverity", this.severityService.getMinSeverity());
        logger.info("Event processing engine[" + this.epGroupName + "][" + this.engineName + "] started.");
    }

    public void stopService() throws Exception {
        logger.info("Closing event processing engine[" + this.epGroupName + "][" + this.engineName + "]...");
        // The flag is cleared first. A failing destroy is logged and the loop continues, so each
        // handler still gets its destroy call. For the ticket handler, destroy shuts down its
        // queue sender.
        this.startFlag = false;
        for (EventProcessHandler handler : this.handlerList) {
            try {
                handler.destroy();
            } catch (Exception ex) {
                logger.error("Destroy event processing action: " + handler.getName() + "error.", ex);
            }
        }
        logger.info("Event processing [" + this.epGroupName + "][" + this.engineName + "] closed.");
    }

    /**
     * The handler list is released when the bean is destroyed, not at stopService, so a later
     * startService initialises and runs the handlers again.
     */
    @PreDestroy
    public void destroy() {
        synchronized (this) {
            this.handlerList.clear();
        }
    }


    public String getServiceName() {
        return "EventProcessEngine: " + this.epGroupName + ":" + this.engineName;
    }

    /**
     * 使用事件处理器List进行单条事件的处理
     *
     * @param event
     * @param es
     */
    private void processEvent(FMEvent event, EventSession es) {
        // Success starts true. A handler that sets it false stops the chain before the next
        // handler runs. A handler that throws is logged, and the next one still runs.
        event.setSuccess(true);
        for (EventProcessHandler handler : this.handlerList) {
            try {
                if (!event.isSuccess()) {
                    break;
                }
                long t2 = System.currentTimeMillis();
                handler.process(event, es);
                long t3 = System.currentTimeMillis();
                // Each handler's time is stored in the session under its name, for example "Event
                // Ticket Send".
                es.put(handler.getName(), t3 - t2);
                if (logger.isDebugEnabled()) {
                    logger.debug("[" + event.getId() + "]" + handler.getName() + " cost:" + (t3 - t2) + "ms");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        // The transfer is sent once per event, after all handlers have run. It combines both lists
        // and is tagged with the session region, which is the engine group name.
        if ((!es.getTransferHisEvents().isEmpty()) || (!es.getTransferMemEvents().isEmpty())) {
            TransferEvent transferEvent = new TransferEvent(es.getTransferMemEvents(), es.getTransferHisEvents(),
                    (String) es.lookup("region"));
            this.eventTransferHandler.send(transferEvent);
        }
    }

    /**
     * 加载事件处理器需要用到的规则
     *
     * @param eventSession
     */
    private void loadRules(EventSession eventSession) {
        // Rules are loaded per event, so cache changes reach the next event. Each type number maps
        // to the session key that handlers look up, for example type 7 to "ticketRules" and type
        // 14 to "severityRedefineRules".
        eventSession.put("refineRules", this.eventRuleService.getActiveEventRulesByType(1));
        eventSession.put("filterRules", this.eventRuleService.getActiveEventRulesByType(2));
        eventSession.put("reguateRules", this.eventRuleService.getActiveEventRulesByType(3));
        eventSession.put("notifyRules", this.eventRuleService.getActiveEventRulesByType(6));
        eventSession.put("ticketRules", this.eventRuleService.getActiveEventRulesByType(7));
        eventSession.put("autoRules", this.eventRuleService.getActiveEventRulesByType(8));
        eventSession.put("associateRules", this.eventRuleService.getActiveEventRulesByType(9));
        eventSession.put("suppressRules", this.eventRuleService.getActiveEventRulesByType(10));


        eventSession.put("link2CiRules", this.eventRuleService.getActiveEventRulesByType(12));
        eventSession.put("link2KpiRules", this.eventRuleService.getActiveEventRulesByType(13));

        eventSession.put("severityRedefineRules", this.eventRuleService.getActiveEventRulesByType(14));

        eventSession.put("convergeRules", this.eventRuleService.getActiveEventRulesByType(20));

        eventSession.put("maPeriodRules", this.maPeriodService.getMaPeriodEntityAfterFilter());
        eventSession.put("maPeriodCalendar", this.calendarCacheService.getCalendarEntityMap());
    }

    /**
     * 某个时间段内防风暴的检测频率
     *
     * @return
     */
    private long getStormCheckTime() {
        // This returns 0, so every session carries stormCheckTime 0.
        return 0L;
    }
}
