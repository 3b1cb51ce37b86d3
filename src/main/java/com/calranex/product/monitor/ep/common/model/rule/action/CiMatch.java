/*
 * Serializable mapping entry held in a ComplementAction's list; it only stores fields, and
 * matchType decides which of ciAttr, ciClassId and ciValue apply.
 */
package com.calranex.product.monitor.ep.common.model.rule.action;

import java.io.Serializable;

/**
 * CI属性到事件字段的映射: matchType 0 copies ciAttr into eventAttr, 1 does so only for CIs of
 * class ciClassId, 2 writes the fixed ciValue.
 */
public class CiMatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private short matchType;

	private String ciAttr;

	private String eventAttr;

	/**
	 * A primitive long, so an entry that sets no class reads 0; only matchType 1 uses it.
	 */
	private long ciClassId;

	/**
	 * Used in place of ciAttr when matchType is 2; eventAttr is still the target field.
	 */
	private String ciValue;

	public short getMatchType() {
		return matchType;
	}

	public void setMatchType(short matchType) {
		this.matchType = matchType;
	}

	public String getCiAttr() {
		return ciAttr;
	}

	public void setCiAttr(String ciAttr) {
		this.ciAttr = ciAttr;
	}

	public String getEventAttr() {
		return eventAttr;
	}

	public void setEventAttr(String eventAttr) {
		this.eventAttr = eventAttr;
	}

	public long getCiClassId() {
		return ciClassId;
	}

	public void setCiClassId(long ciClassId) {
		this.ciClassId = ciClassId;
	}

	public String getCiValue() {
		return ciValue;
	}

	public void setCiValue(String ciValue) {
		this.ciValue = ciValue;
	}
}
