/*
 * Posts a custom notification as JSON to one of two configured URLs and records the outcome in the
 * event notify log. send builds a body of users, content, eventSerial, eventSeverity and a fixed
 * receiverType. It then picks the URL from the sendType value and calls sendByPost, which goes
 * through the shared HttpClient. A send counts as successful only when the response status line
 * equals the expected text. Afterwards a notify log or error log entry keyed by the event serial
 * is written, and exceptions while logging are caught so they never change the returned result.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
 *
 * 自定义方式发送
 * 两中发送方式
 */
@Service("customNotifySender")
public class CustomNotifySender implements ISender {
    public static Logger logger = Logger.getLogger(CustomNotifySender.class);
    public static final String SERVICE_NAME = "customNotifySender";

    @Value("${custom1.url}")
    private String custom1Url;
    @Value("${custom2.url}")
    private String custom2Url;

    @Autowired
    private EventNotifyLogService eventNotifyLogService;

    /**
     * Returns an empty JSONObject when the status line text matches retCode exactly. It returns
     * null on a mismatch, a null response or any exception, and callers only test for non-null.
     * The body is sent as UTF-8 JSON, and without content no entity is attached.
     */
    private static JSONObject sendByPost(String posUrl,
                                         JSONObject content, String retCode, Boolean isPrintln) {
        HttpPost httpPost = new HttpPost(posUrl);
        logger.debug("The URL of sending custom message:" + posUrl);
        httpPost.setHeader("Content-Type", "application/json");

        if (content != null) {
            StringEntity se = new StringEntity(content.toString(), "UTF-8");
            httpPost.setEntity(se);
        }

        CloseableHttpResponse response = null;
        try {
            response = HttpClient.excute(httpPost);
            if (response == null) {
                return null;
            }
            HttpEntity httpEntity = response.getEntity();

            // The whole status line string is compared. For example, "HTTP/1.1 200 OK" matches,
            // but "HTTP/1.0 200 OK" or "HTTP/1.1 201 Created" count as failures.
            if (!retCode.equals(response.getStatusLine().toString())) {
                logger.warn("Call the interface of the custom notify sender error"
                        + response.getStatusLine());
                // Reading the entity here consumes it before the response is closed in finally.
                logger.warn(EntityUtils.toString(httpEntity, "UTF-8"));
            } else {
                String rest = EntityUtils.toString(httpEntity, "UTF-8");
                if (isPrintln)
                    logger.info("The results of the custom notify sending:" + rest);
                return JSON.parseObject("{}");
            }
            return null;
        } catch (Exception e) {
            logger.error("Call the interface of the custom sender error", e);
            return null;
        } finally {
            // Closing in finally covers the success path, the mismatch path and the exception
            // path.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("Call the interface of the custom sender error", e);
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public boolean send(Map<String, Object> ntfData) {
        boolean isSuccess = true;
        // This default is kept when the lookup below throws, so the error log still receives a
        // send type.
        int sendType = 11;
        try {
            // A missing or non-Integer sendType throws here, and the catch then marks the send
            // failed.
            sendType = (Integer) ntfData.get("sendType");
            String users = (String) ntfData.get("users");
            String content = (String) ntfData.get("content");
            String serial = (String) ntfData.get("serial");
            String eventSeverity= (String) ntfData.get("severity");
            JSONObject jsonObject = new JSONObject(5);
            // users must be a JSON array string, and it is embedded in the body as an array rather
            // than as text.
            JSONArray usersArr  =JSONArray.parseArray(users);
            jsonObject.put("users", usersArr);
            jsonObject.put("content", content);
            jsonObject.put("eventSerial", serial);
            jsonObject.put("eventSeverity", eventSeverity);
            jsonObject.put("receiverType", "friend");
            logger.info("Sending custom massage=====>>>>" + jsonObject);

            // sendType 11 selects custom1Url, and any other value selects custom2Url.
            if (sendType == 11){
                isSuccess = sendByPost(custom1Url, jsonObject, "HTTP/1.1 200 OK", true) != null;
            }else {
                isSuccess = sendByPost(custom2Url, jsonObject, "HTTP/1.1 200 OK", true) != null;
            }

        } catch (Exception e) {

            isSuccess = false;
            logger.error("Sending custom message error!", e);
        }
        // 发送后生成历史通知记录
        try {
            if (isSuccess) {
                // The resolved sendType and the current time in milliseconds are passed to the log
                // entry.
                eventNotifyLogService.writerNotifyLog((String) ntfData.get("serial"), 0L, sendType,
                        System.currentTimeMillis(), 0, null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
            } else {
                eventNotifyLogService.writerErrLog((String) ntfData.get("serial"), 0L, sendType,
                        System.currentTimeMillis(), 0, null, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.OUT);
            }
        } catch (Exception e) {
            logger.error("insert notify log error", e);
        }
        return isSuccess;
    }
}
