/*
 * Runs at startup as a lifecycle service. startService makes sure the in-memory event table exists
 * and, when restoreEvent.enable is true, refills it through clear, load and insert in that order.
 * Errors in either step are logged and rethrown to the caller, and stopService only logs.
 */
package com.calranex.product.monitor.ep.table;

import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.process.EPEContext;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1040)
@Service(CreateTableService.SERVICE_NAME)
public class CreateTableService implements LifecycleService{
	private static final Logger logger=Logger.getLogger(CreateTableService.class);
	public final static String SERVICE_NAME="createTableService";
	
	/**
	 * Upper bound on restored events, which loadFromDB reads in pages of 1000; restoreSeconds sets
	 * how far back the search window reaches.
	 */
	@Value("${restoreEvent.maxSize}")private Integer maxSize =0;   //加载注册事件最大数
	@Value("${restoreEvent.restoreSeconds}")private Long restoreSeconds =0L;   //加载多少秒前的事件
	@Value("${restoreEvent.enable}")private Boolean enableRestore =false;   //是否启用事件恢复
	@Autowired
	private CreateTableDao createTableDao;
	@Autowired
	private EPEContext EPEContext;

	@Override
	public void startService() throws Exception {
		try {
			createTableDao.createMemDBTable();
			if(enableRestore){
				restore();
			}
		} catch (Exception e) {
			logger.error("CreateTable Service init error, " + e.getMessage(), e);
			throw e;
		}
	}
	public void restore() throws Exception {
		//restore 之前需要清理掉老数据
		logger.info("Clear memory table....");
		// Emptying first keeps rows from a previous run out of the restored set; if the search
		// fails, loadFromDB returns what it has, possibly nothing, and an empty list makes
		// insertIntoMemDB only log.
		createTableDao.clearRtTable();
		logger.info("Cleared.");
		logger.info("Restore events....");
		List<Object[] > events = createTableDao.loadFromDB(restoreSeconds, maxSize);
		createTableDao.insertIntoMemDB(events,restoreSeconds);
		logger.info("Restored.");
	}
	@Override
	public void stopService() throws Exception {
		logger.info("Stop CreateTable Service sucessfully.");
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
}
