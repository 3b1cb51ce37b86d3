/*
 * Spring service that hands event storage work to two DAOs: event queries, inserts, updates,
 * deletes and notify or ticket flags go to EventMemDao, while ticket info, named lock records and
 * period status go to EventRuleDao. complementDefaultValue is the only method with logic of its
 * own; each of the others forwards its arguments to one DAO call. Some methods reach the same DAO
 * call: insert2MemDB and insertMemEvent both call insertEvent, and updateMemDBEventFieldsByFields
 * and updateEventMemFieldsByFields both call updateEventFieldsByFields. deleteEventMemByFields
 * makes the same call as deleteEventByFields but drops the returned count.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.calranex.product.monitor.ep.process.dao.EventMemDao;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.rule.dao.EventRuleDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("eventDBService")
public class EventDBServiceImpl implements EventDBService {

	@Autowired
	public EventRuleDao eventRuleDao;

	@Autowired
	public EventMemDao eventMemDao;


	@Autowired
	public EventModelService eventModelService;

	@Override
	public void complementDefaultValue(FMEvent event) {
		// The model is fetched again on every call, so the attribute list and defaults used are
		// whatever the model service holds at that moment.
		EventModel em = eventModelService.getEventModel();
		EventModelAttribute[] attrs = em.listAttributes();
		for (EventModelAttribute attr : attrs) {
			// Only attributes the model marks as not nullable get a default; nullable ones are
			// left absent or blank.
			if (!attr.isNullAble()) {
				// Event keys are looked up in upper case, so an attribute named "severity" reads
				// and writes the event key "SEVERITY".
				String field = attr.getName().toUpperCase();
				String value = event.get(field);
				// Null, empty and whitespace-only values all count as missing. For example, "  "
				// is replaced by the default, while "0" is kept.
				if (value == null || "".equals(value.trim())) {
					event.put(field, attr.getDefaultValue());
				}
			}
		}
		// This runs after the defaults loop and applies whatever the model says. If the loop has
		// filled STATECHANGE with an empty default, or the event already carried "", the key ends
		// up holding null.
		if ("".equals(event.get("STATECHANGE"))) {
			event.put("STATECHANGE", null);
		}
	}

	@Override
	public List<FMEvent> getEventsByFields(FMEvent event, final String[] fieldNames) {
		return eventMemDao.getEventsByFields(event, fieldNames);
	}

	@Override
	public List<FMEvent> getEventsByTimeAndFields(FMEvent event, String[] fieldNames, String range, long value1,
			long value2) {
		return eventMemDao.getEventsByTimeAndFields(event, fieldNames, range, value1, value2);
	}

	@Override
	public List<FMEvent> getEventsByTimeAndFieldsAndSql(FMEvent event, String[] fieldNames, String range, long value1,
			long value2, String sqlFilter, Integer numBelow) {
		return eventMemDao.getEventsByTimeAndFieldsAndSql(event, fieldNames, range, value1, value2, sqlFilter,
				numBelow);
	}

	@Override
	public void insert2MemDB(FMEvent event) throws SQLException {
		eventMemDao.insertEvent(event);
	}

	@Override
	public void updateMemDB(FMEvent event) throws SQLException {
		eventMemDao.updateMemEvent(event);
	}

	@Override
	public void updateMemDBEventFieldsByFields(FMEvent event, String[] fieldNames, String[] condFieldNames) {
		eventMemDao.updateEventFieldsByFields(event, fieldNames, condFieldNames);
	}

	@Override
	public int deleteEventByFields(FMEvent event, String[] fieldNames) {
		// Returns the count from the DAO; deleteEventMemByFields makes the same call but returns
		// nothing.
		return eventMemDao.deleteEventByFields(event, fieldNames);
	}


	@Override
	public int deleteEventsByTime() {
		return eventMemDao.deleteEventsByTime();
	}

	@Override
	public void insertTicketInfo(JSONObject ticketData) {
		eventRuleDao.insertTicketInfo(ticketData);
	}

	@Override
	public void batchInsertTicketInfo(List<JSONObject> ticketDataList) {
		eventRuleDao.batchInsertTicketInfo(ticketDataList);
	}

	@Override
	public void insertMemEvent(FMEvent event) throws SQLException {
		eventMemDao.insertEvent(event);
	}

	@Override
	public void updateEventMemFieldsByFields(FMEvent event, String[] fieldNames, String[] condFieldNames) {
		eventMemDao.updateEventFieldsByFields(event, fieldNames, condFieldNames);

	}

	@Override
	public void deleteEventMemByFields(FMEvent event, String[] fieldNames) {
		// The count returned by deleteEventByFields is dropped here.
		eventMemDao.deleteEventByFields(event, fieldNames);

	}


	@Override
	public void insertLock(String lockName, long heartBeatTime) throws SQLException {
		// Lock records are keyed by lockName. getLockHeartBeat reads the stored heartbeat back by
		// the same name, and deleteLock removes the record.
		eventRuleDao.insertLock(lockName, heartBeatTime);
	}

	@Override
	public void deleteLock(String lockName) {
		eventRuleDao.deleteLock(lockName);
	}

	@Override
	public long getLockHeartBeat(String lockName) {
		return eventRuleDao.getLockHeartBeat(lockName);
	}

	@Override
	public List<FMEvent> getEventByConditions(String strSql, Integer maxRows) {
		return eventMemDao.getEventByConditions(strSql, maxRows);
	}

	@Override
	public List<FMEvent> getEventsByCi(Set<Long> ciList) {
		return eventMemDao.getEventsByCi(ciList);
	}

	@Override
	public int updateMaPeriodStatus(Long id, int status) {
		return eventRuleDao.updateMaPeriodStatus(id, status);
	}

	@Override
	public int setNotifyFlag(String alarmkey, long timeLong, String[][] externalInfo) {
		return eventMemDao.setNotifyFlag(alarmkey, timeLong, externalInfo);
	}

	@Override
	public int setAlarmTicketFlag(String alarmkey, long timeLong) {
		return eventMemDao.setAlarmTicketFlag(alarmkey, timeLong);
	}

	@Override
	public List<FMEvent> getEventsBySourceIds(String sourceIds, String application, long startTime, long endTime) {

		return eventMemDao.getEventsBySourceIds(sourceIds, application, startTime, endTime);
	}

	@Override
	public void deleteEventByIds(Collection<String> ids) {
		eventMemDao.deleteEventByIds(ids);

	}

	@Override
	public List<FMEvent> getEventsBySerials(Set<String> serialSet) {
		return eventMemDao.getEventsBySerials(serialSet);
	}

}
