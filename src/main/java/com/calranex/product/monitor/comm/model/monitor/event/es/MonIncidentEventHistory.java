package com.calranex.product.monitor.comm.model.monitor.event.es;

/**
 * Link of an incident to an event it ever held (ES index mon_incident_event_history).
 */
public class MonIncidentEventHistory extends MonIncidentEvent {

	private static final long serialVersionUID = 1L;
}
