/*
 * Single-method contract for running an FMEvent through event processing, under a fixed service
 * name.
 */
package com.calranex.product.monitor.ep.process;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;

public abstract interface EventProcessEngine { 
	public static final String SERVICE_NAME = "eventProcessEngine";
	// 触发事件处理过程
	public abstract void handle(FMEvent event);
}
