/*
 * Drives the running program's caches in two ways and polls the cache services until each change
 * is visible. One way writes rows straight into the config tables and loads them with a full
 * CacheManagerService start; the other publishes JSON refresh messages on the configured topic.
 * Tests that write data build their ids from the random base ID and put TAG in names and
 * selectors, so their entries stay apart from any other run's. Rules and maintenance periods are
 * judged by the same services and handlers the event pipeline uses, on events made by event() and
 * a session from session(). Cleanup deletes rows or sends delete messages in finally blocks, so a
 * failed assertion still removes what the test added.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.cache.service.TeamService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.process.EPEContext;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.impl.MaPeriodHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;

/**
 * The caches the start loads from the config tables, and the refresh messages on the topic that change them; the
 * rules are matched by the javassist engines as the handlers match them.
 */
class RuleCacheTest {
	/**
	 * A random multiple of 1000 between 100,000,000 and 899,999,000, so the offsets ID + 1 to ID +
	 * 8 used below can never equal another run's base.
	 */
	static final long ID = ThreadLocalRandom.current().nextLong(100000, 900000) * 1000;
	static final String TAG = "RCT-" + ID;

	@Test
	void startLoadsTheConfigTablesIntoTheCaches() throws Exception {
		JdbcTemplate db = Program.db();
		long now = System.currentTimeMillis();
		try {
			// The selector matches only events whose SOURCEEVENTID is TAG-a, and rule type 1 is
			// the type getEventRulesByType(1) reads back below.
			db.update("INSERT INTO MON_SYS_RULE(ID,NAME,RULE_TYPE,PRIORITY,ACTIVE,SELECTOR,ACTION,MODIFY_TIME) VALUES (?,?,1,5,1,?,?,20240101000000)",
					ID, TAG, selector(TAG + "-a"), "{\"SUMMARY\":\"x\"}");
			// Level 5 gets a Chinese name, which getSeverityName("5") must return after the start.
			db.update("INSERT INTO MON_SYS_SEVERITY VALUES (?,5,'严重','Critical')", ID);
			db.update("INSERT INTO MON_SYS_DICT_GROUP VALUES (?,?)", ID, TAG);
			db.update("INSERT INTO MON_SYS_DICT VALUES (?,?,'C1','甲','alpha')", ID, ID);
			// Type 2 period with a window of one minute either side of now; its two CI rows
			// follow, and only the CI set is read back.
			db.update("INSERT INTO MON_SYS_MA_PERIOD(ID,NAME,PERIOD_TYPE,ACTIVE,TIMEFRAME,MODIFY_TIME) VALUES (?,?,2,1,?,20240101000000)",
					ID, TAG, timeframe(now - 60000, now + 60000));
			db.update("INSERT INTO MON_PERIOD_CI(PERIOD_ID,CI_CODE) VALUES (?,?),(?,?)", ID, TAG + "-ci1", ID, TAG + "-ci2");
			// Two users in group ID; the team service must turn user ids 1 and 2 into the two
			// login names asserted below.
			db.update("INSERT INTO MON_GROUP_USER(GROUP_ID,USER_ID) VALUES (?,1),(?,2)", ID, ID);

			((LifecycleService) Program.bean(CacheManagerService.class)).startService();

			// rule(...) picks the entry whose id is ID, so null here means the start did not load
			// the inserted row.
			EventRuleEntity rule = rule(Program.bean(EventRuleService.class).getEventRulesByType(1));
			assertNotNull(rule);
			assertTrue(matches(rule, TAG + "-a"));
			assertFalse(matches(rule, TAG + "-b"));
			assertEquals("严重", Program.bean(SeverityService.class).getSeverityName("5"));
			DictService dicts = Program.bean(DictService.class);
			assertEquals("alpha", dicts.getDictByCode(TAG, "C1").getEnglishName());
			assertEquals("C1", dicts.getDictByName(TAG, "甲").getCode());
			// The two MON_PERIOD_CI rows come back gathered into one CI set on the period.
			assertEquals(new HashSet<>(Arrays.asList(TAG + "-ci1", TAG + "-ci2")), period(ID).getCiCodes());
			assertEquals(new HashSet<>(Arrays.asList("admin", "zhangsan")),
					Program.bean(TeamService.class).getUsersByTeamIds(Collections.singleton(ID)));
			CacheContainerServiceImpl container = Program.bean(CacheContainerServiceImpl.class);
			// Rule cache keys are the table name followed by the row id, e.g. MON_SYS_RULE_
			// followed by ID.
			assertTrue(container.getKeys(container.getCache("RULE")).contains("MON_SYS_RULE_" + ID));
		} finally {
			// Every row inserted above uses ID as its key column, so a DELETE by ID clears it; the
			// link tables are keyed by PERIOD_ID and GROUP_ID and need their own deletes.
			for (String table : new String[] { "MON_SYS_RULE", "MON_SYS_SEVERITY", "MON_SYS_DICT_GROUP", "MON_SYS_DICT", "MON_SYS_MA_PERIOD" }) {
				db.update("DELETE FROM " + table + " WHERE ID = ?", ID);
			}
			db.update("DELETE FROM MON_PERIOD_CI WHERE PERIOD_ID = ?", ID);
			db.update("DELETE FROM MON_GROUP_USER WHERE GROUP_ID = ?", ID);
			// Each type 0 message names a table and carries ID in ids, asking the program to drop
			// that entry from the cache it loaded.
			for (String table : new String[] { "MON_SYS_RULE", "MON_SYS_DICT", "MON_SYS_DICT_GROUP", "MON_SYS_MA_PERIOD" }) {
				refresh("{\"tableName\":\"" + table + "\",\"type\":0,\"ids\":[" + ID + "]}");
			}
		}
	}

