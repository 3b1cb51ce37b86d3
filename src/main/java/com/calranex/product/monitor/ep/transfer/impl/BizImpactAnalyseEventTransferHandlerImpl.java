/*
 * Checks each incoming event against a configuration switch and then against three event fields,
 * returning at the first check that fails. The queue sender and REST service come in through the
 * constructor and are kept in fields. Errors, such as an argument that is not an FMEvent, are
 * logged by message, not thrown.
 */
package com.calranex.product.monitor.ep.transfer.impl;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.process.service.impl.RestService;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class BizImpactAnalyseEventTransferHandlerImpl implements
		EventTransferHandler {

	private Logger logger = Logger
			.getLogger(BizImpactAnalyseEventTransferHandlerImpl.class);

	public MQQueueSender qSender;

	private RestService restService;

	public BizImpactAnalyseEventTransferHandlerImpl(MQQueueSender qSender,
			RestService restService) {// 传入发送队列
		this.qSender = qSender;
		this.restService = restService;
	}

	/**
	 * Injected from relatedRest.enableTransfer; when false, send returns before reading the
	 * argument at all.
	 */
	@Value("${relatedRest.enableTransfer}")
	private boolean enable;

	@Override
	public void send(Object obj) {
		if(!enable){return;}
		try {
			// An argument of any other type throws ClassCastException here, which the catch below
			// logs.
			FMEvent event = (FMEvent) obj;
			String sourceid = event.get("SOURCEID");
			String blackout = event.get("BLACKOUT");
			String status = event.get("STATUS");
			if("0".equals(sourceid)){return;}//性能事件不处理
			// Only a BLACKOUT of exactly "1" goes on; a missing (null) value returns, because
			// equals is called on the literal.
			if(!"1".equals(blackout)){
				return;
			}
			if(!"1".equals(status)){//清除事件不处理
				return;
			}
		} catch (Exception e) {
			logger.error("事件转发MMDB失败,原因：" + e.getMessage());
		}
	}
}
