/*
 * Processes fault-management events against cached rules. analyse runs each active rule through a
 * rule-engine selector and, on a match, evaluates the rule's action expressions into the event and
 * records the rule id in the EventSession. The evalEvent methods evaluate over the "${FIELD}"
 * variable map built by getEventMap. Single-purpose checks cover tally, source id, maintenance
 * periods and storm delay. reverseEvent publishes close records to a queue, and setupUsers
 * resolves notification recipients. complemetCiInfo builds a text report by grouping recent events
 * onto cached unit and instance entities, then resets their event sets.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.CiAppCacheService;
import com.calranex.product.monitor.ep.cache.service.DictGroupService;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.cache.service.EccUserService;
import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.cache.service.TeamService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.ApplicationEntity;
import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.cache.DeployInstanceEntity;
import com.calranex.product.monitor.ep.common.model.cache.DeployUnitEntity;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.cache.MaPeriodEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.model.rule.action.Notify;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.express.Expression;
import com.calranex.product.monitor.ep.process.EPEContext;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.rule.engine.IRuleEngine;
import com.calranex.product.monitor.ep.rule.engine.RuleEngineFactory;
import com.calranex.product.monitor.provider.monitor.bean.ReverseEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Apart from injection, the only field written is stormCheckTime, set once in init; per-call state
 * lives in the EventSession and the event passed in.
 */
@Service("eventBaseProcessService")
public class EventBaseProcessServiceImpl implements EventBaseProcessService {
	@Autowired
	public EventRuleService eventRuleService;
	
	@Autowired
	public SeverityService severityService;
	
	@Autowired
	public DictGroupService dictGroupService;
	
	@Autowired
	public DictService dictService;
	
	/**
	 * Holds the APP_, UNIT_ and INSTANCE_ keyed entries that complemetCiInfo reads and then
	 * resets.
	 */
	@Autowired
	public CiAppCacheService ciAppCacheServcie;
	
	@Autowired
	public EventDBService eventDBService;
	
	@Autowired
	public UserService userService;
	
	@Autowired
	public TeamService teamService;
	
	@Autowired
	public EccUserService eccUserService;
	
	@Autowired
	public RuleEngineFactory ruleEngineFactory;
	
	/**
	 * Receives the one-element list of ReverseEvent records built by reverseEvent.
	 */
	@Resource(name = "reverseQSender")
	protected MQQueueSender reverseQSender;

	/**
	 * When false, reverseEvent returns before building anything.
	 */
	@Value("${monitor.event.reverse.open}")
	protected boolean reverseOpen;
	
	/**
	 * Comma-separated source ids eligible for reverse close, e.g. "1,11", matched whole-token by
	 * reverseEvent.
	 */
	@Value("${monitor.event.reverse.sourceIds}")
	protected String sourceIds;
	
	private Logger logger = Logger.getLogger(EventBaseProcessServiceImpl.class);
	
	@Autowired
	private EPEContext EPEContext;
	
	/**
	 * Passed to String.split in setupUsers, so it is read as a regular expression; regex
	 * metacharacters in the property must be escaped to split literally.
	 */
	@Value("${ci.owner.separator}")
	private String separator;
	
	/**
	 * SimpleDateFormat pattern that getEventMap applies to the occurrence timestamps.
	 */
	@Value("${system.datetimeFormat}")
	public String datetimeFormat;
	
	/**
	 * Default storm window in milliseconds, used by checkStormEvent when the session supplies 0.
	 */
	private long stormCheckTime;
	
	@PostConstruct
	public void init() {
		// The context value must be a numeric String; a missing or non-numeric value throws
		// NumberFormatException here and fails bean startup.
		stormCheckTime =Long.parseLong((String)EPEContext.lookup("stormCheckTime"));
		logger.info("Delay event default checkTime is " + stormCheckTime);
	}

