/*
 * Binds MonIncident records to the mon_incident index and MON_INCIDENT table through the name
 * hooks EsBaseDao declares.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMonIncidentDao;

import org.springframework.stereotype.Repository;

@Repository
public class MonIncidentDao extends EsBaseDao<MonIncident> implements IMonIncidentDao {

	@Override
	public String getIndex() {
		 return "mon_incident";
	}

	@Override
	public String getType() {
		 return "mon_incident";
	}

	/**
	 * The upper-case form of the index name, which is the pattern every DAO here follows.
	 */
	@Override
	public String getTableName() {
		 return "MON_INCIDENT";
	}

}
