/*
 * Runs the timer jobs against the live program. Events are posted as JSON to the event queue, and
 * each test waits for the job's effect on the memory table, the Elasticsearch history or another
 * store. The static helpers build and send events, insert rules and severities straight into the
 * config tables and reload the matching cache service, read rows back, and flip private job
 * switches by reflection. CacheSyncJobsTest also uses RANDOM and reload. Each test builds its
 * SOURCEEVENTID with sid so its rows do not meet another test's, and removes its rules, periods
 * and open events in finally.
 */
package com.calranex.product.monitor.ep.timer.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.LocalHosts;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.MaPeriodService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;
import com.calranex.product.monitor.ep.event.dao.impl.EventDiscardDao;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.event.service.IIncidentEsService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.provider.monitor.bean.ReverseEvent;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The timer jobs on the running program (intervals of 2 s from ep-test.properties): events go in through
 * the event queue, the jobs act on them from the memory table, Elasticsearch and the config tables.
 */
class EventJobsTest {
	static final Random RANDOM = new Random();
	static final String MEM = "MON_EAP_EVENT_MEMORY";

	static String sid(String what) {
		// nanoTime in hex plus a random suffix from 0 to 999 keeps ids distinct both within a run
		// and across runs.
		return "timer-" + what + "-" + Long.toHexString(System.nanoTime()) + RANDOM.nextInt(1000);
	}

