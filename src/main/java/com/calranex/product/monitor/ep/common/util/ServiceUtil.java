/*
 * Builds the key/value payloads read by the notify processors and senders, one method per kind,
 * each filling a new NotifyData. Ticket and workflow payloads carry an eventInfo JSON object that
 * getEventInfo builds from the two field tables. User notifications gather each user's email,
 * mobile or WeChat number according to the send type. The methods keep no mutable state of their
 * own.
 */
package com.calranex.product.monitor.ep.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.NotifyData;
import com.calranex.product.monitor.ep.common.model.rule.action.TicketAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 组装通知数据：每个方法放入的键就是对应通知处理器/发送器（ep.notify.impl）读取的键。
 */
public class ServiceUtil {

	/**
	 * 随工单、自动化工作流发送的事件信息：事件字段名 -> 发送时的字段名
	 */
	private static final String[][] EVENT_INFO_FIELDS = { { "ID", "id" }, { "SERIAL", "serial" },
			{ "IDENTIFIER", "identifier" }, { "EVENTTITLE", "eventTitle" }, { "SUMMARY", "summary" },
			{ "SEVERITY", "severity" }, { "STATUS", "status" }, { "TALLY", "tally" }, { "SOURCEID", "sourceId" },
			{ "SOURCENAME", "sourceName" }, { "SOURCEEVENTID", "sourceEventId" }, { "SOURCEALERTKEY", "sourceAlertKey" },
			{ "SOURCESEVERITY", "sourceSeverity" }, { "SOURCECINAME", "sourceCiName" }, { "CINAME", "ciName" },
			{ "CIAPPLICATION", "ciApplication" }, { "CIOWNER", "ciOwner" }, { "CIMGMTGROUP", "ciMgmtGroup" },
			{ "KPINAME", "kpiName" } };

	/**
	 * 随工单、自动化工作流发送的事件时间字段
	 */
	private static final String[][] EVENT_TIME_FIELDS = { { "FIRSTOCCURRENCE", "firstOccurrence" },
			{ "LASTOCCURRENCE", "lastOccurrence" } };

	/**
	 * 自动化工作流数据（容器类型1000，经mQQueueSender发往工作流系统）
	 * @param event 事件
	 * @return serial、eventInfo（时间为毫秒数）
	 */
	public static INotifyData wrapperAutoDo(FMEvent event) {
		INotifyData data = new NotifyData();
		// serial is copied as the event's own SERIAL value, so it is null when the event has none.
		data.set("serial", event.get("SERIAL"));
		data.set("eventInfo", getEventInfo(event, null));
		return data;
	}

	/**
	 * 工单数据（容器类型3，TicketNotifySender以JSON发往ticket.http.url，工单号回来后写MON_TICKET_INFO）
	 * @param event 事件
	 * @param dateFormat 事件时间的格式
	 * @param action 工单动作
	 * @return serial、eventInfo（时间按dateFormat格式化）、ticketTitle、ticketSummary、ticketSeverity、influenceScope、assignee、assigneeEmail
	 */
	public static INotifyData wrapperTicketDo(FMEvent event, SimpleDateFormat dateFormat, TicketAction action) {
		INotifyData data = new NotifyData();
		data.set("serial", event.get("SERIAL"));
		data.set("eventInfo", getEventInfo(event, dateFormat));
		data.set("ticketTitle", action.getTicketTitle());
		data.set("ticketSummary", action.getTicketSummary());
		data.set("ticketSeverity", action.getTicketSeverity());
		data.set("influenceScope", event.get("INFLUENCESCOPE"));
		// 受理人为规则中的用户编码
		List<String> assignee = action.getAssignee() != null ? action.getAssignee() : action.getUserCodes();
		// Copied into a new list so later changes to the action don't alter the queued data; with
		// neither list set, an empty list is sent rather than no key.
		data.set("assignee", assignee != null ? new ArrayList<String>(assignee) : new ArrayList<String>());
		// The assigneeEmail key is absent when the action has no emails, so readers must allow it
		// to be missing.
		if (action.getAssigneeEmail() != null) {
			data.set("assigneeEmail", new ArrayList<String>(action.getAssigneeEmail()));
		}
		return data;
	}

	/**
	 * 邮件数据（容器类型1，MailNotifyProcessor/MailNotifySender读取）
	 * @return toAddresses、subject、content、serial、SOURCECINAME
	 */
	public static INotifyData wrapperMailDo(String[] toAddresses, String subject, String content, String serial, String sourceCiName) {
		INotifyData data = new NotifyData();
		data.set("toAddresses", toAddresses);
		data.set("subject", subject);
		data.set("content", content);
		data.set("serial", serial);
		data.set("SOURCECINAME", sourceCiName);
		return data;
	}

