/*
 * Declares one method, recoverNotify, that takes a single FMEvent and returns nothing.
 */
package com.calranex.product.monitor.ep.process.service;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;

public interface RecoverNotifyService {
	public static final String SERVICE_NAME = "recoverNotifyService";

	public void recoverNotify(FMEvent recoverEvent);
}
