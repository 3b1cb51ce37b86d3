package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentHistory;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 故障历史表-ES
 *
 */
public interface IMonIncidentHistoryDao extends ISimpleBaseDao<MonIncidentHistory> {

}