	/**
	 * 按通知方式组装发给用户的通知数据。<br>
	 * 1 邮件：toAddresses、subject；2 短信：mobile_nums、mobile_msg、mobile_count；4 微信：wechat_nums、wechat_msg；
	 * 5 电话：telephoneNums、eventMsg；11/12 自定义：users（用户JSON数组文本）。<br>
	 * 都带 sendType、content、serial、severity、SOURCECINAME。号码去掉空值和重复。
	 */
	public static INotifyData wrapperNotifyDataDo(Set<UserEntity> users, Integer sendType, String content, String subject, String serial,
			String sourceCiName, String severity) {
		INotifyData data = new NotifyData();
		data.set("sendType", sendType);
		data.set("content", content);
		data.set("serial", serial);
		data.set("severity", severity);
		data.set("SOURCECINAME", sourceCiName);
		// LinkedHashSet drops duplicates and keeps the users' order; whichever case runs fills
		// this same set.
		Set<String> nums = new LinkedHashSet<String>();
		// sendType is unboxed here, so it must not be null.
		switch (sendType.intValue()) {
		case 1:
			for (UserEntity user : nullToEmpty(users)) {
				addNotEmpty(nums, user.getEmail());
			}
			data.set("toAddresses", nums.toArray(new String[nums.size()]));
			data.set("subject", subject);
			break;
		case 2:
			for (UserEntity user : nullToEmpty(users)) {
				addNotEmpty(nums, user.getMobileNo());
			}
			data.set("mobile_nums", nums.toArray(new String[nums.size()]));
			data.set("mobile_msg", content);
			// The count is taken after blanks and duplicates are dropped: users with numbers A, A
			// and an empty value give "1".
			data.set("mobile_count", String.valueOf(nums.size()));
			break;
		case 4:
			for (UserEntity user : nullToEmpty(users)) {
				addNotEmpty(nums, user.getWeChatNo());
			}
			data.set("wechat_nums", nums.toArray(new String[nums.size()]));
			data.set("wechat_msg", content);
			break;
		case 5:
			// Telephone calls use the same mobile numbers as SMS.
			for (UserEntity user : nullToEmpty(users)) {
				addNotEmpty(nums, user.getMobileNo());
			}
			data.set("telephoneNums", nums.toArray(new String[nums.size()]));
			data.set("eventMsg", content);
			break;
		// Any send type other than 1, 2, 4 and 5 lands here, not only 11 and 12.
		default:
			// 自定义通知：用户及其各类号码
			JSONArray userArray = new JSONArray();
			for (UserEntity user : nullToEmpty(users)) {
				// An ordered object keeps each user's keys in the order they are put.
				JSONObject u = new JSONObject(true);
				u.put("userCode", user.getUserCode());
				u.put("userName", user.getUserName());
				u.put("mobileNo", user.getMobileNo());
				u.put("email", user.getEmail());
				u.put("weChatNo", user.getWeChatNo());
				userArray.add(u);
			}
			// The users go in as JSON text, not as the array object.
			data.set("users", userArray.toJSONString());
			break;
		}
		return data;
	}

	/**
	 * 事件信息：EVENT_INFO_FIELDS中存在的字段，时间字段在给了格式时格式化为文本，否则为毫秒数
	 */
	private static JSONObject getEventInfo(FMEvent event, SimpleDateFormat dateFormat) {
		// The ordered object keeps the table order of the fields; a field the event lacks is left
		// out rather than sent as null.
		JSONObject eventInfo = new JSONObject(true);
		for (String[] field : EVENT_INFO_FIELDS) {
			String value = event.get(field[0]);
			if (value != null) {
				eventInfo.put(field[1], value);
			}
		}
		for (String[] field : EVENT_TIME_FIELDS) {
			Long time = event.getLongDate(field[0]);
			if (time != null) {
				// With a format such as yyyy-MM-dd HH:mm:ss the stored milliseconds become text in
				// that pattern; the workflow payload passes null, so its times stay Long.
				eventInfo.put(field[1], dateFormat == null ? time : dateFormat.format(new Date(time)));
			}
		}
		return eventInfo;
	}

	private static Set<UserEntity> nullToEmpty(Set<UserEntity> users) {
		// Returns a new empty set for null so the loops need no null check; any other set is
		// returned as it is.
		return users == null ? new LinkedHashSet<UserEntity>() : users;
	}

	private static void addNotEmpty(Set<String> nums, String num) {
		// The value is tested trimmed but stored untrimmed, so " 123" and "123" count as two
		// entries.
		if (num != null && !num.trim().isEmpty()) {
			nums.add(num);
		}
	}
}
