/*
 * Replaces every regex match in the input with a replacement string, taking exactly three
 * arguments: input, pattern, replacement.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import org.apache.log4j.Logger;

public class StringReplaceAllFunction implements DollarFunction {
	private static final Logger logger = Logger.getLogger(StringReplaceAllFunction.class);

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
		// A null or empty input or pattern is logged and the input is returned as is.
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
		// A null replacement removes the matches.
		if (replaceStr == null) {
			replaceStr = "";
		}

		// The pattern is a regex and the replacement may use group references such as $1, so
		// literal special characters need escaping.
		retValue = input.replaceAll(patternStr, replaceStr);
		return retValue;
	}

	public void setContext(Object... context) {

	}


}
