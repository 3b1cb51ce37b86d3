/*
 * Exercises what the program receives from and sends to its ActiveMQ broker. Events in text, JSON
 * array, map and bytes messages on mq.queueName must each become a memory table row, and refresh
 * messages on mq.topicName add and then remove a severity in SeverityService. A TransferEvent on
 * mq.transferQueueName must reach EventHistoryDao, and each named MQQueueSender bean must raise
 * its queue's enqueue count. Events without STATUS, and not-close events, are checked through the
 * format index and the STATUS column.
 */
package com.calranex.product.monitor.ep.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQQueue;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.TransferEvent;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueReceiver;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.event.dao.impl.MonEventFormatDao;
import com.calranex.product.monitor.ep.receive.handler.EventReceiveMsgHandler;

/** What the program takes in from the broker and sends to it: events, cache refreshes, history transfers, named senders. */
class EventReceiveServiceTest {

	/**
	 * Unlike Chain.event, uses upper-case field names and SOURCEID 1.
	 */
	private static JSONObject event(String sourceEventId) {
		JSONObject event = new JSONObject();
		event.put("STATUS", 1);
		event.put("SOURCEID", 1);
		event.put("SOURCEEVENTID", sourceEventId);
		event.put("SOURCECINAME", "ci-" + sourceEventId);
		event.put("SOURCEALERTKEY", "cpu");
		event.put("SOURCESEVERITY", "major");
		event.put("SEVERITY", 3);
		event.put("SUMMARY", "receive test " + sourceEventId);
		event.put("LASTOCCURRENCE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); // system.datetimeFormat
		return event;
	}

	/**
	 * True only when exactly one memory table row has the SOURCEEVENTID.
	 */
	private static boolean stored(String sourceEventId) throws Exception {
		return Program.db().queryForObject("SELECT COUNT(*) FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID = ?",
				Integer.class, sourceEventId) == 1;
	}

	@Test
	void eventsAsTextArrayMapAndBytesReachTheEngine() throws Exception {
		String queue = Program.setting("mq.queueName");
		String key = UUID.randomUUID().toString();
		final JSONObject text = event("text-" + key);
		// One text message carries both array events, and each is expected as its own row.
		final JSONArray array = new JSONArray(Arrays.<Object>asList(event("array1-" + key), event("array2-" + key)));
		final JSONObject map = event("map-" + key);
		final JSONObject bytes = event("bytes-" + key);
		Program.context();
		Program.send(queue, session -> session.createTextMessage(text.toJSONString()));
		Program.send(queue, session -> session.createTextMessage(array.toJSONString()));
		Program.send(queue, session -> {
			MapMessage message = session.createMapMessage();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// Keys are lower-cased and every value is sent as text, e.g. SEVERITY 3 as "3",
				// yet the event is still expected to be stored.
				message.setString(entry.getKey().toLowerCase(), String.valueOf(entry.getValue()));
			}
			return message;
		});
		Program.send(queue, session -> {
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(bytes.toJSONString().getBytes("UTF-8"));
			return message;
		});
		try {
			// Waits up to 20 seconds for each of the five events, the two array entries included.
			for (String id : new String[] { "text-", "array1-", "array2-", "map-", "bytes-" }) {
				assertTrue(Program.await(() -> stored(id + key), 20000), id + " event not in the memory table");
			}
		} finally {
			// Removes every row whose SOURCEEVENTID ends with the key, even when an assertion
			// failed.
			Program.db().update("DELETE FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID LIKE ?", "%" + key);
		}
	}

	@Test
	void refreshMessageOnTopicUpdatesCache() throws Exception {
		SeverityService severities = Program.bean(SeverityService.class);
		String name = "test-" + UUID.randomUUID();
		// Type 1 with a bean adds severity 97 under the unique name. The type 0 message in finally
		// removes it by id, with its tableName in upper case.
		publish("{\"tableName\":\"mon_sys_severity\",\"type\":1,\"bean\":{\"id\":990097,\"severity\":97,\"chineseName\":\""
				+ name + "\"}}");
		try {
			// The name is looked up by the text "97", while getAllKeys is checked for the number
			// 97.
			assertTrue(Program.await(() -> name.equals(severities.getSeverityName("97")), 10000));
		} finally {
			publish("{\"tableName\":\"MON_SYS_SEVERITY\",\"type\":0,\"ids\":[990097]}");
			assertTrue(Program.await(() -> !severities.getAllKeys().contains(97), 10000));
		}
	}

