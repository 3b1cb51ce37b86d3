/*
 * Spring-managed handler, ordered at 90, that links the incoming event with recent stored events
 * under the first associate rule that passes. process filters the event and walks the session's
 * associateRules. For each active matching rule it queries up to 100 stored events from a window
 * ending at the event's LASTOCCURRENCE, trims that list in checkEventsAssociate and tests it in
 * checkAssociatesDo; the first rule that passes runs doAction and stops the loop. doAction can
 * post a newly generated event to the configured associate URL, update or close the current event,
 * and update the associated events, all using one timestamp taken at the start of process. An
 * event left with STATUS 2 is flagged with setSuccess(false).
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.Associate;
import com.calranex.product.monitor.ep.common.model.rule.action.AssociateAction;
import com.calranex.product.monitor.ep.common.util.RestUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 事件关联Handler <br>
 */
@Order(90)
@Service(AssociateHandler.SERVICE_NAME)
public class AssociateHandler implements EventProcessHandler {

    /**
     * 服务名称
     */
    public static final String SERVICE_NAME = "associateHandler";

    /**
     * SeverityService
     */
    @Autowired
    public SeverityService severityService;

    /**
     * EventIncidentService
     */
    @Autowired
    public EventIncidentService eventIncidentService;

    /**
     * 日志
     */
    private Logger logger = Logger.getLogger(AssociateHandler.class);

    /**
     * EventProcessLogService
     */
    @Autowired
    private EventProcessLogService eventProcessLogService;

    /**
     * 基础事件处理服务
     */
    @Autowired
    private EventBaseProcessService eventBaseProcessService;

    /**
     * EventDBService
     */
    @Autowired
    private EventDBService eventDBService;

    /**
     * Used only in updateEvent's non-closing branch, which writes Blackout, Summary and Severity
     * through it after the same update on eventDBService, both matched on Serial.
     */
    @Autowired
    private IEventEsService eventEsService;

    /**
     * 时间格式化
     */
    @Value("${system.datetimeFormat}")
    private String datetimeFormat;

    /**
     * 关联事件创建地址
     */
    @Value("${associate.url}")
    private String associateUrl;

    /**
     * Nothing to set up or release; every collaborator is injected.
     */
    @Override
    public void init() throws Exception {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getName() {
        return "Event Associate";
    }

    /**
     * 步骤：事件是否合法、根据规则组获取规则信息、事件是否满足规则、根据action类型处理 <br>
     * <br>
     *
     * @param event
     * @param eventSession
     **/
    @Override
    public void process(FMEvent event, EventSession eventSession) {
        // Any failure in the preliminary checks or the rule loop is logged rather than thrown, so
        // control still reaches the closed-status check at the end.
        try {
            //判断事件是否无效
            if (!eventBaseProcessService.checkSourceId(event, 0)) {
                // Returning here leaves the method entirely, so the closed-status check at the end
                // is skipped as well.
                return;
            }
            //剔除评估事件
            if (!eventBaseProcessService.checkSourceId(event, 99999)) {
                // Events built by genEvent carry SourceID 99999, the same value tested here.
                return;
            }
            //判断事件去重，评估事件返回true继续执行
            if (!eventBaseProcessService.checkTally(event, 1)) {
                return;
            }
            //获取规则组中所有规则
            EventRuleEntity[] rules = (EventRuleEntity[]) eventSession.lookup("associateRules");
            // associateRules must be an EventRuleEntity array in the session; an empty array ends
            // processing, and a null lookup result throws here and is logged by the outer catch.
            if (rules.length == 0) {
                //规则为空直接返回
                logger.info("There are no rules in event associate group.");
                return;
            }
            // Taken once, so the generated event's LastOccurrence and every CLOSETIME written
            // during this call share the same instant.
            Long nowTime = System.currentTimeMillis();
            //遍历规则
            for (EventRuleEntity rule : rules) {
                if (!rule.isActive()) {
                    //此规则未激活
                    continue;
                }
                // A failure on one rule is logged and the loop moves on to the next rule.
                try {
                    //判断当前事件是否符合此条规则，评估事件直接符合
                    boolean needDo = eventBaseProcessService.checkEvent(rule, event, 1);
                    if (!needDo) {
                        //当前事件不满足此条规则的条件
                        continue;
                    }
                    //执行当前动作
                    AssociateAction action = (AssociateAction) rule.getAction();
                    //查询sql语句
                    String associateSql = rule.getAssociateSql();
                    //间隔时间默认时间差
                    int duration = rule.getDuration();
                    //为自动,赋予默认查询sql，需要入参评估
                    if (null != action.getActionType() && action.getActionType() != 2) {
                        // Any non-null action type other than 2 is the computed mode: the query
                        // text is first evaluated against the current event, and the look-back is
                        // fixed at 604800 seconds (7 × 24 × 60 × 60) whatever the rule's duration.
                        // Null or 2 keeps the rule's own SQL and duration, matching isNormal in
                        // checkAssociatesDo.
                        logger.debug(" associate auto config...");
                        associateSql = eventBaseProcessService.evalEvent(associateSql, event);
                        duration = 60 * 60 * 24 * 7;
                    } else {
                        //正常查询,直接使用原始sql
                        logger.debug(" associate normal config...");
                    }
                    //根据查询sql查询出关联所需事件
                    List<FMEvent> events = getEventsByCondition(rule, event, associateSql, duration, 100);
                    // A null result skips this rule; an empty list reaches checkAssociatesDo,
                    // which returns false for it.
                    if (null == events) {
                        continue;
                    }
                    //校验查询结果是否满足关联条件
                    if (!checkAssociatesDo(event, rule, events, action)) {
                        // checkAssociatesDo removes entries from events in place, so doAction
                        // receives only the candidates that survived filtering.
                        continue;
                    }
                    //成功执行动作
                    doAction(event, eventSession, action, rule.getId(), events, nowTime);
                    event.put("RULENAME", rule.getName());
                    eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"),
                            rule.getId(), RuleTypeEnum.ASSOCIATE);
                    break;
                } catch (Exception ex) {
                    logger.error("执行告警关联规则组规则[" + rule.getId() + "]时出错," + ex.getMessage(), ex);
                }

            }
        } catch (Exception e) {
            logger.error("执行告警事件关联时出现异常,原因：" + e.getMessage(), e);
        }
        // doAction's type 2 update may have set STATUS to 2 and deleted the event; flagging it
        // unsuccessful marks that processing of this event should not continue.
        if (event.getInteger("STATUS") == 2) {
            // 如果事件已经关闭，则复合事件处理不应该继续
            logger.info("告警[" + event.get("SERIAL") + "]被[" + event.get("RULENAME") + "]关联规则关闭,事件信息:" +
                    event.getAll().toString());
            event.setSuccess(false);
        }
    }