	@Test
	void refreshMessagesAddUpdateDeactivateAndDeleteARule() throws Exception {
		final EventRuleService rules = Program.bean(EventRuleService.class);
		final long id = ID + 1;
		JSONObject bean = ruleBean(id, TAG + "-a");
		// Type 1 adds the row carried in bean; ids is null because an add sends the whole row.
		refresh(message("MON_SYS_RULE", 1, bean, null));
		// the rule classes are compiled again on the refresh thread just after the cache entry is put
		assertTrue(Program.await(() -> matches(rule(rules.getActiveEventRulesByType(1), id), TAG + "-a"), 5000));
		// Checked once after the await passed, so the compiled selector must reject TAG-b.
		assertFalse(matches(rule(rules.getActiveEventRulesByType(1), id), TAG + "-b"));

		// an update replaces the rule under the same key, so exactly one copy is left and it is the new one
		bean.put("selector", selector(TAG + "-b"));
		// Type 2 updates the rule, whose bean now holds a selector for TAG-b.
		refresh(message("MON_SYS_RULE", 2, bean, null));
		assertTrue(Program.await(() -> matches(rule(rules.getActiveEventRulesByType(1), id), TAG + "-b"), 5000));
		assertFalse(matches(rule(rules.getActiveEventRulesByType(1), id), TAG + "-a"));
		// Counts entries with this id across all type 1 rules; more than one would mean the update
		// was added beside the old rule instead of replacing it.
		int copies = 0;
		for (EventRuleEntity each : rules.getEventRulesByType(1)) {
			copies += each.getId() == id ? 1 : 0;
		}
		assertEquals(1, copies);

		bean.put("active", 0);
		// Type 3 with active set to 0 takes the rule out of the active list only;
		// getEventRulesByType must still return it.
		refresh(message("MON_SYS_RULE", 3, bean, id));
		assertTrue(Program.await(() -> rule(rules.getActiveEventRulesByType(1), id) == null, 5000));
		assertNotNull(rule(rules.getEventRulesByType(1), id));

		// Type 0 with only the id removes the rule from every list.
		refresh(message("MON_SYS_RULE", 0, null, id));
		assertTrue(Program.await(() -> rule(rules.getEventRulesByType(1), id) == null, 5000));
	}

	@Test
	void refreshMessagesAddAndDeleteASeverity() throws Exception {
		final SeverityService severities = Program.bean(SeverityService.class);
		// Level 9 under id ID + 2, named TAG, so getSeverityName("9") returns TAG once the entry
		// is cached.
		JSONObject bean = severityBean(ID + 2, 9);
		refresh(message("MON_SYS_SEVERITY", 1, bean, null));
		assertTrue(Program.await(() -> TAG.equals(severities.getSeverityName("9")), 5000));
		// getAllKeys holds the levels as Integers, so contains(9) boxes the int and matches.
		assertTrue(severities.getAllKeys().contains(9));
		refresh(message("MON_SYS_SEVERITY", 0, null, ID + 2));
		// An uncached level reads back as its own number in text, so "9" shows the entry is gone.
		assertTrue(Program.await(() -> "9".equals(severities.getSeverityName("9")), 5000));
		assertFalse(severities.getAllKeys().contains(9));
	}

