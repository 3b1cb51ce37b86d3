package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventFormat;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件格式表-ES
 *
 */
public interface IMonEventFormatDao extends ISimpleBaseDao<MonEventFormat> {

}
