/*
 * Stores incidents and the links between incidents and events in Elasticsearch through two DAOs,
 * and joins those links to live events held by the event memory DAO. Lookups by event read the
 * link index first to collect incident ids, then fetch the incidents by id. Lookups by incident go
 * the other way and turn the linked serials into FMEvent objects. updateIncSeverity and
 * updateIncidentInfo rebuild an incident's severity, CI text, KPI text and tally from its current
 * events and write it back. closeIncident deletes an incident and its links, then hands the
 * in-memory copy to the history service.
 */
package com.calranex.product.monitor.ep.event.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncidentEvent;
import com.calranex.product.monitor.comm.util.MonitorUtil;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.event.dao.impl.MonIncidentDao;
import com.calranex.product.monitor.ep.event.dao.impl.MonIncidentEventDao;
import com.calranex.product.monitor.ep.event.service.IIncidentEsService;
import com.calranex.product.monitor.ep.event.service.IIncidentHistoryEsService;
import com.calranex.product.monitor.ep.process.dao.EventMemDao;
import com.uino.tarsier.elasticsearch.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("incidentEsService")
public class IncidentEsServiceImpl implements IIncidentEsService {
    private Logger logger = Logger.getLogger(IncidentEsServiceImpl.class);

    @Autowired
    private MonIncidentDao incidentDao;
    @Autowired
    private EventMemDao eventMemDao;
    @Autowired
    private MonIncidentEventDao incidentEventDao;
    @Autowired
    private IIncidentHistoryEsService incidentHistoryEsService;

