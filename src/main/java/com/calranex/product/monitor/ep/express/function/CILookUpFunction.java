/*
 * Lookup function that takes a key and a column name. It checks both values and the
 * EventRuleService taken from the evaluation context, but returns null on every path.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.cache.service.EventRuleService;
import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 根据关键字查找CI属性的函数，目前总是返回null.
 *
 */
public class CILookUpFunction implements DollarFunction {

	private static final Logger logger = Logger.getLogger(CILookUpFunction.class);

	/**
	 * Set only by setContext, from the first element of Expression's context array.
	 */
	public EventRuleService eventRuleService;

	@Override
	public String evaluate(String[] args) {
		String retVal = null;

		// Expression splits the text inside the parentheses on commas, so exactly two
		// comma-separated values are needed here.
		if (args == null || args.length != 2) {
			logger.error("Argument array is null or it's length is not 2");
			return null;
		}

		if (args == null || args.length != 2) {
			return retVal;
		}
		try {
			// 传入两个参数：关键字，列名
			String key = args[0];
			String column = args[1];

			if (key == null || "".equals(key.trim())) {
				return null;
			}
			if (column == null || "".equals(column.trim())) {
				return null;
			}

			// Without a service from the context there is nothing to look up in.
			if (eventRuleService == null) {
				return null;
			}

		} catch (Exception e) {
			logger.debug("Cannot evaluate function, the arguments are " + Arrays.asList(args), e);
		}

		return retVal;
	}

	/**
	 * The cast throws if the first context element is not an EventRuleService, and an empty
	 * context array fails with an index error.
	 */
	@Override
	public void setContext(Object... context) {
		// Expression's context holds the EventRuleService first (or null when none was set).
		this.eventRuleService = (EventRuleService) context[0];
	}
}
