/*
 * Event duration record that adds a processing time to the inherited fields; toString prints it
 * together with the inherited id, event id, process type, first occurrence and duration.
 */
package com.calranex.product.monitor.ep.log.bean;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventDuration;

public class MonEventDurationLog extends MonEventDuration {

	private static final long serialVersionUID = -277013148535544562L;
	
	/**
	 * Null when unset, and then printed as "null" by toString.
	 */
	private Long          processTime; 
	   	 
	public Long getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Long processTime) {
		this.processTime = processTime;
	}

	@Override
	public String toString() {
		return "MonEventDurationLog [id=" + getId() + ", eventId=" + getEventId() + ", processType=" + getProcessType()
			+ ", firstOccurrence=" + getFirstOccurrence() + ", processTime=" + processTime
			+ ", duration=" + getDuration() + "]";
	}
}
