/*
 * Spring bean "restService" that inherits from RestBaseService and meets the LifecycleService
 * contract with empty init, start and stop methods and a fixed service name.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.calranex.product.monitor.ep.common.service.LifecycleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("restService")
public class RestService extends RestBaseService implements LifecycleService {
	public static final String SERVICE_NAME = "restService";

	@Autowired
	public void init() {
	}

	public void startService() throws Exception {
	}

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public void stopService() throws Exception {
	}

}
