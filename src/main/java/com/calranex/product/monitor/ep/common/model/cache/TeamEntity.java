/*
 * Collects a team's user ids one by one through addUserId, and holds the user codes as a set that
 * the caller replaces whole.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * 团队缓存实体: the user ids collected from MON_GROUP_USER, later swapped for user codes.
 */
public class TeamEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so addUserId works right after construction; a repeated id is kept once.
	 */
	private Set<Long> userIds = new HashSet<Long>();

	private Set<String> userCodes = new HashSet<String>();

	public void addUserId(Long userId) {
		userIds.add(userId);
	}

	public Set<Long> getUserIds() {
		return userIds;
	}

	public void clearUserIds() {
		userIds.clear();
	}

	public Set<String> getUserCodes() {
		return userCodes;
	}

	public void setUserCodes(Set<String> userCodes) {
		this.userCodes = userCodes;
	}
}
