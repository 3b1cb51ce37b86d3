/*
 * Serializable record of one notification sent for an event. It holds the event and source ids,
 * the event type, the rule that caused the notification and that rule's type, and how and when it
 * was sent. It also keeps the sender and receivers, an output type, a status and the server name.
 * Values are stored as given, with no parsing or checks.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;
import java.util.Date;

/**
 * Notification sent for an event (ES index mon_event_notify_history).
 */
public class MonEventNotifyHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * String event id, matching the eventId of the process and duration records.
	 */
	private String eventId;

	private Integer sourceId;

	private Integer eventType;

	/** rule id */
	private Long processRule;

	/**
	 * Type of the rule named in processRule, copied onto the record so it can be read without
	 * looking the rule up.
	 */
	private Integer ruleType;

	/** 1 mail, 2 SMS, 3 ticket, 4 WeChat, 5 telephone, 11/12 custom, 1000 workflow */
	private Integer sendType;

	/**
	 * Time of sending, set by the writer.
	 */
	private Date sendTime;

	/**
	 * Sender as free text; unlike receivers it holds a single value.
	 */
	private String sender;

	/** user|address entries, comma separated */
	private String receivers;

	/**
	 * Output type code, separate from sendType; this class gives it no fixed meaning.
	 */
	private Integer outType;

	/**
	 * Status code as an Integer, null until set.
	 */
	private Integer status;

	/**
	 * Server name stored with the record; the writer sets it, nothing derives it here.
	 */
	private String serverName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public Integer getEventType() {
		return eventType;
	}

	public void setEventType(Integer eventType) {
		this.eventType = eventType;
	}

	public Long getProcessRule() {
		return processRule;
	}

	public void setProcessRule(Long processRule) {
		this.processRule = processRule;
	}

	public Integer getRuleType() {
		return ruleType;
	}

	public void setRuleType(Integer ruleType) {
		this.ruleType = ruleType;
	}

	public Integer getSendType() {
		return sendType;
	}

	public void setSendType(Integer sendType) {
		this.sendType = sendType;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Two receivers arrive as user1|address1,user2|address2, so readers split on commas first and
	 * then on the bar.
	 */
	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public Integer getOutType() {
		return outType;
	}

	public void setOutType(Integer outType) {
		this.outType = outType;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

}
