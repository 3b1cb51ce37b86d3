/*
 * Turns one telephone notify map into a JSON message, puts it on the message queue bean named
 * "telphoneQSender", then records the outcome through the notify log service. Only the
 * "telephoneNums" and "eventMsg" entries go into the queued message. "serial" is used only for the
 * log entry.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 电话通知发送器
 * 
 * @category 电话通知发送器
 */
@Service(TelephoneNotifySender.SERVICE_NAME)
public class TelephoneNotifySender implements ISender {

	public static Logger logger = Logger.getLogger(TelephoneNotifySender.class);

	public static final String SERVICE_NAME = "telephoneNotifySender";

	@Resource(name = "telphoneQSender")
	public MQQueueSender qSender;

	@Autowired
	private EventNotifyLogService eventNotifyLogService;

	@Override
	public boolean send(Map<String, Object> telephoneData) {
		logger.info("Send telephone speech =====>>>>" + JSON.toJSONString(telephoneData, true));
		boolean result = false;
		try {
			JSONObject json = new JSONObject();
			json.put("telephoneNums", telephoneData.get("telephoneNums"));
			json.put("eventMsg", telephoneData.get("eventMsg"));
			logger.debug("Telephone object::" + json);
			// result becomes true only if building the JSON and the queue send both finish without
			// an exception.
			qSender.send(json.toString());
			result = true;
		} catch (Exception ex) {
			result = false;
			logger.error("Send telephone voice message error!", ex);
		}
		// Success writes a notify log and failure writes an error log. Any exception here is
		// ignored, so the returned value reflects only the queue send.
		try {
			if (result) {
				// Both log calls pass the same arguments: 5, the AUTO_NOTIFY rule type and the OUT
				// status.
				eventNotifyLogService.writerNotifyLog((String) telephoneData.get("serial"), 0L, 5, System.currentTimeMillis(), 0,
						null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
			} else {
				eventNotifyLogService.writerErrLog((String) telephoneData.get("serial"), 0L, 5, System.currentTimeMillis(), 0,
						null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
			}
		} catch (Exception ex) {

		}
		return result;
	}
}
