package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 故障表-ES
 *
 */
public interface IMonIncidentDao extends ISimpleBaseDao<MonIncident> {

}
