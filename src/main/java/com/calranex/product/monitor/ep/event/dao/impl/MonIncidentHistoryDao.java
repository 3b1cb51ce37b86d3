/*
 * Binds MonIncidentHistory records to the mon_incident_history index and MON_INCIDENT_HISTORY
 * table through the EsBaseDao name hooks, kept apart from the mon_incident index that
 * MonIncidentDao uses.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentHistory;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMonIncidentHistoryDao;

import org.springframework.stereotype.Repository;

/**
 * Inject this bean through IMonIncidentHistoryDao.
 */
@Repository
public class MonIncidentHistoryDao extends EsBaseDao<MonIncidentHistory> implements IMonIncidentHistoryDao {

	@Override
	public String getIndex() {
		 return "mon_incident_history";
	}

	@Override
	public String getType() {
		 return "mon_incident_history";
	}

	@Override
	public String getTableName() {
		 return "MON_INCIDENT_HISTORY";
	}

}
