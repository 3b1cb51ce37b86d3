/*
 * Exercises the Elasticsearch-backed event services through beans of the running program: history
 * inserts and field updates, closing a duplicate chain, discarded events, incidents with their
 * live and history links, and maintenance calendars. Events are written with upper-case keys and
 * read back through the DAOs in their stored camel-case form. Writes become visible only after an
 * index refresh, so reads go through doc() or Program.await polling. Each test takes its ids from
 * a random UUID or number, so runs can share the indices.
 */
package com.calranex.product.monitor.ep.event.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonMaPeriodCalendar;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.event.dao.impl.EventDiscardDao;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.event.dao.impl.MaPeriodCalendarDao;
import com.calranex.product.monitor.ep.event.dao.impl.MonIncidentHistoryDao;
import com.uino.tarsier.elasticsearch.Page;

/** History, discarded events, incidents and calendars in Elasticsearch, through the services the program calls. */
class EventEsServiceTest {

	@Test
	void historyEventIsInsertedUpdatedByFieldsAndItsChainClosed() throws Exception {
		IEventEsService service = Program.bean(IEventEsService.class);
		EventHistoryDao history = Program.bean(EventHistoryDao.class);
		// repeat has head as its duplicate serial, which makes head and repeat one chain.
		String head = "h1-" + UUID.randomUUID(), repeat = "h2-" + head;
		long now = System.currentTimeMillis();
		FMEvent event = event(head, head, now);
		// A key outside the stored model; the insert must drop it under both its upper-case and
		// camel-case names.
		event.put("NOTINMODEL", "x");
		assertTrue(service.insertHistoryEvent(event));
		assertTrue(service.insertHistoryEvent(event(repeat, head, now + 1)));
		JSONObject stored = doc(history, head, d -> true);
		// Stored fields are camel case with times in epoch millis, so LASTOCCURRENCE is read as
		// lastOccurrence.
		assertEquals(now, stored.getLongValue("lastOccurrence"));
		assertEquals(3, stored.getIntValue("severity"));
		assertFalse(stored.containsKey("NOTINMODEL") || stored.containsKey("notInModel"), stored.toString());
		doc(history, repeat, d -> true);
		// the upgrade job's sliding window reads a chain in ascending LASTOCCURRENCE, whatever the order of writing
		assertTrue(service.insertHistoryEvent(event("h0-" + head, head, now - 1)));
		doc(history, "h0-" + head, d -> true);
		List<String> chain = new ArrayList<>();
		// Reads head's chain between now - 10 and now + 10 ms, at most 10 events, which must come
		// back ordered now - 1, now, now + 1.
		service.getSortEventsByDuplicateSerial(head, now - 10, now + 10, 10).forEach(e -> chain.add(e.get("SERIAL")));
		assertEquals(Arrays.asList("h0-" + head, head, repeat), chain);

		FMEvent update = new FMEvent(new JSONObject());
		update.put("SERIAL", head);
		update.putInteger("SEVERITY", 1);
		// Quotes and a backslash check that the text reaches the document unchanged.
		update.put("SUMMARY", "it's \"quoted\" \\ text");
		update.putLongDate("LASTOCCURRENCE", now + 5000);
		// The first array names the fields to write and the second the field to match on, both in
		// mixed case.
		assertTrue(service.updateEventByFields(update, new String[] { "Tally", "Severity", "Summary", "LastOccurrence" },
				new String[] { "Serial" }));
		// Waits until head's tally reads 2 after the update, while repeat keeps its tally of 1.
		stored = doc(history, head, d -> d.getIntValue("tally") == 2);
		assertEquals(1, stored.getIntValue("severity"));
		assertEquals("it's \"quoted\" \\ text", stored.getString("summary"));
		assertEquals(now + 5000, stored.getLongValue("lastOccurrence"));
		assertEquals(1, doc(history, repeat, d -> true).getIntValue("tally"));

		JSONObject close = new JSONObject(); // as EventsDeleteService passes it: the event's text values
		close.put("STATUS", "2");
		close.put("CLOSEINFO", "closed " + head);
		close.put("CLOSETIME", String.valueOf(now + 9000));
		// Closes the events whose duplicate serial is head; the text values "2" and the
		// millisecond string must be stored as status 2 and a numeric closeTime.
		service.updateEventsByDuplicateSerial(head, close);
		for (String id : Arrays.asList(head, repeat)) {
			stored = doc(history, id, d -> d.getIntValue("status") == 2);
			assertEquals("closed " + head, stored.getString("closeInfo"));
			assertEquals(now + 9000, stored.getLongValue("closeTime"));
		}
		// Closing the chain leaves head's tally as it was.
		assertEquals(2, doc(history, head, d -> true).getIntValue("tally"));
	}

