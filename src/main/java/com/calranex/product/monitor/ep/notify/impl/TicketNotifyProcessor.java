/*
 * Passes every element of a batch, unfiltered, to the ticket sender and always returns true,
 * including for an empty list. Each element's data map is logged and then sent. The sender's
 * result is not checked, and the sender may remove the "token" entry from that same map.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.ISender;
import com.calranex.product.monitor.ep.notify.INotifyProcessor;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 工单通知处理器
 * 
 * @category 工单通知处理器
 * 
 */
@Service(TicketNotifyProcessor.SERVICE_NAME)
public class TicketNotifyProcessor implements INotifyProcessor {

    /** 日志 */
    private static final Logger logger = Logger.getLogger(TicketNotifyProcessor.class);

    public static final String SERVICE_NAME = "ticketNotifyProcessor";

    @Resource(name = TicketNotifySender.SERVICE_NAME)
    private ISender ticketNotifySender;

    @Override
    public boolean process(List<INotifyData> list) {
        for (INotifyData element : list) {
            logger.info("Sending work order data info:" + element.getDataMap());
            ticketNotifySender.send(element.getDataMap());
        }
        return true;
    }

}
