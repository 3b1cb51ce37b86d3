/*
 * Cuts a fixed-length piece from text using a 1-based start position and returns it trimmed, or
 * null when the position or length is not an integer or falls outside the text.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import org.apache.log4j.Logger;

public class SubstringFunction implements DollarFunction{
	private static final Logger logger=Logger.getLogger(SubstringFunction.class);
	
	@Override
	public String evaluate(String[] args) {
		String retVal=null;
		if(args!=null&&args.length!=0){
			// Any argument count other than three, or an empty text, returns the text argument
			// unchanged.
			if(args[0]==null||args[0].equals("")||args.length!=3){
				logger.error("Argument array length is not 3 or first element is null or ''");
				return args[0];
			}
		}
		else{
			logger.error("Argument array is null or it's length 0");
			return null;
		}
		if(args.length==3){
	    	String rawText=args[0];
	    	int startIndex=0;int length=0;
	    	try{
	    		startIndex=Integer.parseInt(args[1]);
	    		length=Integer.parseInt(args[2]);
	    		// Start counts from 1, so for "abcdef" with start 2 and length 3 the end check is
	    		// 2-1+3=4 <= 6 and the result is "bcd".
	    		if(startIndex<=0||startIndex>rawText.length()||length<=0||length>rawText.length()
	    				||startIndex-1+length>rawText.length()){
	    			throw new Exception("Argument format error");
	    		}
	    	}catch(Exception e){
	    		logger.error("Argument format error,the second or third element is not integer or invalid");
				return null;
	    	}
	    	retVal=rawText.substring(startIndex-1,startIndex-1+length);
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
