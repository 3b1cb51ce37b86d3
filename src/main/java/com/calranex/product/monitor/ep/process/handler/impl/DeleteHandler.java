/*
 * Runs the session's filter rules on an event and logs the first matched filter rule. When the
 * rules leave a BLACKOUT value, it logs why and forces BLACKOUT to "1". FILTERTYPE then tells
 * CompressHandler what kind of suppression applied: per the log messages, 0 is a maintenance
 * period, 2 is exercise and 3 is blackout. CompressHandler drops type 3 and discards type 2.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 完成事件过滤抑制
 */
@Order(value = 50)
@Service("deleteHandler")
public class DeleteHandler implements EventProcessHandler {
	private Logger logger = Logger.getLogger(DeleteHandler.class);
	public static final String SERVICE_NAME = "deleteHandler";
	
	@Autowired
	public EventProcessLogService eventProcessLogService;
	@Autowired
	public RuleEngineFactory ruleEngineFactory;
	@Autowired
	public EventBaseProcessService eventBaseProcessService;

	@Override
	public void init(){
	}

	@Override
	public void process(FMEvent event, EventSession eventSession) {
		try{
			// Check type 2 selects filter rules; when analyse returns true, the first entry of
			// filterRulesId is logged as the hit rule.
			boolean hasAnalysed = eventBaseProcessService.analyse(event,(EventRuleEntity[])eventSession.lookup("filterRules"),2,eventSession);
			if(hasAnalysed){
				// 记录命中的规则id
				long ruleId = ((long[])eventSession.lookup("filterRulesId"))[0];
				eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), ruleId, RuleTypeEnum.FILTER);
			}
			// 抑制类型
			if(event.get("BLACKOUT")!=null){
				
				// 事件关闭
				if(event.getInteger("STATUS")==2){
					// STATUS 2 is checked before FILTERTYPE, so a closed event is logged as closed
					// whatever its filter type.
					logger.info("Event["+event.getId()+"] closed by rule: [" + event.get("RULENAME") + "]. Event message:"+ event.getAll().toString());
				}
				//事件过滤
				else if (0 == event.getInteger("FILTERTYPE")){
					logger.info("Event["+event.getId()+"] enter maintenance period ["+ event.get("RULENAME") + "]. Event message:"+ event.getAll().toString());
				}else if (3 == event.getInteger("FILTERTYPE")){
					logger.info("Event["+event.getId()+"] black out by ["+event.get("RULENAME")+"] .Event message:" + event.getAll().toString());
				}
				//exercise
				else if (2 == event.getInteger("FILTERTYPE")){
					logger.info("Event["+event.getId()+"] enter exercise status["+ event.get("RULENAME") + "]. Event message:"+ event.getAll().toString());
				}
				// Any non-null BLACKOUT, even "0", becomes "1", which CompressHandler treats as
				// blacked out.
				event.put("BLACKOUT", "1");
			}
		}catch(Exception e){
			// The event carries on with whatever analyse had already set on it.
			logger.error("An exception occured when filter events, " + e.getMessage(), e);
		}
		
	}

	@Override
	public String getName() {
		return "Event Filter";
	}

	@Override
	public void destroy() {
		
	}
}
