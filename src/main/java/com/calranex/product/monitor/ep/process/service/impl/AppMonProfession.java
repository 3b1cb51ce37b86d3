/*
 * Registers a Spring service named appMonProfession that implements ParticularProfession, with an
 * EventRuleService autowired into a public field.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.service.ParticularProfession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The bean name comes from the SERVICE_NAME constant, so lookups by that constant and the
 * registration stay in step.
 */
@Service(AppMonProfession.SERVICE_NAME)
public class AppMonProfession implements ParticularProfession {

	public static final String SERVICE_NAME = "appMonProfession";


	@Autowired
	public EventRuleService eventRuleService;


	@Override
	public void doBiz(FMEvent event, EventSession eventSession) {

	}
}
