/*
 * Builds a context from two LifecycleService beans, registering the late one first, and has
 * ServiceManager start and then stop them. Each call is recorded into a shared list, and the whole
 * sequence is compared, so both the start order and the reversed stop order are checked.
 */
package com.calranex.product.monitor.ep.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.Order;

/** ServiceManager starts the LifecycleService beans in @Order order and stops them in reverse. */
class ServiceManagerTest {
	/**
	 * Static, because the beans are created by the context rather than by the test, so a static
	 * list is the one place both can record into.
	 */
	static final List<String> calls = new ArrayList<>();

	@Test
	void startsInOrderAndStopsInReverse() throws Exception {
		// Registered late first, so a manager that kept registration order would fail; only
		// sorting by @Order, 10 before 1090, gives the expected sequence.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Late.class, Early.class);
		ServiceManager manager = new ServiceManager(context);
		manager.startServices();
		manager.stopServices();
		assertEquals(Arrays.asList("start early", "start late", "stop late", "stop early"), calls);
	}

	abstract static class Recording implements LifecycleService {
		@Override
		public void startService() {
			calls.add("start " + getServiceName());
		}

		@Override
		public void stopService() {
			calls.add("stop " + getServiceName());
		}
	}

	@Order(1090)
	static class Late extends Recording {
		@Override
		public String getServiceName() {
			return "late";
		}
	}

	@Order(10)
	static class Early extends Recording {
		@Override
		public String getServiceName() {
			return "early";
		}
	}
}
