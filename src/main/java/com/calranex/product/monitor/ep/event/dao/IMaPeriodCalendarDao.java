package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEapEventDiscard;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 维护期日历表-ES
 *
 */
public interface IMaPeriodCalendarDao extends ISimpleBaseDao<MonEapEventDiscard> {

}