	@Override
	public boolean analyse(FMEvent event, EventRuleEntity[] rules, int ruleType, EventSession eventSession) throws Exception {
		// Becomes true once any matching rule contributes an action, even if later rules fail.
		boolean hasAnalysed = false;
		// An empty array returns early; a null array throws on length.
		if (rules.length == 0) {
			logger.info("There are no rules where ruleType is [" + ruleType + "].");
			return false;
		}
		for (EventRuleEntity rule : rules) {
			if (!rule.isActive()) {
                continue;
            }
            boolean isActionNull = false;
            boolean isActionValuesNull = false;

            if (null == rule.getAction()) {
                isActionNull = true;
            }
            if (null == rule.getActionValues()) {
                isActionValuesNull = true;
            }
            // A rule needs at least one of action or actionValues; which one is actually used
            // depends on its type below.
            if (isActionNull && isActionValuesNull) {
                continue;
            }
            try {
                // Every rule is matched with engine type 1, whatever ruleType this group has.
                boolean needDo = this.checkEvent(rule, event, 1);
                if (needDo) {
                	// Types 6 and 20 only hand the plain action to the session and never stop the
                	// loop, so with several matches the last one's action wins.
                	if (rule.getRuleType() == 6 
                			|| rule.getRuleType() == 20) {
                		if (!isActionNull) {
                			eventSession.setAction(rule.getAction());
                			hasAnalysed = true;
                		}
                	} else if(!isActionValuesNull) {
                		hasAnalysed = true;
                		JSONObject actionValues = rule.getActionValues();
                		// An entry under the empty key is removed so it is neither evaluated nor
                		// written into the event.
                		actionValues.remove("");
                		// Each evaluated expression is written into the event before the session
                		// receives the action JSON.
                		this.evalEvent(actionValues, event);
                		eventSession.setActionJson(actionValues);
                		// Types 1, 3, 2 and 14 stop at the first match and record its id; other
                		// types fall through, so each later match reevaluates and replaces the
                		// session's action JSON. With two matching type-1 rules, only the first id
                		// lands in refineRulesId. The session must already hold refineRulesId and
                		// severityRedefineId as ArrayList<Long>, and reguateRulesId and
                		// filterRulesId as long arrays of length at least one; a missing entry
                		// throws, and the catch below logs it.
                		if(rule.getRuleType() == 1) {
                			((ArrayList<Long>) eventSession.lookup("refineRulesId")).add(rule.getId());
                			break;
                		} else if(rule.getRuleType() == 3) {
                			((long[]) eventSession.lookup("reguateRulesId"))[0] = rule.getId();
                			break;
                		} else if(rule.getRuleType() == 2) {
                			((long[]) eventSession.lookup("filterRulesId"))[0] = rule.getId();
                			event.put("RULENAME", rule.getName());
                			Integer filterType = rule.getFilterType();
                			event.put("FILTERTYPE", filterType.toString());
                			break ;
                		} else if(rule.getRuleType() == 14) {
                			((ArrayList<Long>) eventSession.lookup("severityRedefineId")).add(rule.getId());
                			break;
                		}
                	}
                }
            } catch (Exception ex) {
                // A failing rule is logged and skipped; the remaining rules still run and nothing
                // is rethrown.
                logger.error("Execute the rule[" + rule.getName() + "] in group [" + ruleType + "]," + ex.getMessage(), ex);
            }
		}
		return hasAnalysed;
	}

	@Override
	public FMEvent cloneEvent(FMEvent sourceEvent) {
		// fastjson's clone copies the top-level field map, so puts on the clone leave the source's
		// fields unchanged, while nested values stay shared.
		FMEvent cloneEvent = new FMEvent((JSONObject)sourceEvent.getFieldMap().clone());
		cloneEvent.setId(sourceEvent.getId());
		cloneEvent.setIdentifier(sourceEvent.getIdentifier());
		return cloneEvent;
	}
	
	@Override
	public void reSetEvent(FMEvent targetEvent, FMEvent sourceEvent) {
		targetEvent.setOtherFieldMap(sourceEvent.getFieldMap());
		targetEvent.setId(sourceEvent.getId());
		targetEvent.setIdentifier(sourceEvent.getIdentifier());
	}

