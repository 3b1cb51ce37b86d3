package com.calranex.product.monitor.ep.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.TextMessage;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.LocalHosts;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.log.dao.EventNotifyLogDao;
import com.calranex.product.monitor.ep.notify.impl.CustomNotifySender;
import com.calranex.product.monitor.ep.notify.impl.WeChatNotifySender;
import com.uino.tarsier.elasticsearch.Page;

import standin.StandInHttpServer;

/**
 * Notify rules (type 6) per channel and a ticket rule (type 7), each matching only its own event, through the
 * running program: the event goes to mq.queueName, the rule puts a container on serviceQSender, the
 * notifyListener hands it to the channel's processor and the sender delivers it.
 */
class NotifyChannelsTest {
	/**
	 * Prefix of every SOURCEEVENTID and rule name in this run, so requests, mails and logs from
	 * earlier runs are not matched.
	 */
	private static final String RUN = "ntf-" + Long.toString(System.nanoTime(), 36);
	/**
	 * Base of the rule ids; rule n gets RULE + n, and the cleanup deletes that range.
	 */
	private static final long RULE = System.currentTimeMillis() * 10;
	/**
	 * The mobile numbers the tests expect for the users zhangsan and lisi.
	 */
	private static final Set<Object> MOBILES = new HashSet<Object>(Arrays.asList("13800000001", "13800000002"));
	/**
	 * JSON fragment spliced into the notify actions below.
	 */
	private static final String USERS = "\"userCodes\":[\"zhangsan\",\"lisi\"]";

	@BeforeAll
	static void rules() throws Exception {
		// Called first so the context exists before the inserts and the cache reload.
		Program.context();
		rule(1, 6, "mail", "{\"ACTION\":{\"notifies\":[{\"type\":1,\"title\":\"Mail ${SOURCEEVENTID}\",\"content\":\"Body ${SUMMARY}\"}],"
				+ USERS + "}}");
		// One rule with four channels: types 2, 4, 11 and 12, which the HTTP test checks as SMS,
		// WeChat and the two custom channels.
		rule(2, 6, "http", "{\"ACTION\":{\"notifies\":[" + notify(2) + "," + notify(4) + "," + notify(11) + "," + notify(12) + "]," + USERS
				+ "}}");
		rule(3, 6, "phone", "{\"ACTION\":{\"notifies\":[" + notify(5) + "]," + USERS + "}}");
		// The user nobody has no address or number, so both the mail notify and the SMS notify
		// have no receivers.
		rule(4, 6, "nobody", "{\"ACTION\":{\"notifies\":[{\"type\":1,\"title\":\"t\",\"content\":\"c\"}," + notify(2)
				+ "],\"userCodes\":[\"nobody\"]}}");
		// Type 7 takes a different action shape: ticket fields and assignees instead of a notifies
		// list.
		rule(5, 7, "ticket", "{\"ticketTitle\":\"Ticket ${SOURCEEVENTID}\",\"ticketSummary\":\"${SUMMARY}\",\"ticketSeverity\":\"${SEVERITY}\","
				+ "\"userCodes\":[\"zhangsan\"]}");
		// Without the reload the inserted rows would not be in the cache the rules are read from.
		reloadRules();
	}

	@AfterAll
	static void dropRules() throws Exception {
		Program.db().update("DELETE FROM MON_SYS_RULE WHERE ID BETWEEN ? AND ?", RULE + 1, RULE + 5);
		reloadRules();
	}

	/** A mail to the users' addresses with the rule's title and content; closing the event mails the recovery notice. */
	@Test
	void mailAndRecoveryNotice() throws Exception {
		String id = RUN + "-mail";
		String serial = open(id);
		// One mail is expected even though there are two recipients, because copies are merged by
		// Message-ID.
		List<MimeMessage> mails = awaitMails("Mail " + id, 1);
		Set<String> to = new HashSet<String>();
		for (javax.mail.Address a : mails.get(0).getRecipients(RecipientType.TO)) {
			to.add(a.toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("zhangsan@localhost", "lisi@localhost")), to);
		assertTrue(text(mails.get(0)).contains("Body summary of " + id), text(mails.get(0)));
		// Mail logs a single entry with outType 0, unlike the HTTP channels, which log both 0 and
		// 1.
		assertLogs(serial, "1:0:1");
		assertFlagged(serial, "ALARMEMAIL");

		// STATUS 2 with the same SOURCEEVENTID closes the open event and triggers the recovery
		// mail.
		send("{\"STATUS\":2,\"SOURCEID\":1,\"SOURCEEVENTID\":\"" + id + "\",\"SEVERITY\":3,\"SUMMARY\":\"closed\"}");
		mails = awaitMails("Mail " + id, 2);
		// The second mail with the same subject carries the recovery text before the rule content,
		// wrapped in HTML.
		assertTrue(text(mails.get(1)).startsWith("<html><head></head><body>该告警已恢复.Body summary of " + id), text(mails.get(1)));
	}

