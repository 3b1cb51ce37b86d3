/*
 * Consumes JMS object messages, unwraps an INotifyDataContainer and hands its data list to the
 * INotifyProcessor registered for the container's integer type. Non-object messages, null
 * payloads, arrays, unknown types and empty lists are logged and dropped. The type-to-processor
 * map is injected through the setter and must be set before messages arrive, because onMessage
 * reads it without a null check.
 */
package com.calranex.product.monitor.ep.notify;

import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;

import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

public class NotifyListener implements MessageListener {

	private static final Logger logger = Logger.getLogger(NotifyListener.class);

	/**
	 * Keyed by INotifyDataContainer.getType(), and a missing key leaves the message unprocessed.
	 */
	private Map<Integer, INotifyProcessor> processorCacheMapping;

	@Override
	public void onMessage(Message message) {
		ObjectMessage objMsg = null;
		Object obj = null;
		INotifyDataContainer dc = null;

		if (message instanceof ObjectMessage) {
			try {
				objMsg = (ObjectMessage)message;
				obj = objMsg.getObject();
				// 解析消息，发送出去
				if (null == obj) {
					logger.warn("Receive a null object message");
					return;
				}

				// Arrays are turned away here, and any other payload is cast directly to
				// INotifyDataContainer below.
				if (obj.getClass().isArray()) {
					logger.warn("Receive array type mesage:" + message.getClass());
					logger.warn("Ignoring ...");
					return;
				}
				
				dc = (INotifyDataContainer) obj;
				logger.info("Receive a data object:" + dc.toString());
				
				INotifyProcessor processor = processorCacheMapping.get(dc.getType());
				
				if (null != processor) {
					List<INotifyData> ntfDataList = dc.getDataList();
					if (null == ntfDataList || ntfDataList.isEmpty()) {
						logger.warn("NotifyData list is NULL or empty !");
						return;
					}

					// The processor's result is only logged, and nothing is retried here.
					boolean isSuccess = processor.process(ntfDataList);
					if (isSuccess) {
						logger.info("Send message success!");
					} else {
						logger.warn("Send message fail! ");
					}
				} else {
					logger.warn("Can not find a match data type:" + dc.getType());
				}
			} catch (JMSException e) {
				logger.error("Can not retrieve jms object!", e);
			}
		} else {
			logger.warn("Receive other type mesage:" + message.getClass());
			logger.info("Message content:" + message.toString());
			logger.warn("Ignoring ...");
		}
	}

	public void setProcessorCacheMapping(Map<Integer, INotifyProcessor> processorCacheMapping) {
		this.processorCacheMapping = processorCacheMapping;
	}
}
