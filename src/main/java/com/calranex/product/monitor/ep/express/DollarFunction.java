package com.calranex.product.monitor.ep.express;

/**
 * 带有美金字符("$")的函数,需要实现该接口.<br>
 *
 */
public interface DollarFunction {

	/**
	 * 计算函数的值
	 * 
	 * @param args 函数参数
	 * @return 函数的值
	 */
	public String evaluate(String[] args);

	/**
	 * 设置计算时的上下文
	 * @param context
	 */
	public void setContext(Object... context);

}
