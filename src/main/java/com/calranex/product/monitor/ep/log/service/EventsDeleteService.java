/*
 * Collects events marked for deletion and, once a second, applies their close details to stored
 * events that share the same duplicate serial, through IEventEsService. putEventToQueue feeds an
 * unbounded LinkedBlockingQueue created in init. The daemon thread started by startService drains
 * up to 40 events per pass. stopService clears the flag and interrupts the thread.
 */
package com.calranex.product.monitor.ep.log.service;

import com.alibaba.fastjson.JSONObject;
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
@Service(EventsDeleteService.SERVICE_NAME)
public class EventsDeleteService implements LifecycleService{
	private static final Logger logger = Logger.getLogger(EventsDeleteService.class);

	/** 服务名称 */
	public static final String SERVICE_NAME                    = "eventsDeleteService";

	/** 服务器名称 */
	@Value("${system.serverName}")
	private String serverName;

	private LinkedBlockingQueue<FMEvent> queue;

	/** 事件更新线程 */
	private Thread eventsDeleteThread;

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
		logger.info("Start the update events status threads...");
		eventsDeleteThread = new EventsDeleteThread();
		eventsDeleteThread.setName("Update Event Status Write Thread");
		eventsDeleteThread.setDaemon(true);
		isRunning = true;
		eventsDeleteThread.start();
		logger.info("The update event status threads started.");
	}
	
	@Override
	public void stopService() {
		isRunning = false;
		try {
			eventsDeleteThread.interrupt();
		}catch (Exception e){}
	}
	

	public void putEventToQueue(FMEvent event){
		try {
			// The queue has no capacity bound, so put does not wait for space; an interrupt is
			// only logged and the event is not queued.
			queue.put(event);
		} catch (InterruptedException e) {
			logger.error("An exception occur when put events to update queue",e);
		}
	}


	/** 删除标记事件的状态轮询更新线程 */
	private class EventsDeleteThread extends Thread {

		@Override
		public void run() {
			while (EventsDeleteService.this.isRunning) {
				try {
					List<FMEvent> needUpdateEventsList = new ArrayList<FMEvent>();
					// The one-second pause sets the pace, with at most 40 events handled per pass;
					// an interrupt from stopService ends the sleep by exception.
					Thread.sleep(1000);
					EventsDeleteService.this.queue.drainTo(needUpdateEventsList,40);
					if(needUpdateEventsList.size()>0){
						for(FMEvent event:needUpdateEventsList){
							// Events whose transfer flag is not DEL (case ignored) are drained and
							// discarded with no update.
							if("DEL".equalsIgnoreCase(event.getTransferFlag())){
								//更新当前事件信息
								JSONObject upJson = new JSONObject();
								// Only these five close fields are copied, so the update touches
								// nothing else on the matching events.
								upJson.put("CLOSEUID", event.get("CLOSEUID"));
								upJson.put("CLOSEINFO", event.get("CLOSEINFO"));
								upJson.put("CLOSETIME", event.get("CLOSETIME"));
								upJson.put("STATUS",event.get("STATUS"));
								upJson.put("STATECHANGE", event.get("STATECHANGE"));
								// If this call throws, the outer handler ends the pass, and the
								// rest of the drained list is lost because each pass builds a new
								// list.
								eventEsService.updateEventsByDuplicateSerial(event.get("DUPLICATESERIAL"), upJson);
							} 
						}
					}
				} catch (Exception ex) {
					logger.error("An error occur when update events", ex);
				}
			}
		}
	}
}
