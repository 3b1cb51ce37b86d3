/*
 * Binds the mon_ma_period_calendar index and MON_MA_PERIOD_CALENDAR table through the EsBaseDao
 * name hooks, with MonEapEventDiscard as its record type.
 */
package com.calranex.product.monitor.ep.event.dao.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEapEventDiscard;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;
import com.calranex.product.monitor.ep.event.dao.IMaPeriodCalendarDao;

import org.springframework.stereotype.Repository;

/**
 * EventDiscardDao has the same record type, so inject this bean through IMaPeriodCalendarDao.
 */
@Repository
public class MaPeriodCalendarDao extends EsBaseDao<MonEapEventDiscard> implements IMaPeriodCalendarDao {

	@Override
	public String getIndex() {
		 return "mon_ma_period_calendar";
	}

	@Override
	public String getType() {
		 return "mon_ma_period_calendar";
	}

	@Override
	public String getTableName() {
		 return "MON_MA_PERIOD_CALENDAR";
	}

	
}
