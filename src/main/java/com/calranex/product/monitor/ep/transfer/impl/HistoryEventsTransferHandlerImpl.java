/*
 * Forwards each event object unchanged to the queue sender given at construction.
 */
package com.calranex.product.monitor.ep.transfer.impl;

import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import org.apache.log4j.Logger;

public class HistoryEventsTransferHandlerImpl implements EventTransferHandler {

	private Logger logger = Logger.getLogger(HistoryEventsTransferHandlerImpl.class);

	public MQQueueSender qSender;

	public HistoryEventsTransferHandlerImpl(MQQueueSender qSender) {// 传入发送队列
		this.qSender = qSender;
	}

	@Override
	public void send(Object obj) {
		try {
			// Any exception from the sender, including a NullPointerException when qSender is
			// null, is caught and logged rather than rethrown.
			qSender.send(obj);
		} catch (Exception e) {
			logger.error("Transfer history events error："+e.getMessage());
		}
	}
}
