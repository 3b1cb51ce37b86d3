/*
 * Maps MonEventDuration records onto the index and type named mon_event_duration and the table
 * name MON_EVENT_DURATION; EventDurationService batch-saves duration records through the
 * operations this class inherits from EsBaseDao.
 */
package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventDuration;
import com.calranex.product.monitor.ep.common.model.event.EsBaseDao;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository
public class EventDurationDao extends EsBaseDao<MonEventDuration> implements IEventDurationDao {
    private static final Logger logger = Logger.getLogger(EventDurationDao.class);
    @Override
    public String getIndex() {
        return "mon_event_duration";
    }
    
    @Override
    public String getType() {
        return "mon_event_duration";
    }
    
    @Override
    public String getTableName() {
        return "MON_EVENT_DURATION";
    }
}
