/*
 * Stores events that failed format validation through MonEventFormatDao, giving each one an id
 * from a sequence. startService allocates the "MON_EVENT_FORMAT" sequence into idGen, and
 * saveErrorEvent draws from it, so startService must run before any save. stopService does
 * nothing.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventFormat;
import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.service.sequence.ISequence;
import com.calranex.product.monitor.ep.common.service.sequence.ISequenceService;
import com.calranex.product.monitor.ep.common.service.sequence.SequenceServiceException;
import com.calranex.product.monitor.ep.event.dao.impl.MonEventFormatDao;
import com.calranex.product.monitor.ep.process.service.EventDataValidateService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1069)
@Service("incorrectEventService")
public class IncorrectEventServiceImpl implements EventDataValidateService, LifecycleService{
	private Logger logger = Logger.getLogger(IncorrectEventServiceImpl.class);
	@Autowired
	public MonEventFormatDao eventFormatErrorDao;
	@Autowired
	private ISequenceService SequenceService;
	private ISequence idGen;
	
	@Override
	public void saveErrorEvent(MonEventFormat monEventFormat) {
		try {
			// If the sequence fails, the error is logged and the record is still saved with
			// whatever id it already carried.
			monEventFormat.setId(idGen.next());
		} catch (SequenceServiceException e) {
			logger.error("Gen id by sequenceService error", e);
		}
		// fastjson's toJSON turns the bean into a JSONObject, which is what the DAO's save method
		// takes.
		eventFormatErrorDao.saveOrUpdateNoRefresh((JSONObject) JSONObject.toJSON(monEventFormat));
	}

	public String getServiceName() {
		return "incorrectEventService";
	}

	public void startService() throws Exception {
		idGen = SequenceService.allocate("MON_EVENT_FORMAT", 1L, 200);
	}

	public void stopService() throws Exception {
	
	}

}
