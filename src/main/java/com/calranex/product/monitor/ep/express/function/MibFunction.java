/*
 * Function that returns an empty string for any non-null argument array and ignores its context.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

/**
 * MIB函数.
 *
 */
public class MibFunction implements DollarFunction {

	/**
	 * 默认构造函数
	 */
	public MibFunction() {
	}

	/**
	 * 计算MIB函数，目前总是返回空字符串
	 * @param args 参数数组
	 * @return 空字符串
	 */
	public String evaluate(String[] args) {
		// Both return paths give "", while a null array throws at args.length.
		String retValue = "";

		if ((args.length != 0) && (args[0] != null)) {
			return retValue;
		}

		return retValue;
	}

	@Override
	public void setContext(Object... context) {
	}

}
