/*
 * Decides whether an event matches a notification rule, then sends the rule's notifications
 * through a queue sender by email, SMS, IM or custom channels. needToNotify combines the base rule
 * check with an optional timeframe check on the event's last occurrence. notifyI fills in the
 * action's users, reads the content for each Notify type from the event, and dispatches to one
 * channel method per type. Each channel method writes a notify or error log entry, wraps the
 * content in a container and sends it on qSender. When a send succeeds, the method sets a channel
 * flag to "1" in the session, but only if the session is an EventSession or a Map.
 */
package com.calranex.product.monitor.ep.process.service.impl;

import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.notify.NotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.AutoNotifyAction;
import com.calranex.product.monitor.ep.common.model.rule.action.Notify;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.util.ServiceUtil;
import com.calranex.product.monitor.ep.common.util.TimeframeUtil;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.INotifyService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "notifyService")
public class NotifyService implements INotifyService {
    private static final Logger logger = Logger.getLogger(NotifyService.class);

    @Autowired
    private EventNotifyLogService eventNotifyLogService;

    @Autowired
    public EventBaseProcessService eventBaseProcessService;

    /**
     * Queue sender bean named "serviceQSender"; every channel method hands its container to it and
     * uses the boolean it returns as the send result.
     */
    @Resource(name = "serviceQSender")
    public MQQueueSender qSender;

    /**
     * Starts from checkEvent(rule, event, 1). If the rule has an active time range, LASTOCCURRENCE
     * is parsed as epoch milliseconds and passed to TimeframeUtil.isExecute, which replaces the
     * result. If parsing fails, for example when the value is null or not numeric, the inner catch
     * logs the error and needDo keeps the true from checkEvent. Any exception from checkEvent
     * returns false.
     */
    @Override
    public boolean needToNotify(FMEvent event, EventRuleEntity rule) {
        boolean needDo = false;
        try {
            needDo = eventBaseProcessService.checkEvent(rule, event, 1);
            if (needDo && rule.isActiveTimeRange()) {
                try {
                    String lastOccurrence = event.get("LASTOCCURRENCE");
                    // Wrapping the value in a Date and calling getTime() returns the same long, so
                    // the timeframe check receives the parsed value unchanged.
                    Date date = new Date(Long.parseLong(lastOccurrence));
                    needDo = TimeframeUtil.isExecute(rule.getTimeframe(), date.getTime());
                } catch (Exception de) {
                    this.logger.error("Execution time check error.", de);
                }
            }
            return needDo;
        } catch (Exception e) {
            needDo = false;
            return needDo;
        }
    }

    /**
     * sendResult is overwritten by each channel call that returns, so the method returns the
     * outcome of the last such call. It stays true when there are no notifies, when every content
     * is blank, or when only unknown types appear. For types 1 (ok), 2 (fail), 4 (ok) the result
     * is true, even though the SMS send failed.
     */
    @Override
    public boolean notifyI(FMEvent event, Object eventSession, AutoNotifyAction action, Long ruleId, boolean isRecover) {
        this.logger.info("Automatic notification...");
        boolean sendResult = true;
        List<Notify> notifies = action.getNotifies();
        String serial = event.get("SERIAL");
        Integer sourceId = event.getInteger("SOURCEID");

        // Called once, before the loop. Every channel call below reads its recipients from
        // action.getUsers() after this call.
        eventBaseProcessService.setupUsers(action, event);
        // Timestamp used only for the error log entry written in the catch below.
        Long t = System.currentTimeMillis();
        for (Notify notify : notifies) {
            int type = notify.getType();
            // Content is stored on the event under a key per type, for example type 2 reads
            // "NOTIFY_CONTENT$2".
            String content = event.get("NOTIFY_CONTENT$" + type);

            // A recovery sends a fixed notice prefixed to the content. Because the prefix is added
            // before the blank check, a non-null empty content becomes the notice alone and is
            // still sent.
            if (isRecover && content != null) {
                String restoreString = "该告警已恢复.";
                content = restoreString + content;
            }

            // A blank content skips this notify and leaves sendResult at its previous value.
            if ((null == content) || (content.trim().isEmpty())) {
                this.logger.error("The notify content can not be null!! [" + type + "]");
            } else {
                try {
                    // Type 1 is email with a title, 2 is SMS, 4 is IM, and 5, 11 and 12 go to the
                    // custom path with the type passed through. Any other type matches no case and
                    // does nothing.
                    switch (type) {
                        case 1:
                            // The title key follows the content key pattern, so for email it is
                            // "NOTIFY_TITLE$1".
                            String title = event.get("NOTIFY_TITLE$" + type);
                            sendResult = notifyByEmail(serial, event, eventSession, title, content, action.getUsers(), ruleId, sourceId);
                            break;
                        case 2:
                            sendResult = notifyBySMS(serial, event, eventSession, content, action.getUsers(), ruleId, sourceId);
                            break;
                        case 4:
                            sendResult = notifyByWeChat(serial, event, eventSession, content, action.getUsers(), ruleId, sourceId);
                            break;
                        case 5:
                        case 11:
                    	    sendResult = notifyByCustom(serial, event, eventSession, content, action.getUsers(), type, ruleId, sourceId);
                    	    break;
                        case 12:
                    	    sendResult = notifyByCustom(serial, event, eventSession, content, action.getUsers(), type, ruleId, sourceId);
                    	    break;
                    }
                } catch (Exception e) {
                    // An exception from a channel is logged and recorded as an error entry for
                    // this type. sendResult keeps its previous value and the loop goes on to the
                    // next notify.
                    this.logger.error("An error occur when event notifyI,type : " + type + "reason:" + e.getMessage(), e);
                    this.eventNotifyLogService.writerErrLog(serial, ruleId, type, t, sourceId, action.getUsers(), RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);
                }
            }
        }
        return sendResult;
    }

