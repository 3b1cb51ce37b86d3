/*
 * Extracts the trimmed text after a start marker, either up to an optional end marker or, without
 * one, up to the first whitespace; null when a marker is not found.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

public class StringCutFunction implements DollarFunction {

	@Override
	public String evaluate(String[] args) {
		String retVal = null;

		if (args.length >= 2) {
			String rawText = args[0];
			String startCond = args[1];
			String endCond = null;
			if (args.length >= 3) {
				endCond = args[2];
			}

			int ps = rawText.indexOf(startCond);
			if (ps > -1) {
				ps += startCond.length();
				if (endCond == null) {
					String temp = rawText.substring(ps);
					temp = temp.trim();
					
					// Splitting on the first whitespace keeps only the first token, e.g. "x:42 up"
					// with marker "x:" gives "42".
					String[] values = temp.split("\\s", 2);
					if (values.length > 0) {
						retVal = values[0];
					}
				} else {
					// The end marker is searched only after the start marker, so an earlier copy
					// of it is ignored.
					int pe = rawText.indexOf(endCond, ps);
					if (pe > -1) {
						retVal = rawText.substring(ps, pe);
					}
				}
				
				if (retVal != null) {
					retVal = retVal.trim();
				}
			}
		}

		return retVal;
	}

	@Override
	public void setContext(Object... context) {

	}

	public static void main(String[] args) {
		StringCutFunction func = new StringCutFunction();
		String rv = func.evaluate(new String[] { "ip_addr:10.203.160.21 InterFaceIndex:67109377 is linkDown", "ip_addr:" });
		System.out.print(rv);
	}
}
