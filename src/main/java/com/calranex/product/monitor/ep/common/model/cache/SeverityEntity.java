/*
 * Holds one cached severity row: its numeric level and its Chinese and English display names, set
 * and read through plain accessors.
 */
package com.calranex.product.monitor.ep.common.model.cache;

/**
 * 事件级别缓存实体(MON_SYS_SEVERITY的一行), cached under its severity level.
 */
public class SeverityEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a row not yet filled has a null level rather than 0.
	 */
	private Integer severity;

	private String chineseName;

	private String englishName;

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
