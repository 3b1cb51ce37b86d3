/*
 * Tests how rule action expressions are evaluated over an event: arithmetic and severity
 * functions, dictionary lookup, date and string functions, nesting, and unknown function names
 * left as text. Before all tests, cache refresh messages add a dictionary group with one code,
 * plus any severity level from 1 to 5 the cache lacks. After all tests, only those entries are
 * removed again. Most tests call eval on a fixed sample event. The last test instead puts a refine
 * rule in the cache, sends a real event on the queue and reads the rewritten row from the memory
 * table.
 */
package com.calranex.product.monitor.ep.express;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.cache.SeverityEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;

/**
 * Rule action expressions as EventBaseProcessServiceImpl evaluates them over an event (with the services the
 * functions read as context), and a refine rule rewriting a received event.
 */
class ExpressionTest {
	/**
	 * The last three digits are always 500, so ID + level for levels 1 to 5 stays inside ID's own
	 * block of a thousand; for example, 123456500 gives severity ids 123456501 to 123456505. The
	 * dictionary group, the dictionary entry and the rule all reuse ID itself.
	 */
	static final long ID = ThreadLocalRandom.current().nextLong(100000, 900000) * 1000 + 500;
	/**
	 * Names both the dictionary group and the rule, and is the SOURCEEVENTID the rule's selector
	 * matches.
	 */
	static final String TAG = "EXT-" + ID;
	/**
	 * Indexed by level - 1, so level 3 is named "Minor".
	 */
	static final String[] NAMES = { "Info", "Warning", "Minor", "Major", "Critical" };
	/**
	 * Holds only the severity ids this run added, so the cleanup never deletes a level that
	 * existed before.
	 */
	static final List<Long> addedSeverities = new ArrayList<>();

	@BeforeAll
	static void dictionaryAndSeverities() throws Exception {
		for (int level = 1; level <= 5; level++) {
			// A level the cache already holds is left as it is; only missing levels are added.
			if (!Program.bean(SeverityService.class).getAllKeys().contains(level)) {
				addedSeverities.add(ID + level);
				// Type 1 with a bean is how these tests add a row, and type 0 with an id is how
				// they remove it.
				update("MON_SYS_SEVERITY", 1, "{\"id\":" + (ID + level) + ",\"severity\":" + level + ",\"chineseName\":\"级别" + level
						+ "\",\"englishName\":\"" + NAMES[level - 1] + "\"}", null);
			}
		}
		update("MON_SYS_DICT_GROUP", 1, "{\"id\":" + ID + ",\"groupName\":\"" + TAG + "\"}", null);
		// The entry points at the group through groupId and gives code C1 the Chinese and English
		// names that the $DICTIONARY tests expect.
		update("MON_SYS_DICT", 1, "{\"id\":" + ID + ",\"groupId\":" + ID + ",\"code\":\"C1\",\"chineseName\":\"甲\",\"englishName\":\"alpha\"}", null);
	}

	@AfterAll
	static void removeThem() throws Exception {
		// The entry goes before its group, the reverse of the order in which they were added.
		update("MON_SYS_DICT", 0, null, ID);
		update("MON_SYS_DICT_GROUP", 0, null, ID);
		for (Long id : addedSeverities) {
			update("MON_SYS_SEVERITY", 0, null, id);
		}
	}

	@Test
	void severityFunctionsAddWithinTheRangeAndConvertToNames() throws Exception {
		SeverityService severities = Program.bean(SeverityService.class);
		String english = null;
		for (SeverityEntity each : severities.getList()) {
			// Keeps the English name of the last level-3 entry, or null if there is none.
			english = each.getSeverity() == 3 ? each.getEnglishName() : english;
		}
		// With SEVERITY 3, $ADD(…,1) gives 4, while $ADD(…,9) is expected to stop at the maximum
		// severity rather than reach 12. Mode 2 of $SEVERITYCONVERT gives the English name, and
		// mode 1 gives the name getSeverityName returns.
		assertEquals("4|" + severities.getMaxSeverity() + "|" + english + "|" + severities.getSeverityName("3"),
				eval("$ADD(${SEVERITY},1)|$ADD(${SEVERITY},9)|$SEVERITYCONVERT(${SEVERITY},2)|$SEVERITYCONVERT(${SEVERITY},1)"));
	}

	@Test
	void dictionaryLooksUpTheCodeInTheNamedGroup() throws Exception {
		// ${SOURCEALERTKEY} resolves to C1. Mode 1 yields the Chinese name, mode 2 the English
		// one, and the unknown code C9 yields an empty string.
		assertEquals("甲|alpha|", eval("$DICTIONARY(" + TAG + ",${SOURCEALERTKEY},1)|$DICTIONARY(" + TAG + ",C1,2)|$DICTIONARY(" + TAG + ",C9,1)"));
	}