	@Test
	void maintenancePeriodMatchesInsideItsTimeframeOnly() throws Exception {
		final long id = ID + 3;
		final long now = System.currentTimeMillis();
		final MaPeriodService periods = Program.bean(MaPeriodService.class);
		JSONObject bean = new JSONObject();
		bean.put("id", id);
		bean.put("name", TAG);
		// Period type 1 with a window one hour either side of now, set directly in the add
		// message.
		bean.put("periodType", 1);
		bean.put("active", 1);
		bean.put("selector", selector(TAG + "-a"));
		bean.put("timeframe", timeframe(now - 3600000, now + 3600000));
		bean.put("modifyTime", 20240101000000L);
		refresh(message("MON_SYS_MA_PERIOD", 1, bean, null));
		try {
			MaPeriodHandler handler = Program.bean(MaPeriodHandler.class);
			FMEvent inside = event(TAG + "-a", now);
			// Polled because the add is handled on the refresh thread; analyse is true when the
			// event falls inside one of the given periods.
			assertTrue(Program.await(() -> handler.analyse(inside, periods.getMaPeriodEntityAfterFilter(), session()), 5000));
			// A matched event is marked with FILTERTYPE 2 and the period's id as text in
			// MAPERIODID.
			assertEquals(Integer.valueOf(2), inside.getInteger("FILTERTYPE"));
			assertEquals(String.valueOf(id), inside.get("MAPERIODID"));
			// Two hours before now lies outside the window of now ± 1 h, so the period does not
			// match.
			assertFalse(handler.analyse(event(TAG + "-a", now - 7200000), periods.getMaPeriodEntityAfterFilter(), session()));
			// Inside the window but with another SOURCEEVENTID, so the selector fails.
			assertFalse(handler.analyse(event(TAG + "-b", now), periods.getMaPeriodEntityAfterFilter(), session()));
		} finally {
			refresh(message("MON_SYS_MA_PERIOD", 0, null, id));
		}
	}

	@Test
	void anUpdateThatAddsAnAssociateSelectorRecompilesTheRule() throws Exception {
		final EventRuleService rules = Program.bean(EventRuleService.class);
		final EventBaseProcessService process = Program.bean(EventBaseProcessService.class);
		final long id = ID + 4;
		JSONObject bean = ruleBean(id, TAG + "-c");
		refresh(message("MON_SYS_RULE", 1, bean, null));
		try {
			// With no associateSelector yet, checkEventAssociate accepts an unrelated TAG-y event.
			assertTrue(Program.await(() -> process.checkEventAssociate(rule(rules.getEventRulesByType(1), id), event(TAG + "-y", 0), 1), 5000));
			bean.put("associateSelector", selector(TAG + "-x"));
			refresh(message("MON_SYS_RULE", 2, bean, null));
			// After the update the rule is compiled again with the associate selector, so TAG-y is
			// now rejected and TAG-x accepted.
			assertTrue(Program.await(() -> !process.checkEventAssociate(rule(rules.getEventRulesByType(1), id), event(TAG + "-y", 0), 1), 5000));
			assertTrue(process.checkEventAssociate(rule(rules.getEventRulesByType(1), id), event(TAG + "-x", 0), 1));
		} finally {
			refresh(message("MON_SYS_RULE", 0, null, id));
		}
	}

	@Test
	void anUpdateThatActivatesAPeriodAndGivesItATimeframeMatchesIt() throws Exception {
		final long now = System.currentTimeMillis();
		JSONObject bean = periodBean(ID + 5, 1);
		// The add message is built before the timeframe is put into bean, so the period first
		// arrives without one; the type 2 update sent by activate carries both the timeframe and
		// active 1.
		String added = message("MON_SYS_MA_PERIOD", 1, bean, null);
		bean.put("timeframe", timeframe(now - 3600000, now + 3600000));
		try {
			activate(added, bean, 2);
			assertTrue(matchesAlone(ID + 5, now));
		} finally {
			refresh(message("MON_SYS_MA_PERIOD", 0, null, ID + 5));
		}
	}

	@Test
	void aStatusChangeThatActivatesAPeriodMatchesIt() throws Exception {
		final long now = System.currentTimeMillis();
		JSONObject bean = periodBean(ID + 6, 1);
		bean.put("timeframe", timeframe(now - 3600000, now + 3600000));
		try {
			// Here the timeframe is in bean from the start, and activation comes as a type 3
			// status message.
			activate(message("MON_SYS_MA_PERIOD", 1, bean, null), bean, 3);
			assertTrue(matchesAlone(ID + 6, now));
		} finally {
			refresh(message("MON_SYS_MA_PERIOD", 0, null, ID + 6));
		}
	}

