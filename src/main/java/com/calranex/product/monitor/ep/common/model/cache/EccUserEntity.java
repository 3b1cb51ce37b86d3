package com.calranex.product.monitor.ep.common.model.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * ECC值班缓存实体: one duty and the names of all users on it.
 */
public class EccUserEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String dutyName;

	private Set<String> userNames = new HashSet<String>();

	public String getDutyName() {
		return dutyName;
	}

	public void setDutyName(String dutyName) {
		this.dutyName = dutyName;
		setName(dutyName);
	}

	public Set<String> getUserNames() {
		return userNames;
	}

	/**
	 * 添加值班人员; isFirst starts a new name set for the duty, otherwise the names are added to
	 * the ones already held. Several names may come comma-separated.
	 */
	public void addUserNames(String duty, String names, boolean isFirst) {
		if (isFirst || userNames == null) {
			userNames = new HashSet<String>();
		}
		if (names == null) {
			return;
		}
		for (String name : names.split(",")) {
			if (!name.trim().isEmpty()) {
				userNames.add(name.trim());
			}
		}
	}
}
