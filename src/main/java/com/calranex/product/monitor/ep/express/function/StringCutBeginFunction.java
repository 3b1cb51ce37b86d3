/*
 * Returns the trimmed text before the first occurrence of a marker; e.g. ["abc : x", ":"] gives
 * "abc", and a missing marker gives null.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

public class StringCutBeginFunction implements DollarFunction {

	@Override
	public String evaluate(String[] args) {
		String retVal = null;

		// Arguments past the second are ignored.
		if (args.length >= 2) {
			String rawText = args[0];
			String endCond = args[1];

			int ps = rawText.indexOf(endCond);
			if (ps > -1) {
				retVal = rawText.substring(0, ps);

				if (retVal != null) {
					retVal = retVal.trim();
				}
			} else {
				System.out.println("sssssssssss: " + endCond);
			}
		}

		return retVal;
	}

	@Override
	public void setContext(Object... context) {

	}

}
