package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEapEventDiscard;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件丢弃表
 *
 */
public interface IEventDiscardDao extends ISimpleBaseDao<MonEapEventDiscard> {

}
