/*
 * Spring-managed handler, ordered at 100, that starts an automated workflow for an event by
 * sending a message through the injected queue sender. process filters the event, picks the first
 * active rule in the session's autoRules whose condition the event meets, and calls execAuto. A
 * successful send stores the rule id in slot 0 of the session's autoRulesId array. After the loop,
 * a sent workflow is persisted by updating AlarmWorkFlow and StateChange, first through the event
 * search service and then, only if that succeeds, in the memory store with a queued history
 * record; the rule log is written either way.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.notify.NotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.util.ServiceUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * MOC告警事件自动化工作流接口,对事件进行自动化工作流处理。 <br>
 */
@Order(100)
@Service(AutoHandler.SERVICE_NAME)
public class AutoHandler implements EventProcessHandler {

    /**
     * 日志
     */
    private Logger logger = Logger.getLogger(AutoHandler.class);

    /**
     * 服务名称
     */
    public static final String SERVICE_NAME = "autoHandler";

    /**
     * eventMemService
     */
    @Autowired
    public EventDBService eventMemService;

    /**
     * 事件检索服务
     */
    @Autowired
    public IEventEsService eventEsService;

    /**
     * 规则解析引擎
     */
    @Autowired
    public RuleEngineFactory ruleEngineFactory;

    /**
     * 发送自动化工作流消息的bean
     */
    @Resource(name = "mQQueueSender")
    public MQQueueSender qSender;

    /**
     * EventProcessLogService日志
     */
    @Autowired
    public EventProcessLogService eventProcessLogService;

    /**
     * 基础处理服务
     */
    @Autowired
    public EventBaseProcessService eventBaseProcessService;

    /**
     * 销毁
     */
    @Override
    public void destroy() {
        // Releases the queue sender when the handler is destroyed; init has nothing to set up.
        qSender.destroy();
    }

    @Override
    public String getName() {
        return "Event Automation Workflow";
    }

    @Override
    public void process(FMEvent event, EventSession eventSession) {
        try {
            //判断事件是否无效
            if (!eventBaseProcessService.checkSourceId(event, 0)) {
                return;
            }
            //判断事件去重信息
            if (!eventBaseProcessService.checkTally(event, 1)) {
                return;
            }
            //获取自动化工作流组中所有规则
            EventRuleEntity[] rules = (EventRuleEntity[]) eventSession.lookup("autoRules");
            if (rules.length == 0) {
                //规则为空直接返回
                logger.info("There are no rules in event workflow group!");
                return;
            }
            boolean isAuto = false;
            for (EventRuleEntity rule : rules) {
                if (!rule.isActive()) {
                    //此规则未激活
                    continue;
                }
                try {
                    //判断当前事件是否符合此条规则
                    boolean needDo = eventBaseProcessService.checkEvent(rule, event, 1);
                    if (!needDo) {
                        //当前事件不满足此条规则的条件
                        continue;
                    }
                    //执行当前动作
                    boolean success = execAuto(event);
                    if (success) {
                        isAuto = true;
                        //记录触发的规则ID
                        long[] property = (long[]) eventSession.lookup("autoRulesId");
                        property[0] = rule.getId();
                    }
                    // The loop stops at the first matching rule even when the send fails, so later
                    // rules are not tried; only an exception moves on to the next rule.
                    break;

                } catch (Exception ex) {
                    logger.error("自动工作流规则组规则[" + rule.getId() + "]时出错," + ex.getMessage(), ex);
                }

            }
            if (isAuto) {
                String[] fields = new String[]{"AlarmWorkFlow", "StateChange"};
                String[] esConditions = new String[]{"DuplicateSerial"};
                String[] memConditions = new String[]{"Serial"};
                // Uses the session's datetimeFormat entry, which must be a SimpleDateFormat, to
                // stamp the current time.
                event.put("STATECHANGE", ((SimpleDateFormat) eventSession.lookup("datetimeFormat")).format(new Date()));
                // This update matches on DuplicateSerial and gates the rest: when it reports
                // failure, the memory store and transfer list are left unchanged.
                boolean isSuccess = this.eventEsService.updateEventByFields(event, fields, esConditions);
                if (isSuccess) {
                    this.eventMemService.updateMemDBEventFieldsByFields(event, fields, memConditions);
                    //缓存信息
                    FMEvent transferEvent = new FMEvent(new JSONObject());
                    transferEvent.put("ALARMWORKFLOW", event.get("ALARMWORKFLOW"));
                    transferEvent.put("DUPLICATESERIAL", event.get("DUPLICATESERIAL"));
                    transferEvent.putLongDate("STATECHANGE", event.getLongDate("STATECHANGE"));
                    transferEvent.setTransferFlag("UPD");
                    eventSession.addTransferHisEvent(transferEvent);
                }
                // The rule log is written whenever a workflow was sent, whether or not the stored
                // fields were updated.
                long ruleId = ((long[]) eventSession.lookup("autoRulesId"))[0];
                this.eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), ruleId, RuleTypeEnum.WORKFLOW);
            }
        } catch (Exception e) {
            logger.error("告警事件自动化工作流时出现异常,原因：" + e.getMessage(), e);
        }
    }

    /**
     * 初始化
     **/
    @Override
    public void init() throws Exception {
        //无需初始化
    }

    /**
     * 发送自动化工作流消息至消息中间件,发送成功后设置工作流标志位 <br>
     * <br>
     *
     * @param event
     * @return
     **/
    private boolean execAuto(FMEvent event) {
        boolean returnV = false;
        // Only a non-null ALARMWORKFLOW outside 1, 2 and 3 qualifies: 0 sends, null does not.
        // Setting it to 1 after a send keeps the same event object from sending again.
        Integer alarmWorkFlow = event.getInteger("ALARMWORKFLOW");
        if (null != alarmWorkFlow && 1 != (alarmWorkFlow) &&
                2 != (alarmWorkFlow) &&
                3 != (alarmWorkFlow)) {
            // 当工作流标志位不为1、2、3时才能执行
            //调整下自动化工作流的执行动作
            INotifyDataContainer container = new NotifyDataContainer(1, 1000);
            INotifyData element = ServiceUtil.wrapperAutoDo(event);
            container.addElement(element);
            // The flag changes only when send reports success; a failed send leaves ALARMWORKFLOW
            // as it was, and process then records nothing.
            returnV = this.qSender.send(container);
            if (returnV) {
                //只有自动化工作流真正发送到消息中间件后再置自动化工作流标志位
                event.putInteger("ALARMWORKFLOW", 1);
                logger.info("[" + event.get("SERIAL") + "]发起自动工作流");
            }
        }
        return returnV;
    }

}