	@Test
	void aStatusChangeKeepsThePeriodsCis() throws Exception {
		final long id = ID + 7;
		JSONObject bean = periodBean(id, 2);
		JSONObject added = JSONObject.parseObject(message("MON_SYS_MA_PERIOD", 1, bean, null));
		// Only the add message gets a beanList with one CI code; the type 3 message that activate
		// sends has none, and the CI set must survive it.
		added.put("beanList", Collections.singletonList(TAG + "-ci"));
		try {
			activate(added.toJSONString(), bean, 3);
			assertTrue(Program.await(() -> period(id) != null, 5000));
			assertEquals(Collections.singleton(TAG + "-ci"), period(id).getCiCodes());
		} finally {
			refresh(message("MON_SYS_MA_PERIOD", 0, null, id));
		}
	}

	@Test
	void anUpdateThatChangesASeverityLevelDropsTheOldLevel() throws Exception {
		final SeverityService severities = Program.bean(SeverityService.class);
		JSONObject bean = severityBean(ID + 8, 8);
		refresh(message("MON_SYS_SEVERITY", 1, bean, null));
		try {
			assertTrue(Program.await(() -> TAG.equals(severities.getSeverityName("8")), 5000));
			// Same id, level changed from 8 to 7: afterwards 8 must read back as the fallback "8"
			// and the highest cached level must be 7.
			bean.put("severity", 7);
			refresh(message("MON_SYS_SEVERITY", 2, bean, null));
			assertTrue(Program.await(() -> TAG.equals(severities.getSeverityName("7")), 5000));
			assertEquals("8", severities.getSeverityName("8"));
			assertEquals(7, severities.getMaxSeverity());
		} finally {
			refresh(message("MON_SYS_SEVERITY", 0, null, ID + 8));
		}
	}

	@Test
	void dictLookupsInEmptyCachesFindNothing() throws Exception {
		DictServiceImpl dicts = Program.bean(DictServiceImpl.class);
		DictGroupServiceImpl groups = Program.bean(DictGroupServiceImpl.class);
		// Both caches are emptied, so lookups by group name, by group id and by source id must
		// each give null rather than throw.
		dicts.clearCache();
		groups.clearCache();
		try {
			assertNull(dicts.getDictByCode("Event source", "1"));
			assertNull(dicts.getDictByCode(1L, "1"));
			assertNull(dicts.getEventSourceNameBySourceId("1"));
		} finally {
			// Reloading restores both caches for later tests that run in the same JVM.
			groups.reloadCache();
			dicts.reloadCache();
		}
	}

	@Test
	void aFailedDutyRosterFetchKeepsTheCachedDuties() throws Exception {
		EccUserServiceImpl ecc = Program.bean(EccUserServiceImpl.class);
		// The roster URL field is read by reflection so it can be swapped and put back.
		String url = (String) ReflectionTestUtils.getField(ecc, "noahDutyUrl");
		// A fetch that works must leave the DBA key in the cache.
		ecc.updateCache(null, 2);
		assertTrue(ecc.keys().contains("DBA"));
		// Replacing the /ecc/ path segment with /down/ makes the next fetch fail, and the DBA key
		// from the earlier fetch must still be there.
		ReflectionTestUtils.setField(ecc, "noahDutyUrl", url.replace("/ecc/", "/down/"));
		try {
			ecc.updateCache(null, 2);
			assertTrue(ecc.keys().contains("DBA"));
		} finally {
			ReflectionTestUtils.setField(ecc, "noahDutyUrl", url);
		}
	}

	/**
	 * Both names are TAG, which is what the severity tests wait for from getSeverityName.
	 */
	static JSONObject severityBean(long id, int level) {
		JSONObject bean = new JSONObject();
		bean.put("id", id);
		bean.put("severity", level);
		bean.put("chineseName", TAG);
		bean.put("englishName", TAG);
		return bean;
	}

	/**
	 * Active type 1 rule, priority 5, matching only the given SOURCEEVENTID; its action sets
	 * SUMMARY.
	 */
	static JSONObject ruleBean(long id, String sourceEventId) {
		JSONObject bean = new JSONObject();
		bean.put("id", id);
		bean.put("name", TAG);
		bean.put("ruleType", 1);
		bean.put("priority", 5);
		bean.put("active", 1);
		bean.put("activeTimeRange", 0);
		bean.put("selector", selector(sourceEventId));
		bean.put("action", "{\"SUMMARY\":\"x\"}");
		bean.put("modifyTime", 20240101000000L);
		return bean;
	}

