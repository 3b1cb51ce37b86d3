package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件历史表
 *
 */
public interface IEventHistoryDao extends ISimpleBaseDao<FMEvent> {

}