	@Override
	public String evalEvent(String expStr, FMEvent event) {
		// Each call builds a fresh variable map from the event, so values written into the event
		// afterwards are not visible to this expression.
		Map<String, String> map = this.getEventMap(event);
		Expression exp = new Expression(expStr);
		exp.setContext(eventRuleService, severityService, dictGroupService, dictService);
		return exp.eval(map);
	}
	
	/**
	 * Evaluates every entry of the action as an expression and writes the result into the event
	 * under the same key. Each result is also put into the variable map as ${key}, so a later
	 * entry referencing ${A} sees A's new value rather than the event's old one; this depends on
	 * keySet iteration order.
	 */
	@Override
	public void evalEvent(JSONObject action, FMEvent event) {
		Map<String, String> map = this.getEventMap(event);
		String expStr = "",value = "";
		// One Expression is reused and retargeted with setText for each entry instead of being
		// rebuilt.
		Expression exp = new Expression(expStr);
		exp.setContext(eventRuleService, severityService, dictGroupService, dictService);
		for (String key : action.keySet()) {
			expStr = action.getString(key);
			exp.setText(expStr);
			value = exp.eval(map);
			event.put(key, value);
			map.put("${" + key + '}', value); 
		}
	}
	
	/**
	 * Only a non-empty title or content is evaluated. Results go into NOTIFY_TITLE$<type> and
	 * NOTIFY_CONTENT$<type>, so two notifies of the same type overwrite each other. Unlike the
	 * JSON variant, results are not fed back into the variable map.
	 */
	@Override
	public void evalEvent(AutoNotifyAction action, FMEvent event) {
		if (null != action.getNotifies() && !action.getNotifies().isEmpty()) {
			Map<String, String> map = this.getEventMap(event);
			String expStr = "",value = "";
			Expression exp = new Expression(expStr);
			exp.setContext(eventRuleService, severityService, dictGroupService, dictService);
			for (Notify notify : action.getNotifies()) {
				expStr = notify.getTitle();
				if(null != expStr && !expStr.isEmpty()){
					exp.setText(expStr);
					value = exp.eval(map);
					event.put("NOTIFY_TITLE$"+notify.getType(), value);
				}
				expStr = notify.getContent();
				if(null != expStr && !expStr.isEmpty()){
					exp.setText(expStr);
					value = exp.eval(map);
					event.put("NOTIFY_CONTENT$"+notify.getType(), value);
				}
				expStr = "";
			}
		}
	}
	
	/**
	 * Thin wrapper over checkSelector; type picks the rule engine from the factory.
	 */
	@Override
	public boolean checkEvent(CacheEntity rule, FMEvent event, int type) throws Exception {
		return this.checkSelector(rule, event, type);
	}

	@Override
	public boolean checkMaPeriod(CacheEntity rule, FMEvent event, int type) throws Exception {
		MaPeriodEntity maPeriod = (MaPeriodEntity)rule;

		// A null or 1 period type is decided by the rule's selector; any other type matches purely
		// by CI membership.
		if ( null == maPeriod.getPeriodType() || maPeriod.getPeriodType() == 1) {
			return this.checkSelector(rule, event,type);
		}
		Set<String> ciCodes = maPeriod.getCiCodes();
		// Without configured CI codes or a non-blank CINAME the period does not apply. The blank
		// test trims, but the lookup below uses CINAME exactly as stored.
		if(null == ciCodes || ciCodes.isEmpty() || null == event.get("CINAME") || event.get("CINAME").trim().isEmpty()) {
			return false;
		}
		return ciCodes.contains(event.get("CINAME"));
	}
	
	@Override
	public boolean checkEventAssociate(CacheEntity rule, FMEvent event, int type) throws Exception{
		IRuleEngine re = ruleEngineFactory.getInstance(type);
		Object result = re.parseAssociate(rule, event);
		// A null engine result counts as no match; a non-Boolean result fails the cast with
		// ClassCastException.
		if(result == null) result = false;
		return (Boolean) result;
	}
	