    /**
     * 按条件查询时间段内的事件 <br>
     * <br>
     *
     * @param rule
     * @param event
     * @param strSql
     * @param duration
     * @param maxRows
     * @return
     **/
    private List<FMEvent> getEventsByCondition(EventRuleEntity rule, FMEvent event, String strSql, int duration, Integer maxRows) {
        String field = "LASTOCCURRENCE";
        //查询所有内置字段
        String[] fields = new String[0];
        // The window runs from LASTOCCURRENCE minus duration seconds up to LASTOCCURRENCE, in
        // milliseconds. For example, 604800 seconds gives 604,800,000 ms. The 1000L makes the
        // product long, so durations above 2,147,483 seconds do not overflow int.
        long endTime = event.getLongDate(field);
        //计算查询时间段
        long startTime = endTime - (duration * 1000L);
        //执行查询
        List<FMEvent> events = this.eventDBService.getEventsByTimeAndFieldsAndSql(event, fields, field, startTime, endTime, strSql, maxRows);
        return events;
    }

    /**
     * 按照自动关联默认信息生成事件源格式JSON <br>
     * <br>
     *
     * @param event
     * @param now
     * @return
     **/
    private JSONArray genEvent(FMEvent event, Long now) {
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads;
        // the pattern comes from system.datetimeFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.datetimeFormat);

        JSONArray list = new JSONArray(1);
        // nextInt(999999) yields 0 to 999998. Values under 100000 are mirrored to 999999 minus the
        // value (0 gives 999999, 99999 gives 900000), so the suffix always has six digits and the
        // id twelve characters; 42 gives 100000999957. Ids are random, so uniqueness is not
        // guaranteed.
        int randomValue = new Random().nextInt(999999);
        String eventId = "100000" + (randomValue < 100000 ? 999999 - randomValue : randomValue);

        // Severity and SourceSeverity both take SOURCESEVERITY, and LastOccurrence is the shared
        // process timestamp. SourceID 99999 is the value that process rejects in its second
        // checkSourceId.
        JSONObject associateEvent = new JSONObject(10, false);
        associateEvent.put("Severity", event.get("SOURCESEVERITY"));
        associateEvent.put("Summary", event.get("SOURCESUMMARY"));
        associateEvent.put("LastOccurrence", dateFormat.format(new Date(now)));
        associateEvent.put("Status", "1");
        associateEvent.put("SourceID", 99999);
        associateEvent.put("SourceEventID", eventId);
        associateEvent.put("SourceCIName", event.get("SOURCECINAME"));
        associateEvent.put("SourceAlertKey", event.get("SOURCEALERTKEY"));
        associateEvent.put("SourceSeverity", event.get("SOURCESEVERITY"));
        associateEvent.put("SourceIdentifier", "");
        list.add(associateEvent);
        return list;
    }

