/*
 * Serializable key–value setting: an item key, its value as text, a display name and a group, with
 * plain accessors. The class has no id field.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;

/**
 * User defined setting (table MON_SYS_USER_DEFINE_CONF).
 */
public class MonSysUserDefineConf implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The only identifying field; the value below stays a string whatever type it stands for.
	 */
	private String itemKey;

	private String itemVal;

	private String itemName;

	/**
	 * Free text grouping label; nothing here restricts its values.
	 */
	private String itemGroup;

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getItemVal() {
		return itemVal;
	}

	public void setItemVal(String itemVal) {
		this.itemVal = itemVal;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemGroup() {
		return itemGroup;
	}

	public void setItemGroup(String itemGroup) {
		this.itemGroup = itemGroup;
	}

}
