/*
 * Buffers event processing history records in an in-memory queue and writes them to storage in
 * batches from one background daemon thread. The public writer methods build a
 * MonEventProcessHistory stamped with the server name and current time, then hand it to writerLog.
 * writerLog drops the record when the store switch is off and otherwise enqueues it. The consumer
 * started by startService gives each record an id from the MON_EVENT_PROCESS_HISTORY key sequence
 * and flushes batches through EventProcessLogDao. stopService clears the running flag and
 * interrupts the consumer, and records still queued at that point are not written.
 */
package com.calranex.product.monitor.ep.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.binary.framework.util.PrimaryKey;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventProcessHistory;
import com.calranex.product.monitor.ep.common.model.protocol.OperateTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.util.LinkedQueue;
import com.calranex.product.monitor.ep.log.dao.EventProcessLogDao;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件处理日志写入服务
 */
@Order(1050)  
@Service(EventProcessLogService.SERVICE_NAME)
public class EventProcessLogService implements LifecycleService{
	private static final Logger logger = Logger.getLogger(EventProcessLogService.class);

	/** 服务名称 */
	public static final String SERVICE_NAME                    = "eventProcessLogService";

	/** 服务器名称 */
	@Value("${system.serverName}")
	private String serverName;

	@Autowired
	private EventProcessLogDao eventProcessLogDao;

	/**
	 * Shared by every producer calling writerLog and the single consumer thread; created in init
	 * with the value 200000.
	 */
	private LinkedQueue<MonEventProcessHistory> queue;

	/** 事件处理日志写入线程 */
	private Thread eventProcessLogWriteThread;

	private boolean isRunning = false;

	private final Map<Integer,String>             operateMsgMap             = new HashMap<Integer,String>();
	private final Map<Integer,String>             operateRuleMsgMap         = new HashMap<Integer,String>();
	private final Map<Integer,Short>              operateRuleOrderMap       = new HashMap<Integer,Short>();

	/***
	 * 是否打开事件处理历史
	 */
	@Value("${monitor.process.records.store.enable}")
	private Boolean open;

	@Autowired
	public void init(){
		//队列数量
		queue = new LinkedQueue<MonEventProcessHistory>(200000);

	}
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void startService() {
		logger.info("Start the event process log write threads...");
		eventProcessLogWriteThread = new EPLogWriteThread();
		eventProcessLogWriteThread.setName("Event Process Log Write Thread");
		eventProcessLogWriteThread.setDaemon(true);
		// The flag is set before start() so the consumer's first loop check sees true; in the
		// reverse order the thread could exit at once.
		isRunning = true;
		eventProcessLogWriteThread.start();
		logger.info("The event process log write threads started.");
	}
	
	@Override
	public void stopService() {
		isRunning = false;
		try {
			// Interrupts the consumer so a thread waiting in take() can leave and see the cleared
			// flag; if startService never ran, the thread is null and the resulting exception is
			// swallowed here.
			eventProcessLogWriteThread.interrupt();
		}catch (Exception e){}
	}

	/** 事件处理-产生了事件 */
	public void writerEventOccLog(String eventId, Integer sourceId) {
		// Occurrence records carry rule 0, rule type 0, process type 9, order 0 and status 1, with
		// "System" as the operator.
		MonEventProcessHistory log = new MonEventProcessHistory();
		log.setEventId(eventId);
		log.setSourceId(sourceId);
		log.setProcessRule(0L);
		log.setRuleType(0);
		log.setProcessType(9);
		log.setProcessPersonId("System");
		log.setProcessMsg("event occur");
		log.setProcessTime(new Date());
		log.setOrder(0);
		log.setStatus(1);
		log.setServerName(serverName);
		writerLog(log);
	}
	
	/** 事件处理-规则处理日志写入数据库 */
	public void writerRuleLog(String eventId, Integer sourceId, Long processRule, RuleTypeEnum ruleType) {
		// Code, message and order come from the rule type enum, with process type 8 and status 1;
		// a null ruleType throws before anything is queued.
		MonEventProcessHistory log = new MonEventProcessHistory();
		log.setEventId(eventId);
		log.setSourceId(sourceId);
		log.setProcessRule(processRule);
		log.setRuleType(ruleType.getCode());
		log.setProcessType(8);
		log.setProcessPersonId("System");
		log.setProcessMsg(ruleType.getMessage());
		log.setProcessTime(new Date());
		log.setOrder(ruleType.getOrder());
		log.setStatus(1);
		log.setServerName(serverName);
		writerLog(log);
	}

