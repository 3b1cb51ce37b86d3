package com.calranex.product.monitor.ep.common.model.protocol;

import com.calranex.product.monitor.ep.common.model.rule.action.AssociateAction;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.model.rule.action.BaseAction;
import com.calranex.product.monitor.ep.common.model.rule.action.ComplementAction;
import com.calranex.product.monitor.ep.common.model.rule.action.ConvergeAction;
import com.calranex.product.monitor.ep.common.model.rule.action.TicketAction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 规则类型: 1 redefine, 2 filter, 3 compress, 4 auto upgrade, 5 auto close, 6 notify, 7 ticket,
 * 8 auto workflow, 9 associate, 10 suppress, 12 CI complement, 13 KPI link, 14 severity redefine,
 * 20 converge.
 */
public final class RuleType {

	/** 规则默认优先级; a matched CI complement rule of another priority ends the rule loop */
	public static final BigDecimal DEFAULT_PRIORITY_UPPER = BigDecimal.ZERO;

	/** 规则类型 -> 动作类, for the types whose ACTION JSON is parsed into a typed action */
	public static final Map<Integer, Class<? extends BaseAction>> actionClass;

	/** 规则引擎为之生成动态类的全部规则类型 */
	public static final Set<Integer> RuleTypeSet;

	static {
		Map<Integer, Class<? extends BaseAction>> map = new HashMap<Integer, Class<? extends BaseAction>>();
		map.put(4, AutoNotifyAction.class);
		map.put(6, AutoNotifyAction.class);
		map.put(7, TicketAction.class);
		map.put(9, AssociateAction.class);
		map.put(12, ComplementAction.class);
		map.put(20, ConvergeAction.class);
		actionClass = Collections.unmodifiableMap(map);

		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int type : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 20 }) {
			set.add(type);
		}
		RuleTypeSet = Collections.unmodifiableSet(set);
	}

	private RuleType() {
	}
}
