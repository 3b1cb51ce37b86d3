/*
 * Binds MonIncidentEventHistory records to the mon_incident_event_history index and
 * MON_INCIDENT_EVENT_HISTORY table through the name hooks EsBaseDao declares, kept apart from
 * mon_incident_event.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEventHistory;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMonIncidentEventHistoryDao;

import org.springframework.stereotype.Repository;

/**
 * The index, type and table names are fixed strings, so this bean always targets the same single
 * store.
 */
@Repository
public class MonIncidentEventHistoryDao extends EsBaseDao<MonIncidentEventHistory> implements IMonIncidentEventHistoryDao {

	@Override
	public String getIndex() {
		 return "mon_incident_event_history";
	}

	@Override
	public String getType() {
		 return "mon_incident_event_history";
	}

	@Override
	public String getTableName() {
		 return "MON_INCIDENT_EVENT_HISTORY";
	}

}
