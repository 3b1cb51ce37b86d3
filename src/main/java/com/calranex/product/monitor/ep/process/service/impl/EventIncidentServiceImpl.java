/*
 * Merges monitoring events into incidents stored through the incident ES services. convergeEvent
 * only enqueues into a bounded queue that init creates. The daemon thread started by startService
 * drains that queue and routes each event. A cleared event (STATUS 2) is detached from its
 * incidents and may close them. A flagged event updates incident severity. Any other event joins
 * an incident found by scene, application, cluster or source CI name, or starts a new one.
 * autoUpdateIncident lowers incident severity synchronously, outside the queue. init must run
 * before convergeEvent or startService, and stopService ends the loop through the shared isRunning
 * flag and an interrupt.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.binary.core.util.BinaryUtils;
import com.binary.framework.util.PrimaryKey;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.cache.service.SceneCacheService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.util.LinkedQueue;
import com.calranex.product.monitor.ep.event.service.IIncidentEsService;
import com.calranex.product.monitor.ep.event.service.IIncidentHistoryEsService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.dao.EventMemDao;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1068)
@Service("eventIncidentService")
public class EventIncidentServiceImpl implements EventIncidentService, LifecycleService {
    @Autowired
    public EventProcessLogService eventProcessLogService;

    @Autowired
    public IIncidentEsService incidentEsService;

    @Autowired
    public IIncidentHistoryEsService incidentHistoryEsService;

    @Autowired
    public EventMemDao eventMemDao;

    @Autowired
    private SceneCacheService sceneCacheService;

    /**
     * The two Chinese comments below say the queue holds the dispatched events and the thread
     * processes them.
     */
    private Logger logger = Logger.getLogger(EventIncidentServiceImpl.class);
    /** 分派出去的事件池 */
    private LinkedQueue<FMEvent> queue;

    /** 分派出去的事件处理线程 */
    private Thread eventConvergeThread;

    /**
     * Read by the worker loop before each take. startService sets it and stopService clears it.
     */
    private boolean isRunning = false;

    @Autowired
    public void init() {
        queue = new LinkedQueue<FMEvent>(50000);
    }

    @Override
    public void convergeEvent(FMEvent event) {
        try {
            // A failing put is logged and the event is dropped; the caller never sees the
            // exception.
            queue.put(event);
        } catch (Exception e) {
            logger.error("The queue is full, this converge event will be discarded...", e);
        }
    }

    public String getServiceName() {
        return "eventIncidentService";
    }

    /**
     * Each call creates and starts a new thread and overwrites eventConvergeThread, so only the
     * latest thread can be interrupted by stopService.
     */
    public void startService() {

        logger.info("Start the incident converge threads...");
        eventConvergeThread = new ConvergeIncidentThread();
        eventConvergeThread.setName("Event Converge To Incident Thread");
        eventConvergeThread.setDaemon(true);

        // The flag is set before start so the new thread's while (isRunning) check does not exit
        // at once.
        isRunning = true;
        eventConvergeThread.start();
        logger.info("The incident converge threads started.");
    }

    public void stopService() {
        isRunning = false;

        try {
            // The interrupt is meant to wake a thread blocked in queue.take. Any exception here is
            // ignored, including the one thrown when startService has never run and the field is
            // still null.
            eventConvergeThread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Called from the worker loop for events whose STATUS is 2. It goes through every incident
     * that lists the event's SERIAL.
     */
    public void closeIncident(FMEvent closedEvent) {
        String eventId = closedEvent.get("SERIAL");
        // 将此事件编号从融合事件中清除，并删除关系表
        List<MonIncident> incidentIdList = incidentEsService.getIncidentsByEventId(eventId);

        for (MonIncident incident : incidentIdList) {
            // The incident's event ids are read before the relation is removed. The closed id is
            // then removed from this local set, so the check below sees the incident's remaining
            // events.
            Set<String> eventIds = incidentEsService.getEventIdsByIncidentId(incident.getId());

            incidentEsService.removeIncidentEventByEventId(eventId);
            eventIds.remove(eventId);
            // For example, an incident linked to {A, B}: closing A leaves {B}, so the incident is
            // refreshed from B alone; closing B later empties the set, so the incident is deleted
            // and a copy goes to history.
            if (eventIds.size() == 0) {
                // 没有事件与此Incident关联，清除Incident
                incidentEsService.deleteIncidentById(incident.getId());
                incidentHistoryEsService.saveHistoryIncident(incident);
                logger.debug("All events in incident[" + incident.getIncidentName()
                        + "] has been closed.The incident will be closed.");
            } else {
                // 事件合并状态改变,
                // eventIds有可能存在事件在MonEvent中被清除的情况, 需要在赋值之前确保eventIds都存在于MonEvent中
                List<FMEvent> eventList = eventMemDao.getEventsBySerials(eventIds);
                incidentEsService.updateIncidentInfo(incident, eventList);
            }
        }

    }


    /**
     * 融合中事件等级变更
     * 
     * @param events
     */
    @Override
    public void autoUpdateIncident(List<FMEvent> events) {
        // 事件编号->对应融合集合
        Map<String, List<MonIncident>> incidentMap = new HashMap<>(events.size());
        // Maps each SERIAL to the incidents that contain it, with one lookup per event. If the
        // list holds a SERIAL twice, the later lookup overwrites the earlier one.
        for (FMEvent event : events) {
            List<MonIncident> incidents = incidentEsService.getIncidentsByEventId(event.get("SERIAL"));
            incidentMap.put(event.get("SERIAL"), incidents);
        }
        // 需要更新等级的融合集合
        Set<MonIncident> needUpdIncident = new HashSet<>();

        for (FMEvent event : events) {
            int eventSeverity = event.getInteger("SEVERITY");
            if (!incidentMap.containsKey(event.get("SERIAL"))) {
                continue;
            }
            List<MonIncident> incSet = incidentMap.get(event.get("SERIAL"));
            for (MonIncident inc : incSet) {
                int incidentSeverity = inc.getSeverity();
                // A smaller SEVERITY number counts as more severe and replaces the incident's
                // value. For example, an incident at 3 with an event at 1 becomes 1; an event at 4
                // leaves it at 3.
                if (incidentSeverity > eventSeverity) {
                    inc.setSeverity(eventSeverity);
                    needUpdIncident.add(inc);
                }
            }
        }
        // Only incidents whose severity changed are written, in one batch call.
        if (needUpdIncident.size() > 0) {
            logger.debug("Update the severity of incident.");
            incidentEsService.saveOrUpdateBatch(needUpdIncident);
        }
    }

    /**
     * incidentType as passed by the worker loop: 1 for scene, 2 for source CI name, 3 for
     * application, 4 for cluster. For type 1, the sceneId selects the incident; for the other
     * types, incidentName does.
     */
    private void convergeIncident(FMEvent event, Long sceneId, String incidentName, int incidentType) {
        logger.debug("Converge incident: " + incidentName);

        // 事件相关信息
        String sourceCiName = event.get("SOURCECINAME");
        String ciName = event.get("CINAME");
        int eventSeverity = event.getInteger("SEVERITY");
        String kpiName = event.get("KPINAME");
        String sourceKpiName = event.get("SOURCEALERTKEY");
        Date eventLastOccurrence = new Date(event.getLongDate("LASTOCCURRENCE"));
        Date eventFirstOccurrence = new Date(event.getLongDate("FIRSTOCCURRENCE"));

        String ciId = event.get("CIID");
        List<MonIncident> incidentList;

        if (incidentType != 1) {// 场景级融合时，不按照名称进行融合
            incidentList = incidentEsService.getIncidentByName(incidentName, incidentType);
        } else {
            incidentList = incidentEsService.getIncidentBySceneId(sceneId, 1);
        }

        // Only the first match is updated, even when the lookup returns several incidents.
        if (incidentList.size() > 0){
            // 融合已经存在
            MonIncident inc = incidentList.get(0);

            int incSeverity = inc.getSeverity();
            if (eventSeverity < incSeverity){
                // 事件严重等级高于融合严重等级，更新融合严重等级
                inc.setSeverity(eventSeverity);
            }

            String cis = inc.getCi();// 获取当前的融合涉及的资源，如果事件ciname不存在于其中，则在融合中增加这个新的事件
            if (null != ciName &&! ciName.trim().isEmpty()){
                // A "|" around both sides matches whole entries. With cis "db10|xdb1" and ciName
                // "db1", "|db10|xdb1|".indexOf("|db1|") is -1, so db1 is added; a bare
                // indexOf("db1") would have found it.
                if (("|" + cis +"|").indexOf("|" + ciName + "|")<0){
                    inc.setCi(cis + "|"+ciName);
                }
            }else if (("|" + cis+"|").indexOf("|" + sourceCiName + "|")<0){
                inc.setCi(cis +"|"+sourceCiName);
            }

            String kpis = inc.getKpi();// 获取当前的融合涉及的告警源，如果事件不存在于其中，则在融合中增加此事件的告警
            if (null != kpiName &&! kpiName.trim().isEmpty()) {
                // The KPI list uses "," as the separator and the same whole-entry match. For
                // example, with kpis "cpu,mem", the event KPI "cpu" adds nothing, while "cpu2"
                // makes "cpu,mem,cpu2".
                if (("," + kpis + ",").indexOf("," + kpiName + ",") < 0) {
                    inc.setKpi(kpis + "," + kpiName);
                }
            }else if (("," + kpis + ",").indexOf("," + sourceKpiName + ",") < 0) {
                inc.setKpi(kpis + "," + sourceKpiName);
            }
            // The tally counts each event merged into the incident. lastOccurrence is set to this
            // event's time without comparing it to the stored one.
            inc.setTally(inc.getTally() + 1);
            inc.setLastOccurrence(eventLastOccurrence);

            // The incident is saved first. Then the event-to-incident link is recorded in both the
            // current and the history relation stores.
            incidentEsService.saveOrUpdate(inc);
            incidentEsService.saveIncidentEventRel(event.get("SERIAL"), inc.getId());
            incidentHistoryEsService.saveIncidentEventHistoryRel(event.get("SERIAL"), inc.getId());
        } else {// 融合不存在

            MonIncident incident = new MonIncident();
            Long id = PrimaryKey.getInstance("MON_INCIDENT").next();

            incident.setId(id);
            // For types other than scene, the new incident's sceneId comes from CIID. That id is
            // parsed as a long, and a non-numeric CIID throws, which the worker loop catches.
            // Without a CIID, the sceneId is 1.
            if(incidentType != 1){
                if(ciId != null){
                    incident.setSceneId(Long.parseLong(ciId));
                }else{
                    incident.setSceneId(1L);
                }
            }else{
                incident.setSceneId(sceneId);
            }

            incident.setIncidentName(incidentName);
            incident.setSeverity(eventSeverity);
            // Unlike the merge branch, which also skips blank names, only null switches to
            // SOURCECINAME here, so a blank CINAME becomes the new incident's CI.
            if (ciName != null) {
                incident.setCi(ciName);
            } else {
                incident.setCi(sourceCiName);
            }
            if (kpiName != null) {
                incident.setKpi(kpiName);
            } else {
                incident.setKpi(sourceKpiName);
            }
            incident.setTally(1);
            incident.setFirstOccurrence(eventFirstOccurrence);
            incident.setLastOccurrence(eventLastOccurrence);
            incident.setType(incidentType);

            incidentEsService.saveOrUpdate(incident);
            incidentEsService.saveIncidentEventRel(event.get("SERIAL"), incident.getId());
            incidentHistoryEsService.saveIncidentEventHistoryRel(event.get("SERIAL"), incident.getId());
        }
    }

    /**
     * 事件融合处理线程
     */
    private class ConvergeIncidentThread extends Thread {

        @Override
        public void run() {
            // Each pass takes one event and applies the first rule that fits: close, severity
            // update, no CI, scene, application, cluster, then source CI name.
            while (isRunning) {
                try {
                    // 从队列中取出一个事件
                    final FMEvent event = queue.take();
                    // 获取CIID
                    String ciId = event.get("CIID");
                    String app = event.get("CIAPPLICATION");
                    String ciCluster = event.get("CIMGMTGROUP");

                    if (event.getInteger("STATUS") == 2){
                        // 事件清除处理：将此事件编号从融合事件中清除，并删除关系表
                        closeIncident(event);
                        continue;
                    }
                    // Events flagged NEED_UPD_INCIDENT=1 only update incident severity and skip
                    // convergence.
                    if(event.containsKey("NEED_UPD_INCIDENT") && event.getInteger("NEED_UPD_INCIDENT")==1){
                        incidentEsService.updateIncSeverity(event);
                        continue;
                    }

                    boolean hasConverged = false;

                    // An event without a CIID always converges by SOURCECINAME as type 2 and skips
                    // the scene, application and cluster checks.
                    if (ciId == null) {// 没有资源的事件按告警源名称融合
                        convergeIncident(event, 1L, event.get("SOURCECINAME"), 2);
                        // 不使用其他的融合逻辑: 按分类,按资源
                        continue;
                    } else {
                        // Scene convergence needs the event field convergeByScene to be exactly
                        // "true". The event joins an incident for every cached scene whose CI set
                        // holds its CIID, so it can land in several scene incidents.
                        if(event.get("convergeByScene") != null && event.get("convergeByScene").equals("true")){
                            // 场景级融合
                            List<Long> sceneIdList = sceneCacheService.getSceneInCache();
                            for (Long sceneId : sceneIdList) {
                                Set<Long> ciIdSet = sceneCacheService.getCiBySceneId(sceneId);
                                String sceneName = sceneCacheService.getSceneNameInCache(sceneId);
                                if (ciIdSet.contains(Long.parseLong(ciId))) {
                                    convergeIncident(event, sceneId, sceneName, 1);
                                    hasConverged = true;
                                }
                            }
                        }

                    }

                    // Application and cluster convergence apply only if no scene matched. Each
                    // also needs its own boolean flag on the event and a non-empty group value,
                    // and the application is tried before the cluster.
                    if (!hasConverged && !BinaryUtils.isEmpty(app)) {
                        if(event.getBooleanValue("convergeByApp")){
                            convergeIncident(event, 1L, app, 3);
                            hasConverged = true;
                        }
                    }

                    if (!hasConverged && !BinaryUtils.isEmpty(ciCluster)) {
                        if(event.getBooleanValue("convergeByCluster")){
                            convergeIncident(event, 1L, ciCluster, 4);
                            hasConverged = true;
                        }
                    }
                    // Fallback for events that have a CIID but matched no scene, application or
                    // cluster rule.
                    if (!hasConverged) {
                        convergeIncident(event, 1L,event.get("SOURCECINAME"), 2);
                    }

                } catch (Exception e) {
                    // Any exception, including one from the blocking take, is logged. The loop
                    // then checks isRunning again, so one bad event does not stop the thread.
                    logger.error("An error occur when converge incident", e);
                }

            }
        }
    }

}
