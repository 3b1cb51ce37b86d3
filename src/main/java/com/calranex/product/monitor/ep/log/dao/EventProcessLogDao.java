/*
 * Binds MonEventNotifyHistory records to the index and type mon_event_process_history and the
 * table MON_EVENT_PROCESS_HISTORY, so it shares its entity and interface with the notify DAO but
 * targets separate storage names.
 */
package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventNotifyHistory;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;

import org.springframework.stereotype.Repository;

/**
 * 事件处理日志接口实现
 * 
 */
@Repository
public class EventProcessLogDao extends EsBaseDao<MonEventNotifyHistory> implements IEventNotifyLogDao {

	@Override
	public String getIndex() {
		return "mon_event_process_history";
	}
	
	@Override
	public String getType() {
		return "mon_event_process_history";
	}
	
	@Override
    public String getTableName() {
        return "MON_EVENT_PROCESS_HISTORY";
    }
}