	@Test
	void closeOfAChainReachesEveryEventPastTheFirstPage() throws Exception {
		IEventEsService service = Program.bean(IEventEsService.class);
		EventHistoryDao history = Program.bean(EventHistoryDao.class);
		String head = "big-" + UUID.randomUUID();
		long now = System.currentTimeMillis();
		List<FMEvent> chain = new ArrayList<>();
		// 2500 events with one duplicate serial, enough that the close has to go past the first
		// page of results.
		for (int i = 0; i < 2500; i++) {
			chain.add(event(head + "-" + i, head, now));
		}
		// Written without a refresh, so the await polls the total count until all 2500 are
		// searchable.
		assertTrue(service.saveOrUpdateEventsBatchNoRefresh(chain));
		try {
			assertTrue(Program.await(() -> history.getListByQuery(1, 1, QueryBuilders.termQuery("duplicateSerial.keyword", head))
					.getTotalCount() == 2500, 15000));
			// This DAO is created here rather than by Spring, so its esHosts field is set by
			// reflection before it is swapped into the service for the close only.
			EventHistoryDao refreshed = new EventHistoryDao() {
				@Override
				public boolean saveOrUpdateBatchNoRefresh(JSONArray documents) { // a refresh falls after each page's writes
					return super.saveOrUpdateBatchNoRefresh(documents) && (documents.isEmpty() || saveOrUpdate(documents.getJSONObject(0)));
				}
			};
			ReflectionTestUtils.setField(refreshed, "esHosts", Program.setting("es.hosts"));
			ReflectionTestUtils.setField(service, "eventHistoryDao", refreshed);
			JSONObject close = new JSONObject();
			close.put("STATUS", "2");
			try {
				service.updateEventsByDuplicateSerial(head, close);
			} finally {
				// The program's own DAO is put back even if the close throws.
				ReflectionTestUtils.setField(service, "eventHistoryDao", history);
			}
			// All 2500 events must reach status 2, not only those on the first page.
			assertTrue(Program.await(() -> history.getListByQuery(1, 1, QueryBuilders.boolQuery()
					.must(QueryBuilders.termQuery("duplicateSerial.keyword", head)).must(QueryBuilders.termQuery("status", 2)))
					.getTotalCount() == 2500, 10000));
		} finally {
			// Removes the whole chain whether or not the assertions passed.
			history.deleteByQuery(QueryBuilders.termQuery("duplicateSerial.keyword", head));
		}
	}

