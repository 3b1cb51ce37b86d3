/*
 * Three independent flags with no logic of their own; as primitives they default to false, so JSON
 * that lacks a key leaves that grouping off.
 */
package com.calranex.product.monitor.ep.common.model.rule.action;

/**
 * 聚合动作(rule type 20): which groupings an event is converged into an incident by.
 */
public class ConvergeAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * All three may be true at once; nothing here makes them exclusive.
	 */
	private boolean scene;

	private boolean application;

	private boolean cluster;

	public boolean isScene() {
		return scene;
	}

	public void setScene(boolean scene) {
		this.scene = scene;
	}

	public boolean isApplication() {
		return application;
	}

	public void setApplication(boolean application) {
		this.application = application;
	}

	public boolean isCluster() {
		return cluster;
	}

	public void setCluster(boolean cluster) {
		this.cluster = cluster;
	}
}
