package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件处理日志接口
 * 
 */
public interface IEventProcessLogDao extends ISimpleBaseDao<FMEvent> {

}