	@Test
	void discardedEventIsStoredAndIncidentIsCreatedLinkedUpdatedAndClosed() throws Exception {
		IEventEsService service = Program.bean(IEventEsService.class);
		EventDiscardDao discards = Program.bean(EventDiscardDao.class);
		String u = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		FMEvent discarded = event("d-" + u, "d-" + u, now);
		discarded.put("SOURCEEVENTID", "se-" + u);
		// MAPERIODID is stored as maPeriodId and is the id getDiscardEventsByRuleId looks up
		// below, together with lists holding 7 and 3, the SOURCEID and SEVERITY set by event().
		discarded.put("MAPERIODID", "mp-" + u);
		assertTrue(service.insertDiscardEvent(discarded));
		assertEquals("mp-" + u, doc(discards, "d-" + u, d -> true).getString("maPeriodId"));
		Page<JSONObject> byRule = service.getDiscardEventsByRuleId("mp-" + u, Arrays.asList(7), Arrays.asList(3));
		assertEquals(1L, byRule.getTotalCount().longValue());
		JSONObject close = new JSONObject();
		close.put("STATUS", "2");
		// Closes by SOURCEEVENTID; doc() then waits for status 2 on the discarded event.
		service.updateDiscardEventsBySourceEventId("se-" + u, close);
		doc(discards, "d-" + u, d -> d.getIntValue("status") == 2);

		IIncidentEsService incidents = Program.bean(IIncidentEsService.class);
		IIncidentHistoryEsService histories = Program.bean(IIncidentHistoryEsService.class);
		// A random scene id, so the lookups by scene find only this incident.
		long scene = ThreadLocalRandom.current().nextLong(1000000L, Long.MAX_VALUE);
		String e1 = "e1-" + u, e2 = "e2-" + u, e3 = "e3-" + u;
		MonIncident incident = new MonIncident();
		incident.setSceneId(scene);
		incident.setIncidentName("inc-" + u);
		incident.setType(2);
		incident.setSeverity(3);
		incident.setTally(1);
		incident.setFirstOccurrence(new Date(now));
		incident.setLastOccurrence(new Date(now));
		// saveOrUpdate sets the id on the object passed in, which is read next.
		assertTrue(incidents.saveOrUpdate(incident));
		Long id = incident.getId();
		assertNotNull(id);
		// e1 is linked both live and in history, e2 through the set calls in both, e3 only live.
		assertTrue(incidents.saveIncidentEventRel(e1, id));
		assertTrue(histories.saveIncidentEventHistoryRel(e1, id));
		assertTrue(incidents.saveIncidentEventList(new HashSet<String>(Arrays.asList(e2, e3)), id));
		assertTrue(histories.saveIncidentEventHistoryList(Collections.singleton(e2), id));
		assertTrue(Program.await(() -> incidents.getEventIdsByIncidentId(id).size() == 3, 10000));
		// Polled separately because this lookup reads an index that is refreshed on its own.
		assertTrue(Program.await(() -> incidents.getIncidentsByEventId(e2).size() == 1, 10000)); // another index's refresh
		List<MonIncident> linked = incidents.getIncidentsByEventId(e2);
		assertEquals("inc-" + u, linked.get(0).getIncidentName());
		assertEquals(now, linked.get(0).getFirstOccurrence().getTime());
		// A newly saved incident reads back with status 1.
		assertEquals(Integer.valueOf(1), linked.get(0).getStatus());
		assertEquals(1, incidents.getIncidentByName("inc-" + u, 2).size());
		assertEquals(Arrays.asList(id), incidents.getIncidentIdsByEventId(e3));

		FMEvent db = event(e1, e1, now);
		db.putInteger("SEVERITY", 4);
		db.put("CINAME", "db1");
		FMEvent web = event(e2, e2, now);
		web.putInteger("SEVERITY", 2);
		web.put("SOURCECINAME", "web2");
		// Updated from two events with severities 4 and 2 and CI names in CINAME and SOURCECINAME;
		// afterwards the incident must show severity 2, tally 2 and both CI names.
		incidents.updateIncidentInfo(incident, Arrays.asList(db, web));
		List<MonIncident> byScene = incidents.getIncidentBySceneId(scene, 2);
		assertEquals(1, byScene.size());
		assertEquals(Integer.valueOf(2), byScene.get(0).getSeverity());
		assertEquals(Integer.valueOf(2), byScene.get(0).getTally());
		// The CI text is split on comma and space and compared as a set, so the order of the names
		// does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("db1", "web2")), new HashSet<String>(Arrays.asList(byScene.get(0).getCi().split(", "))));

		assertTrue(incidents.removeIncidentEventByEventId(e3));
		// Closing by scene and type removes the live incident and its links, and the history copy
		// must hold status 2, System Closed, a closeTime not before the start and severity 2.
		assertTrue(incidents.closeIncident(scene, 2));
		assertTrue(incidents.getIncidentBySceneId(scene, 2).isEmpty());
		assertTrue(incidents.getEventIdsByIncidentId(id).isEmpty());
		JSONObject closed = doc(Program.bean(MonIncidentHistoryDao.class), id, d -> true);
		assertEquals(2, closed.getIntValue("status"));
		assertEquals("System Closed", closed.getString("closeInfo"));
		assertTrue(closed.getLongValue("closeTime") >= now, closed.toString());
		assertEquals(2, closed.getIntValue("severity"));
		Set<String> historyLinks = new HashSet<String>(Arrays.asList(e1, e2));
		// History links hold only e1 and e2, the two saved to the history relation.
		assertTrue(Program.await(() -> historyLinks.equals(histories.getEventIdsByIncidentId(id)), 10000));
	}

