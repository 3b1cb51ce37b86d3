/*
 * Serializable holder for one dictionary group row: its id and its name, with plain accessors and
 * no checks.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;

/**
 * 数据字典分组配置(MON_SYS_DICT_GROUP), as carried in cache refresh messages.
 */
public class MonSysDictGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id that dictionary rows carry in their groupId field.
	 */
	private Long id;

	private String groupName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
