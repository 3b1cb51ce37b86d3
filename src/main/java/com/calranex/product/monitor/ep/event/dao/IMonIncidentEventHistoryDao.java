package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEventHistory;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 故障和事件的关联历史表-ES
 *
 */
public interface IMonIncidentEventHistoryDao extends ISimpleBaseDao<MonIncidentEventHistory> {

}
