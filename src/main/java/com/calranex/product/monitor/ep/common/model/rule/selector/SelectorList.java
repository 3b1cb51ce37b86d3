package com.calranex.product.monitor.ep.common.model.rule.selector;

import java.io.Serializable;
import java.util.List;

/**
 * 一组过滤条件, joined with AND; the groups of a selector html array are joined with OR.
 */
public class SelectorList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Selector> selectors;

	public List<Selector> getSelectors() {
		return selectors;
	}

	public void setSelectors(List<Selector> selectors) {
		this.selectors = selectors;
	}
}
