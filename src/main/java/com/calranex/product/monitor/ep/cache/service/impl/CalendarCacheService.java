/*
 * Keeps maintenance calendar days in the cache named CALENDAR, keyed by calendar id and loaded
 * from IMaPeriodCalendarEsService. startLoadCache, which the cache manager calls at startup,
 * delegates to buildEntity; buildEntity writes every calendar and returns their ids as strings.
 * reloadCache clears the cache and then writes the full list again, while updateCache refreshes
 * only the calendars modified since the notification's start time. getCalendarEntityMap reads
 * everything back through the key listing in keys(). The cache itself is fetched from
 * CacheContainerService on each call.
 */
package com.calranex.product.monitor.ep.cache.service.impl;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonMaPeriodCalendar;
import com.calranex.product.monitor.ep.cache.service.CacheContainerService;
import com.calranex.product.monitor.ep.cache.service.EventCacheService;
import com.calranex.product.monitor.ep.cache.service.ICalendarCacheService;
import com.calranex.product.monitor.ep.common.model.cache.CalendarEntity;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.event.service.IMaPeriodCalendarEsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(8)
@Service(ICalendarCacheService.SERVICE_NAME)
public class CalendarCacheService implements ICalendarCacheService,EventCacheService{

	private Logger logger = Logger.getLogger(CalendarCacheService.class);
	
	@Autowired
	private CacheContainerService cacheContainerService;
	@Autowired
	private IMaPeriodCalendarEsService calendarEsService;
	
	@Override
	public Set<String> startLoadCache() {
		logger.debug("Loading calendar cache ... start ");
		try {
			// A successful load returns from inside the try, so the end message is logged only
			// after a failure.
			return buildEntity();
		} catch (Exception e) {
			logger.error("Loading calendar list to cache error. Reason:"+e.getMessage(),e);
		} 
		logger.debug("Loading calendar cache ... end");
		return new HashSet<>(0);
	}

	@Override
	public void clearCache() {
		logger.debug("clear calendar cache ... start ");
		getCache().clear();
		logger.debug("clear calendar cache ... end");
	}

	@Override
	public void reloadCache() {
		logger.debug("reload calendar cache ... start ");
		// The cache is emptied before the query runs. If the query returns null or an empty list,
		// the cache stays empty and the end message is not logged.
		clearCache();
		List<MonMaPeriodCalendar> calendarList = calendarEsService.getAllCalendar();
		if(null!=calendarList && !calendarList.isEmpty()){
			Cache cache = getCache();
			
			for (MonMaPeriodCalendar item : calendarList) {
				CalendarEntity calendarEntity = setObjToEntity(item);
				cache.put(calendarEntity.getId(), calendarEntity);
			}
			logger.debug("reload calendar cache ... end");
		}
		
	}

	 
	
	@Override
	public void updateCache(NotificationCache dataTime, int processType) {
		logger.debug("update calendar cache ... start ");
		// Only calendars changed since the notification's start modify time are fetched. This
		// method only puts entries, so a calendar that no longer exists in the store is never
		// evicted here.
		List<MonMaPeriodCalendar> calendarList = calendarEsService.getCalendarByTime(dataTime.getStartModifyTime());
		Cache localCache = getCache();
		
		if(null!=calendarList && !calendarList.isEmpty()){
			for (MonMaPeriodCalendar item : calendarList) {
				CalendarEntity calendarEntity = setObjToEntity(item);
				
				localCache.evict(calendarEntity.getId());
				localCache.put(calendarEntity.getId(), calendarEntity);
			}
			logger.debug("update calendar cache ... end");
		}else{
			logger.debug("Do not get any update calendar.");
		}
	}

	@Override
	public Set<String> buildEntity() {
		List<MonMaPeriodCalendar> calendarList = calendarEsService.getAllCalendar();
		if(null!=calendarList && !calendarList.isEmpty()){
			Cache cache = getCache();
			// Keys are returned as strings while the cache is keyed by the id object itself; for
			// example, id 7 is cached under 7 and reported as "7".
			Set<String> keys = new HashSet<>(calendarList.size());
			for (MonMaPeriodCalendar item : calendarList) {
				CalendarEntity calendarEntity = setObjToEntity(item);
				cache.evict(calendarEntity.getId());
				cache.put(calendarEntity.getId(), calendarEntity);
				keys.add(calendarEntity.getId().toString());
			}
			logger.debug("The calendar cache has been load...num:: "+keys.size());
			return keys;
		}
		// A null or empty result leaves any existing entries untouched, unlike reloadCache, which
		// clears first.
		return new HashSet<>(0);
	}
	 
	@Override
	public Map<Long, CalendarEntity> getCalendarEntityMap() {
		Cache cache = getCache();
		Set<Long> keys = keys();
		if(null!=cache && !keys.isEmpty()){
			// Each listed id is looked up again; an entry removed between the two steps maps to
			// null.
			Map<Long,CalendarEntity> retMap = new HashMap<>(16);
			CalendarEntity calendar;
			for(Long key:keys){
				calendar = cache.get(key, CalendarEntity.class);
				retMap.put(key, calendar);
			}
			return retMap;
		}
		return new HashMap<>();
	}
	
	private CalendarEntity setObjToEntity(MonMaPeriodCalendar obj) {
		CalendarEntity calendar = new CalendarEntity();
		calendar.setId(obj.getId());
		calendar.setDay(obj.getDay());
		calendar.setName(obj.getName());
		return calendar;
	}

    @SuppressWarnings("unchecked")
	@Override
    public Set<Long> keys() {
        // The native cache must be an ehcache Cache. Each key is cast to Long as it is added, so a
        // key of another type throws.
        Iterator<Long> it = ((net.sf.ehcache.Cache) getCache().getNativeCache()).getKeys().iterator();
        Set<Long> keys = new HashSet<>();
        while(it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

	@Override
	public String getTableName() {
		// Must match a NotificationCache table name, ignoring case, for
		// CacheManagerServiceImpl.updateCache to route messages here.
		return "CALENDAR";
	}

	@Override
	public String getCacheName() {
		// This is also the name looked up in the CacheManager; without a cache configured under
		// it, getCache returns null.
		return "CALENDAR";
	}

	@Override
	public Cache getCache() {
		// Resolved on every call instead of being held in a field.
		return  cacheContainerService.getCache(getCacheName());
	}
	
}
