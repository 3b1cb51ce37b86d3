/*
 * Validates each mail notification in a batch and passes the valid ones to the mail sender. An
 * item needs a non-empty subject, non-empty content and a non-empty toAddresses string array.
 * Otherwise it is logged, counted as a failure and skipped. The sender's return value is not read,
 * so only rejected items count, and the batch is reported failed only when every item was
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

@Service("mailNotifyProcessor")
public class MailNotifyProcessor implements INotifyProcessor{
	private static final Logger logger = Logger.getLogger(MailNotifyProcessor.class);
	
	public static final String SERVICE_NAME = "mailNotifyProcessor";
	
	@Resource(name = MailNotifySender.SERVICE_NAME)
	private ISender mailNotifySender;
	
	@Override
	public boolean process(List<INotifyData> ntfDataList) {
		String subject = null;
		String content = null;
		String [] toAddress = null;
		
		int failCount = 0;
		int totalCount = ntfDataList.size();
		for(INotifyData notifyData : ntfDataList) {
			subject = (String)notifyData.get("subject");
			content =  (String)notifyData.get("content");
			// toAddresses must be stored as a String[], and any other type throws
			// ClassCastException out of process.
			toAddress =  (String [])notifyData.get("toAddresses");
			if(StringUtil.isEmpty(subject) || StringUtil.isEmpty(content) || null == toAddress ||  toAddress.length == 0) {
				logger.warn("Subject is empty! or ToAddress is empty! or Content is empty!");
				logger.warn("Subject:" + subject + "|ToAddress:" + toAddress + "content:" + content);
				
				++failCount;
				
				continue;
			}
			
			mailNotifySender.send(notifyData.getDataMap());
		}
		
		// An empty list gives 0 == 0 and so returns false.
		if(failCount == totalCount) {
			return false;
		}
		
		return true;
	}

}
