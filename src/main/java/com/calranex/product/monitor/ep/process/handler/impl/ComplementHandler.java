/*
 * Fills an event with CI details carried in its CIOBJECT JSON and, when it has no KPIID, gives it
 * a fallback indicator name. process hands the event to complementInfo, which runs the CI step
 * first and the KPI step second. Each step catches and logs its own exceptions, so a matching
 * error is logged rather than thrown. With no link-to-CI rules in the session, the CI step copies
 * every CI-sourced model attribute. Otherwise it applies the field mappings of each matching
 * active rule, keeps the matched rule ids in the session list "ciMatchesRulesId" and writes one
 * rule log per id.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleType;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.CiMatch;
import com.calranex.product.monitor.ep.common.model.rule.action.ComplementAction;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 
 * event ci matching，事件增补CI信息
 *
 */
@Order(value = 20)
@Service("complementHandler")
public class ComplementHandler implements EventProcessHandler {
	private Logger logger = Logger.getLogger(ComplementHandler.class);
	/**
	 * Matches the bean name in the Service annotation; getName returns a separate display label.
	 */
	public static final String SERVICE_NAME = "complementHandler";

	/**
	 * Used here only to be shut down when the handler is destroyed.
	 */
	@Resource(name = "mQQueueSender")
	public MQQueueSender qSender;
	/**
	 * Supplies the event model whose CI-sourced attributes drive the default copy when no rules
	 * exist.
	 */
	@Autowired
	private EventModelService eventModelService;
	@Autowired
	private EventBaseProcessService eventBaseProcessService;

	@Autowired
	private EventProcessLogService eventProcessLogService;
	@Override
	public void destroy(){
		qSender.destroy();
	}
	@Override
	public String getName() {
		return "Event Complement";
	}

	@Override
	public void init(){
	}

	@Override
	public void process(FMEvent event, EventSession eventSession) {
		this.complementInfo(event, eventSession);
	}

	/**
	 * The KPI step runs after the CI step, so a CI mapping that writes KPIID suppresses the
	 * fallback; an empty KPIID counts as missing and still triggers linkKpi2Event.
	 */
	public void complementInfo(FMEvent event,EventSession eventSession){		
		this.linkCi2Event(event,eventSession);		
		// 没有KPIID时关联指标
		if(event.get("KPIID")==null||"".equals(event.get("KPIID"))){
			this.linkKpi2Event(event,eventSession);
        }
	}


	/**
	 * 从本地缓存加载告警源
	 * @param event
	 * @param eventSession
	 */
	private void linkCi2Event(FMEvent event,EventSession eventSession) {
		// The boolean only decides whether success is logged; any exception from matching is
		// logged and the event continues without the remaining CI fields.
		try {
			boolean matchedCi = this.matchCiByCache(event, eventSession);
			if (!matchedCi)
				return;
			logger.debug("[" + event.get("SERIAL") + "]Successed match CI by cache.");
		} catch (Exception e) {
			logger.error("Match Ci by cache error", e);
		}
	}

