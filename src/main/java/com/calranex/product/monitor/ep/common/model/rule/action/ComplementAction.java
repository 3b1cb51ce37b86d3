package com.calranex.product.monitor.ep.common.model.rule.action;

import java.util.List;

/**
 * CI增补动作(rule type 12): the CI attributes copied onto the event.
 */
public class ComplementAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private List<CiMatch> ciMatches;

	public List<CiMatch> getCiMatches() {
		return ciMatches;
	}

	public void setCiMatches(List<CiMatch> ciMatches) {
		this.ciMatches = ciMatches;
	}
}
