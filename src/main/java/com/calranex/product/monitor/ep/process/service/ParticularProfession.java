/*
 * Declares a single doBiz hook that receives an event together with the current EventSession.
 */
package com.calranex.product.monitor.ep.process.service;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.EventSession;

public interface ParticularProfession {
	public void doBiz(FMEvent event, EventSession session);
}
