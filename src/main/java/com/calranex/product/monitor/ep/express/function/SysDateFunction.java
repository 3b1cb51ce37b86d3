/*
 * Formats the current time with a SimpleDateFormat pattern, using yyyy-MM-dd HH:mm:ss unless
 * exactly one non-blank argument supplies another pattern.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SysDateFunction implements DollarFunction{
	private static final Logger logger=Logger.getLogger(SysDateFunction.class);
	private static final String DEFAULTDATEFORMAT="yyyy-MM-dd HH:mm:ss";
	
	@Override
	public String evaluate(String[] args) {
		String retVal=null;
		String format=DEFAULTDATEFORMAT;
		// With zero or two or more arguments the default pattern is used.
		if(args.length==1&&!"".equals(args[0].trim())){
			format=args[0];
		}
		try{
		    // An invalid pattern makes the SimpleDateFormat constructor throw
		    // IllegalArgumentException, caught below to return null.
		    SimpleDateFormat sdf=new SimpleDateFormat(format);
		    retVal=sdf.format(new Date());
		}catch(Exception e){
			logger.error("Parsing date string error according to the argument error.");
			return null;
		}
		return retVal;
	}

	@Override
	public void setContext(Object... context) {
		
	}

}