    /**
     * Collects distinct non-empty email addresses; the HashSet drops duplicates shared by several
     * users. With no address it writes an error log and returns false without sending. Otherwise
     * the notify log is written before the send, so an entry exists even when the queue send
     * fails.
     */
    private boolean notifyByEmail(String serial, FMEvent event, Object eventSession, String title, String content, Set<UserEntity> users, Long ruleId, Integer sourceId) {
        boolean success = false;
        // userCode and email are kept only for the per-user log line.
        String userCode = "";
        String email = "";
        String eventTitle = event.get("EVENTTITLE");

        Set<String> emailList = new HashSet<String>();
        Long t = System.currentTimeMillis();
        for (UserEntity user : users) {
            email = user.getEmail();
            if ((null != email) && (!"".equals(email))) {
                userCode = user.getUserCode();
                emailList.add(email);
                this.logger.info("[" + serial + "]Send Email message,To:[" + userCode + "],Email address :[" + email + "]");
            }
        }
        if (emailList.isEmpty()) {
            this.logger.info("emailList is Empty...");
            this.eventNotifyLogService.writerErrLog(serial, ruleId, 1, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

            return false;
        }
        // Logs the full users set, including users without an email address.
        this.eventNotifyLogService.writerNotifyLog(serial, ruleId, 1, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

        // Falls back from the rule title to the event's EVENTTITLE and then to "Event". A title of
        // "  " with EVENTTITLE "Disk full" gives "Disk full", and when both are blank the result
        // is "Event".
        String emailTitle = title != null && !title.trim().isEmpty() ? title : (eventTitle != null && !eventTitle.trim().isEmpty()) ? eventTitle : "Event";
        INotifyDataContainer container = new NotifyDataContainer(1, 1);
        INotifyData element = ServiceUtil.wrapperMailDo(emailList.toArray(new String[emailList.size()]), emailTitle, content, serial,
                event.get("SOURCECINAME"));
        container.addElement(element);

        this.logger.info("===========>Add the event to send e-mail queue,the sourceCiName is:" + event.get("SOURCECINAME"));
        success = this.qSender.send(container);
        if (success) {
            // The session flag is set only on success and only for EventSession or Map sessions;
            // any other object, such as a Set, is left unchanged.
            if ((eventSession instanceof EventSession)) {
                ((EventSession) eventSession).put("ALARMEMAIL", "1");
            } else if ((eventSession instanceof Map)) {
                ((Map) eventSession).put("ALARMEMAIL", "1");
            }
            this.logger.info("[" + serial + "]send e-mail,to address:" + emailList);
        }
        return success;
    }

    /**
     * Uses the same gate-log-send pattern as email. phoneList only decides whether to send and is
     * used for logging; the wrapper receives the full users set with type 2 and the event's
     * SEVERITY.
     */
    @SuppressWarnings("rawtypes")
    private boolean notifyBySMS(String serial, FMEvent event, Object eventSession, String content, Set<UserEntity> users, Long ruleId, Integer sourceId) {
        boolean success = false;
        String userCode = "";
        String phoneNo = "";

        Set<String> phoneList = new HashSet<String>();
        Long t = System.currentTimeMillis();
        for (UserEntity user : users) {
            phoneNo = user.getMobileNo();
            if ((null != phoneNo) && (!"".equals(phoneNo))) {
                userCode = user.getUserCode();
                phoneList.add(phoneNo);
                this.logger.info("[" + serial + "]Send SMS message,To:[" + userCode + "],Telephone number:[" + phoneNo + "]");
            }
        }
        if (phoneList.isEmpty()) {
            this.logger.info("phoneList is Empty...");
            this.eventNotifyLogService.writerErrLog(serial, ruleId, 2, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

            return false;
        }
        this.eventNotifyLogService.writerNotifyLog(serial, ruleId, 2, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

        // The container is built with (1, 2), matching send type 2 used for the logs and the
        // wrapper.
        INotifyDataContainer container = new NotifyDataContainer(1, 2);
        INotifyData element = ServiceUtil.wrapperNotifyDataDo(users, 2, content, null, serial, event.get("SOURCECINAME"),
                event.get("SEVERITY"));
        container.addElement(element);

        success = this.qSender.send(container);
        if (success) {
            if ((eventSession instanceof EventSession)) {
                ((EventSession) eventSession).put("ALARMSMS", "1");
            } else if ((eventSession instanceof Map)) {
                ((Map) eventSession).put("ALARMSMS", "1");
            }
        }
        return success;
    }

    /**
     * Uses the same pattern as SMS, with users' IM numbers as the gate and type 4 throughout. A
     * success sets ALARMWECHAT.
     */
    private boolean notifyByWeChat(String serial, FMEvent event, Object eventSession, String content, Set<UserEntity> users, Long ruleId, Integer sourceId) {
        boolean success = false;

        String userCode = "";
        String weChatNo = "";
        Set<String> weChatNoList = new HashSet<String>();
        Long t = System.currentTimeMillis();
        for (UserEntity user : users) {
            weChatNo = user.getWeChatNo();
            if ((null != weChatNo) && (!"".equals(weChatNo))) {
                userCode = user.getUserCode();
                weChatNoList.add(weChatNo);
                this.logger.info("[" + serial + "]Send IM message,To:[" + userCode + "],IM number:[" + weChatNo + "]");
            }
        }
        if (weChatNoList.isEmpty()) {
            this.logger.info("IM No list is Empty...");
            this.eventNotifyLogService.writerErrLog(serial, ruleId, 4, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

            return false;
        }
        this.eventNotifyLogService.writerNotifyLog(serial, ruleId, 4, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);

        INotifyDataContainer container = new NotifyDataContainer(1, 4);
        INotifyData element = ServiceUtil.wrapperNotifyDataDo(users, 4, content, null, serial, event.get("SOURCECINAME"),
                event.get("SEVERITY"));
        container.addElement(element);

        success = this.qSender.send(container);
        if (success) {
            if ((eventSession instanceof EventSession)) {
                ((EventSession) eventSession).put("ALARMWECHAT", "1");
            } else if ((eventSession instanceof Map)) {
                ((Map) eventSession).put("ALARMWECHAT", "1");
            }
        }
        return success;
    }

    /**
     * Unlike the other channels, it does no recipient filtering and has no empty check, so it
     * always writes a notify log and sends. sendType 5, 11 and 12 all share the ALARMCUSTOM
     * session flag.
     */
    @SuppressWarnings("rawtypes")
    private boolean notifyByCustom(String serial, FMEvent event, Object eventSession, String content, Set<UserEntity> users, int sendType, Long ruleId, Integer sourceId) {
	    boolean success = false;
	    Long t = System.currentTimeMillis();

	    this.eventNotifyLogService.writerNotifyLog(serial, ruleId, sendType, t, sourceId, users, RuleTypeEnum.AUTO_NOTIFY, SendStatusEnum.IN);
	    INotifyDataContainer container = new NotifyDataContainer(1, sendType);
	    INotifyData element = ServiceUtil.wrapperNotifyDataDo(users, sendType, content, null, serial, event.get("SOURCECINAME"), event.get("SEVERITY"));
	    container.addElement(element);

	    success = this.qSender.send(container);
	    if (success) {
	        if ((eventSession instanceof EventSession)) {
	            ((EventSession) eventSession).put("ALARMCUSTOM", "1");
	        } else if ((eventSession instanceof Map)) {
	            ((Map) eventSession).put("ALARMCUSTOM", "1");
	        }
	    }
	    return success;
	}
}
