package com.calranex.product.monitor.ep.transfer;

/**
 * The parameter is untyped, so each implementation casts it or passes it on as it stands.
 */
public interface EventTransferHandler {
	/**
	 * 发送事件报文
	 * 
	 * @param obj
	 *            事件对象
	 */
	public void send(Object obj);
}
