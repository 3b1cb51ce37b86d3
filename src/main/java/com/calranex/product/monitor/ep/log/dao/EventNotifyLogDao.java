/*
 * Points the inherited EsBaseDao operations for MonEventNotifyHistory at the index and type
 * mon_event_notify_history and the table MON_EVENT_NOTIFY_HISTORY; EventNotifyLogService writes
 * its batched notification records through it.
 */
package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventNotifyHistory;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;

import org.springframework.stereotype.Repository;

/**
 * 事件通知日志接口实现
 * 
 */
@Repository
public class EventNotifyLogDao extends EsBaseDao<MonEventNotifyHistory> implements IEventNotifyLogDao {
	@Override
	public String getIndex() {
		return "mon_event_notify_history";
	}
	
	@Override
    public String getType() {
        return "mon_event_notify_history";
    }
	
	@Override
    public String getTableName() {
        return "MON_EVENT_NOTIFY_HISTORY";
    }
}
