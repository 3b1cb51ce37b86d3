package com.calranex.product.monitor.ep.common.model.rule.action;

import java.math.BigDecimal;
import java.util.List;

/**
 * 关联动作(rule type 9). actionType 2 (or none) is the normal mode, triggered when at least
 * associateCount associated events are found; any other value is the auto mode, triggered when
 * the share of associated events against the calKey field exceeds percent, the events having
 * to agree on equalKeys.
 */
public class AssociateAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private Integer actionType;

	private int associateCount;

	private BigDecimal percent;

	private String calKey;

	private List<String> equalKeys;

	private List<Associate> associates;

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public int getAssociateCount() {
		return associateCount;
	}

	public void setAssociateCount(int associateCount) {
		this.associateCount = associateCount;
	}

	public BigDecimal getPercent() {
		return percent;
	}

	public void setPercent(BigDecimal percent) {
		this.percent = percent;
	}

	public String getCalKey() {
		return calKey;
	}

	public void setCalKey(String calKey) {
		this.calKey = calKey;
	}

	public List<String> getEqualKeys() {
		return equalKeys;
	}

	public void setEqualKeys(List<String> equalKeys) {
		this.equalKeys = equalKeys;
	}

	public List<Associate> getAssociates() {
		return associates;
	}

	public void setAssociates(List<Associate> associates) {
		this.associates = associates;
	}
}
