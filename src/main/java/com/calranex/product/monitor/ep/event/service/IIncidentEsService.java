/*
 * Declares incident operations: saving and deleting incidents, and finding them by event, name or
 * scene id. It also keeps the links that join incidents to their events, and covers severity
 * updates and closing.
 */
package com.calranex.product.monitor.ep.event.service;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IIncidentEsService {

	/**
	 * Implicitly static final, this is a shared name constant for the service.
	 */
	public String SERVICE_NAME = "incidentEsService";

	List<MonIncident> getIncidentsByEventId(String eventId);
	
	boolean saveOrUpdateBatch(Collection<MonIncident> monIncidents);
	
	boolean saveOrUpdate(MonIncident newIncident);
	
	boolean removeIncidentEventByEventId(String eventId);
	
	boolean removeIncidentEventByIncidentId(Long incidentId);
	
	boolean deleteIncidentById(Long incidentId);
	
	/**
	 * Incident ids are Long and event ids are String throughout this interface.
	 */
	List<Long> getIncidentIdsByEventId(String eventId);

	List<FMEvent> getEventsByIncidentId(Long incidentId);
	
	Set<String> getEventIdsByIncidentId(Long incidentId);
	
	void updateIncSeverity(FMEvent event);
	
	void updateIncidentInfo(MonIncident updIncident, List<FMEvent> updateEvents);
	
	List<MonIncident> getIncidentByName(String incidentName, int incidentType);
	
	List<MonIncident> getIncidentBySceneId(Long sceneId, int incidentType);
	
	boolean saveIncidentEventRel(String eventId, Long incidentId);
	
	/**
	 * Takes a Set, so each event id is passed at most once per call.
	 */
	boolean saveIncidentEventList(Set<String> eventIdList, Long incidentId);
	
	boolean closeIncident(Long sceneId, int incidentType);
	
}
