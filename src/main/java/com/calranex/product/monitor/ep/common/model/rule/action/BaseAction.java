package com.calranex.product.monitor.ep.common.model.rule.action;

import java.io.Serializable;

/**
 * 规则动作基类. Each rule type with a typed action names its class in RuleType.actionClass, and
 * the rule's ACTION column JSON is parsed into it.
 */
public abstract class BaseAction implements Serializable {

	private static final long serialVersionUID = 1L;
}
