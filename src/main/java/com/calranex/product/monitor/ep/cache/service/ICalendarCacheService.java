package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.CalendarEntity;

import java.util.Map;

/**
 * Calendar entities cached by id; the map form returns the whole calendar cache at once.
 */
public interface ICalendarCacheService extends CacheRemoteService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "calendarCacheService";

	/**
	 * 获取日历服务 Entity cache  key=id value=CalendarEntity
	 * @Method: getCalendarEntityMap
	 * @return Map<Long,CalendarEntity>
	 */
	public Map<Long,CalendarEntity> getCalendarEntityMap();
}
