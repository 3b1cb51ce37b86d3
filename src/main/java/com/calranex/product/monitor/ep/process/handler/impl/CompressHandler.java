/*
 * Merges each incoming event into an existing in-memory event with the same IDENTIFIER, or stores
 * it as new. process drops events with FILTERTYPE 3, runs the session's compression rules
 * ("reguateRules") to set IDENTIFIER, and sends storm events and FILTERTYPE 2 events to the
 * discard store. Otherwise it looks the identifier up in the memory database. No match inserts a
 * copy unless the event is blacked out, one match raises the old record's TALLY and refreshes its
 * fields, and the new occurrence is queued as an ADD transfer. A duplicate-key SQLException is
 * retried as a merge, and a full memory table triggers a time-based purge.
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 完成 事件压缩
 *
 */
@Order(value = 80)
@Service("compressHandler")
public class CompressHandler implements EventProcessHandler {
	public static final String SERVICE_NAME = "compressHandler";

	@Autowired
	public EventBaseProcessService eventBaseProcessService;
	
	@Autowired
	public EventProcessLogService eventProcessLogService;	
	
	private Logger logger = Logger.getLogger(CompressHandler.class);
	
	/**
	 * Memory-database access: identifier lookup, insert, update, default filling and purge.
	 */
	@Autowired
	private EventDBService eventMemService;

	@Autowired
	private IEventEsService eventEsService;

	@Autowired
	private EventModelService eventModelService;

	@Override
	public void init(){
	}

