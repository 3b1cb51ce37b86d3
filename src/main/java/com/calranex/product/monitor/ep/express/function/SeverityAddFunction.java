/*
 * Adds an integer delta to a severity level and caps the sum at the highest severity listed by the
 * SeverityService. That service is taken from the evaluation context, so setContext must run
 * first. Bad input degrades step by step: with no usable level it returns null, and with no usable
 * delta it returns the level unchanged.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.SeverityEntity;
import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 将事件级别加上给定的增量，结果不超过已定义的最大级别.
 * 调用格式：例如$ADD(severity, delta)。
 */
public class SeverityAddFunction implements DollarFunction {
	private static final Logger logger = Logger.getLogger(SeverityAddFunction.class);

	/**
	 * Must be set through setContext before evaluate reaches the severity lookup, or getList is
	 * called on null.
	 */
	public SeverityService severityService;
	
	public String evaluate(String[] args) {

		String retVal = null;

		// Exactly two arguments are accepted: the level and the delta.
		if (args == null || args.length != 2) {
			logger.error("Argument array is null or it's length is not 2");
			return null;
		}
		if (args[0] == null || args[0].equals("")) {
			logger.error("the first element is null or ''");
			return null;
		}
		// An empty delta gives back the level text as given, without parsing it.
		if (args[1] == null || args[1].equals("")) {
			logger.error("the second element is null or ''");
			return args[0];
		}
		
		if (args.length == 2) {
			int level =0;
			try {
				level = Integer.parseInt(args[0]);
			} catch (Exception e) {
				logger.error("Argument format error,the argument 1 is not integer or invalid");
				return null;
			}
			int param = 0 ;
			try {
				// A non-numeric delta gives back the parsed level, so " 3"-style input fails
				// above, while "3" with "x" returns "3".
				param = Integer.parseInt(args[1]);
			} catch (Exception e) {
				logger.error("Argument format error,the arguments 2 is not integer or invalid");
				return String.valueOf(level);
			}
			
			// The cap is the largest listed severity, starting from 0, so an empty list caps every
			// positive sum at 0.
			int max = 0;
			List<SeverityEntity> list = severityService.getList();
			for(SeverityEntity severity : list){
				if(max <= severity.getSeverity()){
					max = severity.getSeverity() ;
				}
			}
			// Only an upper cap is applied: level 3 with delta -1 gives 2, and with delta 5 and a
			// maximum of 5 gives 5; sums below zero pass through.
			int sum = level + param ;
			if(sum > max){
				sum = max ;
			}
			retVal = String.valueOf(sum);
			if (retVal != null) {
				retVal = retVal.trim();
			}
		}
		return retVal;
	}

	@Override
	public void setContext(Object... context) {	
		// The SeverityService is taken from wherever it stands in the context.
		for (Object service : context) {
			// If several SeverityService elements are present, the last one wins.
			if (service instanceof SeverityService) this.severityService = (SeverityService) service;
		}
	}

}
