package com.calranex.product.monitor.ep.common.model.cache;

import java.io.Serializable;
import java.util.List;

/**
 * 缓存刷新消息, sent as JSON on the refresh topic, e.g.
 * {"tableName":"MON_SYS_RULE","type":2,"bean":{...MonSysRule...}} or
 * {"tableName":"MON_SYS_RULE","type":0,"ids":[12,13]}.
 * type: 0 delete (ids), 1 add (bean or beanList), 2 update (bean), 3 status (ids and a bean
 * holding the new state). The modify-time window (yyyyMMddHHmmss) is used by the caches that
 * sync themselves from the CMDB or Elasticsearch.
 */
public class NotificationCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName;

	private Integer type;

	private long[] ids;

	private Object bean;

	private List<Object> beanList;

	private Long startModifyTime;

	private Long endModifyTime;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public long[] getIds() {
		return ids;
	}

	public void setIds(long[] ids) {
		this.ids = ids;
	}

	public Object getBean() {
		return bean;
	}

	public void setBean(Object bean) {
		this.bean = bean;
	}

	public List<Object> getBeanList() {
		return beanList;
	}

	public void setBeanList(List<Object> beanList) {
		this.beanList = beanList;
	}

	public Long getStartModifyTime() {
		return startModifyTime;
	}

	public void setStartModifyTime(Long startModifyTime) {
		this.startModifyTime = startModifyTime;
	}

	public Long getEndModifyTime() {
		return endModifyTime;
	}

	public void setEndModifyTime(Long endModifyTime) {
		this.endModifyTime = endModifyTime;
	}
}
