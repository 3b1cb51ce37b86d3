/*
 * Declares storage operations for FMEvent records. Lookups go by a field list, optionally narrowed
 * by a type, a min/max time range, an extra SQL string and a history cap. Alongside these sit
 * inserts, updates and deletes, ticket-info inserts, named locks with heartbeat values, and flag
 * updates by id.
 */
package com.calranex.product.monitor.ep.process.service;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface EventDBService {
	public static final String SERVICE_NAME = "eventDBService";

	public void complementDefaultValue(FMEvent event);

	/**
	 * getEventsByFields, getEventsByTimeAndFields and getEventsByTimeAndFieldsAndSql each add
	 * parameters to the one before. The last takes a raw SQL string and a boxed Integer, so null
	 * can be passed for the history number.
	 */
	public List<FMEvent> getEventsByFields(FMEvent event, String[] fields);

	public List<FMEvent> getEventsByTimeAndFields(FMEvent event, String[] fields, String type, long min, long max);

	public List<FMEvent> getEventsByTimeAndFieldsAndSql(FMEvent event, String[] fields, String type, long min, long max,
														String sql, Integer maxHistoryNumber);

	/**
	 * Declares SQLException, as updateMemDB does and unlike the delete methods, so callers must
	 * handle insert failures themselves.
	 */
	public void insert2MemDB(FMEvent event) throws SQLException;

	public void updateMemDB(FMEvent event) throws SQLException;

	public void updateMemDBEventFieldsByFields(FMEvent event, String[] fields, String[] conditions);

	public int deleteEventByFields(FMEvent event, String[] fields);

	public int deleteEventsByTime();

	public void insertTicketInfo(JSONObject params);

	public void batchInsertTicketInfo(List<JSONObject> params);

	public void insertMemEvent(FMEvent event) throws SQLException;

	public void updateEventMemFieldsByFields(FMEvent event, String[] fields, String[] conditions);

	public void deleteEventMemByFields(FMEvent event, String[] fields);

	/**
	 * insertLock, deleteLock and getLockHeartBeat are keyed by the same lock name. Only insertLock
	 * declares SQLException, so its failures reach the caller as checked exceptions.
	 */
	public void insertLock(String lockName, long heartbeat) throws SQLException;

	public void deleteLock(String lockName);

	public long getLockHeartBeat(String lockName);

	public List<FMEvent> getEventByConditions(String sql, Integer maxHistoryNumber);

	public List<FMEvent> getEventsByCi(Set<Long> sets);

	public int updateMaPeriodStatus(Long id, int flag);

	public int setNotifyFlag(String id, long flag, String[][] status);

	public int setAlarmTicketFlag(final String id, final long flag);

	/**
	 * 查询源ID列表
	 * @param startTime 开始时间秒数，
	 * @param endTime 结束时间秒数，
	 */
	public List<FMEvent> getEventsBySourceIds(String sourceIds, String application, long startTime, long endTime);

	/**
	 * 根据事件标识删除事件
	 */
	public void deleteEventByIds(Collection<String> list);

	/**
	 * Declared without public, but interface methods are implicitly public, so it is as visible as
	 * the others.
	 */
	List<FMEvent> getEventsBySerials(Set<String> set);
}
