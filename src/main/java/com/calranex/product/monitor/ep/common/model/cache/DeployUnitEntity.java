/*
 * Cached deploy unit entry: the inherited id and name plus the unit id and name, app id, data
 * centre, unit type and its instance names. Two further sets, events and the instances those
 * events came from, start empty. setUnitName also sets the inherited name.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * 部署单元缓存实体, cached as "UNIT_" + unit name. The event sets gather the events of one
 * report and are emptied again after it.
 */
public class DeployUnitEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String deployUnitId;

	private String unitName;

	private String appId;

	private String datacenter;

	private String unitType;

	/**
	 * Names of the unit's instances; no default set, so this is null until set.
	 */
	private Set<String> instanceList;

	/**
	 * Empty HashSet by default; FMEvent's equals and hashCode govern duplicates.
	 */
	private Set<FMEvent> eventList = new HashSet<FMEvent>();

	/**
	 * Instance strings tied to the gathered events; a HashSet, so each string is held once however
	 * many events share it.
	 */
	private Set<String> eventInstanceList = new HashSet<String>();

	public String getDeployUnitId() {
		return deployUnitId;
	}

	public void setDeployUnitId(String deployUnitId) {
		this.deployUnitId = deployUnitId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
		// Keeps the base name equal to the unit name.
		setName(unitName);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDatacenter() {
		return datacenter;
	}

	public void setDatacenter(String datacenter) {
		this.datacenter = datacenter;
	}

	public String getUnitType() {
		return unitType;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}

	public Set<String> getInstanceList() {
		return instanceList;
	}

	public void setInstanceList(Set<String> instanceList) {
		this.instanceList = instanceList;
	}

	public Set<FMEvent> getEventList() {
		return eventList;
	}

	public void setEventList(Set<FMEvent> eventList) {
		this.eventList = eventList;
	}

	public Set<String> getEventInstanceList() {
		return eventInstanceList;
	}

	/**
	 * Replaces the whole set, so passing null removes the empty default.
	 */
	public void setEventInstanceList(Set<String> eventInstanceList) {
		this.eventInstanceList = eventInstanceList;
	}
}
