/*
 * Binds MonEventFormat records to the mon_event_format index and MON_EVENT_FORMAT table through
 * the name hooks EsBaseDao declares.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventFormat;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMonEventFormatDao;

import org.springframework.stereotype.Repository;

@Repository
public class MonEventFormatDao extends EsBaseDao<MonEventFormat> implements IMonEventFormatDao {

	@Override
	public String getIndex() {
		 return "mon_event_format";
	}

	/**
	 * The type name is kept equal to the index name, as it is in the other DAOs here.
	 */
	@Override
	public String getType() {
		 return "mon_event_format";
	}

	@Override
	public String getTableName() {
		 return "MON_EVENT_FORMAT";
	}

	
}
