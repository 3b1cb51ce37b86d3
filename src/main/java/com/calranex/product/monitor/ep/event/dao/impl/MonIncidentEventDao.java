/*
 * Binds MonIncidentEvent records, which link incidents to events, to the mon_incident_event index
 * and MON_INCIDENT_EVENT table through the EsBaseDao name hooks.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEvent;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMonIncidentEventDao;

import org.springframework.stereotype.Repository;

/**
 * MonIncidentEventHistoryDao stores the history counterpart of these links in its own index.
 */
@Repository
public class MonIncidentEventDao extends EsBaseDao<MonIncidentEvent> implements IMonIncidentEventDao {

	@Override
	public String getIndex() {
		return "mon_incident_event";
	}

	@Override
	public String getType() {
		return "mon_incident_event";
	}

	@Override
	public String getTableName() {
		return "MON_INCIDENT_EVENT";
	}

}
