/*
 * Posts one SMS notification as JSON to the configured SMS URL and records the outcome in the
 * event notify log. The body holds the number array as telnos, the message as msg and the count as
 * count. A send counts as failed only when building or posting the request throws. In that case
 * the log entry is written as an error, with the fixed value 2 in the send-type position.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.util.RestUtil;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("smsNotifySender")
public class SmsNotifySender implements ISender {
	public static Logger logger = Logger.getLogger(SmsNotifySender.class);
	
	public static final String SERVICE_NAME = "smsNotifySender";
	
	@Value("${sms.noah.url}")
	private String smsUrl;

	@Autowired
	private EventNotifyLogService eventNotifyLogService;

	private boolean validate = true;
	/**
	 * 
	 * 功能描述：发送短信--noah
	 * @param ntfData
	 * @return
	 */
	@Override
	public boolean send(Map<String, Object> ntfData) {
		// The whole data map is logged as pretty-printed JSON before any field is read.
		logger.info("Sms message=====>>>>" + JSON.toJSONString(ntfData, true));
		boolean isSuccess = true;
		try {
			String [] telnoList = (String[]) ntfData.get("mobile_nums");
			String telMsg = (String)ntfData.get("mobile_msg");
			String count = (String)ntfData.get("mobile_count");
			// true makes the JSONObject keep insertion order, so the body fields appear as telnos,
			// msg, count.
			JSONObject contenJson = new JSONObject(true);
			contenJson.put("telnos", telnoList);
			contenJson.put("msg", telMsg);
			contenJson.put("count", count);
			// The response is not inspected, so only an exception from this call marks the send
			// failed.
			RestUtil.sendPostRequest(smsUrl, contenJson.toString(), null);

		} catch (Exception e) {

			isSuccess = false;
			logger.error("Send SMS message error!", e);
		}
		// 发送才生历史短信记录
		try {
			if(isSuccess) {
				eventNotifyLogService.writerNotifyLog((String)ntfData.get("serial"), 0L, 2, System.currentTimeMillis(), 0, null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
			}else {
				eventNotifyLogService.writerErrLog((String)ntfData.get("serial"), 0L, 2, System.currentTimeMillis(), 0, null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
			}
		} catch (Exception e){}
		logger.info("Sms notify successfully!!");
		return isSuccess;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getSmsUrl() {
		return smsUrl;
	}

	public void setSmsUrl(String smsUrl) {
		this.smsUrl = smsUrl;
	}
}
