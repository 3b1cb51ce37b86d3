/*
 * Replaces every literal occurrence of a substring in the input, taking exactly three arguments:
 * input, target, replacement; no regex is involved.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import org.apache.log4j.Logger;

public class StringReplaceFunction implements DollarFunction {
	private static final Logger logger = Logger.getLogger(StringReplaceFunction.class);

	public String evaluate(String[] args) {
		String retValue = "";
		if (args == null || args.length == 0) {
			logger.error("Argument array is null or it's length 0 ");
			return null;
		}
		if (args.length != 3) {
			logger.error("Argument array length is not " + 3 + " ");
			return null;
		}
		// A null or empty input or target ends early, returning the input unchanged.
		if (args[0] == null || args[0].equals("")) {
			logger.error("the first argument is null or '' ");
			return args[0];
		}
		if (args[1] == null || args[1].equals("")) {
			logger.error("the second argument is null or '' ");
			return args[0];
		}

		String input = args[0];
		String patternStr = args[1];
		String replaceStr = args[2];
		// A null replacement deletes each occurrence, e.g. ("a-b-c", "-", null) gives "abc".
		if (replaceStr == null) {
			replaceStr = "";
		}

		retValue = input.replace(patternStr, replaceStr);
		return retValue;
	}

	public void setContext(Object... context) {

	}


}