	@Override
	public void process(FMEvent event, EventSession eventSession) {

   		// On any unexpected exception the event keeps its current success state, and the session
   		// action is still cleared after the catch.
   		try {
   			String serial = event.get("SERIAL");
   			// BLACKOUT is the value DeleteHandler sets to "1"; FILTERTYPE 3 drops the event here
   			// and 2 sends it to the discard store.
   			Integer blackout = event.getInteger("BLACKOUT");
            Integer filter_type=event.getInteger("FILTERTYPE");
   			//命中过滤规则的事件直接丢弃，不再继续下面的逻辑
   			if(null!=filter_type&&filter_type==3){
   				logger.info("the event has matched a filter rule,dropped by ep"+event.getAll().toString());
   				event.setSuccess(false);
   				// Returning here also skips the session action reset at the end of process.
   				return;
   			}


			// The copy is taken before analyse runs on event; it becomes the stored or transferred
			// record, and event is later reset from it or from the old record.
			FMEvent event_ = eventBaseProcessService.cloneEvent(event);

   			//根据压缩规则，得到告警的IDENTIFIER
   			eventBaseProcessService.analyse(event,(EventRuleEntity[])eventSession.lookup("reguateRules"),3,eventSession);
   			String identifier = event.get("IDENTIFIER");

			// The fallback joins source CI name and alert key, e.g. "db01" and "cpu" give
			// "db01_cpu"; it is still passed through evalEvent below.
			if (identifier == null) {
				logger.error("The identifier of the event can not be null, " + event.getId() + "  " + event.getAll().toString());
				logger.error("EP will use SourceCIName and SourceAlertKey as the default identifier." );
				logger.error("The alarm needs to hit at least one compression rule. Please check the compression rules");
				identifier = event.get("SOURCECINAME") + "_" +  event.get("SOURCEALERTKEY");
				event.put("IDENTIFIER", identifier);
			}
			identifier = eventBaseProcessService.evalEvent(identifier, event);
			// A 255-character identifier is kept; 256 or more is cut, so 300 characters become
			// 254.
			if(identifier.length()>255){
				logger.error("The identifier is too long and will be automatically intercepted. Please check the compression rules");
				// Shortened to 254 characters after evaluation.
				identifier = identifier.substring(0,254);
			}
			// The evaluated, shortened identifier is both what the lookup below reads from event
			// and what the stored clones receive.
			event.put("IDENTIFIER",identifier);
   			//风暴事件或演练事件入丢弃库，不再压缩
			if (eventBaseProcessService.checkStormEvent(event_, eventSession) || (filter_type!=null && filter_type==2)){
				// A discarded or first-seen copy sets DUPLICATESERIAL to its own serial, since it
				// merges into no earlier record.
				event_.setIdentifier(identifier);
				event_.put("IDENTIFIER", identifier);
				event_.put("DUPLICATESERIAL", serial);
				eventMemService.complementDefaultValue(event_);
				eventEsService.insertDiscardEvent(event_);
				eventBaseProcessService.reSetEvent(event,event_);
				event.setSuccess(false);
				return;

			}
			//============如果不是风暴事件，进行事件压缩逻辑===================
			
			try {
				
				List<FMEvent> events = eventMemService.getEventsByFields(event, new String[]{"Identifier"});
				//如果压缩的事件不在内存库中，直接加入到内存库中
				if(events.size()==0){
					event_.setIdentifier(identifier);
					event_.put("IDENTIFIER", identifier);
					event_.put("DUPLICATESERIAL", serial);
					eventMemService.complementDefaultValue(event_);
					
					//被屏蔽的事件不入内存库
					if(!(null!=blackout&&1==blackout)||(filter_type!=null&&(filter_type==0||filter_type==3))){	
						// Inserted when BLACKOUT is not 1 or FILTERTYPE is 0, e.g. BLACKOUT 1 with
						// FILTERTYPE 0 is inserted and with FILTERTYPE 1 it is not; the ADD
						// transfer below happens either way.
						eventMemService.insert2MemDB(event_);						
					}
					//告警入库
					event_.setTransferFlag("ADD");
					eventSession.addTransferHisEvent(event_);
					eventBaseProcessService.reSetEvent(event,event_);
					//记录日志出现次数
					eventProcessLogService.writerEventOccLog(event.getId(), event.getInteger("SOURCEID"));
				}else if(events.size()==1) {	
					//如果压缩事件在内存库中存在，就需要更新内存库的记录，trans需要更新
					FMEvent event_old = events.get(0);		
					event_old.setIdentifier(identifier);
				   //赋值到 log 时原 SERIAL 存入 DUPLICATESERIAL, 此处 id 为 serial
					event_old.setId(event_old.get("SERIAL"));
					
					Integer blackout_old = event_old.getInteger("BLACKOUT");
					int oldSeverity = event_old.getInteger("SEVERITY"),newSeverity = event_.getInteger("SEVERITY");

					event_.setIdentifier(identifier);
					event_.put("IDENTIFIER", identifier);
					// The new copy is stored as a child of the old record: DUPLICATESERIAL is the
					// old serial, TALLY is 1 and FIRSTOCCURRENCE comes from the old record, so the
					// group keeps its first time.
					event_.put("DUPLICATESERIAL", event_old.get("SERIAL"));
					//SERVERSERIAL——服务端生成序列号
					event_.put("SERVERSERIAL", "0");
					event_.putInteger("TALLY", 1);
					event_.putLongDate("FIRSTOCCURRENCE", event_old.getLongDate("FIRSTOCCURRENCE"));
					eventSession.put("PERFSERIAL", event_.getId());
					logger.info("The event["+event_.getId()+"]is compressed,Tally"+event_.getInteger("TALLY")+",The old event is["+event_old.getId()+"]");
					// After defaults are filled, the old record is updated when the new event is
					// not blacked out, or when the old one is blacked out and FILTERTYPE is not 1;
					// new BLACKOUT 1 with old BLACKOUT 0 leaves the old record unchanged.
					eventMemService.complementDefaultValue(event_);
					
					//告警入库
					//如果新事件blackout=1,那么旧的事件blackout==1,旧事件更新
					if(!(null!=blackout&&1==blackout)||(blackout_old==1&&(filter_type==null||filter_type!=1))){	
						//根据规则的动作指定把相应的属性更新到旧的事件
						updateOldEventByRuleActions(event_old, event, eventSession.getActionJson());	
						//次数加1
						event_old.putInteger("TALLY", event_old.getInteger("TALLY")+1);
						
						// After the rule-action keys and the tally step (TALLY 4 becomes 5), the
						// old record takes the new INNEREVENTTYPE and every CI- or KPI-sourced
						// model attribute from event, so CI data from the latest occurrence wins.
						event_old.put("INNEREVENTTYPE", event.get("INNEREVENTTYPE"));	
						EventModel em =  eventModelService.getEventModel();
						EventModelAttribute[] attrs= em.listAttributes();
						for (EventModelAttribute attr : attrs) { 
							//只取来源为CI或KPI的属性
							if ("CI".equalsIgnoreCase(attr.getSourceType())||"KPI".equalsIgnoreCase(attr.getSourceType())) {
								event_old.put(attr.getName().toUpperCase(), event.get(attr.getName().toUpperCase()));
							}
						}
						event_old.putInteger("STATUS", 1);
						eventMemService.updateMemDB(event_old);
						// 同一聚合事件的级别不一致，需要更新事件
						if (newSeverity != oldSeverity) {
							// This is set after the memory-database update call, so it is carried
							// on the UPD_BY_SERIAL transfer entry added below.
							event_old.putInteger("NEED_UPD_INCIDENT", 1);
						}
												
						event_old.setTransferFlag("UPD_BY_SERIAL");
						
						eventSession.addTransferHisEvent(event_old);
					}				
					// The new copy is queued as ADD even when the old record was left unchanged.
					event_.setTransferFlag("ADD");
					eventSession.addTransferHisEvent(event_);
					//此处将事件的发生时间改成最新的事件
					eventBaseProcessService.reSetEvent(event,event_old);
					// reSetEvent gives event the merged old record's values; only LASTOCCURRENCE
					// is then taken from the new copy.
					event.putLongDate("LASTOCCURRENCE", event_.getLongDate("LASTOCCURRENCE"));					
		    		
				}
				
			} catch (SQLException e) {
				// The event is stored nowhere unless the merge below succeeds.
				event.setSuccess(false);
				logger.error("Please note that***May be the unique identifier of the event was repeated in memory database,identifier:"+identifier, e);
				//如果存在重复的IDENTIFIER时，需要找到事件，把前台告警的顺序调退
				if (e.getMessage().indexOf("IDX_UNIQUE_IDENTIFIER") >= 0) {
					// A unique-identifier clash means a record with this identifier now exists, so
					// it is fetched again and merged as in the single-match path. This retry skips
					// the CI/KPI attribute copy, STATUS, the severity flag and the ADD transfer of
					// the new copy.
					List<FMEvent> events = eventMemService.getEventsByFields(event, new String[]{"Identifier"});
					if(events.size()==1){
						FMEvent event_old = events.get(0);
						event_.put("DUPLICATESERIAL", event_old.get("SERIAL"));
						event_.putInteger("TALLY", 1);
						event_.putLongDate("FIRSTOCCURRENCE", event_old.getLongDate("FIRSTOCCURRENCE"));
						eventSession.put("PERFSERIAL", event_.getId());
						event_old.setIdentifier(identifier);
						event_old.setId(event_old.get("SERIAL"));
						
						//根据规则的动作指定把相应的属性更新到旧的事件
						updateOldEventByRuleActions(event_old, event, eventSession.getActionJson());	
						//次数加1
						event_old.putInteger("TALLY", event_old.getInteger("TALLY") + 1);
						event_old.put("INNEREVENTTYPE", event.get("INNEREVENTTYPE"));	
						eventMemService.updateMemDB(event_old);
						event_old.setTransferFlag("UPD_BY_SERIAL");
						eventSession.addTransferHisEvent(event_old);
						//此处将事件的发生时间改成最新的事件
						eventBaseProcessService.reSetEvent(event,event_old);
						// Only a successful re-merge restores success; otherwise the event stays
						// unsuccessful.
						event.setSuccess(true);
					}
				}else if(e.getMessage().indexOf("The table 'mon_eap_event_memory' is full")>=0){
					logger.error("Insufficient memory table (mon_eap_event_memory), please expand Mysql memory space.", e);
					// Purging by time frees room, but the current event is not retried.
					eventMemService.deleteEventsByTime();
				}
				
			}
			// Blacked-out events stop here after being stored or merged, skipping the rule log and
			// the session reset.
			if(null!=blackout&&1==blackout){
				event.setSuccess(false);				
				return;
			}	
			//记录命中的压缩规则日志
			long ruleId = ((long[])eventSession.lookup("reguateRulesId"))[0];
			// Only the first element of reguateRulesId is logged, keyed by the event's serial.
			eventProcessLogService.writerRuleLog(serial, event.getInteger("SOURCEID"), ruleId, RuleTypeEnum.COMPRESS);
		} catch (Exception e) {
			//压缩错误，不应该屏蔽掉事件
			logger.error("An exception was occurred when compress the event,the reason is:"+e.getMessage(), e);
		}
   		// Clears the rule action and its JSON once compression finishes; the returns above leave
   		// them set.
   		eventSession.setAction(null);
		eventSession.setActionJson(null);
	}		

	/**
	 * Copies onto the old record the new event's value for each key named in the action JSON; the
	 * JSON's own values are not used, and a null or empty JSON changes nothing. For example, keys
	 * SUMMARY and TALLY copy SUMMARY only.
	 */
	private void updateOldEventByRuleActions(FMEvent eventOld,FMEvent event,JSONObject jsonObject){
		if(null==jsonObject||jsonObject.isEmpty()){
			return;
		}
		Set<String> keys = jsonObject.keySet();
		for(String key:keys){
			// Only these whole keys are skipped; "STATE", for example, is copied.
			if(Arrays.asList("IDENTIFIER","TALLY","SERIAL","DUPLICATESERIAL","STATECHANGE").contains(key)){
				continue;
			}
			eventOld.put(key, event.get(key));			
		}
		
	}	
	
	@Override
	public String getName() {
		return SERVICE_NAME;
	}

	@Override
	public void destroy() {
		
	}
	
}
