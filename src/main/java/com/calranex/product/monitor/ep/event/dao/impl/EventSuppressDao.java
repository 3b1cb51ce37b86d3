/*
 * Binds FMEvent records to the mon_eap_event_suppress index and MON_EAP_EVENT_SUPPRESS table
 * through the name hooks EsBaseDao declares.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.event.dao.IEventSuppressDao;

import org.springframework.stereotype.Repository;

/**
 * EventHistoryDao shares the FMEvent type, so inject this bean through IEventSuppressDao.
 */
@Repository
public class EventSuppressDao extends EsBaseDao<FMEvent> implements IEventSuppressDao {

	@Override
	public String getIndex() {
		 return "mon_eap_event_suppress";
	}

	@Override
	public String getType() {
		 return "mon_eap_event_suppress";
	}

	@Override
	public String getTableName() {
		 return "MON_EAP_EVENT_SUPPRESS";
	}

}