	/** An inactive period whose selector matches the source event id TAG-p<id>. */
	static JSONObject periodBean(long id, int type) {
		JSONObject bean = new JSONObject();
		bean.put("id", id);
		bean.put("name", TAG);
		bean.put("periodType", type);
		bean.put("active", 0);
		// Each period matches only events made for its own id, which is how matchesAlone builds
		// its event.
		bean.put("selector", selector(TAG + "-p" + id));
		bean.put("modifyTime", 20240101000000L);
		return bean;
	}

	/** Sends the add message of the inactive period and, once it is cached, activates it by a message of the given type. */
	static void activate(String added, JSONObject bean, int type) throws Exception {
		final long id = bean.getLongValue("id");
		refresh(added);
		// Waits until the add has reached the inactive list, so the activation cannot arrive
		// before the period is cached.
		assertTrue(Program.await(() -> inactivePeriod(id) != null, 5000));
		// The id in ids lets the program find the cached period that the update or status change
		// applies to.
		bean.put("active", 1);
		refresh(message("MON_SYS_MA_PERIOD", type, bean, id));
	}

	/** Whether an event of the period's selector at the given time falls in the period, the period checked alone. */
	static boolean matchesAlone(long id, long time) throws Exception {
		// Only this period is passed to analyse, so no other cached period can make the result
		// true.
		return Program.await(() -> Program.bean(MaPeriodHandler.class).analyse(event(TAG + "-p" + id, time), Collections.singleton(period(id)), session()), 5000);
	}

	static MaPeriodEntity inactivePeriod(long id) throws Exception {
		for (MaPeriodEntity each : Program.bean(MaPeriodService.class).getUnActiveMaPeriod()) {
			if (each.getId() == id) {
				return each;
			}
		}
		return null;
	}

	static String selector(String sourceEventId) {
		// Java source for the rule engines, e.g. selector("X") gives
		// "X".equals(o.get("SOURCEEVENTID")); the literal comes first, so a missing field gives
		// false instead of an exception.
		return "\"" + sourceEventId + "\".equals(o.get(\"SOURCEEVENTID\"))";
	}

	static String timeframe(long start, long end) {
		// loopType 0 is a single span between the two epoch-millisecond instants.
		return "{\"loopType\":0,\"startTime\":" + start + ",\"endTime\":" + end + "}";
	}

	static FMEvent event(String sourceEventId, long lastOccurrence) {
		FMEvent event = new FMEvent(new JSONObject());
		event.put("SOURCEEVENTID", sourceEventId);
		// The period's timeframe is checked against this time.
		event.putLongDate("LASTOCCURRENCE", lastOccurrence);
		return event;
	}

	static EventSession session() throws Exception {
		EventSession session = new EventSession(Program.bean(EPEContext.class));
		// Period checks look up maPeriodCalendar in the session, so an empty map is put there.
		session.put("maPeriodCalendar", Collections.emptyMap());
		return session;
	}

	static boolean matches(EventRuleEntity rule, String sourceEventId) throws Exception {
		// Uses the current time, so rules are checked as for an event arriving now.
		return Program.bean(EventBaseProcessService.class).checkEvent(rule, event(sourceEventId, System.currentTimeMillis()), 1);
	}

	static MaPeriodEntity period(long id) throws Exception {
		for (MaPeriodEntity each : Program.bean(MaPeriodService.class).getMaPeriodEntityAfterFilter()) {
			if (each.getId() == id) {
				return each;
			}
		}
		return null;
	}

	static EventRuleEntity rule(EventRuleEntity[] rules) {
		// Looks up the base ID, the row the config table test inserts.
		return rule(rules, ID);
	}

	static EventRuleEntity rule(EventRuleEntity[] rules, long id) {
		for (EventRuleEntity each : rules) {
			if (each.getId() == id) {
				return each;
			}
		}
		return null;
	}

	/**
	 * ids is a one-element array when an id is given; e.g. type 0, no bean and id 5 give
	 * {"tableName":…,"type":0,"ids":[5]}, with bean left out because fastjson drops null values.
	 */
	static String message(String table, int type, JSONObject bean, Long id) {
		JSONObject message = new JSONObject();
		message.put("tableName", table);
		message.put("type", type);
		message.put("bean", bean);
		message.put("ids", id == null ? null : new long[] { id });
		return message.toJSONString();
	}

	/** Publishes a cache refresh message on the topic the program subscribes to. */
	static void refresh(String json) throws Exception {
		// Uses the same mq.url and mq.topicName settings the program reads, so the program's topic
		// subscriber receives the message.
		Connection connection = new ActiveMQConnectionFactory(Program.setting("mq.url")).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createTopic(Program.setting("mq.topicName"))).send(session.createTextMessage(json));
		} finally {
			connection.close();
		}
	}
}
