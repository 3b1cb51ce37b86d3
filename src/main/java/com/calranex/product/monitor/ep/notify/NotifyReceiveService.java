/*
 * Connects to the JMS queue named by mq.outerQueueName and attaches the injected MessageListener
 * as that queue's consumer. startService opens a connection, starts it, creates a non-transacted
 * auto-acknowledge session, resolves the queue by name and registers the listener. stopService
 * closes the consumer, the session and the connection in that order, logging and skipping any
 * close that fails.
 */
package com.calranex.product.monitor.ep.notify;

import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.service.ServiceException;

import javax.annotation.Resource;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service("notifyReceiveService")
@Order(10110)
public class NotifyReceiveService implements LifecycleService {
	private Logger						logger			= Logger.getLogger(NotifyReceiveService.class);

	public static final String SERVICE_NAME = "notifyReceiveService";

	@Resource(name="senderConnectionFactory")
	private QueueConnectionFactory		connectionFactory;

	@Value("${mq.outerQueueName}")
	public String						queueName;
	private QueueConnection				queueConn;
	private Session						session;
	private Queue						queue;
	private MessageConsumer				receiver;
	
	@Autowired
	private MessageListener notifyListener;
	

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void startService() throws Exception {
		connect2MQ();
	}

	private void connect2MQ() throws Exception {
		// The queue name comes from the property or from setQueueName, and without one no
		// connection is attempted.
		if (queueName == null) {
			throw new ServiceException("No queue name is defined.");
		}

		logger.info("Connect to queue: " + queueName);

		queueConn = connectionFactory.createQueueConnection();
		// The connection is started before the consumer exists, so the listener gets messages as
		// soon as it is registered.
		queueConn.start();
		session = queueConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// get the Queue object from name
		queue = session.createQueue(queueName);

		try {
			receiver = session.createConsumer(queue);
			receiver.setMessageListener(notifyListener);
		} catch (Exception e) {
			logger.warn("Create queue receiver failed: " + e.getMessage());
			// Rethrown so that startService fails, but only the message text is logged here.
			throw e;
		}

		logger.info("a receiver ready for receiving message from " + queueName + " ...");
	}

	@Override
	public void stopService() throws Exception {
		// Each close runs in its own try, so one failure does not stop the later resources from
		// closing. This includes the NullPointerException raised when startService never ran.
		try {
			receiver.close();
		} catch (Exception ex) {
			logger.info("closed consumer exception :" + ex.getMessage(), ex);
		}
		try {
			session.close();
		} catch (Exception ex) {
			logger.info("closed session exception :" + ex.getMessage(), ex);
		}
		try {
			queueConn.close();
		} catch (Exception ex) {
			logger.info("closed connection exception :" + ex.getMessage(), ex);
		}
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

}
