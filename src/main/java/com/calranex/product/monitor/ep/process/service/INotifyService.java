/*
 * Declares notification for events. needToNotify returns a boolean for an event and its rule.
 * notifyI takes an untyped notify object, an action, a boxed Long netId and a force flag.
 */
package com.calranex.product.monitor.ep.process.service;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;

public interface INotifyService {
	public static final String SERVICE_NAME = "notifyService";

	public boolean needToNotify(FMEvent event, EventRuleEntity rule);

	public boolean notifyI(FMEvent event, Object notify, AutoNotifyAction action, Long netId, boolean isForceMAFlag);
}
