/*
 * Binds MonEapEventDiscard records to the mon_eap_event_discard index and MON_EAP_EVENT_DISCARD
 * table through the name hooks EsBaseDao declares.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEapEventDiscard;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IEventDiscardDao;

import org.springframework.stereotype.Repository;

/**
 * MaPeriodCalendarDao has the same record type, so inject this bean through IEventDiscardDao and
 * not the generic base type.
 */
@Repository
public class EventDiscardDao extends EsBaseDao<MonEapEventDiscard> implements IEventDiscardDao {

	@Override
	public String getIndex() {
		return "mon_eap_event_discard";
	}

	@Override
	public String getType() {
		 return "mon_eap_event_discard";
	}

	@Override
	public String getTableName() {
		 return "MON_EAP_EVENT_DISCARD";
	}

	
}
