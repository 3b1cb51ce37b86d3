package com.calranex.product.monitor.ep.event.dao;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.event.ISimpleBaseDao;

/**
 * 事件压制表
 *
 */
public interface IEventSuppressDao extends ISimpleBaseDao<FMEvent> {

}
