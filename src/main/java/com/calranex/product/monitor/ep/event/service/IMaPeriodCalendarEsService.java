/*
 * Declares reads of MonMaPeriodCalendar entries, either all of them or those selected by a Long
 * modify time.
 */
package com.calranex.product.monitor.ep.event.service;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonMaPeriodCalendar;

import java.util.List;

public interface IMaPeriodCalendarEsService{
	
	public String SERVICE_NAME = "MaPeriodCalendarEsService";

	List<MonMaPeriodCalendar> getAllCalendar();
	
	List<MonMaPeriodCalendar> getCalendarByTime(Long modifyTime);
	
}