    /**
     * 过滤查询sql中的事件，去除自身、屏蔽、进一步计算后不确认事件<br>
     * <br>
     *
     * @param events
     * @param event
     * @param rule
     * @param action
     * @param isNormal
     * @throws Exception
     **/
    private void checkEventsAssociate(List<FMEvent> events, FMEvent event, EventRuleEntity rule,
                                      AssociateAction action, boolean isNormal) throws Exception {
        // Iterates over a copy because entries are removed from events itself; removing while
        // iterating the same list would throw ConcurrentModificationException. The caller's list
        // is changed in place.
        for (FMEvent each : new ArrayList<FMEvent>(events)) {
            //剔除自己
            if (each.get("SERIAL").equals(event.get("SERIAL"))) {
                // Matching on SERIAL drops the current event from its own candidates.
                events.remove(each);
                continue;
            }
            //剔除业务屏蔽事件
            if ("1".equals(each.get("BLACKOUT")) && "0".equals(each.get("FILTERTYPE"))) {
                // A candidate is dropped here only when BLACKOUT is "1" and FILTERTYPE is "0"
                // together.
                events.remove(each);
                continue;
            }
            // Normal mode keeps a candidate only if checkEventAssociate accepts it against the
            // rule.
            if (isNormal) {
                //过滤查询到的同类事件
                if (!eventBaseProcessService.checkEventAssociate(rule, each, 1)) {
                    events.remove(each);
                }
            } else {
                // Computed mode: with no equal keys every remaining candidate is kept. Otherwise
                // the current event must have a non-empty calKey value, or every candidate is
                // removed.
                if (null == action.getEqualKeys() || action.getEqualKeys().isEmpty()) {
                    //无需判断,都能执行
                } else {
                    logger.info(" calkey-- " + action.getCalKey() + " current event calkey value-- "
                            + event.get(action.getCalKey()));
                    if (null != action.getCalKey() && null != event.get(action.getCalKey())
                            && !event.get(action.getCalKey()).isEmpty()) {
                        //遍历判断比较字段,不相等则移除。
                        for (String key : action.getEqualKeys()) {
                            logger.info(" key-- " + key + " current event value-- "
                                    + event.get(key) + " compare event value-- " + each.get(key));
                            // A candidate survives only if every equal key is present on both
                            // events with equal values; the first missing or differing key removes
                            // it and ends the key loop.
                            if (null == event.get(key) || null == each.get(key) || !event.get(key).equals(each.get(key))) {
                                // 字段不一致则移除事件
                                events.remove(each);
                                break;
                            }
                        }
                    } else {
                        //计算字段为空默认无需执行，直接移除。
                        events.remove(each);
                    }
                }
            }
        }
    }

    /**
     * 根据事件状态关闭删除事件或更新事件字段<br>
     * <br>
     *
     * @param event
     * @param eventSession
     * @param now
     * @param flag
     **/
    private void updateEvent(FMEvent event, EventSession eventSession, Long now, String flag) {
        // Closing branch: stamp the close details and delete the row matched on Serial. Only when
        // a row was actually deleted is the event taken out of the session's memory transfer list
        // and replaced by a slimmer DEL history record carrying DUPLICATESERIAL.
        if (event.getInteger("STATUS") == 2) {
            // 事件已关闭
            event.put("CLOSEINFO", "关联分析关闭");
            event.putLongDate("CLOSETIME", now);
            event.put("CLOSEUID", "system");
            //删除事件
            String[] fields = new String[]{"Status", "CloseInfo", "CloseTime", "CloseUID"};
            String[] esConditions = new String[]{"DuplicateSerial"};
            String[] conditions = new String[]{"Serial"};
            int delCount = this.eventDBService.deleteEventByFields(event, conditions);
            if (delCount > 0) {
                event.put("SENDNONEED", "1");
                eventSession.getTransferMemEvents().remove(event);
                FMEvent transfEvent = new FMEvent(new JSONObject());
                transfEvent.putInteger("STATUS", event.getInteger("STATUS"));
                transfEvent.put("CLOSEINFO", event.get("CLOSEINFO"));
                transfEvent.putLongDate("CLOSETIME", event.getLongDate("CLOSETIME"));
                transfEvent.put("CLOSEUID", event.get("CLOSEUID"));
                transfEvent.put("DUPLICATESERIAL", event.get("DUPLICATESERIAL"));
                transfEvent.setTransferFlag("DEL");
                eventSession.addTransferHisEvent(transfEvent);
            }
        } else {
            //只更新屏蔽、描述、严重度
            String[] fields = new String[]{"Blackout", "Summary", "Severity"};
            // Events that are not closed update only Blackout, Summary and Severity, matched on
            // Serial, first in the store and then through eventEsService.
            String[] conditions = new String[]{"Serial"};
            this.eventDBService.updateMemDBEventFieldsByFields(event, fields, conditions);
            this.eventEsService.updateEventByFields(event, fields, conditions);
        }
    }

