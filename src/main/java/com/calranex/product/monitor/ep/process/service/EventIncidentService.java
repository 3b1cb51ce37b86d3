/*
 * Declares incident handling for events: converging one FMEvent, and updating a list of incidents,
 * which may throw any Exception.
 */
package com.calranex.product.monitor.ep.process.service;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;

import java.util.List;

public interface EventIncidentService {
	public static final String SERVICE_NAME = "eventIncidentService";

	public void convergeEvent(FMEvent event);
	
	public void autoUpdateIncident(List<FMEvent> incidents) throws Exception;
}
