/*
 * Records notification outcomes for events and persists them in batches from one daemon thread.
 * writerNotifyLog and writerErrLog build a MonEventNotifyLog through createInstance and pass it to
 * writerLog, which queues it only while the store flag is on. init must create the queue first.
 * startService then runs EnLogWriteThread, which assigns an id, flattens the recipient set into a
 * receivers string, and flushes batches through EventNotifyLogDao until stopService clears
 * isRunning and interrupts the thread.
 */
package com.calranex.product.monitor.ep.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.binary.framework.util.PrimaryKey;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventNotifyHistory;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.monitor.ep.common.model.protocol.ResultCode;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.util.LinkedQueue;
import com.calranex.product.monitor.ep.log.bean.MonEventNotifyLog;
import com.calranex.product.monitor.ep.log.dao.EventNotifyLogDao;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件通知日志记录
 * 
 */
@Order(1051)
@Service("eventNotifyLogService")
public class EventNotifyLogService implements LifecycleService {
    private static final Logger logger = Logger.getLogger(EventNotifyLogService.class);

    public static final String SERVICE_NAME = "eventNotifyLogService";

    @Value("${system.serverName}")
    private String serverName;

    @Autowired
    private EventNotifyLogDao eventNotifyLogDao;

    private LinkedQueue<MonEventNotifyHistory> queue;

    private Thread eventNotifyLogWriteThread;

    private boolean isRunning = false;

    @Value("${monitor.notify.records.store.enable}")
    private Boolean open;

