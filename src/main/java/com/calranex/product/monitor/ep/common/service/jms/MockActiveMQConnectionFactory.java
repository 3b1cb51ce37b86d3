package com.calranex.product.monitor.ep.common.service.jms;

import java.util.Arrays;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The platform's JMS connection factory (bean senderConnectionFactory): an ActiveMQ 5 factory, a
 * QueueConnectionFactory and a TopicConnectionFactory, on the broker URL and credentials of the settings.
 * Object messages may carry the platform's own classes, fastjson objects and JDK collections, numbers, dates and date formats
 * (a ticket's data carries its SimpleDateFormat, whose time zone is a sun.util.calendar.ZoneInfo).
 */
public class MockActiveMQConnectionFactory extends ActiveMQConnectionFactory {

	/**
	 * 对象消息可信任的包
	 */
	public static final String[] TRUSTED_PACKAGES = { "com.calranex", "com.alibaba.fastjson", "java.util", "java.lang",
			"java.math", "java.sql", "java.text", "sun.util.calendar" };

	public MockActiveMQConnectionFactory(String brokerURL, String userName, String password) {
		super(userName, password, brokerURL);
		setTrustedPackages(Arrays.asList(TRUSTED_PACKAGES));
	}
}
