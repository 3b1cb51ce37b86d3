package com.calranex.product.monitor.ep.common.service;

/**
 * A service of the platform that the ServiceManager starts in @Order order and stops in reverse order.
 */
public interface LifecycleService {

	/**
	 * 服务名称
	 */
	String getServiceName();

	/**
	 * 启动服务
	 */
	void startService() throws Exception;

	/**
	 * 停止服务
	 */
	void stopService() throws Exception;
}