	/**
	 * 按默认的处理动作,写日志
	 * 
	 * @param operateType
	 */
	public void writerOperateLog(String eventId, Integer sourceId, OperateTypeEnum operateType, String msg) {
		MonEventProcessHistory log = new MonEventProcessHistory();
		log.setEventId(eventId);
		log.setSourceId(sourceId);
		log.setProcessRule(0L);
		log.setRuleType(0);
		log.setProcessType(operateType.getCode());
		log.setProcessPersonId("System");
		log.setProcessMsg(operateType.getMessage());
		// A non-null msg replaces the enum's default message; null keeps the default.
		if (msg != null){
			log.setProcessMsg(msg);
		}
		log.setProcessTime(new Date());
		log.setOrder(0);
		// Status comes from the operate type's result rather than the fixed 1 used for occurrence
		// and rule records.
		log.setStatus(operateType.getResult());
		log.setServerName(serverName);
		writerLog(log);
	}

	/**
	 * 按默认的处理动作,写日志(主要用于手动处理事件)
	 * 
	 * @param operateType
	 * @param ProcessPerson 操作者
	 */
	public void writerOperateLog(String eventId, Integer sourceId, OperateTypeEnum operateType, String ProcessPerson, String msg) {
		MonEventProcessHistory log = new MonEventProcessHistory();
		log.setEventId(eventId);
		log.setSourceId(sourceId);
		log.setProcessRule(0L);
		log.setRuleType(0);
		log.setProcessType(operateType.getCode());
		// Same record as the four-argument overload, except the operator id is the given person
		// instead of "System".
		log.setProcessPersonId(ProcessPerson);
		log.setProcessMsg(operateType.getMessage());
		if (msg != null){
			log.setProcessMsg(msg);
		}
		log.setProcessTime(new Date());
		log.setOrder(0);
		log.setStatus(operateType.getResult());
		log.setServerName(serverName);
		writerLog(log);
	}

	/**
	 * 处理日志入库操作-放队列等待线程入库
	 * 
	 * @param log
	 */
	public void writerLog(MonEventProcessHistory log) {
		// With the store switch off, every record is silently dropped and the consumer never sees
		// it.
		if (!open){
			return;
		}

		try {
			queue.put(log);
		} catch (InterruptedException e){
			// An interrupt while putting loses this one entry; the interrupt is kept for the caller.
			logger.error("The queue is full, this processing log information will be discarded...", e);
			Thread.currentThread().interrupt();
		}
	}

	/** 批量放入处理日志 */
	public void writerBatchLog(List<MonEventProcessHistory> list) {
		// Each entry goes through writerLog one at a time, so the switch check applies to each
		// entry.
		for (MonEventProcessHistory log : list) {
			writerLog(log);
		}
	}

	/** 事件流转日志轮询写入线程 */
	private class EPLogWriteThread extends Thread {

		/** 计数 */
		AtomicLong counter = new AtomicLong(0L);

		/** 事件流转日志队列 */
		List<MonEventProcessHistory> logList = new LinkedList<MonEventProcessHistory>();
		@Override
		public void run() {
			while (EventProcessLogService.this.isRunning) {
				try {
					//动态判断批量插入数量，队列积压事件大于1000调整为批量100
					int batchSize = 10;
					// The backlog is read before take, so a queue longer than 1000 switches
					// flushing from every 10 records to every 100.
					if (EventProcessLogService.this.queue.getLength() > 1000){
						batchSize = 100;
					} else {
						batchSize = 10;
					}
					MonEventProcessHistory log = EventProcessLogService.this.queue.take();
					
					// Ids are assigned here on the consumer thread, not when the record is queued.
					long id = PrimaryKey.getInstance("MON_EVENT_PROCESS_HISTORY").next();
				    log.setId(id);
					logList.add(log);
					
					// The flush test uses the running total, not the list size. With batchSize 10,
					// flushes happen at totals 10, 20, 30 and so on. If batchSize becomes 100 at
					// total 95, the next size-triggered flush waits for total 100.
					long tt = counter.incrementAndGet();
					if (tt % batchSize == 0) {
						// The pending list is converted to a fastjson JSONArray for the DAO and
						// cleared only after the save returns.
						eventProcessLogDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
						logger.info("Has been inserted [" + tt + "] event processing log into the database");
						logList.clear();
					}
					// Flushes whatever is pending once the queue drains, so a partial batch never
					// waits for the counter; a single record taken from an otherwise empty queue
					// is written at once.
					if (EventProcessLogService.this.queue.isEmpty() && logList.size() > 0){
						eventProcessLogDao.saveOrUpdateBatchNoRefresh((JSONArray)JSON.toJSON(logList));
						logger.info("Has been inserted [" + tt + "] event processing log into the database");
						logList.clear();
					}
				} catch (Exception ex) {
					// Any exception in a pass is logged and the loop goes on to check isRunning
					// again.
					logger.error("An error occur when insert process log", ex);
				}
			}
		}
	}
}
