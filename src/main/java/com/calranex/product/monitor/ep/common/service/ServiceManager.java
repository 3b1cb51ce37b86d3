package com.calranex.product.monitor.ep.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 服务管理器: starts every LifecycleService bean of a Spring context in @Order order (lowest first) and
 * stops the started ones in reverse order. EPServer has it build its own context from spring-context.xml;
 * SingleEPServer hands it the context Spring Boot built. The services are also stopped when the context
 * closes, before its beans are destroyed.
 */
public class ServiceManager {
	private static final Logger logger = Logger.getLogger(ServiceManager.class);

	/**
	 * Spring配置文件(类路径)
	 */
	public static final String CONTEXT_CONFIG = "spring-context.xml";

	private final ApplicationContext context;

	/**
	 * true when this manager built the context and so closes it on stop
	 */
	private boolean ownContext;

	/**
	 * 已启动的服务, in start order
	 */
	private final List<LifecycleService> started = new ArrayList<LifecycleService>();

	/**
	 * Builds the Spring context from classpath spring-context.xml (it reads the settings).
	 */
	public ServiceManager() {
		this(new ClassPathXmlApplicationContext(CONTEXT_CONFIG));
		this.ownContext = true;
	}

	/**
	 * Works on a context built elsewhere (Spring Boot); closing that context stops the services.
	 */
	public ServiceManager(ApplicationContext context) {
		this.context = context;
		if (context instanceof ConfigurableApplicationContext) {
			((ConfigurableApplicationContext) context).addApplicationListener(new ApplicationListener<ContextClosedEvent>() {
				@Override
				public void onApplicationEvent(ContextClosedEvent event) {
					if (event.getApplicationContext() == ServiceManager.this.context) {
						stopStarted();
					}
				}
			});
		}
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * Starts the LifecycleService beans in order. When one fails, the ones already started are stopped,
	 * the context is closed and the failure is thrown.
	 */
	public synchronized void startServices() throws Exception {
		final Map<String, LifecycleService> beans = context.getBeansOfType(LifecycleService.class);
		final Map<LifecycleService, Integer> orders = new IdentityHashMap<LifecycleService, Integer>();
		List<LifecycleService> services = new ArrayList<LifecycleService>();
		for (Map.Entry<String, LifecycleService> entry : beans.entrySet()) {
			if (orders.containsKey(entry.getValue())) {
				continue;
			}
			orders.put(entry.getValue(), orderOf(entry.getKey(), entry.getValue()));
			services.add(entry.getValue());
		}
		// stable sort: services of one order keep the context's registration order
		Collections.sort(services, new Comparator<LifecycleService>() {
			@Override
			public int compare(LifecycleService a, LifecycleService b) {
				return orders.get(a).compareTo(orders.get(b));
			}
		});

		for (LifecycleService service : services) {
			logger.warn("Starting service: " + service.getServiceName() + " (order " + orders.get(service) + ")");
			try {
				service.startService();
			} catch (Exception e) {
				logger.error("Service " + service.getServiceName() + " failed to start, " + e.getMessage(), e);
				stopStarted();
				if (context instanceof ConfigurableApplicationContext) {
					((ConfigurableApplicationContext) context).close();
				}
				throw e;
			}
			started.add(service);
			logger.warn("Service started: " + service.getServiceName());
		}
	}

	/**
	 * Stops the started services in reverse order, then closes the context when this manager built it.
	 */
	public synchronized void stopServices() {
		stopStarted();
		if (ownContext) {
			((ConfigurableApplicationContext) context).close();
		}
	}

	private synchronized void stopStarted() {
		for (int i = started.size() - 1; i >= 0; i--) {
			LifecycleService service = started.get(i);
			logger.warn("Stopping service: " + service.getServiceName());
			try {
				service.stopService();
				logger.warn("Service stopped: " + service.getServiceName());
			} catch (Exception e) {
				logger.error("Service " + service.getServiceName() + " failed to stop, " + e.getMessage(), e);
			}
		}
		started.clear();
	}

	/**
	 * The bean's Ordered value, else the @Order on its class (proxies included), else the lowest precedence.
	 */
	private int orderOf(String beanName, LifecycleService service) {
		if (service instanceof Ordered) {
			return ((Ordered) service).getOrder();
		}
		Order order = context.findAnnotationOnBean(beanName, Order.class);
		return order == null ? Ordered.LOWEST_PRECEDENCE : order.value();
	}
}
