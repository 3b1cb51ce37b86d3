/*
 * Serializable holder for one data dictionary row: an id, the id of the group it belongs to, a
 * code and a Chinese and an English name. Values are set and read through plain accessors with no
 * checks or defaults.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;

/**
 * 数据字典配置(MON_SYS_DICT), as carried in cache refresh messages.
 */
public class MonSysDict implements Serializable {

	/**
	 * Fixed version id, so serialized copies stay readable as long as the field list is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Id of the dictionary group the entry is filed under; no check here that such a group exists.
	 */
	private Long groupId;

	private String code;

	private String chineseName;

	private String englishName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}
}
