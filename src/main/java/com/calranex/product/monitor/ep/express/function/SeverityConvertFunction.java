/*
 * Maps a numeric severity level to its Chinese or English display name by looking it up in the
 * list a SeverityService supplies. setContext must run first to hand over that service; until then
 * evaluate returns null.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.SeverityEntity;
import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SeverityConvertFunction implements DollarFunction{
	private static final Logger logger=Logger.getLogger(SeverityConvertFunction.class);
	/**
	 * Set by setContext; while null, evaluate returns null.
	 */
	public  SeverityService severityService;
	
	@Override
	public String evaluate(String[] args) {
		String retVal=null;
		if(args!=null&&args.length==2){
			try {
			    if(args!=null&&args.length==2){
			    	// A non-numeric level throws here and is caught by the outer handler, which
			    	// logs at debug and leaves null as the result.
			    	int severity=Integer.valueOf(args[0]);
			    	// Selector: 1 picks the Chinese name and 2 the English name; any other value,
			    	// e.g. "3", returns null.
			    	int chnOREng=0;
			    	try{
			    		chnOREng=Integer.parseInt(args[1]);
			    		if(!(chnOREng==1||chnOREng==2)){
			    			throw new Exception("Argument format error");
			    		}
			    	}catch(Exception e){
			    		logger.error("Argument format error,the second element is not 1 or 2");
						return null;
			    	}
			    	String chnName=null;String engName=null;
			    	if(severityService==null){
			    		return null;
			    	}
			    	List<SeverityEntity> list=severityService.getList();
			    	// The first entity whose level matches wins; with no match both names stay
			    	// null and null is returned.
			    	for(SeverityEntity el:list){
			    		if(severity==el.getSeverity()){
			    			chnName=el.getChineseName();
			    			engName=el.getEnglishName();
			    			break;
			    		}
			    	}
			    	if(chnName==null&&engName==null){
			    		return null;
			    	}
			    	if(chnOREng==1){
			    		retVal=chnName;
			    	}
			    	if(chnOREng==2){
			    		retVal=engName;
			    	}
			    } 
			    
			}catch(Exception e){
				logger.debug("Cannot evaluate function, the arguments are "+ Arrays.asList(args),e);
			}
		}
		else{
			logger.error("Argument array is null or it's length is not "+2);
			return null;
		}
		return retVal;
	}
	@Override
	public void setContext(Object... context) {
		// The SeverityService is taken from wherever it stands in the context.
		for (Object service : context) {
			// If several services are passed, the last one in the array is kept.
			if (service instanceof SeverityService) this.severityService = (SeverityService) service;
		}
		
	}

}
