/*
 * Writes one record through each of the process, notify and duration log services, then polls
 * Elasticsearch through each DAO until exactly one document carries the run's event id. It then
 * checks the fields each service derives or drops. A random UUID suffix keeps the records of
 * separate runs apart. The services write from their own threads, so every read goes through the
 * polling helper.
 */
package com.calranex.product.monitor.ep.log.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.log.bean.MonEventDurationLog;
import com.calranex.product.monitor.ep.log.dao.EventDurationDao;
import com.calranex.product.monitor.ep.log.dao.EventNotifyLogDao;
import com.calranex.product.monitor.ep.log.dao.EventProcessLogDao;
import com.uino.tarsier.elasticsearch.Page;

/** With their store switches on, the log services' writer threads store their records in Elasticsearch. */
class LogServicesTest {

	@Test
	void processNotifyAndDurationRecordsAreStored() throws Exception {
		for (String log : new String[] { "process", "notify", "duration" }) {
			// Fails at once if a store switch is off, since then nothing would ever be written.
			assertEquals("true", Program.setting("monitor." + log + ".records.store.enable"));
		}
		String u = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		// The stored record is expected to have processType 9, the message "event occur" and
		// sourceId 7.
		Program.bean(EventProcessLogService.class).writerEventOccLog("p-" + u, 7);
		UserEntity user = new UserEntity();
		user.setUserName("u1");
		user.setMobileNo("111");
		// The stored notify record should flatten the user into receivers as "name|mobile", which
		// is "u1|111" here, and leave out the users list itself.
		Program.bean(EventNotifyLogService.class).writerNotifyLog("n-" + u, 42L, 2, now, 7, Collections.singleton(user),
				RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
		MonEventDurationLog duration = new MonEventDurationLog();
		duration.setEventId("t-" + u);
		duration.setSeverity(3);
		// First occurrence 90.5 seconds before processTime, which should be stored as a duration
		// of 90: whole seconds with the half second dropped.
		duration.setFirstOccurrence(new Date(now - 90500));
		duration.setProcessTime(now);
		duration.setProcessType(1);
		Program.bean(EventDurationService.class).writerLog(duration);

		JSONObject process = stored(Program.bean(EventProcessLogDao.class), "p-" + u);
		assertEquals(9, process.getIntValue("processType"));
		assertEquals("event occur", process.getString("processMsg"));
		assertEquals(7, process.getIntValue("sourceId"));
		assertNotNull(process.getLong("id"));
		JSONObject notify = stored(Program.bean(EventNotifyLogDao.class), "n-" + u);
		assertEquals("u1|111", notify.getString("receivers"));
		assertEquals(1, notify.getIntValue("status"));
		assertEquals(RuleTypeEnum.AUTO_NOTIFY.getCode(), notify.getIntValue("ruleType"));
		assertFalse(notify.containsKey("users"), notify.toString());
		JSONObject stored = stored(Program.bean(EventDurationDao.class), "t-" + u);
		assertEquals(90, stored.getIntValue("duration"));
		// processTime feeds the duration but is not stored itself.
		assertFalse(stored.containsKey("processTime"), stored.toString());
		assertNotNull(stored.getLong("id"));
	}

	/**
	 * Polls for up to 10 seconds with an exact term match on eventId.keyword. A page size of 2
	 * means a duplicate record is seen, and it counts as not found. The one-element array lets the
	 * lambda hand the document back.
	 */
	private static JSONObject stored(EsBaseDao<?> dao, String eventId) throws Exception {
		JSONObject[] found = new JSONObject[1];
		assertTrue(Program.await(() -> {
			Page<JSONObject> page = dao.getListByQuery(1, 2, QueryBuilders.termQuery("eventId.keyword", eventId));
			found[0] = page == null || page.getResults().size() != 1 ? null : page.getResults().get(0);
			return found[0] != null;
		}, 10000), dao.getIndex() + " has no record of " + eventId);
		return found[0];
	}
}
