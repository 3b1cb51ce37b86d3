/*
 * Screens a batch of notify data for WeChat delivery and forwards each usable element's map to the
 * injected WeChat sender. An element is skipped, with a warning, when "wechat_msg" is empty or
 * "wechat_nums" is null or empty. The result says only whether anything was forwarded. The
 * sender's result is ignored.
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
 * 微信通知处理器
 * 
 * @category 微信通知处理器
 */
@Service(WeChatNotifyProcessor.SERVICE_NAME)
public class WeChatNotifyProcessor implements INotifyProcessor {

    /** 日志 */
    private static final Logger logger = Logger.getLogger(WeChatNotifyProcessor.class);

    public static final String SERVICE_NAME = "weChatNotifyProcessor";

    @Resource(name = WeChatNotifySender.SERVICE_NAME)
    private ISender weChatNotifySender;

    @Override
    public boolean process(List<INotifyData> list) {
        String content = null;
        String[] weChatNums = null;
        int size = list.size();
        int skipCount = 0;
        for (INotifyData element : list) {
            content = (String) element.get("wechat_msg");
            weChatNums = (String[]) element.get("wechat_nums");
            // Example: with two elements, one of which has an empty message, skipCount ends at 1
            // and the method returns true.
            if (StringUtil.isEmpty(content) || weChatNums == null || weChatNums.length == 0) {
                logger.warn("WeChat number or content is empty!");
                logger.warn("WeChat numbers:" + weChatNums + "|Wechat msg content:" + content);
                skipCount++;
            } else {
                String serial = (String) element.get("serial");
                logger.info("Sending a WeChat message. Serial:" + serial + ",  Content:" + content);
                weChatNotifySender.send(element.getDataMap());
            }
        }
        // false means every element was skipped. This includes an empty list, where both counts
        // are 0.
        if (skipCount == size) {
            return false;
        } else {
            return true;
        }
    }

}
