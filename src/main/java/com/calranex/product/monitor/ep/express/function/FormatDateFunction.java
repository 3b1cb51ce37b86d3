/*
 * Reparses a date string from one SimpleDateFormat pattern into another. The output pattern
 * defaults to "yyyy-MM-dd HH:mm:ss" when no third argument is given. When an input is missing or
 * does not parse, the original date string is returned instead of failing.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 将给予的日期字符串按照当前给予的格式“format1”解析成特定格式“format2”的日期时间字符串，仅用于事件事件处理映射
 * 调用格式：例如$FORMATDATE(date1, format1, format2)，其中，date1表示传入的日期时间字符串；format1表示该日期字符串所符合的日期格式；
 * format2表示结果日期时间的格式，可缺省；缺省则转化为默认的日期格式。
 */
public class FormatDateFunction implements DollarFunction {
	private static final Logger logger = Logger.getLogger(FormatDateFunction.class);
	private static final String DEFAULTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	public String evaluate(String[] args) {

		if (args == null || args.length == 0) {
			logger.error("Argument array is null or it's length 0");
			return null;
		}
		// With a single argument, the date string comes back unchanged, and so does a null first
		// element.
		if (args[0] == null || args.length < 2 || args[0].equals("")) {
			logger.error("Argument array length less than 2 or first element is null or ''");
			return args[0];
		}

		String dateStr = args[0];
		String oldFormat = args[1];
		// A null input pattern also leaves the date untouched.
		if(oldFormat==null || dateStr.equals("")){
			return dateStr;
		}
		String resultFormat=null;
		// Arguments beyond the third are ignored.
		if (args.length >= 3) {
			resultFormat = args[2];
		} else {
			resultFormat = DEFAULTDATEFORMAT;
		}
		// An invalid pattern string makes SimpleDateFormat throw IllegalArgumentException, which
		// is not caught here.
		SimpleDateFormat sdf = new SimpleDateFormat(oldFormat);
		Date date = null;
		try {
			// parse reads from the start of the string and may ignore trailing text. A date-only
			// pattern gives midnight, so the default output ends in "00:00:00".
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			logger.error("Parsing date string error according to old format.");
			return dateStr;
		}
		String retVal = null;
		sdf = new SimpleDateFormat(resultFormat);
		retVal = sdf.format(date);
		return retVal;
	}

	@Override
	public void setContext(Object... context) {
	}

}
