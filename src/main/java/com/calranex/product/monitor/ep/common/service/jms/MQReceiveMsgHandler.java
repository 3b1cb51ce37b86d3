package com.calranex.product.monitor.ep.common.service.jms;

import com.calranex.product.monitor.ep.common.service.ServiceException;

/**
 * Handler of the messages a MQQueueReceiver or MQTopicReceiver takes in.
 */
public interface MQReceiveMsgHandler {

	/**
	 * 处理文本消息: the text of a TextMessage
	 */
	void processMsg(String msg) throws ServiceException;

	/**
	 * 处理其它消息: the object of an ObjectMessage, or the message itself (MapMessage, BytesMessage)
	 */
	void processMsg(Object obj) throws ServiceException;
}
