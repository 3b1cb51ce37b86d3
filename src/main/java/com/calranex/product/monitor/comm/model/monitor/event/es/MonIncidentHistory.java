/*
 * Record of an incident that has been closed: all fields of MonIncident plus the close time and a
 * free-text close note.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.util.Date;

/**
 * Closed incident (ES index mon_incident_history).
 */
public class MonIncidentHistory extends MonIncident {

	private static final long serialVersionUID = 1L;

	/**
	 * Close time, held apart from the inherited stateChange.
	 */
	private Date closeTime;

	/**
	 * Free text about the close; not parsed here.
	 */
	private String closeInfo;

	public Date getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(Date closeTime) {
		this.closeTime = closeTime;
	}

	public String getCloseInfo() {
		return closeInfo;
	}

	public void setCloseInfo(String closeInfo) {
		this.closeInfo = closeInfo;
	}

}
