/*
 * Sends each notification in a batch through the custom sender, and reports the batch as failed
 * only when every item failed. Items whose users JSON array is empty, or whose content is empty
 * while users is set, are counted as failures and skipped. The remaining items go to the sender as
 * their full data map, and a false return from the sender also counts as a failure.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.util.StringUtil;
import com.calranex.product.monitor.ep.notify.INotifyProcessor;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("customNotifyProcessor")
public class CustomNotifyProcessor implements INotifyProcessor {
	private static final Logger	logger			= Logger.getLogger(CustomNotifyProcessor.class);
	public static final String	SERVICE_NAME	= "customNotifyProcessor";

	@Resource(name = CustomNotifySender.SERVICE_NAME)
	private ISender						customNotifySender;
	@Override
	public boolean process(List<INotifyData> ntfDataList) {
		String content = null;
		String users = null;
		int failCount = 0;
		int totalCount = ntfDataList.size();
		for (INotifyData notifyData : ntfDataList) {


			content = (String) notifyData.get("content");
			users = (String) notifyData.get("users");
			// When users is empty or absent, the content check is skipped entirely and the item is
			// still sent.
			if(!BinaryUtils.isEmpty(users)) {
				// users must be a JSON array string, and a parse exception propagates out of
				// process, ending the rest of the batch.
				JSONArray userArray = JSON.parseArray(users);
				if (StringUtil.isEmpty(content) || userArray.size() <= 0) {
					logger.warn("Custom notify user list or content is empty!");
					logger.warn("Custom numbers:" + userArray.toString() + "|Custom msg content:" + content);
					++failCount;
					continue;
				}
			}
			String serial = (String) notifyData.get("serial");
			logger.info("Sending a custom message. Serial:" + serial+ ",  Content:" + content);

			if (!customNotifySender.send(notifyData.getDataMap())) {
				++failCount;
			}
		}


		// Example: 3 items with 2 failures returns true. An empty list gives 0 == 0 and returns
		// false.
		if (failCount == totalCount) {
			return false;
		}

		return true;
	}

}
