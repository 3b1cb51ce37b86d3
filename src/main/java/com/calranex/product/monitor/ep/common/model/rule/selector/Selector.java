/*
 * One condition of a filter, with all three parts kept as raw strings; a SelectorList groups these
 * conditions.
 */
package com.calranex.product.monitor.ep.common.model.rule.selector;

import java.io.Serializable;

/**
 * 过滤条件的一项: event field (property), operator and value, e.g. SEVERITY >= 3.
 */
public class Selector implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;

	private String operator;

	/**
	 * Kept as text even for numeric comparisons such as SEVERITY >= 3, so nothing here checks that
	 * it fits the operator or the property's type.
	 */
	private String value;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
