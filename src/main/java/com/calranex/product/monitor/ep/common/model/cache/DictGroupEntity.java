/*
 * Cached dictionary group entry: the inherited id and name, a group name and the set of its
 * dictionary entry ids. addElement adds ids one at a time and recreates the set if it was set to
 * null.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据字典分组缓存实体(MON_SYS_DICT_GROUP的一行) with the ids of the cached dicts of the group.
 */
public class DictGroupEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String groupName;

	/**
	 * Empty by default so addElement works without a prior setDictIds call.
	 */
	private Set<Long> dictIds = new HashSet<Long>();

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Set<Long> getDictIds() {
		return dictIds;
	}

	public void setDictIds(Set<Long> dictIds) {
		this.dictIds = dictIds;
	}

	/**
	 * 添加字典id
	 */
	public void addElement(Long dictId) {
		// Covers a null passed to setDictIds, so adding never fails on a missing set.
		if (dictIds == null) {
			dictIds = new HashSet<Long>();
		}
		// A repeated id leaves the set unchanged, so adding the same entry twice is harmless.
		dictIds.add(dictId);
	}
}
