/*
 * Declares operations on FMEvent records and on discarded events. These cover inserts, batch
 * saves, field updates selected by serial, duplicate serial or source event id, time-window and
 * paged queries, notify counting, auto close and upgrade.
 */
package com.calranex.product.monitor.ep.event.service;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.uino.tarsier.elasticsearch.Page;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IEventEsService {

	/**
	 * Interface fields are implicitly static final, so this is a shared constant that serves as
	 * the service's name.
	 */
	public String SERVICE_NAME = "eventEsService";

	boolean insertHistoryEvent(FMEvent fmEvent);
	
	boolean saveOrUpdateEventsBatchNoRefresh(List<FMEvent> events);
	
	void updateDiscardEventsBySourceEventId(String sourceEventId, JSONObject jsonObject);
	
	/**
	 * Takes two field-name arrays: one names the fields of esEvent to write, and the other names
	 * the fields to match on.
	 */
	boolean updateEventByFields(FMEvent esEvent, String[] updateFields, String[] condFields);
	
	void updateEventsByDuplicateSerial(String duplicateSerial, JSONObject jsonObject);
	
	void updateEventsByDuplicateSerials(FMEvent fmEvent, String[] duplicateSerials, String[] updateFields);
	
	boolean insertDiscardEvent(FMEvent fmEvent);
	
	/**
	 * The results are paged by pageNo and pageSize, and the time window is given as long start and
	 * end times.
	 */
	Page<Object[]> getRecoverEventsByTime(int pageNo, int pageSize, long startTime, long endTime);
	
	List<FMEvent> getSortEventsByDuplicateSerial(String duplicateSerial, long startTime, long endTime, int pageSize);
	
	String[] getUpdateFields(FMEvent newEvent);
	
	boolean increaseNotifyTimes(Collection<String> fields, int increment, String serial);
	
	List<FMEvent> getEventsByTime(Long starEventTime, Long endEventTime);
	
	boolean updateHisEventBySerial(FMEvent fmEvent);
	
	boolean autoCloseHisEvent(Set<String> duplicateSerials);
	
	void autoUpGradeEvents(List<FMEvent> upgradeList, List<String> smsEvents, List<String> emailEvents);
	
	Page<JSONObject> getDiscardEventsByRuleId(String ruleId, List<Integer> sourceIds, List<Integer> severities);
	
	void updateDiscardEventsBySerials(List<String> serials, JSONObject jsonObj);
}
