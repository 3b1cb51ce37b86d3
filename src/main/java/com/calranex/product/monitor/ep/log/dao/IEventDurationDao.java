package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventDuration;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件持续时间日志接口
 */
public interface IEventDurationDao extends ISimpleBaseDao<MonEventDuration> {

}
