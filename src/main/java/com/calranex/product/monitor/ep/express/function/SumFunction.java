/*
 * Adds two integer strings and returns the sum as a string; a bad second argument falls back to
 * the first number alone.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import org.apache.log4j.Logger;

public class SumFunction implements DollarFunction{
	private static final Logger logger=Logger.getLogger(SumFunction.class);
	
	@Override
	public String evaluate(String[] args) {
		String retVal=null;
		if(args!=null&&args.length==2){
			if(args[0]==null||args[0].equals("")){
				logger.error("the first element is null or ''");
				return null;
			}
			// An empty second argument returns the first argument as given, without checking it is
			// a number.
			if(args[1]==null||args[1].equals("")){
				logger.error("the second element is null or ''");
				return args[0];
			}
		}
		else{
			logger.error("Argument array is null or it's length is not 2");
			return null;
		}
		if(args.length==2){
	    	int value=0; int param=0;
	    	try{
	    		value=Integer.parseInt(args[0]);
	    	}catch(Exception e){
	    		logger.error("Argument format error,the argument 1 is not integer or invalid");
				return null;
	    	}
	    	try{
	    		param=Integer.parseInt(args[1]);
	    	}
	    	catch (Exception e) {
	    		logger.error("Argument format error,the arguments 2 is not integer or invalid");
				// A non-integer second argument yields the first value, e.g. ("5", "x") gives "5".
				return String.valueOf(value);
			}
	    	// Plain int addition, so a sum beyond the int range wraps around.
	    	retVal=String.valueOf(value+param);
	    	if(retVal!=null){
	    		retVal=retVal.trim();
	    	}
	    }
		return retVal;
	}

	@Override
	public void setContext(Object... context) {
		
	}

}
