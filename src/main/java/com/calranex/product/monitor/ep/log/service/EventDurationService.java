/*
 * Buffers event duration records in a bounded in-memory queue and persists them in batches from a
 * single daemon thread. Producers call writerLog or writerBatchLog, which drop records while the
 * store flag is off. init must create the queue before anything is written, and startService
 * launches the writer thread, which takes records, fills in the id and duration, and flushes them
 * through EventDurationDao. stopService clears isRunning and interrupts that thread.
 */
package com.calranex.product.monitor.ep.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.binary.framework.util.PrimaryKey;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventDuration;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.util.LinkedQueue;
import com.calranex.product.monitor.ep.log.bean.MonEventDurationLog;
import com.calranex.product.monitor.ep.log.dao.EventDurationDao;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件持续时间日志记录
 */
@Order(1052)
@Service("eventDurationService")
public class EventDurationService implements LifecycleService {
    private static final Logger logger = Logger.getLogger(EventDurationService.class);

    public static final String SERVICE_NAME = "eventDurationService";

    @Autowired
    private EventDurationDao eventDurationDao;
    private LinkedQueue<MonEventDuration> queue;
    private Thread eventDurationLogWriteThread;
    private boolean isRunning = false;
    @Value("${monitor.duration.records.store.enable}")
    private Boolean open;

    @Autowired
    public void init() {
        // Capacity 200000 caps how many records can wait between producers and the writer thread.
        queue = new LinkedQueue<MonEventDuration>(200000);
    } 

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void startService() {
        logger.info("Start the event process log write threads...");
        eventDurationLogWriteThread = new EPDurationLogWriteThread();
        eventDurationLogWriteThread.setName("Event Duration Log Write Thread");
        eventDurationLogWriteThread.setDaemon(true);
        isRunning = true;
        eventDurationLogWriteThread.start();
        logger.info("The event process log write threads started.");
    }

    @Override
    public void stopService() {
        isRunning = false;
        try {
            eventDurationLogWriteThread.interrupt();
        } catch (Exception e) {
           logger.error("An error occur when interrupt Duration log",e);
        }
    }

    public void writerLog(MonEventDuration log) {
        // When the injected flag is false every record is dropped here and never reaches the
        // queue.
        if(!open) {
            return;
        }
        try {
            queue.put(log);
        } catch (InterruptedException e) {
            logger.error("The queue is full, this Duration log information will be discarded...",e);
        }
    }

    public void writerBatchLog(List<MonEventDuration> list) {
        // Each element goes through writerLog, so the store flag is checked per record.
        for (MonEventDuration log : list) {
            writerLog(log);
        }
    }


    private class EPDurationLogWriteThread extends Thread {
        AtomicLong counter = new AtomicLong(0);

        List<MonEventDuration> logList = new LinkedList<MonEventDuration>();

        @Override
        public void run() {
            while (isRunning) {
                try {
                	int batchSize ;
                	// A backlog over 1000 raises the flush threshold to 100, giving larger bulk
                	// writes under load.
                	if (queue.getLength()>1000) {
						batchSize=100;
					}else {
						batchSize=10;
					}
                    MonEventDuration logBean = queue.take();
                    logBean.setId(PrimaryKey.getInstance("MON_EVENT_DURATION").next());
                    // The millisecond difference is cut to whole seconds by integer division:
                    // 65400 becomes 65. The cast requires each queued record to be a
                    // MonEventDurationLog; any other record throws, the exception is logged, and
                    // that record is lost.
                    logBean.setDuration(
                    		(((MonEventDurationLog) logBean).getProcessTime()-logBean.getFirstOccurrence().getTime())/1000);
                    ((MonEventDurationLog) logBean).setProcessTime(null);
					logList.add(logBean);

                    long tt = counter.incrementAndGet();
                    // The counter is cumulative, so a flush happens only when the running total is
                    // a multiple of the current batch size; at tt = 120 it flushes with batchSize
                    // 10 but not with 100.
                    if (tt % batchSize == 0) {
                        eventDurationDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
                        logger.info("Has been inserted [" + tt+"] event Duration log into the database");
                        logList.clear();
                    }

                    // Once the queue drains, pending records are written at once, so under light
                    // traffic each record goes out without waiting for a full batch. If a save
                    // throws, logList is not cleared and those records are sent again with the
                    // next flush.
                    if (queue.isEmpty() && logList.size()>0) {
                        eventDurationDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
                        logger.info("Has been inserted ["+tt+"] event Duration log into the database");
                        logList.clear();
                    }
                } catch (Exception ex) {
                    logger.error("An error occur when insert Duration log", ex);
                }
            }
        }
    }
}
