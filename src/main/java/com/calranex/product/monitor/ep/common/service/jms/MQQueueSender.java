package com.calranex.product.monitor.ep.common.service.jms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * 队列消息发送器: sends to one queue over one connection, made on the first send and made again after a
 * failed send. A String goes as a TextMessage, a Map as a MapMessage, any other Serializable object as an
 * ObjectMessage.
 */
public class MQQueueSender {
	private Logger logger = Logger.getLogger(MQQueueSender.class);

	private QueueConnectionFactory connectionFactory;
	private String queueName;

	private QueueConnection connection;
	private QueueSession session;
	private QueueSender sender;

	public MQQueueSender(QueueConnectionFactory connectionFactory, String queueName) {
		this.connectionFactory = connectionFactory;
		this.queueName = queueName;
	}

	/**
	 * 发送消息
	 * 
	 * @param obj
	 *            String, Map or Serializable object
	 * @return whether the message was sent
	 */
	public synchronized boolean send(Object obj) {
		try {
			if (sender == null) {
				connect();
			}
			Message message;
			if (obj instanceof String) {
				message = session.createTextMessage((String) obj);
			} else if (obj instanceof Map) {
				MapMessage mapMessage = session.createMapMessage();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
					mapMessage.setObject(String.valueOf(entry.getKey()), entry.getValue());
				}
				message = mapMessage;
			} else if (obj instanceof Serializable) {
				message = session.createObjectMessage((Serializable) obj);
			} else {
				logger.error("Can not send to queue " + queueName + " a message of type "
						+ (obj == null ? null : obj.getClass().getName()));
				return false;
			}
			sender.send(message);
			return true;
		} catch (Exception e) {
			logger.error("Send message to queue " + queueName + " error: " + e.getMessage(), e);
			close();
			return false;
		}
	}

	private void connect() throws JMSException {
		connection = connectionFactory.createQueueConnection();
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		sender = session.createSender(session.createQueue(queueName));
		connection.start();
	}

	/**
	 * 关闭连接
	 */
	public synchronized void destroy() {
		close();
	}

	private void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			logger.info("Close connection of queue " + queueName + " error: " + e.getMessage(), e);
		}
		sender = null;
		session = null;
		connection = null;
	}
}
