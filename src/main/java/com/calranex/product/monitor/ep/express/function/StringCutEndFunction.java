/*
 * Returns the trimmed text after the first occurrence of a marker, or null when the marker is
 * absent or fewer than two arguments are given.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

public class StringCutEndFunction implements DollarFunction {

	@Override
	public String evaluate(String[] args) {
		String retVal = null;

		if (args.length >= 2) {
			String rawText = args[0];
			String startCond = args[1];

			int ps = rawText.indexOf(startCond);
			if (ps > -1) {
				// Skips past the marker itself so it is not part of the result.
				ps += startCond.length();

				retVal = rawText.substring(ps, rawText.length());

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
		StringCutEndFunction func = new StringCutEndFunction();
		String rv = func.evaluate(new String[] { "输入错误包，端口： Serial6/0/0/29:0", "端口：" });
		System.out.print(rv);
	}
}