	/**
	 * STATUS 1 opens the event. LASTOCCURRENCE is formatted in local time to whole seconds.
	 */
	static JSONObject event(String sourceEventId, int sourceId, int severity) {
		JSONObject e = new JSONObject();
		e.put("STATUS", 1);
		e.put("SOURCEID", sourceId);
		e.put("SOURCEEVENTID", sourceEventId);
		e.put("SEVERITY", severity);
		e.put("SUMMARY", "timer test " + sourceEventId);
		e.put("SOURCECINAME", "ci-" + sourceEventId);
		e.put("SOURCEALERTKEY", "kpi");
		e.put("SOURCESEVERITY", "major");
		e.put("LASTOCCURRENCE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return e;
	}

	static void send(JSONObject event) throws Exception {
		// Program.send is given a function that builds the message from the session; the JSON goes
		// as a text message to the queue named by mq.queueName.
		Program.send(Program.setting("mq.queueName"), s -> s.createTextMessage(event.toJSONString()));
	}

	static void close(String sourceEventId, int sourceId) throws Exception {
		// A close is the same event sent again with STATUS 2.
		JSONObject e = event(sourceEventId, sourceId, 4);
		e.put("STATUS", 2);
		send(e);
	}

	static Map<String, Object> row(String sourceEventId) throws Exception {
		// Returns null when no memory row has this SOURCEEVENTID; if several match, only the first
		// is returned.
		List<Map<String, Object>> rows = Program.db().queryForList("SELECT * FROM " + MEM + " WHERE SOURCEEVENTID = ?", sourceEventId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A rule of the given type whose selector (javassist and SQL) takes only the given SOURCEEVENTID. */
	static long rule(int type, String sourceEventId, String action, long duration) throws Exception {
		// Ids from 800000000 upward stay apart from seeded rules and from the 700000000 to
		// 799999999 range used in CacheSyncJobsTest.
		long id = 800000000L + RANDOM.nextInt(100000000);
		String html = "{\"selector\":[{\"selectors\":[{\"property\":\"SOURCEEVENTID\",\"operator\":\"=\",\"value\":\"" + sourceEventId + "\"}]}]}";
		Program.db().update("INSERT INTO MON_SYS_RULE(ID,NAME,RULE_TYPE,PRIORITY,ACTIVE,SELECTOR,SELECTOR_HTML,ACTION,DURATION,MODIFY_TIME)"
				+ " VALUES (?,?,?,1,1,?,?,?,?,20260101000000)", id, "timer " + sourceEventId, type,
				"\"" + sourceEventId + "\".equals(o.get(\"SOURCEEVENTID\"))", html, action, duration);
		// The cache is reloaded right after the insert so that getActiveEventRulesByType and the
		// jobs see the new rule.
		reload(EventRuleService.class);
		return id;
	}

	static void dropRule(long id) throws Exception {
		Program.db().update("DELETE FROM MON_SYS_RULE WHERE ID = ?", id);
		reload(EventRuleService.class);
	}

	/** Severities 1 (lowest) to 5 in MON_SYS_SEVERITY; returns the ids it added. */
	static List<Long> severities() throws Exception {
		List<Long> added = new ArrayList<>();
		for (int s = 1; s <= 5; s++) {
			// Only missing levels are inserted, and only their ids are returned, so dropSeverities
			// never removes rows that existed before.
			if (Program.db().queryForObject("SELECT COUNT(*) FROM MON_SYS_SEVERITY WHERE SEVERITY = ?", Integer.class, s) == 0) {
				long id = 800000000L + RANDOM.nextInt(100000000);
				Program.db().update("INSERT INTO MON_SYS_SEVERITY(ID,SEVERITY,CHINESE_NAME,ENGLISH_NAME) VALUES (?,?,?,?)", id, s, "级别" + s, "level" + s);
				added.add(id);
			}
		}
		reload(SeverityService.class);
		return added;
	}

	static void dropSeverities(List<Long> ids) throws Exception {
		for (Long id : ids) {
			Program.db().update("DELETE FROM MON_SYS_SEVERITY WHERE ID = ?", id);
		}
		reload(SeverityService.class);
	}

	static void reload(Class<?> cacheService) throws Exception {
		((EventCacheService) Program.bean(cacheService)).reloadCache();
	}

	static JSONObject history(String serial) throws Exception {
		// id.keyword holds the SERIAL. Returns null while no document is indexed yet.
		List<JSONObject> docs = Program.bean(EventHistoryDao.class).getListByQuery(1, 10, QueryBuilders.termQuery("id.keyword", serial)).getResults();
		return docs == null || docs.isEmpty() ? null : docs.get(0);
	}

	/** Sets a job's switch; returns what it was. */
	static Object setField(Object bean, String name, Object value) throws Exception {
		// getDeclaredField looks only at the bean's own class, so a field declared in a superclass
		// or a proxy class throws NoSuchFieldException.
		Field f = bean.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object was = f.get(bean);
		f.set(bean, value);
		return was;
	}

	@Test
	void autoCloseRuleClosesEventAfterItsDurationAndSendsReverse() throws Exception {
		Program.context();
		String sid = sid("close");
		// Type 5 with a duration of 4 is expected, by the checks below, to close the event no
		// earlier than 4 s after it was sent.
		long rule = rule(5, sid, "{}", 4);
		try {
			long sent = System.currentTimeMillis() / 1000 * 1000; // FIRSTOCCURRENCE, in whole seconds
			send(event(sid, 1, 4));
			assertTrue(Program.await(() -> row(sid) != null, 10000), "event in memory");
			// SERIAL is read before the row disappears, because the history is looked up by it
			// afterwards.
			String serial = String.valueOf(row(sid).get("SERIAL"));
			assertTrue(Program.await(() -> row(sid) == null, 20000), "auto closed");
			assertTrue(System.currentTimeMillis() - sent >= 4000, "not before its duration of 4 s");
			assertTrue(Program.await(() -> history(serial) != null && history(serial).getIntValue("status") == 2, 10000), "history closed");
			boolean reversed = false;
			// Reads the reverse queue until a matching ReverseEvent is found or 5 s pass with no
			// message. Bodies that are not a List are skipped.
			for (Message m; !reversed && (m = Program.receive(Program.setting("mq.reverseQueueName"), 5000)) != null;) {
				Object body = m instanceof ObjectMessage ? ((ObjectMessage) m).getObject() : null;
				for (Object r : body instanceof List ? (List<?>) body : java.util.Collections.emptyList()) {
					// The source id is compared as the string "1", not as a number.
					reversed |= sid.equals(((ReverseEvent) r).getSourceEventId()) && "1".equals(((ReverseEvent) r).getSourceId());
				}
			}
			assertTrue(reversed, "reverse message for SOURCEID 1");
		} finally {
			dropRule(rule);
		}
	}

	@Test
	void autoUpgradeRaisesRepeatedEventToTheHighestSeverityAndNotifies() throws Exception {
		Program.context();
		List<Long> added = severities();
		String sid = sid("upgrade");
		// Three sends of the same SOURCEEVENTID fold into one row whose TALLY goes 1, 2, 3. Each
		// send is awaited before the next, so the counts are seen in order.
		for (int i = 1; i <= 3; i++) {
			send(event(sid, 1, 3));
			String tally = String.valueOf(i);
			assertTrue(Program.await(() -> row(sid) != null && tally.equals(String.valueOf(row(sid).get("TALLY"))), 10000), "occurrence " + i);
		}
		String serial = String.valueOf(row(sid).get("SERIAL"));
		// the history is written apart from the memory table: let it settle before the job updates it
		assertTrue(Program.await(() -> history(serial) != null && history(serial).getIntValue("tally") == 3, 10000), "history");
		// more than 2 occurrences in 600 s upgrade; the action sets SEVERITY past the highest (5)
		long rule = rule(4, sid, "{\"ACTION\":{\"severity\":1,\"autoGradeType\":2,\"frequence\":2,\"userCodes\":[\"zhangsan\"],"
				+ "\"notifies\":[{\"type\":1,\"title\":\"" + sid + "\",\"content\":\"raised to ${SEVERITY}\"},{\"type\":2,\"content\":\"raised\"}]},"
				+ "\"SEVERITY\":\"9\",\"GRADE\":\"1\"}", 600);
		try {
			// GRADE 1 is set by the rule's action, so it marks that the job has applied the
			// upgrade.
			assertTrue(Program.await(() -> "1".equals(String.valueOf(row(sid).get("GRADE"))), 20000), "upgraded");
			Map<String, Object> r = row(sid);
			// The action asks for 9, but the row holds 5, the top level that severities() made
			// sure exists.
			assertEquals("5", String.valueOf(r.get("SEVERITY")), "stops at the highest severity");
			assertEquals("1", String.valueOf(r.get("ALARMEMAIL")));
			assertTrue(Program.await(() -> history(serial).getIntValue("severity") == 5, 10000), "history upgraded");
			// The rule has two notify entries; the history is expected to count one SMS and one
			// mail.
			assertTrue(Program.await(() -> history(serial).getIntValue("alarmSms") == 1 && history(serial).getIntValue("alarmEmail") == 1, 10000),
					"history counts the SMS and the mail");
			// LocalHosts.mail collects the sent mail. The match needs subject sid and a body with
			// ${SEVERITY} filled in as 5. subject() turns a MessagingException into null, so one
			// bad message does not stop the scan.
			assertTrue(Program.await(() -> java.util.Arrays.stream(LocalHosts.mail.getReceivedMessages())
					.anyMatch(m -> sid.equals(subject(m)) && GreenMailUtil.getBody(m).contains("raised to 5")), 15000), "mail");
		} finally {
			dropRule(rule);
			dropSeverities(added);
			// The rule and the added severities are removed before the event is closed.
			close(sid, 1);
		}
	}

	static String subject(javax.mail.Message m) {
		try {
			return m.getSubject();
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	@Test
	void maintenancePeriodStartsAndEndsAndResendsItsDiscardedEvents() throws Exception {
		Program.context();
		MaintainCheckJob job = Program.bean(MaintainCheckJob.class);
		String sid = sid("ma");
		long id = 800000000L + RANDOM.nextInt(100000000);
		long now = System.currentTimeMillis();
		// The period is inserted inactive (ACTIVE 0) with a timeframe from now + 3 s to now + 15
		// s, selecting by SOURCEEVENTID. The awaits below expect the job to set ACTIVE to 1 at the
		// start and to 2 at the end.
		Program.db().update("INSERT INTO MON_SYS_MA_PERIOD(ID,NAME,PERIOD_TYPE,ACTIVE,SELECTOR,TIMEFRAME,MODIFY_TIME) VALUES (?,?,1,0,?,?,20260101000000)",
				id, "timer " + sid, "\"" + sid + "\".equals(o.get(\"SOURCEEVENTID\"))",
				"{\"loopType\":0,\"startTime\":" + (now + 3000) + ",\"endTime\":" + (now + 15000) + "}");
		Program.bean(MaPeriodService.class).reloadCache();
		Object resend = null;
		try {
			assertEquals(0, active(id));
			assertTrue(Program.await(() -> active(id) == 1, 10000), "activated when its timeframe starts");
			// LASTOCCURRENCE goes in whole seconds: send it a second after the start
			Thread.sleep(Math.max(0, now + 4000 - System.currentTimeMillis()));
			send(event(sid, 1, 4));
			EventDiscardDao discards = Program.bean(EventDiscardDao.class);
			// The event falls inside the period, so it is expected in the discard store rather
			// than in memory.
			assertTrue(Program.await(() -> discards.getListByQuery(1, 1, QueryBuilders.termQuery("sourceEventId.keyword", sid)).getCount() == 1, 10000), "discarded");
			assertEquals(null, row(sid));
			// The old value is kept for the finally block. resend stays null if an earlier
			// assertion fails, and then the reset is skipped.
			resend = setField(job, "enableResend", true); // monitor.resend.discard.events, whatever ep-test.properties says
			assertTrue(Program.await(() -> active(id) == 2, 20000), "deactivated when its timeframe ends");
			assertTrue(Program.await(() -> row(sid) != null, 10000), "discarded event re-sent");
			// ifNotify 1 on the discarded document marks it as resent.
			assertTrue(Program.await(() -> discards.getListByQuery(1, 1, QueryBuilders.termQuery("sourceEventId.keyword", sid))
					.getResults().get(0).getIntValue("ifNotify") == 1, 10000), "discarded event marked sent");
		} finally {
			if (resend != null) {
				setField(job, "enableResend", resend);
			}
			Program.db().update("DELETE FROM MON_SYS_MA_PERIOD WHERE ID = ?", id);
			Program.bean(MaPeriodService.class).reloadCache();
			close(sid, 1);
		}
	}

	static int active(long periodId) throws Exception {
		// queryForObject throws EmptyResultDataAccessException if the period row no longer exists.
		return Program.db().queryForObject("SELECT ACTIVE FROM MON_SYS_MA_PERIOD WHERE ID = ?", Integer.class, periodId);
	}

	@Test
	void incidentJobRefreshesTheSceneIncident() throws Exception {
		Program.context();
		IIncidentEsService incidents = Program.bean(IIncidentEsService.class);
		String sid = sid("incident");
		// scene 1 "payment" of the stand-in holds the CIs 1001, 2001 and 3001
		JSONObject e = event(sid, 1, 2);
		// CIID 1001 is one of the CIs of scene 1, which ties the event to that scene.
		e.put("CIID", "1001");
		e.put("CINAME", "host-" + sid);
		send(e);
		assertTrue(Program.await(() -> row(sid) != null, 10000), "event in memory");
		String serial = String.valueOf(row(sid).get("SERIAL"));
		int severity = Integer.parseInt(String.valueOf(row(sid).get("SEVERITY")));
		try {
			// An incident for scene 1, type 1, is created only when none exists. It starts at
			// tally 0 and severity 5, so the checks below see values written by the job.
			if (incidents.getIncidentBySceneId(1L, 1).isEmpty()) {
				MonIncident incident = new MonIncident();
				incident.setSceneId(1L);
				incident.setType(1);
				incident.setIncidentName("payment");
				incident.setSeverity(5);
				incident.setTally(0);
				incidents.saveOrUpdate(incident);
			}
			// the incident document is searched near real time: wait until the job's update is seen
			assertTrue(Program.await(() -> {
				List<MonIncident> linked = incidents.getIncidentsByEventId(serial);
				return linked.size() == 1 && Long.valueOf(1).equals(linked.get(0).getSceneId()) && linked.get(0).getTally() >= 1
						&& linked.get(0).getSeverity() <= severity && linked.get(0).getCi().contains("host-" + sid);
			}, 15000), "event linked to the scene incident, with its tally, worst severity and CI name");
		} finally {
			close(sid, 1);
		}
		// Awaited after the finally block, once the close has been sent, for the job to unlink the
		// closed event.
		assertTrue(Program.await(() -> incidents.getIncidentsByEventId(serial).isEmpty(), 15000), "closed event leaves the incident");
	}

	@Test
	void apmJobEmitsItsSyntheticEvent() throws Exception {
		Program.context();
		APMAlertJob job = Program.bean(APMAlertJob.class);
		String sid = sid("apm");
		// Three events with SOURCEID 2, CISTATUS "A+" and distinct CIAPPLICATION values are the
		// input for the APM job.
		for (String app : new String[] { "a", "b", "c" }) {
			JSONObject e = event(sid + app, 2, 4);
			e.put("CISTATUS", "A+");
			e.put("CIAPPLICATION", sid + app);
			send(e);
		}
		// The job's synthetic events are found by SOURCEID 666 and a SUMMARY containing sid.
		String sql = "SELECT * FROM " + MEM + " WHERE SOURCEID = 666 AND SUMMARY LIKE ?";
		try {
			assertTrue(Program.await(() -> row(sid + "c") != null && row(sid + "a") != null, 10000), "events in memory");
			setField(job, "enableApmJob", true);
			// the switch apm.job.enable is off in the tests (its 30 s job would send events for a while): run it here
			assertTrue(Program.await(() -> {
				job.execute();
				return Program.await(() -> !Program.db().queryForList(sql, "%" + sid + "%").isEmpty(), 3000);
			}, 15000), "synthetic event received");
			Map<String, Object> apm = Program.db().queryForList(sql, "%" + sid + "%").get(0);
			assertTrue(String.valueOf(apm.get("SOURCEEVENTID")).startsWith("AutoCreatByApmJob"));
		} finally {
			// The switch is turned off before the cleanup, so the job is not enabled while the
			// events are being closed.
			setField(job, "enableApmJob", false);
			for (String app : new String[] { "a", "b", "c" }) {
				close(sid + app, 2);
			}
			for (Map<String, Object> apm : Program.db().queryForList(sql, "%" + sid + "%")) {
				// Synthetic events are closed with SOURCEID 666, the source they were created
				// under.
				close(String.valueOf(apm.get("SOURCEEVENTID")), 666);
			}
		}
	}

	@Test
	void aLockOfOneNameIsHeldByOneRunAtATime() throws Exception {
		AutoCloseJob job = Program.bean(AutoCloseJob.class);
		EventDBService db = Program.bean(EventDBService.class);
		String lock = sid("lock");
		// getLock writes a MON_SYS_LOCK row under the name; 60000 is the interval against which
		// the heart beat's age is judged.
		assertTrue(job.getLock(db, lock, 60000));
		assertFalse(job.getLock(db, lock, 60000), "held: IDX_UNIQUE_LOCK refuses the second");
		// a lock whose heart beat is older than the interval is broken, and the next run takes it
		Program.db().update("UPDATE MON_SYS_LOCK SET HEART_BEAT = ? WHERE LOCK_NAME = ?", new Date(System.currentTimeMillis() - 120000), lock);
		// With the heart beat aged to 120 s, the first call returns false after breaking the stale
		// lock, and the second call then takes it.
		assertFalse(job.getLock(db, lock, 60000));
		assertTrue(job.getLock(db, lock, 60000));
		job.breakLock(db, lock);
		// breakLock deletes the lock's row, so the count drops to 0.
		assertEquals(0, (int) Program.db().queryForObject("SELECT COUNT(*) FROM MON_SYS_LOCK WHERE LOCK_NAME = ?", Integer.class, lock));
	}

	@Test
	void aLockWhoseRowCannotBeWrittenIsNotHeld() throws Exception {
		AutoCloseJob job = Program.bean(AutoCloseJob.class);
		// LOCK_NAME is NOT NULL: the insert fails with an error other than IDX_UNIQUE_LOCK
		assertFalse(job.getLock(Program.bean(EventDBService.class), null, 60000));
	}

	@Test
	void autoRuleOfATimerJobSendsTheWorkflowAndFlagsTheEvent() throws Exception {
		AutoCloseJob job = Program.bean(AutoCloseJob.class);
		String sid = sid("auto");
		// A type-8 rule with a duration of 0.
		long id = rule(8, sid, "{}", 0);
		try {
			// The rule is picked by id from the active type-8 rules, since other rows of that type
			// may exist.
			EventRuleEntity rule = java.util.Arrays.stream(Program.bean(EventRuleService.class).getActiveEventRulesByType(8))
					.filter(r -> Long.valueOf(id).equals(r.getId())).findFirst().get();
			FMEvent event = new FMEvent(event(sid, 1, 4));
			// SERIAL and FIRSTOCCURRENCE are set by hand, because this event never passes through
			// the queue.
			event.put("SERIAL", sid);
			event.putLongDate("FIRSTOCCURRENCE", System.currentTimeMillis());
			// analyse is called directly with this one rule and an empty map, and must return
			// true.
			assertTrue(job.analyse(event, new EventRuleEntity[] { rule }, 8, new HashMap<String, Object>()));
			assertEquals("1", event.get("ALARMWORKFLOW"));
			boolean sent = false;
			for (Message m; !sent && (m = Program.receive(Program.setting("mq.workflowQueueName"), 5000)) != null;) {
				Object c = m instanceof ObjectMessage ? ((ObjectMessage) m).getObject() : null;
				// Only the serial of the first data item is checked; messages for other events are
				// read and skipped.
				sent = c instanceof INotifyDataContainer && sid.equals(((INotifyDataContainer) c).getDataList().get(0).get("serial"));
			}
			assertTrue(sent, "workflow container on mq.workflowQueueName");
		} finally {
			dropRule(id);
		}
	}
}
