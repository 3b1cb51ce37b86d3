/*
 * Holds remote transfer settings and a queue name injected from configuration, plus a list of
 * queue senders. loadQSenders and send have empty bodies, so calling send has no effect.
 */
package com.calranex.product.monitor.ep.transfer.impl;

import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class EventTransferHandlerImpl implements EventTransferHandler {

	@Value("${transfer.remote.url}")
	public String url;
	@Value("${transfer.remote.username}")
	public String username;
	@Value("${transfer.remote.password}")
	public String password;
	@Value("${mq.transferQueueName}")
	public String transferQueueName;

	/**
	 * Nothing in this class assigns this list, so it stays null unless set from outside.
	 */
	public ArrayList<MQQueueSender> transferQSenders;

	public EventTransferHandlerImpl() {
	}

	@Autowired
	public void loadQSenders() {
	}

	@Override
	public void send(Object obj) {
	}

}
