/*
 * Serializable record of how long one event stayed open before it was handled. It stores the
 * event's id, its severity and first occurrence, whether it was acknowledged or closed, and the
 * measured span. It is written as a document and read back through plain accessors with no checks.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;
import java.util.Date;

/**
 * How long an event stayed open (ES index mon_event_duration).
 */
public class MonEventDuration implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * String id of the event, while the record's own id is a Long.
	 */
	private String eventId;

	private Integer severity;

	/**
	 * Start of the measured span; for example, a first occurrence at 10:00:00 handled at 10:05:30
	 * gives a duration of 330.
	 */
	private Date firstOccurrence;

	/** 1 acknowledged, 2 closed */
	private Integer processType;

	/** seconds from first occurrence to processing */
	private Long duration;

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

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public Date getFirstOccurrence() {
		return firstOccurrence;
	}

	public void setFirstOccurrence(Date firstOccurrence) {
		this.firstOccurrence = firstOccurrence;
	}

	public Integer getProcessType() {
		return processType;
	}

	public void setProcessType(Integer processType) {
		this.processType = processType;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

}
