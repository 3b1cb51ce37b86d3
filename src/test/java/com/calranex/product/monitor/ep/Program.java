package com.calranex.product.monitor.ep;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.calranex.product.monitor.ep.common.service.ServiceManager;

/**
 * The program as EPServer starts it (ServiceManager on spring-context.xml), started once per test JVM on
 * the local hosts, with the settings of ep-test.properties; and what the tests use to talk to it.
 */
public final class Program {
	private static ServiceManager manager;

	private Program() {
	}

	public static synchronized ApplicationContext context() throws Exception {
		if (manager == null) {
			LocalHosts.start();
			Properties settings = new Properties();
			try (InputStream in = Program.class.getResourceAsStream("/ep-test.properties")) {
				settings.load(in);
			}
			System.getProperties().putAll(settings);
			manager = new ServiceManager();
			manager.startServices();
		}
		return manager.getApplicationContext();
	}

	public static <T> T bean(Class<T> type) throws Exception {
		return context().getBean(type);
	}

	/** A setting as the program reads it: the test settings over application.properties. */
	public static String setting(String key) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = Program.class.getResourceAsStream("/application.properties")) {
			settings.load(in);
		}
		return System.getProperty(key, settings.getProperty(key));
	}

	public static JdbcTemplate db() throws Exception {
		return new JdbcTemplate((DataSource) context().getBean("eventDataSource"));
	}

	/** Sends a message made by the given maker to the named queue of the broker. */
	public static void send(String queue, MessageMaker maker) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(setting("mq.url")).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createQueue(queue)).send(maker.make(session));
		} finally {
			connection.close();
		}
	}

	/** The next message on the named queue, or null after the timeout. */
	public static Message receive(String queue, long timeoutMillis) throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(setting("mq.url"));
		factory.setTrustAllPackages(true);
		Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			Message message = consumer.receive(timeoutMillis);
			if (message instanceof javax.jms.ObjectMessage) {
				((javax.jms.ObjectMessage) message).getObject();
			}
			return message;
		} finally {
			connection.close();
		}
	}

	/** Waits up to the timeout for the condition (one that throws has not held yet); true when it held. */
	public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
			} catch (Exception notYet) {
				// asked again until the timeout
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public interface MessageMaker {
		Message make(Session session) throws Exception;
	}
}