    /**
     * 修改关联事件信息<br>
     * <br>
     *
     * @param associateEvents
     * @param eventSession
     * @param associate
     * @param now
     */
    private void updateEventAssociate(List<FMEvent> associateEvents, EventSession eventSession,
                                      Associate associate, Long now) {
        // Bounds are read once for the whole batch of associated events.
        int minSeverity = this.severityService.getMinSeverity();
        int maxSeverity = this.severityService.getMaxSeverity();
        //通知incident服务
        List<FMEvent> needUpdateList = new ArrayList<>();
        //逐条修改事件信息
        for (FMEvent event : associateEvents) {
            //生成对应的修改字段列表,入参评估
            eventBaseProcessService.evalEvent(associate.getValues(), event);
            //check severity
            int severity = Integer.parseInt(event.get("SEVERITY"));
            // The associate values are evaluated against each event before its severity is read
            // and clamped; with bounds 1 to 5, a 7 becomes "5" and a 0 becomes "1". A non-numeric
            // SEVERITY throws and ends the batch, and events already updated stay updated.
            if (severity < minSeverity) {
                event.put("SEVERITY", String.valueOf(minSeverity));
            }
            if (severity > maxSeverity) {
                event.put("SEVERITY", String.valueOf(maxSeverity));
            }
            //更新每一条
            updateEvent(event, eventSession, now, "ass");
            // Events closed and deleted by updateEvent are also included in the list passed to the
            // incident service.
            needUpdateList.add(event);
        }
        //通知Incident服务更新Incident信息
        try {
            // An incident update failure is logged and not rethrown, so process still treats the
            // rule as executed.
            this.eventIncidentService.autoUpdateIncident(needUpdateList);
        } catch (Exception e) {
            this.logger.error("update incident info error", e);
        }
    }

    /**
     * 过滤查询到的事件并判断是否满足关联动作的执行条件<br>
     * <br>
     *
     * @param event
     * @param rule
     * @param events
     * @param action
     * @return
     * @throws Exception
     **/
    private boolean checkAssociatesDo(FMEvent event, EventRuleEntity rule, List<FMEvent> events, AssociateAction action) throws Exception {
        boolean isDeal = false;
        // Null or empty query results never trigger the rule.
        if (null == events || events.isEmpty()) {
            logger.info(" queried event num is empty");
            return isDeal;
        }
        //判断配置类型
        boolean isNormal = null == action.getActionType() || action.getActionType() == 2;
        // Filtering changes events in place; the surviving list is what doAction and
        // updateEventAssociate use.
        checkEventsAssociate(events, event, rule, action, isNormal);
        if (events.isEmpty()) {
            logger.info(" catched event num is empty");
            return isDeal;
        }
        // Normal mode fires once the remaining candidates reach action.getAssociateCount(); with a
        // count of 3, three candidates fire and two do not.
        if (isNormal) {
            //通用配置
            if (events.size() >= action.getAssociateCount()) {
                //关联数不小于动作中设置的关联数量时触发
                logger.info(" catched event num lower than required count");
                isDeal = true;
            }
        } else {
            //计算指定字段。直接判断calKey是否存在于当前事件字段中即可。
            if (!event.getFieldMap().containsKey(action.getCalKey()) || null == event.get(action.getCalKey())
                    || event.get(action.getCalKey()).isEmpty()) {
                // Computed mode needs a non-empty calKey value on the current event to divide by.
                return isDeal;
            }
            // Percentage of the calKey value made up by the candidates plus the current event,
            // truncated to two decimals. Four candidates and a calKey value of "20" give 5 × 100 /
            // 20 = 25.00, which fires for a percent of 20 but not for 25, since the comparison is
            // strict. A non-numeric value throws NumberFormatException and zero throws
            // ArithmeticException; process logs either and tries the next rule.
            BigDecimal percentCalculate = new BigDecimal(events.size() + 1).multiply(BigDecimal.TEN)
                    .multiply(BigDecimal.TEN).divide(new BigDecimal(event.get(action.getCalKey())),
                            2, BigDecimal.ROUND_DOWN);
            if (percentCalculate.compareTo(action.getPercent()) > 0) {
                // Records the count including the current event and the distinct SOURCECINAME
                // values as a HashSet toString such as "[a, b]", in set iteration order. doAction
                // copies both onto the clone used for a created event.
                isDeal = true;
                //修改关联数量
                event.put("CIEVENTNUM",(events.size() + 1) + "");
                //获取关联列表sourceCIName
                Set<String> sourceCiNames = new HashSet<>();
                for(FMEvent each : events) {
                	sourceCiNames.add(each.get("SOURCECINAME"));
                }
                //包括本身
                sourceCiNames.add(event.get("SOURCECINAME"));
                event.put("ALLSOURCECINAME", sourceCiNames.toString());
            }
        }
        return isDeal;
    }

