/*
 * Finds regular-expression matches in the first argument and returns the match at a zero-based
 * index, which defaults to 0. It returns "" when nothing matches and the input itself when no
 * pattern is given.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 正则表达式函数.
 *
 */
public class RegExpressionFunction implements DollarFunction {

	private static final Logger logger = Logger.getLogger(RegExpressionFunction.class);

	/**
	 * 默认构造函数
	 */
	public RegExpressionFunction() {
	}

	/**
	 * 计算正则表达式
	 * @param args 参数数组, 第一个参数是字符串，第二个是正则表达式，第三个是匹配序号（可选）
	 * @return 返回匹配到的字符串,找不到的话返回空字符串；只有一个参数时返回原字符串
	 */
	public String evaluate(String[] args) {
		String retValue = "";

		// An empty array or a null first argument gives "".
		if ((args.length != 0) && (args[0] != null)) {
			int index = 0;

			if (args.length < 2) {
				return args[0];
			}
			if (args.length > 2) {
				try {
					// A non-numeric index is only logged, so the first match (index 0) is used.
					index = Integer.parseInt(args[2]);
				} catch (NumberFormatException e) {
					logger.error(args[2] + " is not an index number.");
				}
			}
			String patternStr = args[1];
			// An invalid pattern throws PatternSyntaxException, which is not caught here.
			Pattern pattern = Pattern.compile(patternStr);
			String input = args[0];
			Matcher matcher = pattern.matcher(input);
			boolean matchFound = matcher.find();
			int i = 0;
			// retValue always holds the latest match, so an index past the last match, or a
			// negative one, returns the last match. For example, with input "a1b22c333" and
			// pattern "\d+", index "1" gives "22" and index "5" gives "333".
			while (matchFound) {
				int start = matcher.start();
				int end = matcher.end();
				retValue = input.substring(start, end);
				if (i == index) {
					break;
				}
				matchFound = matcher.find();
				i++;
			}

		}

		return retValue;
	}

	@Override
	public void setContext(Object... context) {
	}

}
