/*
 * Serializable bean of six string fields that describes a close made here for an event that came
 * from another system. sourceId and sourceEventId identify that event in its own system, and
 * operator, processEngineer, faultReason and faultImpact describe the handling. It holds no logic;
 * each field has a plain getter and setter.
 */
package com.calranex.product.monitor.provider.monitor.bean;

import java.io.Serializable;

/**
 * 反向事件: tells the event's source system that the event was closed here (sent on the reverse queue).
 */
public class ReverseEvent implements Serializable {

	/**
	 * A fixed serial version keeps earlier serialized forms readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 4190530781566264733L;

	/**
	 * 操作, e.g. closed
	 */
	private String operator;

	/**
	 * 源系统事件ID
	 */
	private String sourceEventId;

	/**
	 * 源系统ID
	 */
	private String sourceId;

	/**
	 * 处理人
	 */
	private String processEngineer;

	/**
	 * 故障原因
	 */
	private String faultReason;

	/**
	 * 故障影响
	 */
	private String faultImpact;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getSourceEventId() {
		return sourceEventId;
	}

	public void setSourceEventId(String sourceEventId) {
		this.sourceEventId = sourceEventId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getProcessEngineer() {
		return processEngineer;
	}

	public void setProcessEngineer(String processEngineer) {
		this.processEngineer = processEngineer;
	}

	public String getFaultReason() {
		return faultReason;
	}

	public void setFaultReason(String faultReason) {
		this.faultReason = faultReason;
	}

	public String getFaultImpact() {
		return faultImpact;
	}

	public void setFaultImpact(String faultImpact) {
		this.faultImpact = faultImpact;
	}
}
