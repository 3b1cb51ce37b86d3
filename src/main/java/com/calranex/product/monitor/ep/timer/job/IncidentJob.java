package com.calranex.product.monitor.ep.timer.job;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonIncident;
import com.calranex.product.monitor.ep.cache.service.SceneCacheService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.util.StringUtil;
import com.calranex.product.monitor.ep.event.service.IIncidentEsService;
import com.calranex.product.monitor.ep.event.service.IIncidentHistoryEsService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 事件自动归并成事故
 *
 */
@Service("incidentJob")
public class IncidentJob extends EventBaseJob{
    private Logger logger = Logger.getLogger(IncidentJob.class);
    
    @Autowired
    private SceneCacheService sceneCacheService;
    
    @Autowired
    private IIncidentEsService incidentEsService;
    
    @Autowired
    private IIncidentHistoryEsService incidentHistoryEsService;

    @Autowired
    public void init() {
        String interval = (String)EPEContext.lookup("autoCountIncident");
        if (!StringUtil.isEmpty(interval)) {
            this.setInterval(Long.parseLong(interval));
        }else{
            //默认1分钟执行一次
            this.setInterval(60000l);
        }
    }

    public void execute() {
        // One try wraps the whole scene loop, so an exception in one scene ends this run for every
        // scene after it.
        try {
            logger.debug("Start auto count incident");
            sceneCacheService.reloadCache();
            List<Long> sceneIdList = sceneCacheService.getSceneInCache();
            for (Long sceneId : sceneIdList) {//对每个场景内存中的事件做等级统计，存入到es中,通过场景的CI获取事件
                Set<Long> ciIds = sceneCacheService.getCiBySceneId(sceneId);
                String sceneName = sceneCacheService.getSceneNameInCache(sceneId);
                //场景下一个事件也没有，将已有的故障关闭，否则将最新的事件增加到已有的故障上
                List<FMEvent> sceneEvents = eventMemService.getEventsByCi(ciIds);
                // These values are replaced from the events when there are any; eventSet holds
                // SERIAL values, so a duplicate serial is kept once there while totalEvent counts
                // every event.
                int severity = 3;
                int totalEvent = 0;
                Set<String> eventSet = new HashSet<String>();
                if (sceneEvents.size() > 0) {
                	//最早发生时间的赋值，要在确定事件数大于0以后
                	Long firstTime = System.currentTimeMillis();
                    //最后发生时间的赋值
                    Long lastTime = sceneEvents.get(0).getLongDate("LASTOCCURRENCE");
                    Set<String> incidentCiList = new HashSet<String>();
                    Set<String> incidentKpiList = new HashSet<String>();
                    // 告警等级
                    severity = sceneEvents.get(0).getInteger("SEVERITY");
                    
                    // Lower SEVERITY numbers win, e.g. events with 3, 1 and 2 leave severity at 1;
                    // firstTime starts at the current time, and lastTime starts at the first
                    // event's LASTOCCURRENCE and only moves later.
                    for (FMEvent event : sceneEvents) {
                        //告警等级最差
                        int eventSeverity = event.getInteger("SEVERITY");
                        if(eventSeverity < severity) {
                            severity = eventSeverity;
                        }
                        //告警总数
                        totalEvent++;
                        if(event.get("CINAME") != null) {
                            incidentCiList.add(event.get("CINAME"));
                        }
                        if(event.get("KPINAME") != null) {
                            incidentKpiList.add(event.get("KPINAME"));
                        }
                        //最早发生时间
                        Long eventFirstOccurrence = event.getLongDate("FIRSTOCCURRENCE");
                        if (eventFirstOccurrence < firstTime) {
                            firstTime = eventFirstOccurrence;
                        }
                        
                        //最后发生时间
                        long eventLastOccurrence = event.getLongDate("LASTOCCURRENCE");
                        if (eventLastOccurrence > lastTime) {
                            lastTime = eventLastOccurrence;
                        }
                        //统计场景故障关联的告警事件Id
                        eventSet.add(event.get("SERIAL"));
                    }
                    
                    // Set.toString gives "[a, b]", and cutting the first and last characters
                    // leaves "a, b"; an empty set yields an empty string, and HashSet gives no
                    // fixed order.
                    String cis = incidentCiList.toString();
                    cis = cis.substring(1,cis.length()-1);
                    String kpis = incidentKpiList.toString();
                    kpis = kpis.substring(1,kpis.length()-1);
                    
                    //创建场景故障报文
                    MonIncident incident = new MonIncident();
                    incident.setSceneId(sceneId);
                    incident.setIncidentName(sceneName);
                    incident.setSeverity(severity);
                    incident.setCi(cis);
                    incident.setKpi(kpis);
                    incident.setTally(totalEvent);
                    incident.setFirstOccurrence(new Date(firstTime));
                    incident.setLastOccurrence(new Date(lastTime));
                    incident.setType(1);//自动生成
                    //通过场景Id，获取已有故障
                    List<MonIncident> incidentList = incidentEsService.getIncidentBySceneId(incident.getSceneId(), incident.getType());
                    long id = 0;
                    if (incidentList.size() > 0) {
                        logger.debug("=================Auto update incident: "+sceneName);
                        MonIncident incidentOld = incidentList.get(0);
                        //更新已有的故障
                        incident.setAcknowledged(incidentOld.getAcknowledged());
                        incident.setAutoCancelAck(incidentOld.getAutoCancelAck());
                        if(null == incident.getAutoCancelAck()) {
                            incident.setAutoCancelAck(0);
                        }
                        //如果设置了自动取消ACK，就判断新告警里的事件id是否全在已有旧数据中，不是就取消ack
                        if(incident.getAutoCancelAck() == 1) {
                            Set<String> lastEventsSet = incidentEsService.getEventIdsByIncidentId(incidentOld.getId());
                            if(!lastEventsSet.containsAll(eventSet)) {
                                incident.setAcknowledged(0);
                                incident.setAutoCancelAck(0);
                            }
                        }
                        // Reusing the stored id makes saveOrUpdate replace the existing record
                        // instead of adding a second incident for the scene.
                        incident.setId(incidentOld.getId());//保证新老数据id同一个id
                        incidentEsService.saveOrUpdate(incident);
                        //保存旧故障的事件更新信息
                        MonIncident oldIncident = incidentList.get(0);
                        id = incident.getId();
                        //获取目前归属于历史故障的事件
                        Set<String> hisEventsSet = incidentHistoryEsService.getEventIdsByIncidentId(oldIncident.getId());
                        // Only serials not yet in this incident's history are written, so repeated
                        // runs over the same events add nothing.
                        Set<String> newEventsSet = new HashSet<String>();
                        //newEventsSet表示当前故障中需要更新到历史故障里面的事件（目前活动故障中一定有重复的，可以去除）
                        newEventsSet.addAll(eventSet);
                        newEventsSet.removeAll(hisEventsSet);
                        //保存变更事件到历史记录表中
                        if(newEventsSet.size() > 0){
                        	incidentHistoryEsService.saveIncidentEventHistoryList(newEventsSet, oldIncident.getId());
                        }
                        //每次故障被刷新，将目前故障所有的事件数据都整理一遍
                        incidentEsService.removeIncidentEventByIncidentId(id);
                        incidentEsService.saveIncidentEventList(eventSet, id);
                    }
                    
                } else {
                    logger.debug("There is no events in scene.Auto close incident: "+sceneName);
                    incidentEsService.closeIncident(sceneId, 1);
                }
            }
        } catch (Exception e) {
            logger.error("An exception occurred when incident automatically created"+e.getMessage(),e);
        }
    }

    public String getJobName() {
        return "Incident Job";
    }
    
    @Override
    public Timestamp getStartTime() {
        // The first run is scheduled one interval from now rather than immediately.
        return new Timestamp(System.currentTimeMillis() + super.getInterval());
    }

}
