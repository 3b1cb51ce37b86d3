/*
 * Sends one WeChat notification by posting a JSON body to the URL set by "weChat.url", then
 * records the outcome with the notify log service. send renames the incoming map's keys into the
 * request body and calls sendByPost. sendByPost reports success by returning a non-null object.
 * The post goes through the shared HttpClient helper, and the response is closed here after use.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.notify.HttpClient;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 微信通知发送器
 * 
 * @category 微信通知发送器
 */
@Service(WeChatNotifySender.SERVICE_NAME)
public class WeChatNotifySender implements ISender {

    public static Logger logger = Logger.getLogger(WeChatNotifySender.class);

    public static final String SERVICE_NAME = "weChartNotifySender";

    @Value("${weChat.url}")
    private String weChatUrl;

    @Autowired
    private EventNotifyLogService eventNotifyLogService;

    /**
     * 微信消息发送
     * 
     * @param url
     * @param json
     * @param retCode
     * 
     * @return
     */
    private static JSONObject sendByPost(String url, JSONObject json, String retCode, Boolean isPrintln) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        // With a null json, the request is sent with no body.
        if (json != null) {
            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            response = HttpClient.excute(post);
            if (response == null) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (retCode.equals(response.getStatusLine().toString())) {
                String rest = EntityUtils.toString(entity, "UTF-8");
                if (isPrintln) {
                    logger.info("The results of the WeChat sending:" + rest);
                }
                return JSON.parseObject("{}");
            } else {
                logger.warn("Call the interface of the WeChat sender error" + response.getStatusLine());
                logger.warn(EntityUtils.toString(entity, "UTF-8"));
                return null;
            }
        } catch (Exception e) {
            logger.error("Call the interface of the WeChat sender error", e);
        } finally {
            // Closing runs on every path where a response was obtained, including the returns
            // inside the try.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("Call the interface of the WeChat sender error", e);
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    @Override
    public boolean send(Map<String, Object> weChatData) {
        boolean result = false;
        try {
            String[] wxNumList = (String[]) weChatData.get("wechat_nums");
            String pszMsg = (String) weChatData.get("wechat_msg");
            String serial = (String) weChatData.get("serial");
            String severity = (String) weChatData.get("severity");
            // The body uses different key names from the incoming map, for example "wechat_nums"
            // becomes "weChatNums". receiverType is fixed to "friend".
            JSONObject json = new JSONObject(5);
            json.put("weChatNums", wxNumList);
            json.put("weChatMsg", pszMsg);
            json.put("eventSerial", serial);
            json.put("eventSeverity", severity);
            json.put("receiverType", "friend");

            logger.info("Sending WeChat massage=====>>>>" + json);
            // Only a non-null reply from sendByPost counts as sent. The reply content itself is
            // not inspected.
            result = sendByPost(weChatUrl, json, "HTTP/1.1 200 OK", true) != null;
        } catch (Exception ex) {
            result = false;
            logger.error("Sending WeChat message error!", ex);
        }
        // Logging errors are caught and logged, so they never change the returned result.
        try {
            if (result) {
                eventNotifyLogService.writerNotifyLog((String) weChatData.get("serial"), 0L, 4, System.currentTimeMillis(), 0,
                        null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
            } else {
                eventNotifyLogService.writerErrLog((String) weChatData.get("serial"), 0L, 4, System.currentTimeMillis(), 0,
                        null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
            }
        } catch (Exception ex) {
            logger.error("insert notify log error", ex);
        }
        return result;
    }
}