    /**
     * 根据动作执行具体逻辑（入参评估）<br>
     * <br>
     *
     * @param event
     * @param eventSession
     * @param action
     * @param ruleId
     * @param events
     * @param nowTime
     */
    private void doAction(FMEvent event, EventSession eventSession, AssociateAction action, Long ruleId,
                          List<FMEvent> events, Long nowTime) {
        // Associates are indexed by type, so with duplicate types the last one in the list wins.
        // Types run in the fixed order 1, 2, 3 whatever their list order, and any other type is
        // ignored.
        if (null == action.getAssociates() || action.getAssociates().isEmpty()) {
            //未设置动作为空直接返回
            return;
        }
        //按关联类型整理动作
        Map<Integer, Associate> map = new HashMap<Integer, Associate>(action.getAssociates().size());
        for (Associate each : action.getAssociates()) {
            map.put(each.getAssociateType(), each);
        }
        logger.info(" start associate event rule process ruleId::" + ruleId);
        Associate each = map.get(1);
        // Type 1 evaluates values on a clone, so the current event is untouched, and the clone
        // carries CIEVENTNUM and ALLSOURCECINAME from checkAssociatesDo. It runs before type 2, so
        // it sees the event before that update. A failed POST is only logged, and the other types
        // still run.
        if (null != each) {
            //新建事件的入参基于当前事件的副本评估
            FMEvent event_Create = eventBaseProcessService.cloneEvent(event);
            event_Create.put("CIEVENTNUM", event.get("CIEVENTNUM"));
            event_Create.put("ALLSOURCECINAME", event.get("ALLSOURCECINAME"));
            eventBaseProcessService.evalEvent(each.getValues(), event_Create);
            //生成新事件并发送
            JSONArray list = genEvent(event_Create, nowTime);
            try {
                RestUtil.sendPostRequest(associateUrl, list.toString(), null);
            } catch (Exception e) {
                logger.error("send create associate error==>>" + list, e);
                this.logger.error(e.getMessage(), e);
            }
            each = null;
        }
        each = map.get(2);
        // Type 2 applies the evaluated values to the current event itself. Both bounds are
        // compared with the severity read before clamping. updateEvent then deletes the event if
        // STATUS is 2, or updates its fields otherwise.
        if (null != each) {
            //生成对应的修改字段列表,评估入参信息
            eventBaseProcessService.evalEvent(each.getValues(), event);
            //check severity
            int minSeverity = this.severityService.getMinSeverity();
            int severity = event.getInteger("SEVERITY");
            if (severity < minSeverity) {
                event.put("SEVERITY", String.valueOf(minSeverity));
            }
            int maxSeverity = this.severityService.getMaxSeverity();
            if (severity > maxSeverity) {
                event.put("SEVERITY", String.valueOf(maxSeverity));
            }
            updateEvent(event, eventSession, nowTime, "cur");
            logger.info(" associate event rule process successfully AssociateType::" + each.getAssociateType());
            each = null;
        }
        each = map.get(3);
        // Type 3 updates the filtered candidate events, not the current one.
        if (null != each) {
            //更新关联事件信息
            updateEventAssociate(events, eventSession, each, nowTime);
            logger.info(" associate event rule process successfully AssociateType::" + each.getAssociateType());
            each = null;
        }
    }
}
