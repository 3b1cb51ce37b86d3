package com.calranex.product.monitor.ep.common.service.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * 队列消息接收器: one connection, session and consumer on a queue (a topic in MQTopicReceiver); each message goes to the handler,
 * the text of a TextMessage to processMsg(String), the object of an ObjectMessage (a TransferEvent, FMEvent,
 * Notification, ...) to processMsg(Object), and any other message (MapMessage, BytesMessage) itself to
 * processMsg(Object).
 */
public class MQQueueReceiver implements MessageListener {
	private Logger logger = Logger.getLogger(getClass());

	private ConnectionFactory connectionFactory;
	private String queueName;
	private MQReceiveMsgHandler handler;

	private Connection connection;
	private Session session;
	private MessageConsumer receiver;

	public MQQueueReceiver(ConnectionFactory connectionFactory, String queueName, MQReceiveMsgHandler handler) {
		this.connectionFactory = connectionFactory;
		this.queueName = queueName;
		this.handler = handler;
	}

	/**
	 * The destination of that name: a queue here, a topic in MQTopicReceiver.
	 */
	protected Destination destination(Session session, String name) throws JMSException {
		return session.createQueue(name);
	}

	/**
	 * 连接队列并开始接收
	 */
	public void init() throws JMSException {
		connection = connectionFactory.createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		receiver = session.createConsumer(destination(session, queueName));
		receiver.setMessageListener(this);
		connection.start();
		logger.info("A receiver is ready for receiving message from " + queueName);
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
			logger.error("Process message from " + queueName + " error: " + e.getMessage(), e);
		}
	}

	/**
	 * 停止接收并关闭连接
	 */
	public void destroy() {
		try {
			if (receiver != null) {
				receiver.close();
			}
		} catch (Exception e) {
			logger.info("Close receiver of " + queueName + " error: " + e.getMessage(), e);
		}
		try {
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			logger.info("Close session of " + queueName + " error: " + e.getMessage(), e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			logger.info("Close connection of " + queueName + " error: " + e.getMessage(), e);
		}
	}
}