	@Test
	void dateAndStringFunctionsNestAndUnknownNamesStayText() throws Exception {
		// FORMATDATE re-reads the time with the first pattern and writes it with the second, so
		// 2024-05-06 12:34:56 becomes 20240506. SUBSTRING with 1 and 4 yields the first four
		// characters. In the nested call the inner replace runs first, giving "DISK full on
		// host-1", which is then cut to "DISK".
		assertEquals("20240506|disk|DISK FULL on host-1|DISK", eval(
				"$FORMATDATE(${LASTOCCURRENCE},yyyy-MM-dd HH:mm:ss,yyyyMMdd)|$SUBSTRING(${SOURCESUMMARY},1,4)|$STRINGREPLACE(${SOURCESUMMARY},disk full,DISK FULL)|$SUBSTRING($STRINGREPLACE(${SOURCESUMMARY},disk,DISK),1,4)"));
		// An unknown function stays verbatim, arguments included, while ${SUMMARY} in the same
		// expression is still substituted.
		assertEquals("$NOSUCH(a,b) and disk full on host-1, again", eval("$NOSUCH(a,b) and ${SUMMARY}"));
	}

	@Test
	void refineRuleRewritesAReceivedEvent() throws Exception {
		JSONObject action = new JSONObject();
		action.put("SEVERITY", "$ADD(${SEVERITY},1)");
		action.put("SUMMARY", "$SUBSTRING(${SOURCESUMMARY},1,4)|$STRINGREPLACE(${SOURCECINAME},host,HOST)|$NOSUCH(x)");
		// SOURCESEVERITY arrives as "3_3", so taking its first character gives "3" before the
		// conversion.
		action.put("EVENTTITLE", "$SEVERITYCONVERT($SUBSTRING(${SOURCESEVERITY},1,1),1)|$DICTIONARY(" + TAG + ",${SOURCEALERTKEY},2)|$FORMATDATE(${LASTOCCURRENCE},yyyy-MM-dd HH:mm:ss,yyyyMMdd)");
		action.put("LASTOCCURRENCE", "${LASTOCCURRENCE}");
		JSONObject rule = new JSONObject();
		rule.put("id", ID);
		rule.put("name", TAG);
		rule.put("ruleType", 1);
		rule.put("priority", 5);
		rule.put("active", 1);
		rule.put("activeTimeRange", 0);
		// A Java expression over the event map o that matches only this run's event.
		rule.put("selector", "\"" + TAG + "\".equals(o.get(\"SOURCEEVENTID\"))");
		rule.put("action", action.toJSONString());
		rule.put("modifyTime", 20240101000000L);
		// The rule reaches the rule cache through the same refresh path as the dictionary rows.
		update("MON_SYS_RULE", 1, rule.toJSONString(), null);
		try {
			// SOURCESEVERITY reaches the rule as "3_3" (PreHandler appends the severity)
			final JSONObject event = new JSONObject();
			event.put("STATUS", 1);
			event.put("SOURCEID", 1);
			event.put("SOURCEEVENTID", TAG);
			event.put("SOURCECINAME", "host-" + TAG);
			event.put("SOURCEALERTKEY", "C1");
			event.put("SOURCESEVERITY", "3");
			event.put("SEVERITY", 3);
			event.put("SUMMARY", "disk full");
			event.put("SOURCESUMMARY", "disk full");
			Date now = new Date();
			// Written in the pattern that FORMATDATE parses in the rule, so EVENTTITLE should end
			// with today's yyyyMMdd.
			event.put("LASTOCCURRENCE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			Program.send(Program.setting("mq.queueName"), session -> session.createTextMessage(event.toJSONString()));
			final String sql = "SELECT SEVERITY, SUMMARY, EVENTTITLE FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID = ?";
			// Waits up to 15 seconds for the processed event to reach the memory table.
			assertTrue(Program.await(() -> !Program.db().queryForList(sql, TAG).isEmpty(), 15000));
			Map<String, Object> row = Program.db().queryForMap(sql, TAG);
			assertEquals("4", String.valueOf(row.get("SEVERITY")));
			// "disk full" is cut to "disk", "host" becomes "HOST", and $NOSUCH(x) is kept as text.
			assertEquals("disk|HOST-" + TAG + "|$NOSUCH(x)", row.get("SUMMARY"));
			assertEquals(Program.bean(SeverityService.class).getSeverityName("3") + "|alpha|" + new SimpleDateFormat("yyyyMMdd").format(now),
					row.get("EVENTTITLE"));
		} finally {
			// Runs even when an assertion fails, so the rule does not stay in the cache.
			update("MON_SYS_RULE", 0, null, ID);
		}
	}

	static String eval(String expression) throws Exception {
		// Every call builds a fresh event with the same values, so no test sees changes made by
		// another.
		FMEvent event = new FMEvent(new JSONObject());
		event.put("SEVERITY", "3");
		event.put("SOURCEALERTKEY", "C1");
		event.put("SOURCESUMMARY", "disk full on host-1");
		event.put("SUMMARY", "disk full on host-1, again");
		// Parsed in the default time zone, and the same value is used for both occurrence fields.
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 12:34:56").getTime();
		event.putLongDate("LASTOCCURRENCE", time);
		event.putLongDate("FIRSTOCCURRENCE", time);
		return Program.bean(EventBaseProcessService.class).evalEvent(expression, event);
	}

	/** A cache refresh as the refresh topic's handler passes it on. */
	static void update(String table, int type, String bean, Long id) throws Exception {
		NotificationCache message = new NotificationCache();
		message.setTableName(table);
		message.setType(type);
		// For a removal the bean is null, and for an add the id list is null.
		message.setBean(bean == null ? null : JSONObject.parseObject(bean));
		message.setIds(id == null ? null : new long[] { id });
		Program.bean(CacheManagerService.class).updateCache(message);
	}
}
