/*
 * Inserts a maintenance period straight into MON_SYS_MA_PERIOD, reloads the maPeriodService cache,
 * sends an event the period covers and checks the mon_eap_event_discard index. The finally block
 * deletes the period and reloads the cache, so it covers no later event even when an assertion
 * fails.
 */
package com.calranex.product.monitor.ep.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;

/** An event inside an active maintenance period is discarded, and its source's close closes the discarded record. */
class MaintenancePeriodTest {

	@Test
	void eventInMaintenanceIsDiscardedAndClosedThere() throws Exception {
		String id = Chain.unique("maint");
		long period = 8_800_000_000L + new java.util.Random().nextInt(1_000_000_000);
		long now = System.currentTimeMillis();
		Program.db().update("INSERT INTO MON_SYS_MA_PERIOD(ID,NAME,PERIOD_TYPE,ACTIVE,SELECTOR,TIMEFRAME,MODIFY_TIME) VALUES (?,?,1,1,?,?,20240101000000)",
				period, "chain maintenance " + id, Chain.only(id), "{\"loopType\":0,\"startTime\":" + (now - 3600000) + ",\"endTime\":" + (now + 3600000) + "}");
		try {
			Chain.reload("maPeriodService");
			Chain.send(Chain.event(id));
			List<JSONObject> discarded = Chain.awaitDocs("mon_eap_event_discard", "sourceEventId", id, 1);
			assertEquals(1, discarded.size());
			// filterType 2 and the period's id as text mark the discard as one made by this
			// period.
			assertEquals(Integer.valueOf(2), discarded.get(0).getInteger("filterType"));
			assertEquals(String.valueOf(period), discarded.get(0).getString("maPeriodId"));
			assertNull(Chain.row(id), "a discarded event stays out of the memory table");

			Chain.send(Chain.event(id, "Status", 2));
			assertTrue(Program.await(() -> Chain.docs("mon_eap_event_discard", "sourceEventId", id).stream()
					.allMatch(doc -> Integer.valueOf(2).equals(doc.getInteger("status"))), Chain.WAIT), "discard record closed");
		} finally {
			Program.db().update("DELETE FROM MON_SYS_MA_PERIOD WHERE ID = ?", period);
			Chain.reload("maPeriodService");
		}
	}
}
