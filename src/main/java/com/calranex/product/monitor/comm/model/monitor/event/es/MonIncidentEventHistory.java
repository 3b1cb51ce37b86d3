package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;

/**
 * Link of an incident to an event it ever held (ES index mon_incident_event_history).
 */
public class MonIncidentEventHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private Long incidentId;

	/** the event's SERIAL */
	private String eventId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(Long incidentId) {
		this.incidentId = incidentId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

}
