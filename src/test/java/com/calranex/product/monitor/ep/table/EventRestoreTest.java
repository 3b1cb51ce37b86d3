/*
 * Exercises the two halves of the restore on CreateTableDao: loadFromDB reads rows from the
 * Elasticsearch history, and insertIntoMemDB writes them into the memory table. Under a random
 * prefix it stores 2003 events: one chain head, one repeat pointing at that head, one closed event
 * and 2000 further open heads. It waits until they are searchable, then checks the size limit and
 * that only open heads come back. Two chosen rows are then inserted and read back by SQL to check
 * the column mapping. Cleanup removes the prefix from both stores.
 */
package com.calranex.product.monitor.ep.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.calranex.product.monitor.ep.process.service.EventDBService;

/**
 * The restore of a start with restoreEvent.enable=true (CreateTableService.restore): the open chain heads of the
 * history are read back, at most maxSize of them, and written into the memory table. Called on the running program
 * without its clearing of the memory table, so only this test's rows are written.
 */
class EventRestoreTest {

	@Test
	void openHistoryEventsAreRestoredIntoMemoryTableUpToMaxSize() throws Exception {
		CreateTableDao tables = Program.bean(CreateTableDao.class);
		EventHistoryDao history = Program.bean(EventHistoryDao.class);
		JdbcTemplate db = Program.db();
		String table = Program.bean(EventModelService.class).getEventModel().getMemoryTable();
		String u = "rs-" + UUID.randomUUID() + "-";
		// The time is truncated to whole seconds so that the LASTOCCURRENCE read back as a Date
		// compares equal to it, and it lies one hour in the past.
		long time = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
		List<FMEvent> events = new ArrayList<FMEvent>();
		events.add(event(u + "head", u + "head", 1, time));
		events.add(event(u + "repeat", u + "head", 1, time)); // not the head of its chain
		events.add(event(u + "closed", u + "closed", 2, time));
		int maxSize = 2000; // more than one page, so the restore reads several pages and must still stop at maxSize
		for (int i = 0; i < maxSize; i++) {
			// Each open head is one millisecond older than the one before: i=0 gets time-1 and
			// i=1999 gets time-2000, so no two times are equal.
			events.add(event(u + i, u + i, 1, time - i - 1));
		}
		for (FMEvent event : events) {
			Program.bean(EventDBService.class).complementDefaultValue(event); // as the engine does before storing
		}
		assertTrue(Program.bean(IEventEsService.class).saveOrUpdateEventsBatchNoRefresh(events));
		try {
			// The batch is saved without a refresh, so the test polls until all 2003 documents
			// (maxSize + 3) are counted under the prefix.
			assertTrue(Program.await(() -> history.getListByQuery(1, 1, QueryBuilders.prefixQuery("identifier.keyword", u))
					.getTotalCount() == maxSize + 3, 15000));
			// Other open events in the shared history can also be returned, so only the count
			// against the limit is asserted: 2000, then 500.
			assertEquals(maxSize, tables.loadFromDB(86400L, maxSize).size());
			assertEquals(maxSize / 4, tables.loadFromDB(86400L, maxSize / 4).size()); // under one page

			EventModelAttribute[] attributes = Program.bean(EventModelService.class).getEventModel().listAttributes();
			int index = 0;
			// Finds the position of identifier in the model's attribute order, which is the order
			// the rows of loadFromDB follow.
			while (!"identifier".equals(attributes[index].getName())) {
				index++;
			}
			int identifier = index;
			List<Object[]> mine = new ArrayList<Object[]>();
			// A limit of 100000 is meant to cover every open head, so all of this test's heads
			// should be among the results.
			for (Object[] row : tables.loadFromDB(86400L, 100000)) {
				if (String.valueOf(row[identifier]).startsWith(u)) {
					mine.add(row);
				}
			}
			// 2001 is the head plus the 2000 numbered events. The repeat is not the head of its
			// chain, and the closed event has status 2.
			assertEquals(maxSize + 1, mine.size());
			// Keeps only the head and the newest numbered event, u + "0".
			mine.removeIf(row -> !row[identifier].equals(u + "head") && !row[identifier].equals(u + "0"));
			assertEquals(2, mine.size());
			tables.insertIntoMemDB(mine, 86400L);
			List<Map<String, Object>> rows = db.queryForList("SELECT ID, SERIAL, STATUS, SEVERITY, LASTOCCURRENCE, SUMMARY FROM "
					+ table + " WHERE IDENTIFIER LIKE ? ORDER BY IDENTIFIER", u + "%");
			assertEquals(2, rows.size());
			// ORDER BY IDENTIFIER puts u + "0" first, since the digit sorts before the letter h.
			assertEquals(u + "0", rows.get(0).get("ID"));
			Map<String, Object> head = rows.get(1);
			assertEquals(u + "head", head.get("ID"));
			assertEquals(u + "head", head.get("SERIAL"));
			assertEquals(1, ((Number) head.get("STATUS")).intValue());
			// The severity of 4 and the summary come from event(), which shows that the non-key
			// attributes were carried through.
			assertEquals(4, ((Number) head.get("SEVERITY")).intValue());
			assertEquals(time, ((Date) head.get("LASTOCCURRENCE")).getTime());
			assertEquals("summary of " + u + "head", head.get("SUMMARY"));
		} finally {
			history.deleteByQuery(QueryBuilders.prefixQuery("identifier.keyword", u));
			db.update("DELETE FROM " + table + " WHERE IDENTIFIER LIKE ?", u + "%");
		}
	}

	private static FMEvent event(String serial, String duplicateSerial, int status, long lastOccurrence) {
		// SERIAL, ID and IDENTIFIER share one value, so the id.keyword and identifier.keyword
		// queries and the memory table's IDENTIFIER all match the same string.
		FMEvent event = new FMEvent(new JSONObject());
		event.put("ID", serial);
		event.put("SERIAL", serial);
		event.put("IDENTIFIER", serial);
		// DUPLICATESERIAL names the chain's head. It equals the event's own SERIAL only for a
		// head.
		event.put("DUPLICATESERIAL", duplicateSerial);
		event.putInteger("STATUS", status);
		event.putInteger("SEVERITY", 4);
		event.putInteger("TALLY", 1);
		event.putInteger("SOURCEID", 7);
		event.put("SUMMARY", "summary of " + serial);
		event.putLongDate("FIRSTOCCURRENCE", lastOccurrence);
		event.putLongDate("LASTOCCURRENCE", lastOccurrence);
		return event;
	}
}
