/*
 * Per-event working state that processing steps share: a key-to-object map pre-seeded with empty
 * containers for rule ids and recipient lists, two lists collecting events to transfer, and the
 * current action with its JSON form. Steps read a container with lookup and mutate it in place, or
 * replace it with put; the public fields and getters expose the same live objects.
 */
package com.calranex.product.monitor.ep.process;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.rule.action.BaseAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventSession implements Serializable {
	private static final long serialVersionUID = 5703754753775731857L;
	private EPEContext context;

	public Map<String, Object> objectBind;
	public ArrayList<FMEvent> transferMemEvents;
	public ArrayList<FMEvent> transferHisEvents;
	public JSONObject actionJson;
	public BaseAction action;

	/**
	 * context must be non-null; its maxSeverity and minSeverity are copied once here, so later
	 * rebinding in the context does not reach this session, and an unbound one is stored as null.
	 */
	public EventSession(EPEContext context) {
		this.context = context;
		objectBind = new HashMap<String, Object>();
		objectBind.put("refineRulesId", new ArrayList<String>(1));
		// One-element long arrays hold a single id that can be written through lookup without a
		// put.
		objectBind.put("filterRulesId", new long[1]);
		objectBind.put("suppressRulesId", new long[1]);
		objectBind.put("reguateRulesId", new long[1]);
		objectBind.put("associateRulesId", new long[1]);
		objectBind.put("notifyRulesId", new ArrayList<String>(5));
		objectBind.put("ticketRulesId", new ArrayList<String>(5));
		objectBind.put("autoRulesId", new long[1]);
		objectBind.put("maPeriodRulesId", new long[1]);
		objectBind.put("ciMatchesRulesId", new ArrayList<String>(5));
		objectBind.put("severityRedefineId", new ArrayList<String>(1));
		objectBind.put("ALARMSMS_PERSON", new ArrayList<String>(30));
		objectBind.put("ALARMEMAIL_PERSON", new ArrayList<String>(30));
		objectBind.put("ALARMWECHAT_PERSON", new ArrayList<String>(30));
		objectBind.put("ALARMTICKET_PERSON", new ArrayList<String>(30));
		objectBind.put("maxSeverity", context.lookup("maxSeverity"));
		objectBind.put("minSeverity", context.lookup("minSeverity"));
		transferMemEvents = new ArrayList<FMEvent>();
		transferHisEvents = new ArrayList<FMEvent>();
	}

	public JSONObject getActionJson() {
		return actionJson;
	}
	
	public void setActionJson(JSONObject actionJson) {
		this.actionJson = actionJson;
	}

	public BaseAction getAction() {
		return action;
	}
	public void setAction(BaseAction action) {
		this.action = action;
	}
	
	public ArrayList<FMEvent> getTransferMemEvents() {
		// Returns the live list, not a copy; callers see and cause changes.
		return transferMemEvents;
	}
	
	public void addTransferMemEvent(FMEvent transferMemEvent) {
		this.transferMemEvents.add(transferMemEvent);
	}
	
	public ArrayList<FMEvent> getTransferHisEvents() {
		return transferHisEvents;
	}
	
	public void addTransferHisEvent(FMEvent transferHisEvent) {
		this.transferHisEvents.add(transferHisEvent);
	}
	
	public Object lookup(String key) {
		return this.objectBind.get(key);
	}

	/**
	 * Returns the value previously under key, or null.
	 */
	public Object put(String key, Object object) {
		return this.objectBind.put(key, object);
	}

	/**
	 * @return the context
	 */
	public EPEContext getContext() {
		return context;
	}

}
