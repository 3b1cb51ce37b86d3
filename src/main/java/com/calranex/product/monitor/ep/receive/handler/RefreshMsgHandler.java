/*
 * Handles cache-refresh messages arriving on the configuration topic. The String path parses the
 * JSON into a NotificationCache and passes it to CacheManagerService.updateCache. Failures in
 * either processMsg overload are logged and not rethrown, so a bad message does not propagate back
 * to the receiver.
 */
package com.calranex.product.monitor.ep.receive.handler;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.cache.service.CacheManagerService;
import com.calranex.product.monitor.ep.common.model.cache.NotificationCache;
import com.calranex.product.monitor.ep.common.model.notify.Notification;
import com.calranex.product.monitor.ep.common.service.ServiceException;
import com.calranex.product.monitor.ep.common.service.jms.MQReceiveMsgHandler;

import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

/**
 * 配置表刷新消息处理
 */
public class RefreshMsgHandler implements MQReceiveMsgHandler
{
	private Logger logger = Logger.getLogger(RefreshMsgHandler.class);
		
	public CacheManagerService cacheManagerService;
	
	public RefreshMsgHandler(CacheManagerService cacheManagerService) {
		this.cacheManagerService = cacheManagerService;
	}
	
	@Override
	public void processMsg(Object obj) throws ServiceException {
		Notification notification = null;
		try {
			if (obj instanceof ObjectMessage) {
				// An ObjectMessage payload is unwrapped; any other object is cast directly, and a
				// type mismatch ends in the catch.
				notification = (Notification) ((ObjectMessage) obj).getObject();
			} else {
				notification = (Notification) obj;
			}
		} catch (Exception e) {
			logger.error("Update cache error. Reason:" + e.getMessage(), e);
		}
	}

	@Override
	public void processMsg(String jsonMsg) throws ServiceException {
		// Null or empty payloads are ignored without logging.
		if (jsonMsg == null || "".equals(jsonMsg)) {
			return;
		}
		NotificationCache message = null;
		try {
			message = JSONObject.parseObject(jsonMsg, NotificationCache.class);
			cacheManagerService.updateCache(message); // 更新缓存
		} catch (Exception e) {
			// The raw JSON is appended to the log so a malformed or rejected refresh message can
			// be inspected.
			logger.error("Update cache error. Reason:" + e.getMessage() + "=====：" + jsonMsg, e);
		}
	}
}
