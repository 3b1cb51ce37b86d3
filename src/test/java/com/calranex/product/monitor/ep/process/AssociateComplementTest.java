/*
 * Drives associate, complement and severity rules through the running program and checks what they
 * leave behind. Each test makes a unique SOURCEEVENTID with Chain.unique, adds rules whose
 * selector matches only that id, and sends events to mq.queueName. It then polls the memory table,
 * the requests recorded by StandInHttpServer or Elasticsearch for up to Chain.WAIT milliseconds.
 */
package com.calranex.product.monitor.ep.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.CiAppCacheService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;

import standin.StandInHttpServer;

/** Associate rules (9) act on the associated events and post a new event; complement rules (12) copy CI attributes. */
class AssociateComplementTest {

	/**
	 * Runs after every test, passed or failed, so the rules added through Chain.rule are deleted
	 * from MON_SYS_RULE and the rule cache is reloaded without them.
	 */
	@AfterEach
	void dropRules() throws Exception {
		Chain.dropRules();
	}

	@Test
	void associateRuleUpdatesAssociatedEventsAndPostsANewOne() throws Exception {
		String cause = Chain.unique("cause");
		String trigger = Chain.unique("trigger");
		// The selector matches the trigger, while the ASSOCIATE_SELECTOR and DURATION pairs become
		// extra MON_SYS_RULE columns, so the stored cause is the associated event. The type 3
		// entry is expected to rewrite the cause's SUMMARY, and the type 1 entry to fill a new
		// event from the trigger.
		long rule = Chain.rule(9, Chain.only(trigger), "{\"actionType\":2,\"associateCount\":1,\"associates\":["
				+ "{\"associateType\":1,\"values\":{\"SOURCESUMMARY\":\"root of ${SOURCESUMMARY}\"}},"
				+ "{\"associateType\":3,\"values\":{\"SUMMARY\":\"linked ${SUMMARY}\"}}]}",
				"ASSOCIATE_SELECTOR", Chain.only(cause), "DURATION", 3600);
		Chain.send(Chain.event(cause));
		// The cause must be in the memory table before the trigger arrives, or the rule has no
		// associated event to update.
		Chain.awaitRow(cause);
		Chain.send(Chain.event(trigger));
		assertTrue(Program.await(() -> ("linked chain test " + cause).equals(Chain.row(cause).get("SUMMARY")), Chain.WAIT),
				"the associated event is updated");
		// Each recorded request is read as path at index 0 and body at index 1, and the body must
		// hold "root of" before the trigger's summary.
		assertTrue(Program.await(() -> StandInHttpServer.REQUESTS.stream()
				.anyMatch(r -> r[0].equals("/associate") && r[1].contains("root of chain test " + trigger)), Chain.WAIT), "new event posted to associate.url");
		assertTrue(Program.await(() -> !Chain.docs("mon_event_process_history", "processRule", rule).isEmpty(), Chain.WAIT), "associate rule log");
	}

	@Test
	void complementRuleCopiesCiAttributes() throws Exception {
		String id = Chain.unique("complement");
		// Expected per match type: 0 copies the named CI attribute, 1 copies only when the CI's
		// classId equals ciClassId (102 does, 101 does not), and 2 writes the fixed ciValue.
		Chain.rule(12, Chain.only(id), "{\"ciMatches\":["
				+ "{\"matchType\":0,\"ciAttr\":\"部署单元名称\",\"eventAttr\":\"CIDEPLOYUNIT\"},"
				+ "{\"matchType\":1,\"ciAttr\":\"设备类型\",\"eventAttr\":\"CIMGMTGROUP\",\"ciClassId\":102},"
				+ "{\"matchType\":1,\"ciAttr\":\"IP地址\",\"eventAttr\":\"CIOWNER\",\"ciClassId\":101},"
				+ "{\"matchType\":2,\"ciValue\":\"DC9\",\"eventAttr\":\"CIDATACENTER\"}]}");
		// the CI as the source sends it, CI 3001 of the CMDB data (stubs/vmdb-data.json)
		Chain.send(Chain.event(id, "CIObject", com.alibaba.fastjson.JSONObject.parseObject("{\"id\":\"3001\",\"ciCode\":\"10.0.0.11\","
				+ "\"classId\":102,\"className\":\"部署实例\",\"ciPrimaryKey\":[\"10.0.0.11\"],"
				+ "\"object\":{\"IP地址\":\"10.0.0.11\",\"部署单元名称\":\"payment-web\",\"设备类型\":\"vm\"}}")));
		Map<String, Object> row = Chain.awaitRow(id);
		// CIID, CINAME, CICATEGORYNAME and CIPRIMARYKEY come from the CI's id, ciCode, className
		// and single ciPrimaryKey entry, none of which the ciMatches name.
		assertEquals("3001", row.get("CIID"));
		assertEquals("10.0.0.11", row.get("CINAME"));
		assertEquals("部署实例", row.get("CICATEGORYNAME"));
		assertEquals("10.0.0.11", row.get("CIPRIMARYKEY"));
		assertEquals("payment-web", row.get("CIDEPLOYUNIT"));
		assertEquals("vm", row.get("CIMGMTGROUP"));
		assertEquals(null, row.get("CIOWNER"), "a class match of another class copies nothing");
		assertEquals("DC9", row.get("CIDATACENTER"));
	}

	@Test
	void withoutComplementRulesCiFieldsAreWrittenWhateverTheAttributeType() throws Exception {
		String id = Chain.unique("complement");
		// No complement rule exists for this id, yet the CI's attributes are expected in their
		// event fields, the number 7 as the text "7".
		Chain.send(Chain.event(id, "CIObject", com.alibaba.fastjson.JSONObject.parseObject("{\"id\":\"3001\",\"ciCode\":\"10.0.0.11\","
				+ "\"classId\":102,\"className\":\"部署实例\",\"object\":{\"部署单元名称\":\"payment-web\",\"数据中心\":7}}")));
		Map<String, Object> row = Chain.awaitRow(id);
		assertEquals("3001", row.get("CIID"));
		assertEquals("10.0.0.11", row.get("CINAME"));
		assertEquals("payment-web", row.get("CIDEPLOYUNIT"));
		assertEquals("7", row.get("CIDATACENTER"), "a number attribute is copied as text");
	}

	@Test
	void ciInfoOfAnApplicationListsUnitsWhoseEventsHaveSeverityZero() throws Exception {
		String id = Chain.unique("appinfo");
		Chain.rule(14, Chain.only(id), "{\"SEVERITY\":\"0\"}");
		Chain.send(Chain.event(id, "SourceID", 1, "CIApplication", "payment", "CIDeployUnit", "payment-web", "CICategoryName", "部署单元"));
		assertEquals(0, Chain.awaitRow(id).get("SEVERITY"));
		// buildEntity must run before complemetCiInfo, which reads the application's units from
		// that cache.
		Program.bean(CiAppCacheService.class).buildEntity(); // app payment and its units, from stubs/vmdb-data.json
		FMEvent event = new FMEvent(new com.alibaba.fastjson.JSONObject());
		event.put("CIAPPLICATION", "payment");
		// The event holds only CIAPPLICATION, and the text is expected to number each unit, here
		// "1、payment-web; ".
		String text = Program.bean(EventBaseProcessService.class).complemetCiInfo(event, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		assertTrue(text.contains("1、payment-web; "), text);
	}
}
