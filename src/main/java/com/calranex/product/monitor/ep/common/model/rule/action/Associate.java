package com.calranex.product.monitor.ep.common.model.rule.action;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 关联动作的一项: associateType 1 creates a new event, 2 updates the current event, 3 updates
 * the associated events; values maps event fields to expressions.
 */
public class Associate implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer associateType;

	private JSONObject values;

	public Integer getAssociateType() {
		return associateType;
	}

	public void setAssociateType(Integer associateType) {
		this.associateType = associateType;
	}

	public JSONObject getValues() {
		return values;
	}

	public void setValues(JSONObject values) {
		this.values = values;
	}
}
