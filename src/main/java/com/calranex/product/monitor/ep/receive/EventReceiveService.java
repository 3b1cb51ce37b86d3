/*
 * Starts and stops the JMS consumers that feed event processing, as a Spring-managed
 * LifecycleService. The injected services and property values are only held here and handed to
 * handler objects when startService runs. startService opens five receivers on the transfer queue,
 * one topic receiver whose handler refreshes caches, and sessionNum receivers on the event queue,
 * each with its own handler. stopService tears them all down, relying on the lists and topic
 * receiver that startService filled. init creates the lists during bean setup, so they exist
 * before either lifecycle method runs.
 */
package com.calranex.product.monitor.ep.receive;

import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueReceiver;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.service.jms.MQTopicReceiver;
import com.calranex.product.monitor.ep.common.service.jms.MockActiveMQConnectionFactory;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventDurationService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.log.service.EventsDeleteService;
import com.calranex.product.monitor.ep.log.service.EventsUpdateService;
import com.calranex.product.monitor.ep.log.service.MaPeriodEventsRecoverService;
import com.calranex.product.monitor.ep.process.EventProcessEngine;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.EventDataValidateService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;
import com.calranex.product.monitor.ep.process.service.RecoverNotifyService;
import com.calranex.product.monitor.ep.receive.handler.EventReceiveMsgHandler;
import com.calranex.product.monitor.ep.receive.handler.RefreshMsgHandler;
import com.calranex.product.monitor.ep.receive.handler.TransferReceiveMsgHandler;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import java.util.ArrayList;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Spring ordering value; lower values sort earlier wherever these beans are collected in order.
 */
@Order(value=10100)
@Service(EventReceiveService.SERVICE_NAME)
public class EventReceiveService implements LifecycleService
{
    public static final String SERVICE_NAME = "eventReceiveService";
    
    @Autowired
    private EventProcessEngine eventProcessEngine;
    
    @Autowired
    private CacheManagerService cacheManagerService;
    
    @Autowired
    private EventDBService eventDBService;
    
    @Autowired
    private IEventEsService eventEsService;
    
    @Autowired
    private EventProcessLogService eventProcessLogService;
    
    @Autowired
    private EventsUpdateService eventsUpdateService;
    
    @Autowired
    private EventsDeleteService eventsDeleteService;
    
    @Autowired
    private EventDurationService eventDurationService;
    
    /**
     * Injected by bean name rather than type, so this picks the bean registered as
     * historyEventsTransferHandler.
     */
    @Resource(name="historyEventsTransferHandler")
    private EventTransferHandler eventTransferHandler;
    
    // 事件级别表服务
    @Autowired
    private SeverityService severityService;
    
    @Autowired
    private DictService dictService;
    
    @Autowired
    private MockActiveMQConnectionFactory senderConnectionFactory;
    
    @Autowired
    private MQQueueSender serviceQSender;
    
    @Autowired
    private EventDataValidateService incorrectEventService;
    
    @Autowired
    private EventIncidentService eventIncidentService;
    
    @Autowired
    private RecoverNotifyService recoverNotifyService;
    
    @Autowired
    private MaPeriodEventsRecoverService maPeriodEventsRecoverService;
    
    
    /**
     * Event-queue receivers, one per session; startService fills the list and stopService iterates
     * it.
     */
    public ArrayList<MQQueueReceiver> qReceivers;
    
    /**
     * Transfer-queue receivers; startService always adds exactly five.
     */
    public ArrayList<MQQueueReceiver> transferReceivers;
    
    /**
     * Single receiver for configuration-refresh messages; stopService destroys it unconditionally,
     * so startService must have run first.
     */
    public MQTopicReceiver tReceiver;
    
    /**
     * The transfer loop reuses this field as its loop variable, so after startService it refers to
     * the last transfer receiver created.
     */
    public MQQueueReceiver qReceiver;
    
    @Value("${mq.queueName}")
    public String queueName;
    
    @Value("${mq.topicName}")
    public String topicName;
    
    @Value("${mq.transferQueueName}")
    public String transferQueueName;
    
    /**
     * Number of concurrent event-queue receivers; for example, 4 yields four handlers and four
     * receivers, and zero or less yields none.
     */
    @Value("${mq.sessionNum}")
    public int sessionNum;
    
    @Value("${system.region}")
    public String region;
    
    @Value("${system.datetimeFormat}")
    public String datetimeFormat;
    
    @Value("${monitor.event.notClose.enable}")
    public Boolean enableNotClose;
    
    @Value("${monitor.event.notClose.severity}")
    public String notCloseSeverity;
    
    @Value("${event.batch.close.enable}")
    public Boolean enableBatchClose;
    
    /** 是否丢弃重发的告警 **/
    @Value("${monitor.resend.discard.events}")
    private boolean enableResendDiscardEvents;
    
    @Autowired
    public void init()
    {
        qReceivers = new ArrayList<MQQueueReceiver>();
        transferReceivers = new ArrayList<MQQueueReceiver>();
    }

    @Override
    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    @Override
    public void startService() throws Exception
    {
        EventReceiveMsgHandler receiveHandler = null;
        TransferReceiveMsgHandler transferReceiveMsgHandler = null;
        RefreshMsgHandler refreshHandler = null;
        
        // The count of five transfer consumers is fixed and does not depend on sessionNum; each
        // consumer gets a new handler, so no handler object is shared between receivers.
        for (int i = 0; i<5; i++) {
            transferReceiveMsgHandler = new TransferReceiveMsgHandler(eventEsService, eventDBService,
                    eventsUpdateService, eventsDeleteService, region);
            qReceiver = new MQQueueReceiver(senderConnectionFactory, transferQueueName, transferReceiveMsgHandler);
            // The receiver is added to the list only after init returns, so if init throws,
            // startService aborts and earlier receivers remain in the list.
            qReceiver.init();
            transferReceivers.add(qReceiver);
        }
        
        // 接收配置表更新消息
        refreshHandler = new RefreshMsgHandler(cacheManagerService);
        // One topic receiver and one handler process every refresh notification.
        tReceiver = new MQTopicReceiver(senderConnectionFactory, topicName, refreshHandler);
        tReceiver.init();
        
        // 接收事件消息
        for (int i = 0; i < sessionNum; i++)
        {
            // A new handler per event receiver carries all the services plus the close, severity
            // and resend-discard settings read from properties.
            receiveHandler = new EventReceiveMsgHandler(eventDBService, eventEsService, eventProcessEngine, datetimeFormat,
                    serviceQSender, eventProcessLogService, eventDurationService, region, eventTransferHandler, 
                    severityService, dictService, incorrectEventService, eventIncidentService,
                    enableNotClose, notCloseSeverity, recoverNotifyService, enableBatchClose, maPeriodEventsRecoverService,
                    enableResendDiscardEvents);
            // This local shadows the qReceiver field, so event receivers are tracked only through
            // qReceivers.
            MQQueueReceiver qReceiver = new MQQueueReceiver(senderConnectionFactory, queueName, receiveHandler);
            qReceiver.init();
            qReceivers.add(qReceiver);
        }
    }

    @Override
    public void stopService() throws Exception
    {
        // 停止事件接收
        for (MQQueueReceiver eReceiver : qReceivers)
        {
            // Consumers are destroyed in the reverse of the order startService created them: event
            // receivers, then the refresh topic, then transfer receivers.
            eReceiver.destroy();
        }
        tReceiver.destroy();
        for (MQQueueReceiver tqReceiver : transferReceivers)
        {
            tqReceiver.destroy();
        }
    }
}
