/*
 * Declares the history side of incidents: saving a history incident, which is still typed as
 * MonIncident, and saving or reading its links to event ids.
 */
package com.calranex.product.monitor.ep.event.service;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;

import java.util.Set;

public interface IIncidentHistoryEsService {

	public String SERVICE_NAME = "incidentHistoryEsService";

	boolean saveHistoryIncident(MonIncident historyIncident);
	
	boolean saveIncidentEventHistoryRel(String eventId, Long incidentId);
	
	Set<String> getEventIdsByIncidentId(Long incidentId);
	
	boolean saveIncidentEventHistoryList(Set<String> eventIdList, Long incidentId);
	
}
