/*
 * Function that returns null for any arguments and ignores its context.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

/**
 * Resource function, currently always returns null
 *
 */
public class ResourceFunction implements DollarFunction {

	@Override
	public void setContext(Object... context) {
	}

	@Override
	public String evaluate(String[] args) {
		return null;
	}
}
