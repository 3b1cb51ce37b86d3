/*
 * Serializable holder for one severity row: an id, the numeric severity level, and its Chinese and
 * English names, with plain accessors and no checks.
 */
package com.calranex.product.monitor.comm.model.monitor.conf;

import java.io.Serializable;

/**
 * 事件级别配置(MON_SYS_SEVERITY), as carried in cache refresh messages.
 */
public class MonSysSeverity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * The level value itself, separate from the row id; the two name fields label this value.
	 */
	private Integer severity;

	private String chineseName;

	private String englishName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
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
