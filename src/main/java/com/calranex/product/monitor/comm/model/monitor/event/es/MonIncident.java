/*
 * Serializable record of one incident into which events are converged. It holds identity and
 * naming, a type code, severity, CI and KPI text, a tally, the first and last occurrence and the
 * last state change, status, and acknowledgement details. MonIncidentEvent rows tie event ids to
 * the incident's id, and MonIncidentHistory extends this class with close details. All values pass
 * through plain accessors with no checks, and the numeric fields are Integers that may be null.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;
import java.util.Date;

/**
 * Incident converged from events (ES index mon_incident).
 */
public class MonIncident implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Scene id as a Long; nothing here ties it to the type value.
	 */
	private Long sceneId;

	private String incidentName;

	/** 1 scene, 2 source CI name, 3 application, 4 cluster */
	private Integer type;

	private Integer severity;

	/**
	 * CI text copied onto the incident, not resolved here.
	 */
	private String ci;

	/**
	 * KPI text, kept as given.
	 */
	private String kpi;

	/**
	 * Integer counter, null until first set, so code that increments it has to start from null.
	 */
	private Integer tally;

	private Date firstOccurrence;

	private Date lastOccurrence;

	/**
	 * Time of the last state change, kept apart from the occurrence times.
	 */
	private Date stateChange;

	private Integer status;

	/**
	 * Integer flag; ackTime is a separate field, so changing one does not change the other.
	 */
	private Integer acknowledged;

	private Date ackTime;

	/**
	 * Integer flag stored next to the acknowledgement fields; no logic here acts on it.
	 */
	private Integer autoCancelAck;

	/**
	 * Notification counter as an Integer, null until set.
	 */
	private Integer notifyTimes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSceneId() {
		return sceneId;
	}

	public void setSceneId(Long sceneId) {
		this.sceneId = sceneId;
	}

	public String getIncidentName() {
		return incidentName;
	}

	public void setIncidentName(String incidentName) {
		this.incidentName = incidentName;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public String getCi() {
		return ci;
	}

	public void setCi(String ci) {
		this.ci = ci;
	}

	public String getKpi() {
		return kpi;
	}

	public void setKpi(String kpi) {
		this.kpi = kpi;
	}

	public Integer getTally() {
		return tally;
	}

	public void setTally(Integer tally) {
		this.tally = tally;
	}

	public Date getFirstOccurrence() {
		return firstOccurrence;
	}

	public void setFirstOccurrence(Date firstOccurrence) {
		this.firstOccurrence = firstOccurrence;
	}

	public Date getLastOccurrence() {
		return lastOccurrence;
	}

	public void setLastOccurrence(Date lastOccurrence) {
		this.lastOccurrence = lastOccurrence;
	}

	public Date getStateChange() {
		return stateChange;
	}

	public void setStateChange(Date stateChange) {
		this.stateChange = stateChange;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(Integer acknowledged) {
		this.acknowledged = acknowledged;
	}

	public Date getAckTime() {
		return ackTime;
	}

	public void setAckTime(Date ackTime) {
		this.ackTime = ackTime;
	}

	public Integer getAutoCancelAck() {
		return autoCancelAck;
	}

	public void setAutoCancelAck(Integer autoCancelAck) {
		this.autoCancelAck = autoCancelAck;
	}

	public Integer getNotifyTimes() {
		return notifyTimes;
	}

	public void setNotifyTimes(Integer notifyTimes) {
		this.notifyTimes = notifyTimes;
	}

}
