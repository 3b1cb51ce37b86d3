package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEvent;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 故障和事件的关联表-ES
 *
 */
public interface IMonIncidentEventDao extends ISimpleBaseDao<MonIncidentEvent> {

}
