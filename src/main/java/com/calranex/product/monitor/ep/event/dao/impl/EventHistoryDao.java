/*
 * Binds FMEvent records to the mon_eap_event index and MON_EAP_EVENT table, the event history
 * store, through the name hooks EsBaseDao declares.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.event.dao.IEventHistoryDao;

import org.springframework.stereotype.Repository;

/**
 * EventSuppressDao also extends EsBaseDao<FMEvent>, so inject this bean through IEventHistoryDao.
 */
@Repository
public class EventHistoryDao extends EsBaseDao<FMEvent> implements IEventHistoryDao {

	@Override
	public String getIndex() {
		return "mon_eap_event";
	}

	@Override
	public String getType() {
		return "mon_eap_event";
	}

	@Override
	public String getTableName() {
		return "MON_EAP_EVENT";
	}

	public static void main(String[] args) {
		EventHistoryDao eventHistoryDao = new EventHistoryDao();
	}
}