	/** SMS, WeChat and both custom channels post to their servers with the users' numbers, each send logged in and out. */
	@Test
	void smsWeChatAndCustomReachTheirServers() throws Exception {
		String id = RUN + "-http";
		String serial = open(id);
		JSONObject sms = awaitRequest("/sms/send", id);
		assertEquals(MOBILES, set(sms.getJSONArray("telnos")));
		// count arrives as a string and equals the number of phone numbers.
		assertEquals("2", sms.getString("count"));
		assertEquals("Notify " + id, sms.getString("msg"));
		JSONObject weChat = awaitRequest("/wechat/send", id);
		// The WeChat numbers expected for zhangsan and lisi.
		assertEquals(new HashSet<Object>(Arrays.asList("wx_zhangsan", "wx_lisi")), set(weChat.getJSONArray("weChatNums")));
		assertEquals(serial, weChat.getString("eventSerial"));
		for (String path : new String[] { "/custom1/send", "/custom2/send" }) {
			JSONObject custom = awaitRequest(path, id);
			assertEquals(serial, custom.getString("eventSerial"));
			Set<Object> mobiles = new HashSet<Object>();
			// The custom channels send the user objects, not bare numbers, so the mobile numbers
			// are collected from them.
			for (Object u : custom.getJSONArray("users")) {
				mobiles.add(((JSONObject) u).getString("mobileNo"));
			}
			assertEquals(MOBILES, mobiles);
		}
		// Each HTTP channel logs twice, with outType 0 and 1, and both have status 1.
		assertLogs(serial, "2:0:1", "2:1:1", "4:0:1", "4:1:1", "11:0:1", "11:1:1", "12:0:1", "12:1:1");
		assertFlagged(serial, "ALARMSMS");
	}

	/** A telephone notify puts the users' mobile numbers and the content on the telephone queue. */
	@Test
	void telephoneMessageOnItsQueue() throws Exception {
		String id = RUN + "-phone";
		String serial = open(id);
		JSONObject call = null;
		// Receives with a 1-second timeout until 20 seconds pass. Messages for other events are
		// consumed and skipped.
		for (long end = System.currentTimeMillis() + 20000; call == null && System.currentTimeMillis() < end;) {
			TextMessage m = (TextMessage) Program.receive(Program.setting("mq.telphoneQueueName"), 1000);
			if (m != null && m.getText().contains(id)) {
				call = JSON.parseObject(m.getText());
			}
		}
		assertNotNull(call, "no telephone message");
		assertEquals(MOBILES, set(call.getJSONArray("telephoneNums")));
		assertEquals("Notify " + id, call.getString("eventMsg"));
		assertLogs(serial, "5:0:1", "5:1:1");
	}

	/** A notify to users with no address or number sends nothing and logs the failure. */
	@Test
	void noReceiversLogsFailure() throws Exception {
		String id = RUN + "-nobody";
		String serial = open(id);
		// Both notifies log status 0 with outType 0 only, since nothing was sent.
		assertLogs(serial, "1:0:0", "2:0:0");
		// No recorded HTTP request may mention this event.
		for (String[] r : StandInHttpServer.REQUESTS) {
			assertTrue(!r[1].contains(id), r[0]);
		}
	}

