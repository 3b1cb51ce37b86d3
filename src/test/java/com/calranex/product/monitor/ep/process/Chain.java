package com.calranex.product.monitor.ep.process;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;

/** What the chain tests share: events sent to mq.queueName, rules in MON_SYS_RULE, reads of the memory table and of Elasticsearch. */
final class Chain {
	static final long WAIT = 20000;
	private static final Random RANDOM = new Random();
	private static final List<Long> RULES = new ArrayList<>();

	private Chain() {
	}

	static String unique(String prefix) {
		return prefix + "-" + Long.toString(System.nanoTime(), 36) + RANDOM.nextInt(1000);
	}

	/** A new event (STATUS 1, SOURCEID 7) with its SOURCEEVENTID and SOURCECINAME; more fields as key, value pairs. */
	static JSONObject event(String sourceEventId, Object... fields) {
		JSONObject event = new JSONObject(true);
		event.put("Status", 1);
		event.put("SourceID", 7);
		event.put("SourceEventID", sourceEventId);
		event.put("SourceCIName", sourceEventId + "-ci");
		event.put("SourceAlertKey", "cpu");
		event.put("SourceSeverity", "major");
		event.put("Severity", 3);
		event.put("Summary", "chain test " + sourceEventId);
		event.put("LastOccurrence", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] == null) {
				event.remove(fields[i]);
			} else {
				event.put((String) fields[i], fields[i + 1]);
			}
		}
		return event;
	}

	static void send(JSONObject event) throws Exception {
		Program.context();
		Program.send(Program.setting("mq.queueName"), session -> session.createTextMessage(event.toJSONString()));
	}

	/** The open event of that SOURCEEVENTID in the memory table, or null. */
	static Map<String, Object> row(String sourceEventId) throws Exception {
		List<Map<String, Object>> rows = Program.db().queryForList("SELECT * FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID = ?", sourceEventId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	static Map<String, Object> awaitRow(String sourceEventId) throws Exception {
		Program.await(() -> row(sourceEventId) != null, WAIT);
		return row(sourceEventId);
	}

	/** The documents of an Elasticsearch index whose field (a keyword, or a number) has the value. */
	static List<JSONObject> docs(String index, String field, Object value) throws Exception {
		JSONObject query = new JSONObject();
		query.put("size", 100);
		query.put("query", JSONObject.parseObject("{\"term\":{}}"));
		query.getJSONObject("query").getJSONObject("term").put(value instanceof String ? field + ".keyword" : field, value);
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.setting("es.hosts").split(",")[0] + "/" + index + "/_search").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(query.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		List<JSONObject> docs = new ArrayList<>();
		if (connection.getResponseCode() != 200) {
			return docs;
		}
		try (InputStream in = connection.getInputStream()) {
			JSONArray hits = JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONObject("hits").getJSONArray("hits");
			for (int i = 0; i < hits.size(); i++) {
				docs.add(hits.getJSONObject(i).getJSONObject("_source"));
			}
		}
		return docs;
	}

	static List<JSONObject> awaitDocs(String index, String field, Object value, int count) throws Exception {
		Program.await(() -> docs(index, field, value).size() >= count, WAIT);
		return docs(index, field, value);
	}

	/** Adds an active rule to MON_SYS_RULE and reloads the rule cache; returns its id. */
	static long rule(int type, String selector, String action, Object... columns) throws Exception {
		long id = 8_800_000_000L + RANDOM.nextInt(1_000_000_000);
		Program.db().update("INSERT INTO MON_SYS_RULE(ID,NAME,RULE_TYPE,PRIORITY,ACTIVE,SELECTOR,ACTION,MODIFY_TIME) VALUES (?,?,?,0,1,?,?,20240101000000)",
				id, "chain rule " + id, type, selector, action);
		for (int i = 0; i < columns.length; i += 2) {
			Program.db().update("UPDATE MON_SYS_RULE SET " + columns[i] + " = ? WHERE ID = ?", columns[i + 1], id);
		}
		RULES.add(id);
		reload("eventRuleService");
		return id;
	}

	/** Removes the rules added by rule() and reloads the rule cache. */
	static void dropRules() throws Exception {
		for (Long id : RULES) {
			Program.db().update("DELETE FROM MON_SYS_RULE WHERE ID = ?", id);
		}
		RULES.clear();
		reload("eventRuleService");
	}

	static void reload(String cacheService) throws Exception {
		Program.context().getBean(cacheService, EventCacheService.class).reloadCache();
	}

	/** A selector that matches the events of that SOURCEEVENTID only. */
	static String only(String sourceEventId) {
		return "\"" + sourceEventId + "\".equals(o.get(\"SOURCEEVENTID\"))";
	}
}