    @Autowired
    public void init() {
        // Capacity 200000 bounds the backlog between callers and the writer thread.
        queue = new LinkedQueue<MonEventNotifyHistory>(200000);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void startService() {
        logger.info("Start the event notification log write threads...");
        eventNotifyLogWriteThread = new EnLogWriteThread();
        eventNotifyLogWriteThread.setName("Event Notify Log Write Thread");
        eventNotifyLogWriteThread.setDaemon(true);
        isRunning = true;
        eventNotifyLogWriteThread.start();
        logger.info("The event notification log write threads started.");
    }

    @Override
    public void stopService() {
        isRunning = false;
        // Any failure to interrupt is swallowed silently; stopping still relies on isRunning being
        // false.
        try {
            eventNotifyLogWriteThread.interrupt();
        } catch (Exception e) {
        }
    }

    public void writerLog(MonEventNotifyHistory logBean) {
        // With the flag off, both success and error records are discarded here.
        if(!open) {
            return;
        }
        try {
            queue.put(logBean);
        } catch (InterruptedException e) {
            logger.error("The queue is full, this processing log information will be discarded...",e);
        }
    }
    
    
    /**
     * Fixes the sender to System, the event type to 1 and the status to SUCCESS, stamps the send
     * time with the current Date, and stores the codes of ruleType and outType, so neither enum
     * argument may be null.
     */
    private MonEventNotifyLog createInstance(String eventId, Long ruleId, int sendType, Long sendTime,
            Integer sourceId, Set<UserEntity> users, RuleTypeEnum ruleType,SendStatusEnum outType) {
    	MonEventNotifyLog logBean = new MonEventNotifyLog();
        logBean.setEventId(eventId);
        logBean.setSender("System");
        logBean.setProcessRule(ruleId);
        logBean.setRuleType(ruleType.getCode());
        logBean.setSendType(sendType);
        logBean.setSendTime(new Date());
        logBean.setSourceId(sourceId);
        logBean.setEventType(1);
        logBean.setUsers(users);
        logBean.setOutType(outType.getCode());
        logBean.setStatus(ResultCode.SUCCESS.getCode());
        logBean.setServerName(serverName);
        return logBean;
    }
    
    public void writerNotifyLog(String eventId, Long ruleId, int sendType, Long sendTime, Integer sourceId,
            Set<UserEntity> users, RuleTypeEnum ruleType,SendStatusEnum outType) {
        writerLog(createInstance(eventId,ruleId,sendType,sendTime,sourceId,users,ruleType,outType));
    }
    
    public void writerErrLog(String eventId, Long ruleId, int sendType, Long sendTime, Integer sourceId,
            Set<UserEntity> users, RuleTypeEnum ruleType,SendStatusEnum outType) {
    	MonEventNotifyLog logBean = createInstance(eventId,ruleId,sendType,sendTime,sourceId,users,ruleType,outType);
        // Same record as a success entry; only the status is switched to FAIL.
        logBean.setStatus(ResultCode.FAIL.getCode());
        writerLog(logBean);
    }

    /**
     * Builds one entry per user, shaped by sendType: 1 appends the email, 2 and 5 the mobile
     * number, 4 the WeChat number, and every other value the user name alone. For example,
     * sendType 2 with users A (mobile 111) and B (mobile 222) gives A|111,B|222, in the set's
     * iteration order.
     */
    private void getNotifiedPerson(MonEventNotifyLog log) {
        // 按发送方式拼接接收人信息
        if (null != log.getUsers() && !log.getUsers().isEmpty()) {
            StringBuffer sb = new StringBuffer();
            int sendType = log.getSendType();

            for (UserEntity user : log.getUsers()) {

                switch (sendType) {
                case 1:
                    sb.append(user.getUserName()).append("|").append(user.getEmail()).append(",");
                    break;

                case 2:
                    sb.append(user.getUserName()).append("|").append(user.getMobileNo()).append(",");
                    break;

                case 3:
                    sb.append(user.getUserName()).append(",");
                    break;

                case 4:
                    sb.append(user.getUserName()).append("|").append(user.getWeChatNo()).append(",");
                    break;
                    
                case 5:
                    sb.append(user.getUserName()).append("|").append(user.getMobileNo()).append(",");
                    break;
                    
                case 1000:
                	sb.append(user.getUserName()).append(",");
                	break;
                default:
                    sb.append(user.getUserName()).append(",");
                }
            }
            // Removes the comma left after the last entry; this is only reached with at least one
            // user, so the buffer is never empty here.
            log.setReceivers(sb.substring(0, sb.length() - 1));
            return;
        }
        // A null or empty user set leaves receivers as a single quote character.
        log.setReceivers("'");
    }

    private class EnLogWriteThread extends Thread {
        AtomicLong counter = new AtomicLong(0);
        List<MonEventNotifyHistory> logList = new LinkedList<MonEventNotifyHistory>();

        @Override
        public void run() {
            while (isRunning) {
                try {
                	int batchSize = 10 ;
                    // The threshold rises to 100 when more than 1000 records are waiting,
                    // otherwise flushes come every 10.
                    if (queue.getLength()>1000) {
    					batchSize=100;
    				}else {
    					batchSize=10;
    				}
                    MonEventNotifyHistory log = queue.take();
                    // The id comes from the PrimaryKey sequence keyed by the table name.
                    long id = PrimaryKey.getInstance("MON_EVENT_NOTIFY_HISTORY").next();
                    log.setId(id);
                    // Receivers are built before the user set is cleared, so the JSON batch
                    // carries the flattened string instead of the user objects. The cast fails for
                    // queued records that are not MonEventNotifyLog; such records are logged and
                    // dropped.
                    getNotifiedPerson((MonEventNotifyLog)log);
                    ((MonEventNotifyLog)log).setUsers(null);
                    logList.add(log);
                    
                    long tt = counter.incrementAndGet();
                    // The counter keeps running across batches, so this fires only when the total
                    // is a multiple of the batch size in force at that moment.
                    if (tt % batchSize == 0) {
                    	eventNotifyLogDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
                        logger.info("Has been inserted [" + tt+"] event notify log into the database");
                        logList.clear();
                    }

                    // Draining the queue flushes whatever is pending. A failed save leaves logList
                    // intact, so those records go out again with the next flush.
                    if(queue.isEmpty() && logList.size()>0) {
                    	eventNotifyLogDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
                        logger.info("Has been inserted ["+tt+"] event notify log into the database");
                        logList.clear();
                    }
                } catch (Exception ex) {
                    logger.error("An error occur when insert notify log", ex);
                }
            }
        }
    }

}
