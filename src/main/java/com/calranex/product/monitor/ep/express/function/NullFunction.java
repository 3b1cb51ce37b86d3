/*
 * Replaces a null or blank first argument with the second one; otherwise the first argument is
 * returned unchanged.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

/**
 * Function that swap null, empty or blank("") value to default value.
 *
 */
public class NullFunction implements DollarFunction {

	@Override
	public String evaluate(String[] args) {
		String retVal = null;
		// With fewer than two arguments, the result is null; for example, ("  ", "N/A") gives
		// "N/A" and ("x", "N/A") gives "x".
		if (args.length >= 2) {
			String rawText = args[0];
			String defaultText = args[1];
			if (rawText == null || rawText.trim().equals("")) {
				retVal = defaultText;
			} else {
				retVal = rawText;
			}
		}
		return retVal;
	}

	@Override
	public void setContext(Object... context) {
	}

}
