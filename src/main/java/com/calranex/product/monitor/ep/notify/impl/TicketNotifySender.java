/*
 * Posts one ticket map as JSON to the REST endpoint set by "ticket.http.url". When the reply
 * carries a ticket number, it stores a ticket record for each event the ticket covers, and it
 * always writes a notify or error log. send drives the flow: it moves the token into a header,
 * posts, parses the reply, and calls sendTicketLog. sendTicketLog finds the ticket number and
 * hands off to saveTicketInfo for the batch insert.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.util.RestUtil;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.process.service.EventDBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 工单同步工单系统通知发送器
 * 
 * @category 工单同步工单系统通知发送器
 * 
 */
@Service(TicketNotifySender.SERVICE_NAME)
public class TicketNotifySender implements ISender {

    public static final String SERVICE_NAME = "ticketNotifySender";

    public static Logger logger = Logger.getLogger(TicketNotifySender.class);

    @Value("${ticket.http.url}")
    private String restSendBillNoah;
    @Autowired
    private EventDBService eventDBService;

    @Autowired
    private EventNotifyLogService eventNotifyLogService;

    @Override
    public boolean send(Map<String, Object> ticketData) {
        boolean isSuccess = false;
        try {
            String token = null;
            // The token is taken out of the map so it travels only as the "token" header and not
            // in the JSON body. This also removes it from the caller's map.
            if (ticketData.containsKey("token")) {
                token = (String) ticketData.get("token");
                ticketData.remove("token");
            }
            String paramJson = JSONObject.toJSON(ticketData).toString();
            logger.info("-----------Send ticket parameters through the Rest interface: \n" + paramJson);
            Map<String, String> headers = new HashMap<String, String>(1);
            headers.put("token", token);
            String returnJsonStr = RestUtil.sendPostRequest(restSendBillNoah, paramJson, headers);
            JSONObject restJson = JSONObject.parseObject(returnJsonStr);
            // A failure while reading the reply or storing ticket rows is logged here and does not
            // make the send count as failed.
            try {
                sendTicketLog(new JSONObject(ticketData), restJson);
            } catch (Exception e) {
                logger.error("-------Insert sent ticket log error.", e);
            }
            logger.info("-------The result of sent ticket through the Rest interface " + returnJsonStr);
            // Success means the POST and the parsing finished without an exception. A reply
            // without a ticket number still counts.
            isSuccess = true;
        } catch (Exception e) {
            logger.error("-------An exception occurred while sending the ticket", e);
            isSuccess = false;
        }
        try {
            if (isSuccess) {
                eventNotifyLogService.writerNotifyLog((String) ticketData.get("serial"), 0L, 3, System.currentTimeMillis(),
                        0, null, RuleTypeEnum.TICKET, SendStatusEnum.OUT);
            } else {
                eventNotifyLogService.writerErrLog((String) ticketData.get("serial"), 0L, 3, System.currentTimeMillis(), 0,
                        null, RuleTypeEnum.TICKET, SendStatusEnum.OUT);
            }
        } catch (Exception e) {
            logger.error("-------An exception occurred while writer the ticket log", e);
        }
        return isSuccess;
    }

    @SuppressWarnings("unchecked")
    private void sendTicketLog(JSONObject ticketDataJson, JSONObject restJson) {
        if (restJson.containsKey("data")) {
            JSONObject tikcetJson = restJson.getJSONObject("data");
            if (tikcetJson.containsKey("data")) {
                JSONObject data = tikcetJson.getJSONObject("data");
                if (data.containsKey("ticket_number") && data.getIntValue("success") == 1) {
                    ticketDataJson.put("ticketCode", data.getString("ticket_number"));
                    saveTicketInfo(ticketDataJson);
                }
            } else if (tikcetJson.containsKey("ticket_number") && tikcetJson.getBoolean("success")) {
                ticketDataJson.put("ticketCode", tikcetJson.getString("ticket_number"));
                saveTicketInfo(ticketDataJson);
            }
        }
    }

    /**
     * Stores the ticket info, one record per associated event serial.
     */
    private void saveTicketInfo(JSONObject ticketDataJson) {
        // Example: associatedSerials ["A","B"] yields two records of the ticket data, with serial
        // A and serial B. Without that key, a single record takes its serial from
        // eventInfo.serial.
        List<JSONObject> ticketDataList = new ArrayList<JSONObject>();
        if (ticketDataJson.containsKey("associatedSerials")) {
            JSONArray serials = ticketDataJson.getJSONArray("associatedSerials");
            for (int i = 0; i < serials.size(); i++) {
                String serial = serials.getString(i);
                // Cloning gives each record its own serial instead of overwriting one shared
                // object.
                JSONObject subObj = (JSONObject) ticketDataJson.clone();
                subObj.put("serial", serial);
                ticketDataList.add(subObj);
            }
        } else {
            JSONObject eventObj = ticketDataJson.getJSONObject("eventInfo");
            ticketDataJson.put("serial", eventObj.getString("serial"));
            ticketDataList.add(ticketDataJson);
        }
        eventDBService.batchInsertTicketInfo(ticketDataList);
    }
}