	@Test
	void calendarServiceReadsCalendarsAndThoseModifiedSince() throws Exception {
		IMaPeriodCalendarEsService service = Program.bean(IMaPeriodCalendarEsService.class);
		MaPeriodCalendarDao dao = Program.bean(MaPeriodCalendarDao.class);
		long id = ThreadLocalRandom.current().nextLong(1000000L, Long.MAX_VALUE);
		// getCalendarByTime returns calendars modified strictly after the value given, so modified
		// - 1 finds this one and modified does not.
		long modified = BinaryUtils.getNumberDateTime();
		JSONObject calendar = new JSONObject();
		calendar.put("id", id);
		calendar.put("name", "cal-" + id);
		calendar.put("day", "2024-01-01,2024-05-01");
		calendar.put("createTime", modified);
		calendar.put("modifyTime", modified);
		assertTrue(dao.saveOrUpdate(calendar));
		try {
			MonMaPeriodCalendar read = null;
			for (MonMaPeriodCalendar each : service.getAllCalendar()) {
				// Keeps the entry with this id, or null when the full list lacks it.
				read = id == each.getId() ? each : read;
			}
			assertNotNull(read);
			assertEquals("2024-01-01,2024-05-01", read.getDay());
			assertTrue(service.getCalendarByTime(modified - 1).stream().anyMatch(c -> c.getId() == id));
			assertFalse(service.getCalendarByTime(modified).stream().anyMatch(c -> c.getId() == id));
		} finally {
			// Deleted by id as text, whether or not the assertions passed.
			dao.deleteByID(String.valueOf(id));
		}
	}

	/** An open event as the handlers hand it over: upper-case keys, times as epoch milliseconds. */
	static FMEvent event(String serial, String duplicateSerial, long lastOccurrence) {
		FMEvent event = new FMEvent(new JSONObject());
		event.put("ID", serial);
		event.put("SERIAL", serial);
		event.put("IDENTIFIER", "idf-" + serial);
		event.put("DUPLICATESERIAL", duplicateSerial);
		event.putInteger("STATUS", 1);
		event.putInteger("SEVERITY", 3);
		event.putInteger("TALLY", 1);
		event.putInteger("SOURCEID", 7);
		event.putInteger("IFNOTIFY", 0);
		event.put("SUMMARY", "summary of " + serial);
		// Both occurrence times are the given instant in epoch millis.
		event.putLongDate("FIRSTOCCURRENCE", lastOccurrence);
		event.putLongDate("LASTOCCURRENCE", lastOccurrence);
		return event;
	}

	/** The document of that id once it is visible and matches, waiting for Elasticsearch's refresh. */
	static JSONObject doc(EsBaseDao<?> dao, Object id, Predicate<JSONObject> until) throws Exception {
		// An array so the lambda can keep the last document seen, which goes into the failure
		// message.
		JSONObject[] found = new JSONObject[1];
		assertTrue(Program.await(() -> {
			// Page 1 with up to 2 hits by document id; a null page or an empty result counts as
			// not found yet.
			Page<JSONObject> page = dao.getListByQuery(1, 2, QueryBuilders.idsQuery().addIds(id.toString()));
			found[0] = page == null || page.getResults().isEmpty() ? null : page.getResults().get(0);
			return found[0] != null && until.test(found[0]);
		}, 10000), dao.getIndex() + " " + id + ": " + found[0]);
		return found[0];
	}
}