	private boolean checkSelector(CacheEntity rule, FMEvent event, int type) throws Exception {

		IRuleEngine re = ruleEngineFactory.getInstance(type);
		// Same null-as-false rule as checkEventAssociate, but through parse instead of
		// parseAssociate.
		Object result = re.parse(rule, event);
		if(result == null) {
			return false;
		}
		return (Boolean) result;
	}

	@Override
	public Map<String, String> getEventMap(FMEvent event) {
		// Works on a clone so the timestamp reformatting below does not alter the event itself.
		JSONObject fieldMap = (JSONObject)event.getFieldMap().clone();
		try {
			// A fresh formatter per call means no SimpleDateFormat instance is shared between
			// calls.
			SimpleDateFormat sdf = new SimpleDateFormat(datetimeFormat);
			// Both timestamps are epoch milliseconds in the event and become formatted text in the
			// map. If a step throws, it is logged and the remaining field keeps its raw value; a
			// failure on FIRSTOCCURRENCE leaves LASTOCCURRENCE already formatted.
			fieldMap.put("LASTOCCURRENCE", sdf.format(new Date((event.getLongDate("LASTOCCURRENCE")))));
			fieldMap.put("FIRSTOCCURRENCE", sdf.format(new Date((event.getLongDate("FIRSTOCCURRENCE")))));
		} catch (Exception e) {
			logger.error("Data format error",e);
		}
		Set<String> keys = fieldMap.keySet();
		Map<String, String> returnV = new HashMap<String, String>(keys.size());
		String value;
		for (String key : keys) {
			value = fieldMap.getString(key);
			// Keys are wrapped as ${KEY}, the same form the evalEvent methods use when feeding
			// results back; SEVERITY "5" becomes ${SEVERITY} -> "5".
			returnV.put("${" + key + "}", value);
		}
		return returnV;
	}

	@Override
	public boolean checkTally(FMEvent event, int count) {
		// True when TALLY is absent or at most count; TALLY 3 with count 5 is true, TALLY 6 is
		// false.
		Integer tally = event.getInteger("TALLY");
		if (null != tally) {
			return tally <= count;
		}
		return true;
	}

	@Override
	public boolean checkSourceId(FMEvent event, int sourceId) {
		// True when the event came from a different source. A missing SOURCEID unboxes null and
		// throws NullPointerException.
		return sourceId != event.getInteger("SOURCEID");
	}

