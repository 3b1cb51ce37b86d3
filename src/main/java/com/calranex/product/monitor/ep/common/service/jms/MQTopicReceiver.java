/*
 * Reuses all of MQQueueReceiver's connection, dispatch and cleanup, and changes only the kind of
 * destination it consumes from.
 */
package com.calranex.product.monitor.ep.common.service.jms;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * 主题消息接收器: MQQueueReceiver's receiving on a topic.
 */
public class MQTopicReceiver extends MQQueueReceiver {

	public MQTopicReceiver(ConnectionFactory connectionFactory, String topicName, MQReceiveMsgHandler handler) {
		super(connectionFactory, topicName, handler);
	}

	@Override
	protected Destination destination(Session session, String name) throws JMSException {
		// Called by the inherited init(), so the consumer subscribes to a topic named by
		// topicName.
		return session.createTopic(name);
	}
}