	/**
	 * 关联指标
	 * @param event
	 * @param eventSession
	 */
	public void linkKpi2Event(FMEvent event,EventSession eventSession) {

		// matchKpiByCache returns false, so this falls through to the fallback: when KPINAME is
		// absent, both KPINAME and KPIALERTKEY take SOURCEALERTKEY, e.g. "cpu.load" gives KPINAME
		// "cpu.load"; an existing KPINAME is left as it is.
		try {
			boolean matchedKpi = this.matchKpiByCache(event);
			if (matchedKpi) {
				logger.debug("[" + event.get("SERIAL") + "]Successed match KPI by cache.");
				return;
			}
			if (event.get("KPINAME") == null) {
				event.put("KPINAME", event.get("SOURCEALERTKEY"));
				event.put("KPIALERTKEY", event.get("SOURCEALERTKEY"));
			}
		} catch (Exception e) {
			logger.error("Match Kpi by cache error", e);
		}
	}
	/**
	 * 从本地缓存加载告警源
	 * @param event
	 */
	private boolean matchCiByCache(FMEvent event,EventSession eventSession) {
		// A missing CIOBJECT or the literal "{}" means no CI came with the event, and the method
		// returns false without touching it. ciObject holds the CI identity (id, ciCode, classId,
		// className, ciPrimaryKey), and its "object" entry holds the attribute map that mappings
		// read by upper-cased key.
		if(event.get("CIOBJECT")!=null&&!"{}".equals(event.get("CIOBJECT"))) {
			logger.debug("The CiObject is not null, ci object has been sended by odb.");
	    	  JSONObject ciObject = event.getJSONObject("CIOBJECT");
	    	  logger.debug("ciObject::"+ciObject);
	    	  if(ciObject!=null) {
	    		  
	    		  JSONObject ciAttrObject = ciObject.getJSONObject("object");
	    		  short matchType =0;
	    		  //规则匹配，根据规则来关联属性（管理字段)
	    		  EventRuleEntity[] rules = (EventRuleEntity[])eventSession.lookup("link2CiRules");
	    		  // With no link-to-CI rules, every model attribute sourced from CI is copied from
	    		  // the CI "object" map. The upper-cased mmdbKey is the lookup key and the
	    		  // upper-cased attribute name is the event key. Each value is taken as text.
	    		  if(rules.length==0){
	    			  //如果没有CI关联规则，默认用ci模型中的属性赋值到事件中
	    			  EventModel em =  eventModelService.getEventModel();
	    			  EventModelAttribute[] attrs= em.listAttributes();
	    			  for (EventModelAttribute attr : attrs) { 
	    				  //只取来源为CI的属性
	    				  if("CI".equalsIgnoreCase(attr.getSourceType())){
	    					  if(ciAttrObject.containsKey(attr.getMmdbKey().toUpperCase())){
	    						   event.put(attr.getName().toUpperCase(), ciAttrObject.getString(attr.getMmdbKey().toUpperCase()));
	    					  }
	    				   }
	    			  }
	    			  event.put("CIID",ciObject.getString("id"));
	    			  if(ciObject.containsKey("ciPrimaryKey")&&null!=ciObject.getJSONArray("ciPrimaryKey")){
	    				  // ciPrimaryKey entries are joined with commas, e.g. ["host","ip"]
	    				  // becomes "host,ip".
	    				  event.put("CIPRIMARYKEY",ciObject.getJSONArray("ciPrimaryKey").toJavaList(String.class).stream().collect(Collectors.joining(",")));
	    			  }
					  event.put("CINAME",ciObject.getString("ciCode"));
	    			  event.put("CICATEGORYID",ciObject.getString("classId"));
					  event.put("CICATEGORYNAME",ciObject.getString("className"));
	    			  return true;
	    		  }else{
					  // Identity fields are set before any rule is checked, so they are already on
					  // the event when checkEvent evaluates each rule's condition.
					  event.put("CIID",ciObject.getString("id"));
					  event.put("CINAME",ciObject.getString("ciCode"));
					  if(ciObject.containsKey("ciPrimaryKey")&&null!=ciObject.getJSONArray("ciPrimaryKey")){
	    				  event.put("CIPRIMARYKEY",ciObject.getJSONArray("ciPrimaryKey").toJavaList(String.class).stream().collect(Collectors.joining(",")));
	    			  }
					  event.put("CICATEGORYID",ciObject.getString("classId"));
					  event.put("CICATEGORYNAME",ciObject.getString("className"));
	    			  boolean needDo=false;
	    			  // Rules are tried in array order; an exception in one rule is logged and the
	    			  // loop moves on to the next.
	    			  for(EventRuleEntity rule:rules){
					   		if(rule.isActive()){
					   			try{
					   				needDo = eventBaseProcessService.checkEvent(rule, event,1);
									// A matched rule is recorded even if it has no mappings. A
									// match at the default upper priority lets the loop continue,
									// while a match at any other priority ends it. For example, if
									// rule A (default priority) and rule B (other priority) both
									// match, A and B apply and a rule C after them is never
									// checked.
									if(needDo){
										ComplementAction action = (ComplementAction)rule.getAction();
										
										List<CiMatch> ciMatches = action.getCiMatches();
										if(null!=ciMatches&&!ciMatches.isEmpty()){
											String ciAttr=null;
											for(CiMatch ciMatch:ciMatches){
												// Type 0 copies the CI attribute if present, and
												// type 1 copies it only when the CI's classId equals
												// the mapping's class id (classId "12" read as 12
												// matches 12). Type 2 writes the mapping's fixed
												// ciValue, and other types do nothing. A later
												// mapping to the same event key overwrites an
												// earlier one.
												matchType = ciMatch.getMatchType();
												switch (matchType) {
													case 0:
														ciAttr = ciMatch.getCiAttr().toUpperCase();
														if(ciAttrObject.containsKey(ciAttr)){
																event.put(ciMatch.getEventAttr().toUpperCase(), ciAttrObject.getString(ciAttr));
														}
														break;
													case 1:
														ciAttr = ciMatch.getCiAttr().toUpperCase();
														if(ciObject.containsKey("classId") 
																&& ciAttrObject.containsKey(ciAttr)){
															//需要关联的属性在预制class中
															if(ciObject.getLongValue("classId")==ciMatch.getCiClassId()){
																event.put(ciMatch.getEventAttr().toUpperCase(), ciAttrObject.getString(ciAttr));
															}
														}
														break;
													case 2:
														event.put(ciMatch.getEventAttr().toUpperCase(), ciMatch.getCiValue());
														break;
													default:
														break;
												}
											}
										}
										//记录一下规则id，便于页面查看【CI关联规则】
										((ArrayList<Long>)eventSession.lookup("ciMatchesRulesId")).add(rule.getId());
										//非默认优先级的规则命中后，后面的规则不执行
										if(rule.getPriority().longValue()!=RuleType.DEFAULT_PRIORITY_UPPER.longValue()){
											logger.info("current ruleId"+rule.getId());
											break;
										}
									}
						   		}catch(Exception ex){
						   			logger.error("An error occured when auto notify rule [" + rule.getName() + "] execute," + ex.getMessage(), ex);
								}
					   		}
					   	}
	    			  
					    // One CI_MATCH log is written for every id held in the session list after
					    // the loop.
					    List<Long> ruleIds = (ArrayList) eventSession.lookup("ciMatchesRulesId");
					   	for(Long ruleId:ruleIds){
						  eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), ruleId, RuleTypeEnum.CI_MATCH);
					   	}
	    			  
	    		  }
	    		  // Reached only from the rules branch, since the no-rules branch returns; the
	    		  // identity fields are written again, so a rule mapping that targeted CIID,
	    		  // CINAME, CICATEGORYID or CICATEGORYNAME ends up with the CI's own value.
	    		  event.put("CIID",ciObject.getString("id"));
				  event.put("CINAME",ciObject.getString("ciCode"));
				  if(ciObject.containsKey("ciPrimaryKey")&&null!=ciObject.getJSONArray("ciPrimaryKey")){
    				  event.put("CIPRIMARYKEY",ciObject.getJSONArray("ciPrimaryKey").toJavaList(String.class).stream().collect(Collectors.joining(",")));
    			  }
				  event.put("CICATEGORYID",ciObject.getString("classId"));
				  event.put("CICATEGORYNAME",ciObject.getString("className"));
	    		  return true;
	    	  }
	  	  }
		
		// Returned when CIOBJECT is missing, equals "{}", or yields no JSON object.
		return false;
	}

	/**
	 * 暂不从缓存匹配指标，始终返回false
	 * @param event
	 */
	private boolean matchKpiByCache(FMEvent event) {
		return false;

	}
	
	private void sendExtEvent(FMEvent event){
	}
}