    @Override
    public List<MonIncident> getIncidentsByEventId(String eventId) {
        // Reads at most the first 1000 link documents, matched exactly on the keyword subfield, so
        // links past that cap are not seen.
        Page<JSONObject> page = incidentEventDao.getListByQuery(1, 1000, QueryBuilders.termQuery("eventId.keyword", eventId));
        if(null == page || page.getCount() == 0){
            return new ArrayList<>(0);
        }

        List<JSONObject> relList = page.getResults();
        // The set drops a repeated incident id when the same event is linked to one incident more
        // than once.
        Set<Long> ids = new HashSet<>(relList.size());
        for(JSONObject jsonObject : relList){
            ids.add(jsonObject.getLong("incidentId"));
        }
        // A terms query fetches all collected incidents in one request, also capped at 1000
        // results.
        Page<JSONObject> incidentPage = incidentDao.getListByQuery(1, 1000, QueryBuilders.termsQuery("id", ids));
        return getListByPage(incidentPage);
    }
    /**
     * Turns a result page into MonIncident objects. A null page or a zero count gives an empty,
     * mutable list.
     */
    private List<MonIncident> getListByPage(Page<JSONObject> page){
        if(null == page || page.getCount() == 0){
            return new ArrayList<>(0);
        }else{
            List<JSONObject> jsonList = page.getResults();
            for(JSONObject each : jsonList){
                // Puts back each time field as read through getLong, so every one holds a Long, or
                // null when absent, before MonitorUtil.copy maps the list onto MonIncident.
                each.put("firstOccurrence",each.getLong("firstOccurrence"));
                each.put("lastOccurrence",each.getLong("lastOccurrence"));
                each.put("stateChange",each.getLong("stateChange"));
                each.put("ackTime",each.getLong("ackTime"));
            }
            List<MonIncident> incidents = MonitorUtil.copy(jsonList, MonIncident.class);
            return incidents;
        }
    }
    @Override
    public List<MonIncident> getIncidentByName(String incidentName, int incidentType) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.filter(QueryBuilders.termQuery("incidentName.keyword", incidentName));
        queryBuilder.filter(QueryBuilders.termQuery("type", incidentType));
        // Both name and type must match, and at most two hits are fetched: callers can tell none,
        // one or several matches apart, but never see more than two.
        Page<JSONObject> incidentPage = incidentDao.getListByQuery(1, 2, queryBuilder);
        return getListByPage(incidentPage);
    }

    @Override
    public List<MonIncident> getIncidentBySceneId(Long sceneId, int incidentType) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Both terms must match. Up to 1000 incidents of the scene and type are returned.
        queryBuilder.must(QueryBuilders.termQuery("sceneId", sceneId));
        queryBuilder.must(QueryBuilders.termQuery("type", incidentType));
        Page<JSONObject> incidentPage = incidentDao.getListByQuery(1, 1000, queryBuilder);
        return getListByPage(incidentPage);
    }

    @Override
    public boolean saveIncidentEventRel(String serial, Long id) {
        MonIncidentEvent incidentEvent = new MonIncidentEvent();
        incidentEvent.setEventId(serial);
        incidentEvent.setIncidentId(id);
        // Stores one link document that pairs the event serial with the incident id.
        return incidentEventDao.insertNoCreatId(incidentEvent,false);
    }

    @Override
    public boolean saveIncidentEventList(Set<String> newEventsSet, Long incidentId) {
        // Each event id in the set becomes one link to the same incident, and all are sent in a
        // single batch insert. An empty set sends an empty list.
        List<MonIncidentEvent> list = new ArrayList<>(newEventsSet.size());
        for(String eventId : newEventsSet){
            MonIncidentEvent incidentEvent = new MonIncidentEvent();
            incidentEvent.setEventId(eventId);
            incidentEvent.setIncidentId(incidentId);
            list.add(incidentEvent);
        }
        return incidentEventDao.insertBatchNoCreatId(list,false);
    }

    @Override
    public boolean saveOrUpdateBatch(Collection<MonIncident> c) {
        // fastjson converts the whole collection to one JSONArray, which is written in a single
        // batch call.
        return incidentDao.saveOrUpdateBatchNoRefresh((JSONArray) JSON.toJSON(c));
    }

    @Override
    public boolean saveOrUpdate(MonIncident record) {
        // Fills only null fields with defaults: acknowledged 0, status 1, autoCancelAck 0,
        // notifyTimes 0. Values already set are kept, and the caller's record itself is changed.
        if (null == record.getAcknowledged()) {
            record.setAcknowledged(0);
        }
        if (null == record.getStatus()) {
            record.setStatus(1);
        }
        if (null == record.getAutoCancelAck()) {
            record.setAutoCancelAck(0);
        }
        if (null == record.getNotifyTimes()) {
            record.setNotifyTimes(0);
        }
        return incidentDao.insertCreatId(record,false);
    }

    @Override
    public boolean removeIncidentEventByEventId(String eventId) {
        // Deletes every link document for this event serial, whatever incident it points to.
        return incidentEventDao.deleteByQuery(QueryBuilders.termQuery("eventId.keyword",eventId));
    }

    @Override
    public boolean removeIncidentEventByIncidentId(Long incidentId) {
        // Deletes every link document that points to this incident.
        return incidentEventDao.deleteByQuery(QueryBuilders.termQuery("incidentId",incidentId));
    }

    @Override
    public boolean deleteIncidentById(Long incidentId) {
        return incidentDao.deleteByID(String.valueOf(incidentId));
    }

    @Override
    public List<Long> getIncidentIdsByEventId(String eventId) {
        // Runs the same link lookup as getIncidentsByEventId but stops at the ids. Because they
        // pass through a HashSet, the list order is not defined.
        Page<JSONObject> page = incidentEventDao.getListByQuery(1, 1000, QueryBuilders.termQuery("eventId.keyword", eventId));
        if(null == page || page.getCount() == 0){
            return new ArrayList<>(0);
        }
        List<JSONObject> relList = page.getResults();
        Set<Long> ids = new HashSet<>(relList.size());
        for(JSONObject jsonObject : relList){
            ids.add(jsonObject.getLong("incidentId"));
        }
        return new ArrayList<>(ids);
    }

    @Override
    public List<FMEvent> getEventsByIncidentId(Long incidentId) {
        // Event serials from the link index are resolved to event objects by eventMemDao.
        Set<String> serials = getEventIdsByIncidentId(incidentId);
        return eventMemDao.getEventsBySerials(serials);
    }

    @Override
    public Set<String> getEventIdsByIncidentId(Long incidentId) {
        Page<JSONObject> page = incidentEventDao.getListByQuery(1, 1000, QueryBuilders.termQuery("incidentId", incidentId));
        if(null == page || page.getCount() == 0){
            return new HashSet<>(0);
        }
        List<JSONObject> relList = page.getResults();
        // Collecting into a set removes duplicate event ids. A null or empty page gives an empty
        // set.
        return relList.stream().map(each -> each.getString("eventId")).collect(Collectors.toSet());
    }

    @Override
    public void updateIncSeverity(FMEvent event) {
        // The event's SERIAL field is the event id stored in link documents.
        String eventId = event.get("SERIAL");
        List<MonIncident> incidentList = getIncidentsByEventId(eventId);

        for(MonIncident incident : incidentList){
            List<FMEvent> eventList = getEventsByIncidentId(incident.getId());
            // Incidents whose event lookup comes back empty are left unchanged.
            if( eventList.size()>0 ){
                this.updateIncidentInfo(incident, eventList);
            }
        }
    }

    @Override
    public void updateIncidentInfo(MonIncident incident, List<FMEvent> eventList) {
        // Nothing is written when BinaryUtils.isEmpty reports the list empty.
        if (BinaryUtils.isEmpty(eventList)) {
            logger.debug("The update incident event list is null.");
            return;
        }
        Set<String> incidentCiList = new HashSet<>();
        Set<String> incidentKpiList = new HashSet<>();
        // Keeps the lowest SEVERITY number, starting from the first event. For example, severities
        // 3, 1 and 4 give 1.
        int severity = eventList.get(0).getInteger("SEVERITY");
        for (FMEvent eventObj : eventList) {
            int eventSeverity = eventObj.getInteger("SEVERITY");
            if (eventSeverity < severity) {
                severity = eventSeverity;
            }
            // CINAME is used when present, otherwise SOURCECINAME. KPINAME falls back to
            // SOURCEALERTKEY in the same way, and the sets merge duplicates.
            if (eventObj.get("CINAME") != null) {
                incidentCiList.add(eventObj.get("CINAME"));
            } else {
                incidentCiList.add(eventObj.get("SOURCECINAME"));
            }
            if (eventObj.get("KPINAME") != null) {
                incidentKpiList.add(eventObj.get("KPINAME"));
            } else {
                incidentKpiList.add(eventObj.get("SOURCEALERTKEY"));
            }
        }
        // Strips the brackets from the set's toString. For example, {a, b} prints as "[a, b]" and
        // becomes "a, b". The order follows HashSet iteration and is not fixed.
        String cis = incidentCiList.toString();
        cis = cis.substring(1, cis.length() - 1);
        String kpis = incidentKpiList.toString();
        kpis = kpis.substring(1, kpis.length() - 1);
        incident.setSeverity(severity);
        incident.setCi(cis);
        incident.setKpi(kpis);
        // The tally counts every event passed in, not the distinct CI or KPI names.
        incident.setTally(eventList.size());
        logger.debug("Update the content of incident[" + incident.getIncidentName() + "].");
        // Writes the whole updated incident back as one JSON document.
        incidentDao.saveOrUpdate((JSONObject) JSONObject.toJSON(incident));
    }


    @Override
    public boolean closeIncident(Long sceneId, int incidentType) {
        // Only the first incident returned is closed, even if several match. It is deleted, then
        // its links are removed, then the object already in memory is archived.
        List<MonIncident> incidentList = getIncidentBySceneId(sceneId, incidentType);
        if(incidentList.size()>0){
            MonIncident incident = incidentList.get(0);
            deleteIncidentById(incident.getId());
            removeIncidentEventByIncidentId(incident.getId());
            incidentHistoryEsService.saveHistoryIncident(incident);
        }
        return true;
    }

}
