package com.calranex.product.monitor.ep.common.model.notify;

import java.util.Map;

/**
 * 通知发送器：把一条通知数据发给外部系统（邮件、短信、微信、电话、工单、自定义）。
 */
public interface ISender {

	/**
	 * 发送
	 * @param ntfData 通知数据
	 * @return 是否发送成功
	 */
	boolean send(Map<String, Object> ntfData);
}
