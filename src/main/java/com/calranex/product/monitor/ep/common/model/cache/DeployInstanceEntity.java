/*
 * Cached deploy instance entry: the inherited id and name plus the instance name, unit id and
 * name, app id, instance type and a set of events. setInstanceName also sets the inherited name,
 * and the event set starts empty rather than null.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * 部署实例缓存实体, cached as "INSTANCE_" + IP address.
 */
public class DeployInstanceEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String instanceName;

	private String unitId;

	private String unitName;

	private String appId;

	private String instanceType;

	/**
	 * Starts as an empty HashSet so events can be added without a null check; FMEvent's equals and
	 * hashCode decide which events count as duplicates.
	 */
	private Set<FMEvent> eventList = new HashSet<FMEvent>();

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
		// Keeps the base name equal to the instance name.
		setName(instanceName);
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public Set<FMEvent> getEventList() {
		return eventList;
	}

	/**
	 * Replaces the whole set; passing null removes the empty default.
	 */
	public void setEventList(Set<FMEvent> eventList) {
		this.eventList = eventList;
	}
}
