/*
 * Adds ticket, auto and converge rules with Chain.rule for unique ids, sends one matching event
 * for each and follows the rule's output. That output is the requests recorded by
 * StandInHttpServer, MON_TICKET_INFO rows, a container on mq.workflowQueueName, and incident
 * documents with their event links. The flags ALARMTICKET and ALARMWORKFLOW are checked on the
 * row, and ALARMTICKET in history too.
 */
package com.calranex.product.monitor.ep.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;

import standin.StandInHttpServer;

/** Ticket rules (7) send a ticket container, auto rules (8) a workflow container, converge rules (20) make incidents. */
class TicketAutoConvergeTest {

	@AfterEach
	void dropRules() throws Exception {
		Chain.dropRules();
	}

	@Test
	void ticketRuleOpensATicket() throws Exception {
		String id = Chain.unique("ticket");
		// The templates are filled from the event, so the posted body should hold "S chain test "
		// plus the id, next to the event's serial.
		Chain.rule(7, Chain.only(id), "{\"ticketTitle\":\"T ${SOURCECINAME}\",\"ticketSummary\":\"S ${SUMMARY}\",\"ticketSeverity\":\"${SEVERITY}\","
				+ "\"userCodes\":[\"zhangsan\"]}");
		Chain.send(Chain.event(id));
		String serial = (String) Chain.awaitRow(id).get("SERIAL");
		assertTrue(Program.await(() -> StandInHttpServer.REQUESTS.stream().anyMatch(r -> r[0].equals("/ticket/create")
				&& r[1].contains(serial) && r[1].contains("S chain test " + id)), Chain.WAIT), "ticket sent to ticket.http.url");
		// Exactly one ticket row per event serial is expected.
		assertTrue(Program.await(() -> Program.db().queryForObject("SELECT COUNT(*) FROM MON_TICKET_INFO WHERE EVENTSERIAL = ?", Integer.class, serial) == 1,
				Chain.WAIT), "ticket number stored");
		assertTrue(Program.await(() -> Integer.valueOf(1).equals(Chain.row(id).get("ALARMTICKET")), Chain.WAIT), "event flagged");
		assertTrue(Program.await(() -> Chain.docs("mon_eap_event", "serial", serial).stream()
				.anyMatch(doc -> Integer.valueOf(1).equals(doc.getInteger("alarmTicket"))), Chain.WAIT), "history flagged");
	}

	@Test
	void autoRuleSendsAWorkflowContainer() throws Exception {
		String id = Chain.unique("auto");
		Chain.rule(8, Chain.only(id), "{}");
		Chain.send(Chain.event(id));
		String serial = (String) Chain.awaitRow(id).get("SERIAL");
		INotifyDataContainer container = null;
		// Reads the workflow queue until a container whose first data item has this event's serial
		// turns up. Other containers are consumed and skipped, and a receive that waits Chain.WAIT
		// with nothing ends the loop with container null.
		for (Message message; container == null && (message = Program.receive(Program.setting("mq.workflowQueueName"), Chain.WAIT)) != null;) {
			INotifyDataContainer each = (INotifyDataContainer) ((ObjectMessage) message).getObject();
			if (serial.equals(each.getDataList().get(0).get("serial"))) {
				container = each;
			}
		}
		assertNotNull(container, "workflow container on mq.workflowQueueName");
		assertEquals(1000, container.getType());
		assertTrue(Program.await(() -> Integer.valueOf(1).equals(Chain.row(id).get("ALARMWORKFLOW")), Chain.WAIT), "event flagged");
	}

	@Test
	void convergeRuleMakesAnIncidentOfTheEventsCi() throws Exception {
		String id = Chain.unique("converge");
		// Only the application option is on, so an incident named after CIApplication is expected,
		// of type 3, listing CIName as its CI.
		Chain.rule(20, Chain.only(id), "{\"scene\":false,\"application\":true,\"cluster\":false}");
		Chain.send(Chain.event(id, "CIID", "3001", "CIName", id + "-host", "CIApplication", id + "-app"));
		String serial = (String) Chain.awaitRow(id).get("SERIAL");
		List<JSONObject> incidents = Chain.awaitDocs("mon_incident", "incidentName", id + "-app", 1);
		assertEquals(1, incidents.size());
		assertEquals(Integer.valueOf(3), incidents.get(0).getInteger("type"));
		assertEquals(id + "-host", incidents.get(0).getString("ci"), "the incident's CI list holds the event's CINAME");
		// The incident id is read as a long, so Chain.docs matches incidentId itself rather than a
		// keyword field.
		assertTrue(Program.await(() -> Chain.docs("mon_incident_event", "incidentId", incidents.get(0).getLong("id")).stream()
				.anyMatch(rel -> serial.equals(rel.getString("eventId"))), Chain.WAIT), "event linked to the incident");
	}
}
