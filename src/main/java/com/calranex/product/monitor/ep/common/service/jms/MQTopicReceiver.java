package com.calranex.product.monitor.ep.common.service.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

/**
 * 主题消息接收器: one connection, session and consumer on a topic; each message goes to the handler,
 * the text of a TextMessage to processMsg(String), the object of an ObjectMessage (a TransferEvent, FMEvent,
 * Notification, ...) to processMsg(Object), and any other message (MapMessage, BytesMessage) itself to
 * processMsg(Object).
 */
public class MQTopicReceiver implements MessageListener {
	private Logger logger = Logger.getLogger(MQTopicReceiver.class);

	private TopicConnectionFactory connectionFactory;
	private String topicName;
	private MQReceiveMsgHandler handler;

	private TopicConnection connection;
	private TopicSession session;
	private TopicSubscriber subscriber;

	public MQTopicReceiver(TopicConnectionFactory connectionFactory, String topicName, MQReceiveMsgHandler handler) {
		this.connectionFactory = connectionFactory;
		this.topicName = topicName;
		this.handler = handler;
	}

	/**
	 * 连接主题并开始接收
	 */
	public void init() throws JMSException {
		connection = connectionFactory.createTopicConnection();
		session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		subscriber = session.createSubscriber(session.createTopic(topicName));
		subscriber.setMessageListener(this);
		connection.start();
		logger.info("A subscriber is ready for receiving message from topic " + topicName);
	}

	@Override
	public void onMessage(Message message) {
		try {
			if (message instanceof TextMessage) {
				handler.processMsg(((TextMessage) message).getText());
			} else if (message instanceof ObjectMessage) {
				handler.processMsg(((ObjectMessage) message).getObject());
			} else {
				handler.processMsg((Object) message);
			}
		} catch (Exception e) {
			logger.error("Process message from topic " + topicName + " error: " + e.getMessage(), e);
		}
	}

	/**
	 * 停止接收并关闭连接
	 */
	public void destroy() {
		try {
			if (subscriber != null) {
				subscriber.close();
			}
		} catch (Exception e) {
			logger.info("Close subscriber of topic " + topicName + " error: " + e.getMessage(), e);
		}
		try {
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			logger.info("Close session of topic " + topicName + " error: " + e.getMessage(), e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			logger.info("Close connection of topic " + topicName + " error: " + e.getMessage(), e);
		}
	}
}
