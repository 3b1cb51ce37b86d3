/*
 * Validates each SMS notification in a batch and passes the valid ones to the SMS sender. An item
 * needs non-empty mobile_count and mobile_msg strings and a mobile_nums string array whose first
 * element is non-null. Items that fail are logged, counted and skipped. The sender's return value
 * is not read, so only rejected items count, and the batch fails only when every item was
 * rejected.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.util.StringUtil;
import com.calranex.product.monitor.ep.notify.INotifyProcessor;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("smsNotifyProcessor")
public class SmsNotifyProcessor implements INotifyProcessor{
	private static final Logger logger = Logger.getLogger(SmsNotifyProcessor.class);
	
	public static final String SERVICE_NAME = "smsNotifyProcessor";
	
	@Resource(name = SmsNotifySender.SERVICE_NAME)
	private ISender smsNotifySender;

	@Override
	public boolean process(List<INotifyData> ntfDataList) {
		String mobile_count = null;
		String mobile_msg = null;
		String [] mobile_nums = null;
		
		int failCount = 0;
		int totalCount = ntfDataList.size();
		
		for(INotifyData ntfData : ntfDataList) {
			mobile_count 	= (String)ntfData.get("mobile_count");
			mobile_msg 		= (String)ntfData.get("mobile_msg");
			mobile_nums 	= (String [])ntfData.get("mobile_nums");
			// Only the first number is checked for null, and later entries are passed on as they
			// are.
			if(StringUtil.isEmpty(mobile_count) || StringUtil.isEmpty(mobile_msg) || null == mobile_nums ||  mobile_nums.length == 0 || null == mobile_nums[0]) {
				logger.warn("Count|PhoneList or content is empty!");
				logger.warn("Phone count:" + mobile_count + "|Phone List:" + mobile_nums + "|Phone content:" + mobile_msg);
				++failCount;
				
				continue;
			}
			String serial = (String) ntfData.get("serial");
			logger.info("Sending a sms message. Serial:" + serial+ ", Content:" + mobile_msg);

			smsNotifySender.send(ntfData.getDataMap());
		}
		
		// Example: 4 items with 4 rejected returns false, and 4 items with 3 rejected returns
		// true. An empty list also returns false.
		if(failCount == totalCount) {
			return false;
		}
		
		return true;
	}

}
