/*
 * Applies close details to discarded events matched by source event id. Events given to
 * putEventToQueue are kept only when the resend switch is on, and a daemon thread started by
 * startService drains up to 40 of them each second. For each event the thread builds the close
 * fields, fills gaps with defaults, and passes them with SOURCEEVENTID to IEventEsService.
 * stopService clears the running flag and interrupts the thread.
 */
package com.calranex.product.monitor.ep.log.service;

import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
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
 * 告警周期事件恢复
 */
@Order(1052)  
@Service(MaPeriodEventsRecoverService.SERVICE_NAME)
public class MaPeriodEventsRecoverService implements LifecycleService{
	private static final Logger logger = Logger.getLogger(MaPeriodEventsRecoverService.class);

	/** 服务名称 */
	public static final String SERVICE_NAME                    = "maPeriodEventsRecoverService";

	private LinkedBlockingQueue<FMEvent> queue;

	/** 事件更新线程 */
	private Thread maPeriodEventsRecoverThread;

	private boolean isRunning = false;
	
	/**
	 * When false, putEventToQueue ignores every event, so the thread finds the queue empty on each
	 * pass.
	 */
	@Value("${monitor.resend.discard.events}")
	private boolean enableResend;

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
		maPeriodEventsRecoverThread = new MaPeriodEventsRecoverThread();
		maPeriodEventsRecoverThread.setName("Update Event Status Write Thread");
		maPeriodEventsRecoverThread.setDaemon(true);
		isRunning = true;
		maPeriodEventsRecoverThread.start();
		logger.info("The update event status threads started.");
	}
	
	@Override
	public void stopService() {
		isRunning = false;
		try {
			maPeriodEventsRecoverThread.interrupt();
		}catch (Exception e){}
	}
	

	public void putEventToQueue(FMEvent event){
		try {
			// The guard covers only the put; with the switch off the event is dropped without any
			// log.
			if(enableResend)
			queue.put(event);
		} catch (InterruptedException e) {
			logger.error("An exception occur when put events to update queue",e);
		}
	}


	/** 丢弃事件轮询恢复线程 */
	private class MaPeriodEventsRecoverThread extends Thread {

		@Override
		public void run() {
			while (MaPeriodEventsRecoverService.this.isRunning) {
				try {
					List<FMEvent> needUpdateEventsList = new ArrayList<FMEvent>();
					// A one-second pause and a 40-event drain cap bound the work to at most 40
					// updates per pass.
					Thread.sleep(1000);
					MaPeriodEventsRecoverService.this.queue.drainTo(needUpdateEventsList,40);
					if(needUpdateEventsList.size()>0){
						for(FMEvent event:needUpdateEventsList){
							//更新当前事件信息
								JSONObject upJson = new JSONObject();
								// When MODIFYUSER is whatever BinaryUtils.isEmpty treats as empty,
								// the closing user falls back to "System".
								if(!BinaryUtils.isEmpty(event.get("MODIFYUSER"))){
									upJson.put("CLOSEUID", event.get("MODIFYUSER"));
								} else {
									upJson.put("CLOSEUID", "System");
								}
								
								if(!BinaryUtils.isEmpty(event.get("MODIFYMESSAGE"))){
									upJson.put("CLOSEINFO", event.get("MODIFYMESSAGE"));
								} else {
									upJson.put("CLOSEINFO", "Event source close events");
								}
								// A present STATECHANGE serves as both the close time and the
								// state change. Otherwise both fields get one
								// System.currentTimeMillis() value, so they never differ.
								if(!BinaryUtils.isEmpty(event.get("STATECHANGE"))){
									upJson.put("CLOSETIME", event.get("STATECHANGE"));
									upJson.put("STATECHANGE", event.get("STATECHANGE"));
								} else {
									long now = System.currentTimeMillis();
									upJson.put("STATECHANGE", now);
									upJson.put("CLOSETIME", now);
								}								
								// STATUS is copied as is, with no empty check, unlike the three
								// fields above.
								upJson.put("STATUS",event.get("STATUS"));							
							logger.debug("========Start recover discard events by SOURCEEVENTID: " + event.get("SOURCEEVENTID"));
							// If this call throws, the pass ends, and the remaining drained events
							// are lost because the list is rebuilt on each pass.
							eventEsService.updateDiscardEventsBySourceEventId(event.get("SOURCEEVENTID"), upJson);							
						}
					}
				} catch (Exception ex) {
					logger.error("An error occur when recover discard events", ex);
				}
			}
		}
	}
}
