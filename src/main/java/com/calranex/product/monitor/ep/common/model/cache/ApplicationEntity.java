/*
 * Cached application entry: the inherited id and name plus the app id, name, level and the set of
 * deploy unit names. setAppName also sets the inherited name, so getName matches appName after it
 * is called.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import java.util.Set;

/**
 * 应用缓存实体(CMDB类"应用"的CI), cached as "APP_" + app name with the names of its deploy units.
 */
public class ApplicationEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String appId;

	private String appName;

	private String appLevel;

	/**
	 * Deploy unit names; no default set is created, so this is null until set.
	 */
	private Set<String> unitList;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
		// Keeps the base name in step; a later direct setName call would make the two differ.
		setName(appName);
	}

	public String getAppLevel() {
		return appLevel;
	}

	public void setAppLevel(String appLevel) {
		this.appLevel = appLevel;
	}

	public Set<String> getUnitList() {
		return unitList;
	}

	public void setUnitList(Set<String> unitList) {
		this.unitList = unitList;
	}
}
