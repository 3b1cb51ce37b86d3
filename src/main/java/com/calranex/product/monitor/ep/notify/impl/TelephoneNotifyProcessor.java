/*
 * Filters a batch of notify data for telephone delivery and hands each usable element's map to the
 * injected telephone sender. An element is skipped, with a warning, when its "eventMsg" text is
 * empty or its "telephoneNums" array is null or empty. The boolean result reports only whether any
 * element was passed on. The sender's own result is not checked.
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

/**
 * 电话通知处理器
 * 
 * @category 电话通知处理器
 */
@Service(TelephoneNotifyProcessor.SERVICE_NAME)
public class TelephoneNotifyProcessor implements INotifyProcessor {

    /** 日志 */
    private static final Logger logger = Logger.getLogger(TelephoneNotifyProcessor.class);

    public static final String SERVICE_NAME = "telephoneNotifyProcessor";

    @Resource(name = TelephoneNotifySender.SERVICE_NAME)
    private ISender telephoneNotifySender;

    @Override
    public boolean process(List<INotifyData> list) {
        String content = null;
        String[] telephoneList = null;
        int size = list.size();
        int skipCount = 0;
        for (INotifyData element : list) {
            content = (String) element.get("eventMsg");
            telephoneList = (String[]) element.get("telephoneNums");
            // Example: in a list of three where one element has no numbers, skipCount ends at 1,
            // so the method still returns true.
            if (StringUtil.isEmpty(content) || telephoneList == null || telephoneList.length == 0) {
                logger.warn("TelephoneList or content is empty!");
                logger.warn("Telephone List:" + telephoneList + "|Telephone content:" + content);
                skipCount++;
            } else {
                String serial = (String) element.get("serial");
                logger.info("Sending a telephone message. Serial:" + serial + ", Content:" + content);
                telephoneNotifySender.send(element.getDataMap());
            }
        }
        // An empty list also returns false, because skipCount and size are both 0.
        if (skipCount == size) {
            return false;
        } else {
            return true;
        }
    }

}
