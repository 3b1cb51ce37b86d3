/*
 * Serializable record of one step in processing an event. It notes the rule that applied and its
 * type, the kind of processing, who did it, a message and the time. It also stores the step's
 * place in the rule chain, a status and the server name. Values are set and read through plain
 * accessors with no checks.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;
import java.util.Date;

/**
 * Step of an event's processing (ES index mon_event_process_history).
 */
public class MonEventProcessHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * String id of the event the step belongs to.
	 */
	private String eventId;

	private Integer sourceId;

	/** rule id, 0 when no rule */
	private Long processRule;

	/**
	 * Type of the rule in processRule, stored even when processRule is 0.
	 */
	private Integer ruleType;

	/**
	 * Kind of processing performed, as an Integer code.
	 */
	private Integer processType;

	/**
	 * Id of the person who performed the step, kept as text.
	 */
	private String processPersonId;

	/**
	 * Free text note for the step.
	 */
	private String processMsg;

	/**
	 * Time the step happened.
	 */
	private Date processTime;

	/** order of the rule type in the chain */
	private Integer order;

	/**
	 * Status code as an Integer, null until set.
	 */
	private Integer status;

	/**
	 * Server name recorded by the writer of the step.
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

	public Integer getProcessType() {
		return processType;
	}

	public void setProcessType(Integer processType) {
		this.processType = processType;
	}

	public String getProcessPersonId() {
		return processPersonId;
	}

	public void setProcessPersonId(String processPersonId) {
		this.processPersonId = processPersonId;
	}

	public String getProcessMsg() {
		return processMsg;
	}

	public void setProcessMsg(String processMsg) {
		this.processMsg = processMsg;
	}

	public Date getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Date processTime) {
		this.processTime = processTime;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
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
