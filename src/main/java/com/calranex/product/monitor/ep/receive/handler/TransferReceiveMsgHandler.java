/*
 * Applies history-event changes forwarded over the transfer queue. processMsg accepts an
 * ObjectMessage or a TransferEvent, whose history events are handled one by one, or a bare
 * FMEvent, which is handled directly; any other type is logged and dropped. processEvent routes
 * each event by its transfer flag. ADD writes to Elasticsearch immediately, while UPD,
 * UPD_BY_SERIAL and DEL are queued on the update or delete service. Exceptions are logged, not
 * rethrown.
 */
package com.calranex.product.monitor.ep.receive.handler;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.TransferEvent;
import com.calranex.product.monitor.ep.common.service.jms.MQReceiveMsgHandler;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventsDeleteService;
import com.calranex.product.monitor.ep.log.service.EventsUpdateService;
import com.calranex.product.monitor.ep.process.service.EventDBService;

import java.util.ArrayList;

import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

/**
 * 转发事件消息处理
 */
public class TransferReceiveMsgHandler implements MQReceiveMsgHandler {
	private Logger logger = Logger.getLogger(TransferReceiveMsgHandler.class);

	// 事件Elasticsearch查询服务
	private IEventEsService eventEsService;

	// 告警事件服务
	private EventDBService eventDBService;

	// 事件更新服务
	private EventsUpdateService eventsUpdateService;

	// 事件删除服务
	private EventsDeleteService eventsDeleteService;

	public String region;

	public TransferReceiveMsgHandler(IEventEsService eventEsService, EventDBService eventDBService,
			EventsUpdateService eventsUpdateService, EventsDeleteService eventsDeleteService, String region) {
		this.eventEsService = eventEsService;
		this.eventDBService = eventDBService;
		this.eventsUpdateService = eventsUpdateService;
		this.eventsDeleteService = eventsDeleteService;
		this.region = region;
	}

	@Override
	public void processMsg(String xml) {

	}

	@Override
	public void processMsg(Object obj) {

		TransferEvent transferEvent;
		try {
			if (obj instanceof ObjectMessage) {
				// An ObjectMessage is expected to carry a TransferEvent; any other payload fails
				// the cast and is logged by the catch.
				transferEvent = (TransferEvent) ((ObjectMessage) obj).getObject();
			} else {
				if (!(obj instanceof TransferEvent)) {
					// A bare FMEvent skips the TransferEvent wrapper and is routed on its own
					// flag.
					if (obj instanceof FMEvent) {
						processEvent((FMEvent) obj);
					} else {
						logger.error("Receive forwarding event type exception, Event type:" + obj.getClass().getName());
					}
					return;
				}

				transferEvent = (TransferEvent) obj;
			}

			ArrayList<FMEvent> transferHisEvents = transferEvent.getTransferHisEvents();
			// An empty list does nothing. Because the catch encloses the whole loop, an exception
			// on one event stops the rest of that batch.
			if (!transferHisEvents.isEmpty()) {
				for (FMEvent event : transferHisEvents) {
					// 逐个处理转发的历史事件
					processEvent(event);
				}
			}
		} catch (Exception e) {
			logger.error("处理转发事件时出现异常,原因:" + e.getMessage(), e);
		}
	}

	private void processEvent(FMEvent event) {
		// Each flag is compared with equals on the constant, so a null or unrecognised flag
		// matches no branch and the event is skipped without logging.
		String transferFlag = event.getTransferFlag();

		// 按转发标志入ES库、更新或删除
		if ("ADD".equals(transferFlag)) {
			eventEsService.insertHistoryEvent(event);
		} else if ("UPD".equals(transferFlag) || "UPD_BY_SERIAL".equals(transferFlag)) {
			eventsUpdateService.putEventToQueue(event);
		} else if ("DEL".equals(transferFlag)) {
			eventsDeleteService.putEventToQueue(event);
		}
	}
}
