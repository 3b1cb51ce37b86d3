/*
 * Calls EventDBService directly, without the queue, to insert an event into the memory table, find
 * it by IDENTIFIER, update it and delete it, checking each step through getEventsByFields.
 */
package com.calranex.product.monitor.ep.process.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;

/** An open event's round trip through the memory table as the engine makes it: insert, find, update, delete. */
class EventDBServiceTest {

	@Test
	void memoryTableRoundTrip() throws Exception {
		EventDBService service = Program.bean(EventDBService.class);
		String key = UUID.randomUUID().toString();
		// Cut to whole seconds, e.g. 1700000000123 becomes 1700000000000, so the time read back
		// can equal the one written.
		long time = System.currentTimeMillis() / 1000 * 1000;
		FMEvent event = new FMEvent(new JSONObject());
		event.put("ID", "id-" + key);
		event.put("SERIAL", "serial-" + key);
		event.put("IDENTIFIER", "identifier-" + key);
		event.putInteger("STATUS", 1);
		event.putInteger("SEVERITY", 3);
		event.putInteger("SOURCEID", 1);
		event.put("SOURCEEVENTID", "source-" + key);
		event.put("SUMMARY", "round trip");
		event.putInteger("TALLY", 1);
		event.putLongDate("LASTOCCURRENCE", time);
		// Runs before the insert; the test relies on it for BLACKOUT reading back as 0.
		service.complementDefaultValue(event);
		String[] byIdentifier = { "IDENTIFIER" };

		service.insert2MemDB(event);
		List<FMEvent> found = service.getEventsByFields(event, byIdentifier);
		assertEquals(1, found.size());
		FMEvent stored = found.get(0);
		assertEquals("serial-" + key, stored.get("SERIAL"));
		assertEquals(Long.valueOf(time), stored.getLongDate("LASTOCCURRENCE"));
		assertEquals(Integer.valueOf(0), stored.getInteger("BLACKOUT")); // default of the model
		assertNull(stored.get("CINAME"));

		stored.put("SUMMARY", "repeated");
		// The update is expected to raise TALLY from 1 to 2 while saving the new SUMMARY.
		service.updateMemDB(stored);
		stored = service.getEventsByFields(event, byIdentifier).get(0);
		assertEquals(Integer.valueOf(2), stored.getInteger("TALLY"));
		assertEquals("repeated", stored.get("SUMMARY"));

		// The delete returns the number of rows removed, one here.
		assertEquals(1, service.deleteEventByFields(event, byIdentifier));
		assertTrue(service.getEventsByFields(event, byIdentifier).isEmpty());
	}
}