	//反向关闭
	@Override
	public void reverseEvent(FMEvent event) {
		try {
			//1、判断是否配置反向关闭
			if( !reverseOpen ) {
				logger.info("reverseEvent is not open");
				return;
			}
			if(null == sourceIds || sourceIds.isEmpty()) {
				logger.info("sourceId is not config...");
				return;
			}
			//2、是否属于反向范围
			String sourceId = event.get("SOURCEID");
			// An event without SOURCEID skips the range check entirely and is still sent with a
			// null source id.
			if(null != sourceId && !sourceId.isEmpty()) {
				// Commas around both sides make this a whole-token match: with sourceIds "1,11",
				// source "1" finds ",1," and proceeds, while "2" is not found and returns.
				if(("," + sourceIds + ",").indexOf("," + sourceId + ",") < 0) {
					logger.info("sourceId is match");
					return;
				}
				logger.info("prepare reverse..");
			}
			
			// The record closes the source event identified by SOURCEEVENTID, with fixed operator,
			// engineer and impact values.
			List<ReverseEvent> list = new ArrayList<ReverseEvent>(1);
			ReverseEvent record = new ReverseEvent();
			record.setOperator("closed");
		    record.setSourceEventId(event.get("SOURCEEVENTID"));
		    record.setSourceId(sourceId);
		    record.setProcessEngineer("admin");
		    record.setFaultReason("unknown");
		    record.setFaultImpact("unknown");
		    record.setFaultReason("Timed off");
		    list.add(record);
		    reverseQSender.send(list);
		} catch (Exception e) {
			logger.error("Reverse close event failure====>");
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * Reports on the event's application using events from sources 1, 2 and 11 seen in the last 30
	 * minutes (1,800,000 ms). Queried events are grouped onto cached unit and instance entities.
	 * The report is written from those groups, and the cached entries' event sets are then reset
	 * to empty.
	 */
	@Override
	public String complemetCiInfo(FMEvent event,SimpleDateFormat datetimeFormat) {
		//最近半个小时
		Long timeArea = (long) (1000 * 60 * 30);
		Long currentTime =  System.currentTimeMillis();
		String sourceIds = "1,2,11";
		String appName = event.get("CIAPPLICATION");
		List<FMEvent> eventList = eventDBService.getEventsBySourceIds(sourceIds, appName, currentTime - timeArea, currentTime);
		StringBuffer retContent = new StringBuffer();
		retContent.append("告警通知:").append("\n");
		
		ApplicationEntity appInfo = ciAppCacheServcie.getCache().get("APP_"+appName, ApplicationEntity.class);
		
		// An application missing from the cache returns a fixed message instead of a report.
		if(appInfo == null) return "在配置库中未找到该告警的应用信息";
		Set<String> deployUnitList = appInfo.getUnitList();
		retContent.append("应用: ").append(appName).append("; 等级: ").append(appInfo.getAppLevel()).append("\n");
		retContent.append("共包含").append(deployUnitList.size()).append("个部署单元,存在告警的是:").append("\n");
		Map<String,DeployUnitEntity> eventUnitMap = new HashMap<String,DeployUnitEntity>();
		Map<String,DeployInstanceEntity> eventInstanceMap = new HashMap<String,DeployInstanceEntity>();
		// Each unit and instance entity is fetched from the cache once and then reused from the
		// local maps, so events accumulate on one object per name.
		for(FMEvent queryEvent : eventList) {
			String sourceCiName = queryEvent.get("SOURCECINAME");
			String categoryName = queryEvent.get("CICATEGORYNAME");
			String deployUnitName = queryEvent.get("CIDEPLOYUNIT");
			// Events without a deploy unit are ignored.
			if(deployUnitName == null) continue;
			DeployUnitEntity unitInfo = null;
			if(eventUnitMap.containsKey(deployUnitName)) {
				unitInfo = eventUnitMap.get(deployUnitName); 
			} else {
				unitInfo = ciAppCacheServcie.getCache().get("UNIT_"+deployUnitName, DeployUnitEntity.class);
			}
			// Unit-category events attach to the unit; instance-category events attach to their
			// instance and add its name to the unit. Events of any other category still register
			// their unit, which is then listed with no unit-level alert.
			if(categoryName.equals("部署单元")) {
				Set<FMEvent> eventSet = unitInfo.getEventList();
				eventSet.add(queryEvent);
				unitInfo.setEventList(eventSet);
			} else if(categoryName.equals("部署实例")) {
				DeployInstanceEntity instance = null;
				if(eventInstanceMap.containsKey(sourceCiName)) {
					instance = eventInstanceMap.get(sourceCiName); 
				} else {
					instance = ciAppCacheServcie.getCache().get("INSTANCE_"+sourceCiName, DeployInstanceEntity.class);
				}
				Set<String> eventInstanceList = unitInfo.getEventInstanceList();
				eventInstanceList.add(sourceCiName);
				unitInfo.setEventInstanceList(eventInstanceList);
				Set<FMEvent> instanceEventSet = instance.getEventList();
				instanceEventSet.add(queryEvent);
				instance.setEventList(instanceEventSet);
				eventInstanceMap.put(sourceCiName, instance);
			}
			eventUnitMap.put(deployUnitName, unitInfo);
		}
		
		int unitIndex  = 1;
		// HashMap iteration lists units in no defined order, numbered from 1 as printed.
		for(Map.Entry<String,DeployUnitEntity> entry: eventUnitMap.entrySet()) {
			DeployUnitEntity unit = entry.getValue();
			retContent.append(unitIndex).append("、").append(entry.getKey()).append("; ");
			retContent.append("类型: ").append(unit.getUnitType()).append(";");
			retContent.append("所属中心: ").append(unit.getDatacenter()).append("; ");
			retContent.append("告警: ");
			// The unit line uses only its highest-severity unit-level event; instance events are
			// reported separately below.
			if(unit.getEventList().size() > 0) {
				FMEvent highestEvent = this.findHighestEvent(unit.getEventList());
				String summary = this.evaSummary(highestEvent.get("SUMMARY"));
				retContent.append(summary);
			} else {
				retContent.append("无");
			}
			retContent.append("\n");
			//继续展示部署实例的告警信息
			
			Set<String> eventInstanceSet = unit.getEventInstanceList(); 
			int instanceIndex = 1;
			if(eventInstanceSet.size() > 0) {
				retContent.append("       共包含").append(unit.getInstanceList().size()).append("个部署实例,存在告警的是:");
				retContent.append("\n");
				for(String instanceName : eventInstanceSet) {
					DeployInstanceEntity instance = eventInstanceMap.get(instanceName);
					// Names with no entry in this run's instance map are skipped.
					if(instance == null) continue;
					retContent.append("        ").append(instanceIndex).append(")").append(instanceName).append(",");
					retContent.append("类型: ").append(instance.getInstanceType()).append(",");
					retContent.append("告警: 共").append(instance.getEventList().size()).append("条, ");
					FMEvent highestInsEvent = this.findHighestEvent(instance.getEventList());
					String eventSummary = this.evaSummary(highestInsEvent.get("SUMMARY"));
					retContent.append("最高级别告警: ");
					retContent.append(eventSummary).append("\n");
					// The two extra lines come from the CIMGMTTEAM and CIDATACENTER fields of the
					// highest-severity event and are printed only when present.
					if(highestInsEvent.get("CIMGMTTEAM")!=null)
						retContent.append("        所在宿主机: ").append(highestInsEvent.get("CIMGMTTEAM")).append("\n");
					if(highestInsEvent.get("CIDATACENTER")!=null)
						retContent.append("        上连TOR: ").append(highestInsEvent.get("CIDATACENTER")).append("\n");
					instanceIndex++;
					// After an instance is written, its cached entry gets an empty event set so
					// the next report starts fresh.
					DeployInstanceEntity instanceInCache = ciAppCacheServcie.getCache().get("INSTANCE_"+instanceName,DeployInstanceEntity.class);
					instanceInCache.setEventList(new HashSet<FMEvent>());
				}
			}
			unitIndex++;
			//清空缓存
			DeployUnitEntity unitInfo = ciAppCacheServcie.getCache().get("UNIT_"+unit.getUnitName(), DeployUnitEntity.class);
			unitInfo.setEventInstanceList(new HashSet<String>());
			unitInfo.setEventList(new HashSet<FMEvent>());
		}
		return retContent.toString();
	}
	
	/**
	 * Returns the event with the highest numeric SEVERITY, and on ties the first seen. Returns
	 * null for an empty set. A non-numeric severity throws NumberFormatException.
	 */
	private FMEvent findHighestEvent(Set<FMEvent> eventList) {
		FMEvent retEvent = null;
		int highestSeverity = 0;
		for(FMEvent event:eventList) {
			int severity = Integer.parseInt(event.get("SEVERITY"));
			// The retEvent null check makes the first event win even when its severity is 0 or
			// negative.
			if(retEvent == null || severity > highestSeverity) {
				retEvent = event;
				highestSeverity = severity; 
			}
		}
		return retEvent;
	}
	
	/**
	 * Condenses a summary to four labelled fields, each cut at the first ASCII semicolon, followed
	 * by everything from the metric label to the end. Example: "服务:pay;x;指标:cpu 90" gives "服务:pay;
	 * 指标:cpu 90". A label whose value has no following ';' is dropped, and a null summary throws.
	 */
	private String evaSummary(String summary) {
		StringBuffer retStr= new StringBuffer();
		if(summary.indexOf("服务:")>=0) {
			// The non-greedy group stops at the first semicolon after the label, and only the
			// first occurrence is used.
			Pattern pattern = Pattern.compile("服务:(.+?)\\;");
			Matcher m = pattern.matcher(summary);
			if(m.find()) {
				retStr.append("服务:").append(m.group(1)).append("; ");
			}
		}
		if(summary.indexOf("交易类型:")>=0) {
			Pattern pattern = Pattern.compile("交易类型:(.+?)\\;");
			Matcher m = pattern.matcher(summary);
			if(m.find()) {
				retStr.append("交易类型:").append(m.group(1)).append("; ");
			}
		} 
		if(summary.indexOf("交易渠道:")>=0) {
			Pattern pattern = Pattern.compile("交易渠道:(.+?)\\;");
			Matcher m = pattern.matcher(summary);
			if(m.find()) {
				retStr.append("交易渠道:").append(m.group(1)).append("; ");
			}
		} 
		if(summary.indexOf("交易端口:")>=0) {
			Pattern pattern = Pattern.compile("交易端口:(.+?)\\;");
			Matcher m = pattern.matcher(summary);
			if(m.find()) {
				retStr.append("交易端口:").append(m.group(1)).append("; ");
			}
		} 
		if(summary.indexOf("指标:")>=0) {
			retStr.append(summary.substring(summary.indexOf("指标:")));
		}
		return retStr.toString();
	}

	/**
	 * Merges user codes from direct picks, team members, duty holders and optionally the CI owners
	 * into one set, so a person named by several sources appears once. The set is then resolved to
	 * user objects stored on the action.
	 */
	@Override
	public void setupUsers(AutoNotifyAction action, FMEvent event) {
		logger.info("通知规则中通知选择的个人userCode为：" + action.getUserCodes() 
		+ " | 选择的团队Id为:" + action.getGroupIds() 
		+ " | 选择的团队值班岗位名称为:" + action.getDuties() 
		+ " | 是否按应用通知" + action.isNotifyApp());
	    Set<String> needSendUserCodeSet = new HashSet<>();
		if(null !=  action.getUserCodes() && !action.getUserCodes().isEmpty()) {
			needSendUserCodeSet.addAll(action.getUserCodes());
	    }
		if(null != action.getGroupIds() && !action.getGroupIds().isEmpty()) {
			needSendUserCodeSet.addAll(teamService.getUsersByTeamIds(action.getGroupIds()));
		}
		if(null != action.getDuties() && !action.getDuties().isEmpty() ) {
			needSendUserCodeSet.addAll(eccUserService.getUserCodesByEccDuties(action.getDuties()));
		}
		//获取告警的应用的负责人
		if(action.isNotifyApp()) {
			String ciOwner = event.get("CIOWNER");
			logger.info("通知规则中按应用负责人通知,应用负责人为:  " + ciOwner);
			if(ciOwner != null) {
				// With separator "," an owner value "ownerA,ownerB" yields two names, which
				// userService turns into user codes.
				Set<String> userNameSet = new HashSet<String>(Arrays.asList(ciOwner.split(separator)));
				needSendUserCodeSet.addAll(userService.getUserCodesByUserName(userNameSet));
			}
		}
		logger.info("整合后通知人员userCode为：" + needSendUserCodeSet);
	    action.setUsers(userService.getUsersByUserCodes(needSendUserCodeSet));
	}

	@Override
	public boolean checkStormEvent(FMEvent event,EventSession eventSession) {
		// The session must hold stormCheckTime as a Long; a null value throws on unboxing. Zero
		// means use the default loaded in init.
		long checkTime = (Long) eventSession.lookup("stormCheckTime");
		if(checkTime==0) {
			checkTime = stormCheckTime;
		}
		Long lastOccurrence = event.getLongDate("LASTOCCURRENCE");
		// With checkTime 60000 and LASTOCCURRENCE 1,000,000, a current time of 1,060,001 sets
		// STATUS "2" and returns true, while exactly 1,060,000 keeps the event.
		if(System.currentTimeMillis() > (lastOccurrence + checkTime)) {
			event.put("STATUS", "2");
			logger.info("Delay event is received["+event.get("SERIAL")+"], more than"+checkTime+"ms,the event will be discarded.");
			return true;
		}
		return false;
	}
}