	/** A ticket rule posts the ticket and stores the ticket number the ticket system answers in MON_TICKET_INFO. */
	@Test
	void ticketCreatedAndStored() throws Exception {
		String id = RUN + "-ticket";
		String serial = open(id);
		JSONObject ticket = awaitRequest("/ticket/create", id);
		assertEquals("Ticket " + id, ticket.getString("ticketTitle"));
		assertEquals("summary of " + id, ticket.getString("ticketSummary"));
		assertEquals(serial, ticket.getJSONObject("eventInfo").getString("serial"));
		assertEquals(JSONArray.parseArray("[\"zhangsan\"]"), ticket.getJSONArray("assignee"));
		assertTrue(Program.await(() -> !Program.db()
				.queryForList("SELECT TICKET_CODE FROM MON_TICKET_INFO WHERE EVENTSERIAL=? AND TICKET_CODE LIKE 'T%'", serial).isEmpty(), 10000));
		assertLogs(serial, "3:0:1", "3:1:1");
		assertFlagged(serial, "ALARMTICKET");
	}

	/** WeChat and custom sends to a server that refuses the connection return false and log the failure. */
	@Test
	void refusedWeChatAndCustomSendsFail() throws Exception {
		// Not a real event: the senders are called directly, and this value only keys the log
		// entries.
		String serial = RUN + "-refused";
		ISender weChat = (ISender) Program.context().getBean(WeChatNotifySender.SERVICE_NAME);
		ISender custom = (ISender) Program.context().getBean(CustomNotifySender.SERVICE_NAME);
		String closed = "http://127.0.0.1:1/send"; // nothing listens on port 1
		Object weChatUrl = setField(weChat, "weChatUrl", closed);
		Object customUrl = setField(custom, "custom1Url", closed);
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("serial", serial);
			data.put("wechat_nums", new String[] { "wx_zhangsan" });
			data.put("wechat_msg", "m");
			assertFalse(weChat.send(data), "WeChat");
			// sendType 11 belongs to the custom1 channel whose URL was swapped, and the failure
			// log is expected under 11.
			data.put("sendType", 11);
			data.put("users", "[]");
			data.put("content", "m");
			assertFalse(custom.send(data), "custom");
		} finally {
			setField(weChat, "weChatUrl", weChatUrl);
			setField(custom, "custom1Url", customUrl);
		}
		// Failed sends log outType 1 with status 0.
		assertLogs(serial, "4:1:0", "11:1:0");
	}

	/**
	 * Looks the field up only on the bean's own runtime class, and returns the previous value so
	 * it can be restored.
	 */
	private static Object setField(Object bean, String name, Object value) throws Exception {
		Field f = bean.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object was = f.get(bean);
		f.set(bean, value);
		return was;
	}

	/**
	 * Compared as a set because the order of the numbers in the request is not checked.
	 */
	private static Set<Object> set(JSONArray array) {
		return new HashSet<Object>(array);
	}

	private static String notify(int type) {
		return "{\"type\":" + type + ",\"content\":\"Notify ${SOURCEEVENTID}\"}";
	}

	/**
	 * Priority 0, active, with no time range. The selector matches only the SOURCEEVENTID
	 * RUN-name, so each test's event triggers its own rule.
	 */
	private static void rule(int n, int type, String name, String action) throws Exception {
		Program.db().update("INSERT INTO MON_SYS_RULE (ID,NAME,RULE_TYPE,PRIORITY,ACTIVE,ACTIVE_TIME_RANGE,SELECTOR,ACTION,MODIFY_TIME) "
				+ "VALUES (?,?,?,0,1,0,?,?,?)", RULE + n, RUN + "-" + name, type,
				"\"" + RUN + "-" + name + "\".equals(o.get(\"SOURCEEVENTID\"))", action, System.currentTimeMillis());
	}

	private static void reloadRules() throws Exception {
		((EventCacheService) Program.context().getBean("eventRuleService")).reloadCache();
	}

	private static void send(String json) throws Exception {
		Program.send(Program.setting("mq.queueName"), session -> session.createTextMessage(json));
	}

	/** Sends a new event with the given SOURCEEVENTID and returns its SERIAL once it is in the memory table. */
	private static String open(String id) throws Exception {
		// SUMMARY is "summary of " + id, which the mail, ticket and content checks rely on.
		send("{\"STATUS\":1,\"SOURCEID\":1,\"SOURCEEVENTID\":\"" + id + "\",\"SEVERITY\":3,\"SUMMARY\":\"summary of " + id
				+ "\",\"SOURCECINAME\":\"host-" + id + "\",\"SOURCENAME\":\"test\",\"SOURCEALERTKEY\":\"cpu\",\"SOURCESEVERITY\":\"3\"}");
		String sql = "SELECT SERIAL FROM MON_EAP_EVENT_MEMORY WHERE SOURCEEVENTID=?";
		assertTrue(Program.await(() -> !Program.db().queryForList(sql, String.class, id).isEmpty(), 15000), "event not stored: " + id);
		return Program.db().queryForObject(sql, String.class, id);
	}

	/** The mails sent with the subject, in order (the SMTP server keeps a copy per recipient: one is taken). */
	private static List<MimeMessage> awaitMails(String subject, int count) throws Exception {
		// Rebuilt from scratch on every poll, so mails counted in an earlier pass are not counted
		// twice.
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		Set<String> ids = new HashSet<String>();
		Program.await(() -> {
			found.clear();
			ids.clear();
			for (MimeMessage m : LocalHosts.mail.getReceivedMessages()) {
				// add returns false for a copy whose Message-ID was already taken.
				if (subject.equals(m.getSubject()) && ids.add(m.getMessageID())) {
					found.add(m);
				}
			}
			return found.size() >= count;
		}, 20000);
		// The await result is not checked; this assertion fails with a clear message, and also
		// fails if more than count mails match.
		assertEquals(count, found.size(), "mails titled " + subject);
		return found;
	}

	/**
	 * Joins the text of every part of a multipart message, descending into nested multiparts.
	 */
	private static String text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				sb.append(text(((Multipart) content).getBodyPart(i)));
			}
			return sb.toString();
		}
		return String.valueOf(content);
	}

	private static JSONObject awaitRequest(String path, String id) throws Exception {
		JSONObject[] body = new JSONObject[1];
		Program.await(() -> {
			for (String[] r : StandInHttpServer.REQUESTS) {
				// If several requests match, the last one recorded wins.
				if (r[0].equals(path) && r[1].contains(id)) {
					body[0] = JSON.parseObject(r[1]);
				}
			}
			return body[0] != null;
		}, 20000);
		assertNotNull(body[0], "no request to " + path);
		return body[0];
	}

	/** Waits for the memory table row and the history document to carry 1 in the given notify flag. */
	private static void assertFlagged(String serial, String flag) throws Exception {
		String sql = "SELECT " + flag + " FROM MON_EAP_EVENT_MEMORY WHERE SERIAL=?";
		assertTrue(Program.await(() -> Integer.valueOf(1).equals(Program.db().queryForObject(sql, Integer.class, serial)), 10000), flag);
		// Turns the column name into the history field name, for example ALARMEMAIL into
		// alarmEmail and ALARMSMS into alarmSms.
		String field = "alarm" + flag.charAt(5) + flag.substring(6).toLowerCase();
		EventHistoryDao history = Program.bean(EventHistoryDao.class);
		// Reads only the first history document with the serial.
		assertTrue(Program.await(() -> history.getListByQuery(1, 1, QueryBuilders.termQuery("serial.keyword", serial)).getResults().get(0)
				.getIntValue(field) == 1, 10000), field + " in history");
	}

	/** Waits for notify log entries of the event, each given as sendType:outType:status. */
	private static void assertLogs(String serial, String... expected) throws Exception {
		EventNotifyLogDao dao = Program.bean(EventNotifyLogDao.class);
		Set<String> want = new HashSet<String>(Arrays.asList(expected));
		Set<String> got = new HashSet<String>();
		Program.await(() -> {
			got.clear();
			// Reads at most 100 entries; a null page counts as no entries.
			Page<JSONObject> logs = dao.getListByQuery(1, 100, QueryBuilders.termQuery("eventId.keyword", serial));
			for (JSONObject log : logs == null ? new ArrayList<JSONObject>() : logs.getResults()) {
				got.add(log.getString("sendType") + ":" + log.getString("outType") + ":" + log.getString("status"));
			}
			// Extra entries do not fail the check; only the expected ones must all be present.
			return got.containsAll(want);
		}, 20000);
		assertTrue(got.containsAll(want), "notify logs of " + serial + ": " + got);
	}
}
