/*
 * Batches event writes: putEventToQueue adds events to an unbounded queue created in init. A
 * daemon thread started by startService wakes every 1.5 seconds, drains up to 500 events and saves
 * them in one call to IEventEsService. stopService clears the running flag and interrupts the
 * thread, and events left in the queue are not saved.
 */
package com.calranex.product.monitor.ep.log.service;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.event.service.IEventEsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 批量变更事件系统状态
 */
@Order(1052)  
@Service(EventsUpdateService.SERVICE_NAME)
public class EventsUpdateService implements LifecycleService{
	private static final Logger logger = Logger.getLogger(EventsUpdateService.class);

	/** 服务名称 */
	public static final String SERVICE_NAME                    = "eventsUpdateService";

	/** 服务器名称 */
	@Value("${system.serverName}")
	private String serverName;

	private LinkedBlockingQueue<FMEvent> queue;

	/** 事件更新线程 */
	private Thread eventsUpdateThread;

	private boolean isRunning = false;

	@Autowired	
	protected IEventEsService eventEsService;

	@Autowired
	public void init(){
		queue = new LinkedBlockingQueue<FMEvent>();

	}
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void startService() {
		logger.info("Start the update events threads...");
		eventsUpdateThread = new EventsUpdateThread();
		eventsUpdateThread.setName("Event Update Write Thread");
		eventsUpdateThread.setDaemon(true);
		isRunning = true;
		eventsUpdateThread.start();
		logger.info("The event update threads started.");
	}
	
	@Override
	public void stopService() {
		isRunning = false;
		try {
			eventsUpdateThread.interrupt();
		}catch (Exception e){}
	}
	

	public void putEventToQueue(FMEvent event){
		try {
			// On this unbounded queue put does not wait for space; an interrupt is logged and the
			// event is not queued.
			queue.put(event);
		} catch (InterruptedException e) {
			logger.error("An exception occur when put events to update queue",e);
		}
	}


	/** 事件批量轮询更新线程 */
	private class EventsUpdateThread extends Thread {

		@Override
		public void run() {
			while (EventsUpdateService.this.isRunning) {
				try {
					List<FMEvent> needUpdateEventsList = new ArrayList<FMEvent>();
					// With a 1.5 s pause and a cap of 500 per drain, throughput tops out near 333
					// events per second, and any larger backlog waits in the queue.
					Thread.sleep(1500);
					EventsUpdateService.this.queue.drainTo(needUpdateEventsList,500);
					if(needUpdateEventsList.size()>0){
						// If the batch save throws, the drained events are not requeued; the
						// handler logs the error and the next pass starts with a fresh list.
						eventEsService.saveOrUpdateEventsBatchNoRefresh(needUpdateEventsList);
					}
				} catch (Exception ex) {
					logger.error("An error occur when update events", ex);
				}
			}
		}
	}
}
