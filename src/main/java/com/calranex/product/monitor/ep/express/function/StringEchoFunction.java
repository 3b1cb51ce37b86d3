/*
 * Passes the first argument through unchanged, but turns a null or whitespace-only value into
 * null.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

public class StringEchoFunction implements DollarFunction {

	@Override
	public String evaluate(String[] args) {
		String text = args[0];
		if (text == null || text.trim().equals("")) {
			return null;
		}
		
		return text;
	}

	@Override
	public void setContext(Object... context) {

	}

}
