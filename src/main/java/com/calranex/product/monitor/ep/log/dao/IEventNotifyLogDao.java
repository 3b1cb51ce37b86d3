package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventNotifyHistory;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件通知日志接口
 * 
 */
public interface IEventNotifyLogDao extends ISimpleBaseDao<MonEventNotifyHistory> {

}
