/*
 * Cached dictionary entry: the inherited id and name plus a code, Chinese and English names and a
 * group id. None of its setters touch the inherited name, so getName returns whatever setName last
 * stored.
 */
package com.calranex.product.monitor.ep.common.model.cache;

/**
 * 数据字典缓存实体(MON_SYS_DICT的一行).
 */
public class DictEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	private String code;

	private String chineseName;

	private String englishName;

	/**
	 * Group id; DictGroupEntity keeps the matching entry ids in its dictIds set.
	 */
	private Long groupId;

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

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
