/*
 * Each test adds rules with Chain.rule whose selectors match only its own unique ids, sends events
 * through Chain and checks the memory table row. A rule's work is also confirmed by a
 * mon_event_process_history document whose processRule is the rule's id. dropRules runs after
 * every test.
 */
package com.calranex.product.monitor.ep.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calranex.product.monitor.ep.Program;

/** Refine (1), filter (2), severity redefine (14) and compress (3) rules change received events as their actions say. */
class RuleHandlersTest {

	@AfterEach
	void dropRules() throws Exception {
		Chain.dropRules();
	}

	@Test
	void refineAndSeverityRedefineRewriteFields() throws Exception {
		String id = Chain.unique("refine");
		// ${NAME} is filled from the event's field of that name: SUMMARY "chain test X" becomes
		// "refined chain test X", and SOURCECINAME "X-ci" gives EVENTTITLE "X-ci down".
		long refine = Chain.rule(1, Chain.only(id), "{\"SUMMARY\":\"refined ${SUMMARY}\",\"EVENTTITLE\":\"${SOURCECINAME} down\"}");
		long redefine = Chain.rule(14, Chain.only(id), "{\"SEVERITY\":\"1\"}");
		Chain.send(Chain.event(id));
		Map<String, Object> row = Chain.awaitRow(id);
		assertEquals("refined chain test " + id, row.get("SUMMARY"));
		assertEquals(id + "-ci down", row.get("EVENTTITLE"));
		// The action holds the text "1", but the row is expected to hold the number 1.
		assertEquals(1, row.get("SEVERITY"));
		String serial = (String) row.get("SERIAL");
		// The log is found by the event's serial and then matched to the redefine rule by id.
		assertTrue(Program.await(() -> Chain.docs("mon_event_process_history", "eventId", serial).stream()
				.anyMatch(log -> Long.valueOf(redefine).equals(log.getLong("processRule"))), Chain.WAIT), "severity redefine rule log");
		assertTrue(Program.await(() -> !Chain.docs("mon_event_process_history", "processRule", refine).isEmpty(), Chain.WAIT), "refine rule log");
		// A refine rule that sets LASTOCCURRENCE as date text and leaves EVENTTITLE unset still writes its log.
		String untitled = Chain.unique("refine");
		long refineUntitled = Chain.rule(1, Chain.only(untitled), "{\"SUMMARY\":\"refined ${SUMMARY}\",\"LASTOCCURRENCE\":\"${LASTOCCURRENCE}\"}");
		Chain.send(Chain.event(untitled));
		assertEquals("refined chain test " + untitled, Chain.awaitRow(untitled).get("SUMMARY"));
		assertTrue(Program.await(() -> !Chain.docs("mon_event_process_history", "processRule", refineUntitled).isEmpty(), Chain.WAIT), "untitled refine rule log");
	}

	@Test
	void filterRuleOfTypeThreeDropsTheEvent() throws Exception {
		String id = Chain.unique("filter");
		// FILTER_TYPE 3 is written as an extra column, and the action is empty.
		long filter = Chain.rule(2, Chain.only(id), "{}", "FILTER_TYPE", 3);
		Chain.send(Chain.event(id));
		assertTrue(Program.await(() -> !Chain.docs("mon_event_process_history", "processRule", filter).isEmpty(), Chain.WAIT), "filter rule log");
		// An absence can't be polled for, so the test waits a fixed 2 seconds after the rule log
		// before checking that no row or history document exists.
		Thread.sleep(2000);
		assertNull(Chain.row(id));
		assertTrue(Chain.docs("mon_eap_event", "sourceEventId", id).isEmpty());
	}

	@Test
	void compressRuleMergesEventsByItsIdentifier() throws Exception {
		String ci = Chain.unique("compress");
		// The selector tests SOURCECINAME, so two events with different SOURCEEVENTIDs both match
		// and share the identifier "cmp-" plus that name.
		long compress = Chain.rule(3, "\"" + ci + "\".equals(o.get(\"SOURCECINAME\"))", "{\"IDENTIFIER\":\"cmp-${SOURCECINAME}\",\"SUMMARY\":\"${SUMMARY}\"}");
		String first = ci + "-1";
		Chain.send(Chain.event(first, "SourceCIName", ci));
		String serial = (String) Chain.awaitRow(first).get("SERIAL");
		Chain.send(Chain.event(ci + "-2", "SourceCIName", ci, "Summary", "second occurrence"));
		// The second event is expected to raise TALLY on the first event's row, leave one row with
		// that IDENTIFIER and keep the first SERIAL.
		assertTrue(Program.await(() -> Integer.valueOf(2).equals(Chain.row(first).get("TALLY")), Chain.WAIT), "merged into the first row");
		List<Map<String, Object>> rows = Program.db().queryForList("SELECT * FROM MON_EAP_EVENT_MEMORY WHERE IDENTIFIER = ?", "cmp-" + ci);
		assertEquals(1, rows.size());
		assertEquals(serial, rows.get(0).get("SERIAL"));
		assertEquals("second occurrence", rows.get(0).get("SUMMARY"), "the rule's action fields are copied to the stored event");
		assertTrue(Program.await(() -> !Chain.docs("mon_event_process_history", "processRule", compress).isEmpty(), Chain.WAIT), "compress rule log");
	}

	@Test
	void compressRuleMergesEventsByAnIdentifierLongerThanTheColumn() throws Exception {
		String ci = Chain.unique("compress");
		StringBuilder longText = new StringBuilder();
		// "long identifier " has 16 characters, so the loop stops at 19 copies, 304 characters,
		// the first length of at least 300.
		while (longText.length() < 300) {
			longText.append("long identifier ");
		}
		Chain.rule(3, "\"" + ci + "\".equals(o.get(\"SOURCECINAME\"))", "{\"IDENTIFIER\":\"${SOURCECINAME} " + longText + "\"}");
		Chain.send(Chain.event(ci + "-1", "SourceCIName", ci));
		Chain.awaitRow(ci + "-1");
		Chain.send(Chain.event(ci + "-2", "SourceCIName", ci));
		// Merging is expected even though the identifier is longer than its column.
		assertTrue(Program.await(() -> Integer.valueOf(2).equals(Chain.row(ci + "-1").get("TALLY")), Chain.WAIT), "merged into the first row");
	}
}