	private static void publish(String json) throws Exception {
		// Uses its own connection to mq.url; closing it in finally also closes the session and
		// producer made from it.
		Connection connection = new ActiveMQConnectionFactory(Program.setting("mq.url")).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createTopic(Program.setting("mq.topicName"))).send(session.createTextMessage(json));
		} finally {
			connection.close();
		}
	}

	@Test
	void transferEventIsWrittenToHistory() throws Exception {
		String id = "transfer-" + UUID.randomUUID();
		JSONObject fields = event(id);
		fields.put("ID", id);
		fields.put("SERIAL", id);
		FMEvent history = new FMEvent(fields);
		// LASTOCCURRENCE is set in epoch milliseconds and the transfer flag is ADD; the event goes
		// in the second list of the TransferEvent.
		history.putLongDate("LASTOCCURRENCE", 1700000000000L);
		history.setTransferFlag("ADD");
		ArrayList<FMEvent> his = new ArrayList<FMEvent>(Arrays.asList(history));
		Program.send(Program.setting("mq.transferQueueName"),
				session -> session.createObjectMessage(new TransferEvent(new ArrayList<FMEvent>(), his, "local")));
		EventHistoryDao dao = Program.bean(EventHistoryDao.class);
		// The history document is looked up by its document id, which the test expects to be the
		// event's ID.
		assertTrue(Program.await(() -> dao.getListByQuery(1, 1, QueryBuilders.idsQuery().addIds(id)).getResults().size() == 1,
				20000));
		JSONObject document = dao.getListByQuery(1, 1, QueryBuilders.idsQuery().addIds(id)).getResults().get(0);
		assertEquals(id, document.getString("sourceEventId"));
	}

	@Test
	void namedSendersSendToTheirQueues() throws Exception {
		// Each pair names a MQQueueSender bean and the setting of the queue it is expected to send
		// to.
		String[][] senders = { { "serviceQSender", "mq.outerQueueName" }, { "mQQueueSender", "mq.workflowQueueName" },
				{ "reverseQSender", "mq.reverseQueueName" }, { "telphoneQSender", "mq.telphoneQueueName" },
				{ "EventQSender", "mq.queueName" } };
		for (String[] sender : senders) {
			ActiveMQQueue queue = new ActiveMQQueue(Program.setting(sender[1]));
			// Counts enqueues before sending, so the check below passes only on a new message,
			// whatever the queue already held.
			long before = enqueued(queue);
			assertTrue(Program.context().getBean(sender[0], MQQueueSender.class).send("probe " + sender[0]), sender[0]);
			assertTrue(Program.await(() -> enqueued(queue) > before, 5000), sender[0] + " sent nothing to " + queue);
		}
	}

	private static long enqueued(ActiveMQQueue queue) throws Exception {
		// Reads the enqueue statistics for that queue from the first broker in this JVM's
		// BrokerRegistry.
		return BrokerRegistry.getInstance().findFirst().getDestination(queue).getDestinationStatistics().getEnqueues().getCount();
	}

	@Test
	void eventWithoutStatusIsRecordedAsFormatError() throws Exception {
		String id = "nostatus-" + UUID.randomUUID();
		JSONObject event = event(id);
		// Without STATUS, the event is expected in the format error index with errorInfo "STATUS
		// is null", found by a phrase match of its id in content.
		event.remove("STATUS");
		Program.send(Program.setting("mq.queueName"), session -> session.createTextMessage(event.toJSONString()));
		MonEventFormatDao errors = Program.bean(MonEventFormatDao.class);
		assertTrue(Program.await(() -> errors.getListByQuery(1, 1, QueryBuilders.matchPhraseQuery("content", id)).getResults()
				.get(0).getString("errorInfo").equals("STATUS is null"), 20000));
	}

	@Test
	void notCloseSourceCloseWithoutSeverityMarksTheStoredEvent() throws Exception {
		String id = "notclose-" + UUID.randomUUID();
		JSONObject open = event(id);
		open.put("SEVERITY", 5); // monitor.event.notClose.severity
		String queue = Program.setting("mq.queueName");
		Program.send(queue, session -> session.createTextMessage(open.toJSONString()));
		try {
			assertTrue(Program.await(() -> stored(id), 20000));
			// Turns on enableNotClose in every receiver's handler only after the open event is
			// stored; finally turns it off again.
			for (MQQueueReceiver receiver : Program.bean(EventReceiveService.class).qReceivers) {
				((EventReceiveMsgHandler) ReflectionTestUtils.getField(receiver, "handler")).enableNotClose = true;
			}
			// This close has no SEVERITY, and with enableNotClose on the row is expected to stay
			// with STATUS 3 rather than be removed.
			Program.send(queue, session -> session.createTextMessage("{\"STATUS\":2,\"SOURCEID\":1,\"SOURCEEVENTID\":\"" + id + "\"}"));
			assertTrue(Program.await(() -> Program.db().queryForObject("SELECT STATUS FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID = ?",
					Integer.class, id) == 3, 10000));
		} finally {
			for (MQQueueReceiver receiver : Program.bean(EventReceiveService.class).qReceivers) {
				((EventReceiveMsgHandler) ReflectionTestUtils.getField(receiver, "handler")).enableNotClose = false;
			}
			// The event stays open, so its row is deleted here.
			Program.db().update("DELETE FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID = ?", id);
		}
	}
}
