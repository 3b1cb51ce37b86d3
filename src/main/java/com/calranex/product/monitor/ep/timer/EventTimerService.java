/*
 * Spring bean that, when started, hands every IJob bean in the context to the schedule service so
 * each job begins running on its own timer; stopping it leaves the jobs alone.
 */
package com.calranex.product.monitor.ep.timer;

import com.calranex.product.monitor.ep.common.service.LifecycleService;
import com.calranex.product.monitor.ep.common.service.schedule.IJob;
import com.calranex.product.monitor.ep.common.service.schedule.ScheduleService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1080)
@Service(EventTimerService.SERVICE_NAME)
public class EventTimerService implements LifecycleService {

	public static final String SERVICE_NAME = "eventTimerService";
	 
	@Autowired
	public ScheduleService scheduleService;
	
	/**
	 * Spring fills this list with all IJob beans, so a job is picked up just by being a bean.
	 */
	@Autowired
	public List<IJob> jobList;
	
	public void startService() throws Exception {
		for (IJob job : jobList) {
			scheduleService.addJob(job);
		}
	}
	
	public void stopService() throws Exception {
	}

	public String getServiceName() {
		return "Timed task processing service";
	}

}
