/*
 * Archives closed incidents and their event links into history indexes. saveHistoryIncident copies
 * a live incident into a history record marked as closed. The link methods store and read event-id
 * and incident-id pairs in the history link index, singly, in a batch, or as the set of event ids
 * for one incident.
 */
package com.calranex.product.monitor.ep.event.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEventHistory;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentHistory;
import com.calranex.product.monitor.comm.util.MonitorUtil;
import com.calranex.product.monitor.ep.event.dao.impl.MonIncidentEventHistoryDao;
import com.calranex.product.monitor.ep.event.dao.impl.MonIncidentHistoryDao;
import com.calranex.product.monitor.ep.event.service.IIncidentHistoryEsService;
import com.uino.tarsier.elasticsearch.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("incidentHistoryEsService")
public class IncidentHistoryEsServiceImpl implements IIncidentHistoryEsService {
    private Logger logger = Logger.getLogger(IncidentHistoryEsServiceImpl.class);

    @Autowired
    private MonIncidentHistoryDao incidentHistoryDao;
    @Autowired
    private MonIncidentEventHistoryDao incidentEventHistoryDao;

    @Override
    public boolean saveHistoryIncident(MonIncident monIncident) {
        // MonitorUtil.copy maps the live incident's fields onto a new history object, which then
        // gets a close time of now and fixed close text.
        MonIncidentHistory history = MonitorUtil.copy(monIncident, MonIncidentHistory.class);
        history.setCloseTime(new Date());
        history.setCloseInfo("System Closed");
        history.setStateChange(history.getStateChange());
        // Every archived record gets status 2, while new live incidents default to status 1 in
        // IncidentEsServiceImpl.saveOrUpdate.
        history.setStatus(2);
        return incidentHistoryDao.saveOrUpdateNoRefresh((JSONObject) JSONObject.toJSON(history));
    }


    @Override
    public boolean saveIncidentEventHistoryRel(String serial, Long id) {
        MonIncidentEventHistory record = new MonIncidentEventHistory();
        record.setIncidentId(id);
        record.setEventId(serial);
        // Stores one history link that pairs the event serial with the incident id.
        return incidentEventHistoryDao.insertNoCreatId(record,false);
    }

    @Override
    public boolean saveIncidentEventHistoryList(Set<String> newEventsSet, Long incidentId) {
        // Each event id in the set becomes one history link to the same incident, and all are
        // inserted in a single batch.
        List<MonIncidentEventHistory> list = new ArrayList<>(newEventsSet.size());
        for(String eventId : newEventsSet){
            MonIncidentEventHistory incidentEvent = new MonIncidentEventHistory();
            incidentEvent.setEventId(eventId);
            incidentEvent.setIncidentId(incidentId);
            list.add(incidentEvent);
        }
        return incidentEventHistoryDao.insertBatchNoCreatId(list,false);
    }

    @Override
    public Set<String> getEventIdsByIncidentId(Long incidentId) {
        // Reads at most the first 1000 history links of the incident. A null page or a zero count
        // gives an empty set.
        Page<JSONObject> page = incidentEventHistoryDao.getListByQuery(1, 1000, QueryBuilders.termQuery("incidentId", incidentId));
        if(null == page || page.getCount() == 0){
            return new HashSet<>(0);
        }
        List<JSONObject> relList = page.getResults();
        Set<String> serials = new HashSet<>(relList.size());
        for(JSONObject jsonObject : relList){
            serials.add(jsonObject.getString("eventId"));
        }

        return serials;

    }

}
