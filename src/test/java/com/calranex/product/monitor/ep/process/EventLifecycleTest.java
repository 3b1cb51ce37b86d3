/*
 * Follows single events through their life by sending them to mq.queueName with Chain and polling
 * the memory table row and the Elasticsearch indexes: mon_eap_event for history,
 * mon_event_process_history, mon_event_duration and mon_event_format. The last test calls
 * reverseEvent directly with a swapped sourceIds field and reads mq.reverseQueueName.
 */
package com.calranex.product.monitor.ep.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.provider.monitor.bean.ReverseEvent;

/** An event's life through the receive handler and the chain: new, repeated, acknowledged, closed by its source or by hand. */
class EventLifecycleTest {

	@Test
	void newRepeatAckAndSourceClose() throws Exception {
		// One id serves every message of the test, so each later message finds the event stored by
		// the first.
		String id = Chain.unique("life");
		Chain.send(Chain.event(id));
		Map<String, Object> row = Chain.awaitRow(id);
		assertNotNull(row, "a new event gets a row in the memory table");
		String serial = (String) row.get("SERIAL");
		// The serial is expected to begin with the system.region setting and to double as the
		// row's ID.
		assertTrue(serial.startsWith(Program.setting("system.region")), serial);
		assertEquals(serial, row.get("ID"));
		assertEquals(1, Chain.awaitDocs("mon_eap_event", "serial", serial, 1).size(), "history document");
		assertFalse(Chain.awaitDocs("mon_event_process_history", "eventId", serial, 1).isEmpty(), "process log");

		// A repeat of the same message raises TALLY from 1 to 2 and keeps the first SERIAL.
		Chain.send(Chain.event(id));
		assertTrue(Program.await(() -> Integer.valueOf(2).equals(Chain.row(id).get("TALLY")), Chain.WAIT), "the same identifier raises TALLY");
		assertEquals(serial, Chain.row(id).get("SERIAL"));

		// STATUS 11 is expected to set ACKNOWLEDGED to 1 and copy ModifyUser into ACKUID.
		Chain.send(Chain.event(id, "Status", 11, "ModifyUser", "tester"));
		assertTrue(Program.await(() -> Integer.valueOf(1).equals(Chain.row(id).get("ACKNOWLEDGED")), Chain.WAIT), "STATUS 11 acknowledges");
		assertEquals("tester", Chain.row(id).get("ACKUID"));
		assertTrue(Program.await(() -> Chain.docs("mon_eap_event", "serial", serial).stream()
				.anyMatch(doc -> Integer.valueOf(1).equals(doc.getInteger("acknowledged"))), Chain.WAIT), "history acknowledged");

		// Severity 1 on the closing message differs from the stored 3, which the duration check
		// below relies on.
		Chain.send(Chain.event(id, "Status", 2, "Severity", 1));
		assertTrue(Program.await(() -> Chain.row(id) == null, Chain.WAIT), "STATUS 2 of the source closes the event");
		assertTrue(Program.await(() -> Chain.docs("mon_eap_event", "duplicateSerial", serial).stream()
				.allMatch(doc -> Integer.valueOf(2).equals(doc.getInteger("status"))), Chain.WAIT), "history closed");
		// awaitDocs waits until two or more duration documents exist for the serial.
		List<JSONObject> durations = Chain.awaitDocs("mon_event_duration", "eventId", serial, 2);
		// the close's duration log carries the stored event's severity, not the close message's
		assertTrue(durations.stream().anyMatch(doc -> Integer.valueOf(2).equals(doc.getInteger("processType"))
				&& Integer.valueOf(3).equals(doc.getInteger("severity"))), durations.toString());
	}

	@Test
	void manualCloseByWebCloseSerials() throws Exception {
		String id = Chain.unique("manual");
		Chain.send(Chain.event(id));
		String serial = (String) Chain.awaitRow(id).get("SERIAL");
		Chain.awaitDocs("mon_eap_event", "serial", serial, 1);

		JSONObject close = new JSONObject();
		close.put("Status", 2);
		// The manual close carries no SourceEventID; it names the event by Serial and by the
		// WebCloseSerials list.
		close.put("Serial", serial);
		close.put("CloseInfo", "closed by hand");
		close.put("CloseUID", "tester");
		close.put("WebCloseSerials", Collections.singletonList(serial));
		Chain.send(close);
		assertTrue(Program.await(() -> Chain.row(id) == null, Chain.WAIT), "the manual close removes the row");
		assertTrue(Program.await(() -> {
			List<JSONObject> docs = Chain.docs("mon_eap_event", "duplicateSerial", serial);
			// The isEmpty check keeps allMatch from passing before any history document has been
			// found.
			return !docs.isEmpty() && docs.stream().allMatch(doc -> Integer.valueOf(2).equals(doc.getInteger("status"))
					&& "closed by hand".equals(doc.getString("closeInfo")));
		}, Chain.WAIT), "history closed with the close info");
	}

	@Test
	void eventWithoutSeverityGoesToFormatErrors() throws Exception {
		String id = Chain.unique("format");
		// A null value makes Chain.event remove Severity, so the event lacks the field entirely.
		Chain.send(Chain.event(id, "Severity", null));
		assertTrue(Program.await(() -> Chain.docs("mon_event_format", "errorInfo", "SEVERITY is null").stream()
				.anyMatch(doc -> doc.getString("content").contains(id)), Chain.WAIT), "bad event in mon_event_format");
		// Checked only after the format document appears, so the event has already been handled.
		assertEquals(null, Chain.row(id));
	}

	@Test
	void reverseCloseIsSentOnlyForAConfiguredSource() throws Exception {
		String id = Chain.unique("reverse");
		EventBaseProcessService service = Program.bean(EventBaseProcessService.class);
		Object configured = ReflectionTestUtils.getField(service, "sourceIds");
		// sourceIds is set to "12" through reflection and restored in finally, so other tests see
		// the configured value even if reverseEvent throws.
		ReflectionTestUtils.setField(service, "sourceIds", "12");
		try {
			FMEvent event = new FMEvent(new JSONObject());
			event.put("SOURCEID", "1");
			event.put("SOURCEEVENTID", id);
			service.reverseEvent(event);
		} finally {
			ReflectionTestUtils.setField(service, "sourceIds", configured);
		}
		// Drains the reverse queue until a receive waits 2000 ms with nothing. Every message holds
		// a List of ReverseEvent and none may carry this id, so messages left by other tests are
		// consumed too.
		for (Message m; (m = Program.receive(Program.setting("mq.reverseQueueName"), 2000)) != null;) {
			for (Object r : (List<?>) ((ObjectMessage) m).getObject()) {
				assertNotEquals(id, ((ReverseEvent) r).getSourceEventId(), "source 1 is not among the configured 12");
			}
		}
	}
}
