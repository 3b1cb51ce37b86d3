/*
 * Receives monitoring events from a message queue and turns each one into an FMEvent. It accepts a
 * JSON string holding one object or an array, a JMS map, bytes, text or object message, or a bare
 * Notification. processEvent then routes each event by its STATUS. A status of 2 closes stored
 * events: by SOURCEEVENTID/SOURCEID in autoCloseEvent, or by a web-supplied serial list in
 * manualCloseEvents. A status of 11 acknowledges stored events, and any other status is validated
 * by checkEvent and handed to EventProcessEngine. Every method that parses or formats dates uses
 * the one datetimeFormat instance, and events that fail validation are stored through
 * progressErrorEvent.
 */
package com.calranex.product.monitor.ep.receive.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventFormat;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.cache.service.SeverityService;
import com.calranex.product.monitor.ep.common.model.cache.DictEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.Notification;
import com.calranex.product.monitor.ep.common.model.protocol.OperateTypeEnum;
import com.calranex.product.monitor.ep.common.service.ServiceException;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.service.jms.MQReceiveMsgHandler;
import com.calranex.product.monitor.ep.common.util.TransJsonUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.bean.MonEventDurationLog;
import com.calranex.product.monitor.ep.log.service.EventDurationService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.log.service.MaPeriodEventsRecoverService;
import com.calranex.product.monitor.ep.process.EventProcessEngine;
import com.calranex.product.monitor.ep.process.service.EventDBService;
import com.calranex.product.monitor.ep.process.service.EventDataValidateService;
import com.calranex.product.monitor.ep.process.service.EventIncidentService;
import com.calranex.product.monitor.ep.process.service.RecoverNotifyService;
import com.calranex.product.monitor.ep.transfer.EventTransferHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Message handler whose collaborators and switches are all injected through the constructor; it
 * keeps no per-message state in fields, only on the FMEvent being processed.
 */
public class EventReceiveMsgHandler implements MQReceiveMsgHandler {
	public EventDBService eventDBService;
	public IEventEsService eventEsService;
	public EventProcessEngine eventProcessEngine;
	public SimpleDateFormat datetimeFormat;
	public MQQueueSender qSender;
	public EventProcessLogService eventProcessLogService;
	public EventDurationService eventDurationService;
	public String region;
	public EventTransferHandler eventTransferHandler;
	public SeverityService severityService;
	public DictService dictService;
	
	public EventDataValidateService incorrectEventService;
	public EventIncidentService eventIncidentService;
	/**
	 * When true, autoCloseEvent keeps matches whose severity appears in notCloseSeverity, setting
	 * them to status 3 instead of deleting them.
	 */
	public Boolean enableNotClose;
	/**
	 * Matched by substring, not by list item: with "3,5", severity 5 is found at index 2 and is
	 * kept open.
	 */
	public String notCloseSeverity;
	public RecoverNotifyService recoverNotifyService;
	/**
	 * When false, a source close that matches more than one stored event is refused and resent as
	 * a recovery event.
	 */
	public Boolean enableBatchClose;
	public MaPeriodEventsRecoverService maPeriodEventsRecoverService;
	/**
	 * When false, a source close that matches no stored event is validated and resent to the
	 * engine as a recovery event; when true it is only logged.
	 */
	public Boolean enableResendDiscardEvents;
	
	private Logger logger = Logger.getLogger(EventReceiveMsgHandler.class);
	
	public EventReceiveMsgHandler(EventDBService eventDBService,IEventEsService eventEsService,EventProcessEngine eventProcessEngine,String datetimeFormat,MQQueueSender qSender,
			EventProcessLogService eventProcessLogService,EventDurationService eventDurationService,String region,EventTransferHandler eventTransferHandler,SeverityService severityService
			,DictService dictService,EventDataValidateService incorrectEventService,EventIncidentService eventIncidentService,Boolean enableNotClose
			,String notCloseSeverity,RecoverNotifyService recoverNotifyService,Boolean enableBatchClose,MaPeriodEventsRecoverService maPeriodEventsRecoverService
			,Boolean enableResendDiscardEvents){
		this.eventDBService = eventDBService;
		this.eventEsService = eventEsService;
		this.eventProcessEngine = eventProcessEngine;
		// The pattern is compiled once and reused; processDateData tries it first and falls back
		// to "yyyy-MM-dd HH:mm:ss".
		this.datetimeFormat = new SimpleDateFormat(datetimeFormat);
		this.qSender = qSender;
		this.eventProcessLogService = eventProcessLogService;
		this.eventDurationService = eventDurationService;
		this.region = region;
		this.eventTransferHandler = eventTransferHandler;
		this.severityService = severityService;
		this.dictService = dictService;
		
		this.incorrectEventService = incorrectEventService;
		this.eventIncidentService = eventIncidentService;
		this.enableNotClose = enableNotClose;
		this.notCloseSeverity = notCloseSeverity;
		this.recoverNotifyService = recoverNotifyService;
		this.enableBatchClose = enableBatchClose;
		this.maPeriodEventsRecoverService = maPeriodEventsRecoverService;
		this.enableResendDiscardEvents = enableResendDiscardEvents;
	}
	@Override
	public void processMsg(String eventMsg) throws ServiceException {
	
		// Only a message whose very first character is '[' is treated as an array; anything else
		// goes to the single-object branch.
		if(!eventMsg.startsWith("[")){
			try {
				JSONObject eventMsgObj;
				try {
					eventMsgObj = JSONObject.parseObject(eventMsg);
					// The event and its sourceEvent text are built from the object returned by
					// TransJsonUtil, not from the raw message.
					eventMsgObj = TransJsonUtil.transObject(eventMsgObj);
				}catch(JSONException ex) {
					logger.error("Received Event error! Reason:"+ex.getMessage(), ex);
					return;
				}
				FMEvent event = new FMEvent(eventMsgObj);
				processEvent(eventMsgObj.toString(),event);
			} catch (JSONException e) {
				logger.error("Received Event error! Reason:"+e.getMessage(),e);
			}
		}else{
			try {
				// If the array itself cannot be parsed, the whole batch is dropped by the outer
				// catch.
				JSONArray eventMsgArray = JSONArray.parseArray(eventMsg);
				for(int i=0;i<eventMsgArray.size();i++){
					JSONObject eventMsgObj;
					// A bad element is skipped and the loop goes on, but a JSONException thrown
					// from processEvent stops the rest of the batch.
					try {
						eventMsgObj = eventMsgArray.getJSONObject(i);
						eventMsgObj = TransJsonUtil.transObject(eventMsgObj);
					}catch(JSONException ex) {
						logger.error("Received Event error! Reason:"+ex.getMessage(), ex);
						continue;
					}					
					FMEvent event = new FMEvent(eventMsgObj);
					processEvent(eventMsgObj.toString(),event);
				}
			} catch (JSONException e) {
				logger.error("Received Event error! Reason:"+e.getMessage(),e);
			}
		}
	}
	@Override
	public void processMsg(Object obj) throws ServiceException {
		try {
			String sourceEvent;
			FMEvent event;
			// Map names are upper-cased and every value is read as a string; unlike the other
			// branches, this one does not call TransJsonUtil.
			if(obj instanceof MapMessage){
				MapMessage mm = (MapMessage)obj;
				Enumeration<String> mapNames = mm.getMapNames();
				JSONObject eventMsgObj = new JSONObject();
				while(mapNames.hasMoreElements()){
					String mapName = mapNames.nextElement();
					eventMsgObj.put(mapName.toUpperCase(), mm.getString(mapName));
				}
				event = new FMEvent(eventMsgObj);
			}
			else if(obj instanceof BytesMessage){
				BytesMessage bm = (BytesMessage)obj;
				// The body length is cast to int and the bytes are decoded as UTF-8 JSON.
				byte[] bys = new byte[(int)bm.getBodyLength()];
				bm.readBytes(bys);
				String bMsg = new String(bys, StandardCharsets.UTF_8);
				JSONObject eventMsgObj = JSONObject.parseObject(bMsg);
				eventMsgObj = TransJsonUtil.transObject(eventMsgObj);
				event = new FMEvent(eventMsgObj);
			}else if(obj instanceof TextMessage){
				// The text is not parsed as JSON: convert wraps it as the summary of a system
				// event, which goes straight to the engine without processEvent's routing or
				// checkEvent's validation.
				TextMessage tm = (TextMessage)obj;
				String msg = tm.getText();
				event = convert(msg);
				this.eventProcessEngine.handle(event);
				return;
			}else if(obj instanceof ObjectMessage){
				// The payload must be a Notification whose content is a HashMap of event fields.
				Notification notification = (Notification) ((ObjectMessage)obj).getObject();
				HashMap hm = (HashMap) notification.getContent();
				JSONObject eventMsgObj = new JSONObject(hm);
				eventMsgObj = TransJsonUtil.transObject(eventMsgObj);
				event = new FMEvent(eventMsgObj);
				// WEBCLOSESERIALS is copied onto the event explicitly, because processEvent reads
				// it for manual closes.
				if(eventMsgObj.containsKey("WEBCLOSESERIALS")){
					event.put("WEBCLOSESERIALS", eventMsgObj.getString("WEBCLOSESERIALS"));
				}
			}else {
				// Anything that is not one of the JMS types above is cast directly to
				// Notification.
				Notification notification = (Notification)obj;
				HashMap hm = (HashMap) notification.getContent();
				JSONObject eventMsgObj = new JSONObject(hm);
				eventMsgObj = TransJsonUtil.transObject(eventMsgObj);
				event = new FMEvent(eventMsgObj);
			}
			// Here sourceEvent is the field map's toString form, not JSON; it is what the logs and
			// stored error events will hold.
			sourceEvent = event.getFieldMap().toString();
			logger.info("Received Event, content:" + sourceEvent);
			processEvent(sourceEvent,event);
		} catch (JMSException e) {
			logger.error("Received Event error! Reason:"+e.getMessage(),e);
		}
	}
	
	/**
	 * Routing example: STATUS 2 with SOURCEID 5 and SOURCEEVENTID "abc" goes to autoCloseEvent;
	 * STATUS 11 goes to ackEvent; a null or missing STATUS goes to checkEvent, which rejects it
	 * because STATUS is a required field.
	 */
	private void processEvent(String sourceEvent, FMEvent event){
		String serial = event.get("SERIAL");
		Integer status = event.getInteger("STATUS");
		Integer sourceId = event.getInteger("SOURCEID");
		String sourceEventId = event.get("SOURCEEVENTID");
		// IFNOTIFY defaults to 0 only when the key is absent; a value that is present is left as
		// it is.
		if(!event.containsKey("IFNOTIFY")) {
			event.putInteger("IFNOTIFY", 0);
		}
		if(Integer.valueOf(2).equals(status)) {
			//事件自动恢复或手工批量处理
			if(!isNull(sourceEventId) && null != sourceId) {
				autoCloseEvent(sourceEvent, event, status, sourceId, sourceEventId);
				// The event is queued to the recovery service after autoCloseEvent returns,
				// whether or not any stored event was closed.
				maPeriodEventsRecoverService.putEventToQueue(event);
			} else if(!isNull(serial) && event.get("CLOSEINFO") != null && isNull(sourceEventId)){
				JSONArray serialJsArray = JSONArray.parseArray(event.get("WEBCLOSESERIALS"));
				String[] serialArray = new String[serialJsArray.size()];
				serialJsArray.toArray(serialArray);
				manualCloseEvents(event, serialArray, status);
			}
		} else {
			if(Integer.valueOf(11).equals(status)) {
				ackEvent(sourceEvent, event, serial, sourceId, sourceEventId);
			} else {
				boolean isRightFormat = checkEvent(sourceEvent, event);
				if (isRightFormat) {
					eventProcessEngine.handle(event);
				}
			}
		}
	}
	
	/**
	 * Acknowledges stored events that share the incoming SOURCEEVENTID and SOURCEID; if there are
	 * none, the ack itself is processed as a new event.
	 */
	private void ackEvent(String sourceEvent, FMEvent event, String serial, Integer sourceId, String sourceEventId) {
		long time = System.currentTimeMillis();
		String now = datetimeFormat.format(new Timestamp(time));
		String[] updateFields = {"AckInfo","AckTime","AckUID","Acknowledged"};
		String[] updateQueryFields = {"DuplicateSerial"};
		String[] queryConditionFields = {"SourceEventID","SourceId"};

		List<FMEvent> events = eventDBService.getEventsByFields(event, queryConditionFields);
		// STATUS and ACKNOWLEDGED are set before the lookup result is checked, so the fallback to
		// the engine also sees an acknowledged event with status 1.
		event.putInteger("STATUS", 1);
		event.putInteger("ACKNOWLEDGED", 1);
		if(!isNull(event.get("MODIFYUSER"))){
			event.put("ACKUID", event.get("MODIFYUSER"));
		} else {
			event.put("ACKUID", "");
		}
		if(!isNull(event.get("MODIFYMESSAGE"))){
			event.put("ACKINFO", event.get("MODIFYMESSAGE"));
		} else {
			event.put("ACKINFO", "");
		}
		if(!isNull(event.get("STATECHANGE"))){
			event.put("ACKTIME", event.get("STATECHANGE"));
		} else {
			// "now" is formatted with datetimeFormat, so formatEventDate can parse it back into a
			// long date before the update.
			event.put("ACKTIME", now);
		}
		
		if(events.size() > 0){
			FMEvent eventRe = events.get(0);
			
			// A serial in the message takes precedence; only when it is empty is the first match's
			// serial used.
			if(BinaryUtils.isEmpty(serial)){
				serial = eventRe.get("SERIAL");
			}

			event.put("SERIAL", serial);
			event.put("DUPLICATESERIAL", serial);
			formatEventDate(sourceEvent, event, sourceId);
			
			// Only the ack fields are written, on every in-memory row whose DuplicateSerial equals
			// serial; the transfer below sends only the first match.
			eventDBService.updateMemDBEventFieldsByFields(event, updateFields, updateQueryFields);

			eventRe.put("ACKUID", event.get("ACKUID"));
			eventRe.put("ACKINFO", event.get("ACKINFO"));
			eventRe.put("ACKTIME", event.get("ACKTIME"));
			eventRe.put("ACKNOWLEDGED", event.get("ACKNOWLEDGED"));
			eventRe.setTransferFlag("UPD");
			eventTransferHandler.send(eventRe);
			
			logger.info("Acknowledge event by source success,Serial:"+serial);
			// ACKINFO is never null here, since it was set to "" at least, so isNull picks the
			// default text for an empty or blank value.
			String msg = isNull(event.get("ACKINFO")) ? "Confirm the alarm by source,SOURCE_EVENT_ID:"+sourceEventId+",SOURCE_ID:"+sourceId : event.get("ACKINFO");
			eventProcessLogService.writerOperateLog(serial, sourceId, OperateTypeEnum.SOURCE_ACK_SUCCESS, msg);
			// Duration type 1 marks an acknowledgement; SEVERITY and FIRSTOCCURRENCE come from the
			// stored event.
			saveDurationLog(serial, Integer.parseInt(eventRe.get("SEVERITY")), new Date(eventRe.getLongDate("FIRSTOCCURRENCE")), time, 1);
			logger.info("Event source ["+sourceId+"] ack events by sourceEventID ["+ sourceEventId +"],numbers: "+ events.size());
		} else {
			boolean isRightFormat = checkEvent(sourceEvent, event);
			if (isRightFormat) {
				eventProcessEngine.handle(event);
			}
		}
	}

	/**
	 * Handles the three cases by match count: none, several with batch close disabled, or
	 * otherwise (one, or many with batch close enabled), which closes the matches.
	 */
	private void autoCloseEvent(String sourceEvent, FMEvent event, Integer status, Integer sourceId, String sourceEventId) {
		logger.debug("autoCloseEvent:: sourceEventId ["+ sourceEventId +"]:: sourceId::["+sourceId+"]");
		String[] queryConditionFields = {"SourceEventID","SourceId"};
		List<FMEvent> events = eventDBService.getEventsByFields(event, queryConditionFields);
		if(events.size() < 1) {
			String msg = "The number of events found by sourceEventID is less than 1. There are no events to close.";
			logger.error(msg);
			eventProcessLogService.writerOperateLog(event.getId(), sourceId, OperateTypeEnum.SOURCE_CLOSE_FAIL, msg);
			// With resending enabled the discarded close is only logged; otherwise it becomes a
			// recovery event keyed by SOURCEEVENTID.
			if(!enableResendDiscardEvents)
			{
				boolean isRightFormart = checkEvent(sourceEvent,event);
				if(isRightFormart) {
					event.put("IDENTIFIER", event.get("SOURCEEVENTID"));
					event.putBoolean("ISRECOVER", Boolean.TRUE);
					eventProcessEngine.handle(event);
				}
			}
		} else if(!enableBatchClose && events.size()>1) {
			logger.error("The number of events found by sourceEventID is more than 1. Can not close the event.");
			// This path resends the event as a recovery regardless of enableResendDiscardEvents.
			eventProcessLogService.writerOperateLog(event.get("SERIAL"), sourceId, OperateTypeEnum.SOURCE_CLOSE_FAIL, null);
			
			boolean isRightFormart = checkEvent(sourceEvent,event);
			if(isRightFormart) {
				event.put("IDENTIFIER", event.get("SOURCEEVENTID"));
				event.putBoolean("ISRECOVER", Boolean.TRUE);
				eventProcessEngine.handle(event);
			}
		} else {
			String[] updateQueryFields = {"DuplicateSerial"};
			boolean isDeleted = false;
			long time = System.currentTimeMillis();
			String now = datetimeFormat.format(new Timestamp(time));
			// The incoming event is reused as a carrier: for each match it takes that match's
			// SERIAL and DUPLICATESERIAL, so the updates and deletes below target that row.
			for(FMEvent eventRe:events){
				eventRe.putInteger("STATUS", status);
				
				String serial = eventRe.get("SERIAL");
				event.put("SERIAL", serial);
				event.put("DUPLICATESERIAL", serial);
				if(!isNull(event.get("MODIFYUSER"))) {
					event.put("CLOSEUID", event.get("MODIFYUSER"));
				} else {
					event.put("CLOSEUID", "System");
				}
				if(!isNull(event.get("MODIFYMESSAGE"))) {
					event.put("CLOSEINFO", event.get("MODIFYMESSAGE"));
				} else {
					event.put("CLOSEINFO", "Event source close events");
				}
				if(!isNull(event.get("STATECHANGE"))) {
					event.put("CLOSETIME", event.get("STATECHANGE"));
				} else {
					// Without STATECHANGE, both STATECHANGE and CLOSETIME take the same formatted
					// "now".
					event.put("STATECHANGE", now);
					event.put("CLOSETIME", now);
				}
				
				// The severity in the message wins; the stored severity is used only when the
				// message has none.
				Integer eventSeverity = null != event.getInteger("SEVERITY") ? event.getInteger("SEVERITY") : eventRe.getInteger("SEVERITY");
				// Dates are normalized only while isDeleted is false, which in practice means the
				// first pass; later passes reuse those converted values.
				if(!isDeleted) {
					formatEventDate(sourceEvent, event, sourceId);
				}
				
				eventRe.put("CLOSEUID", event.get("CLOSEUID"));
				eventRe.put("CLOSEINFO", event.get("CLOSEINFO"));
				eventRe.put("CLOSETIME", event.get("CLOSETIME"));
				eventRe.put("STATECHANGE", event.get("STATECHANGE"));
				
				if (enableNotClose && notCloseSeverity.indexOf(eventSeverity.toString())>=0) {
					//不能自动清除
					event.putInteger("STATUS", 3);
					String[] updateFields = {"Status","StateChange"};
					eventDBService.updateMemDBEventFieldsByFields(event, updateFields, updateQueryFields);
					eventRe.setTransferFlag("UPD");
					eventTransferHandler.send(eventRe);
					
					eventRe.put("SEVERITYNAME", severityService.getSeverityName(eventRe.get("SEVERITY")));
					recoverNotifyService.recoverNotify(eventRe);
					logger.info("Event source [" + sourceId + "] recover event, Serial: "+eventRe.get("SERIAL"));
					// isDeleted is also set here, so a later match in this loop does not run the
					// delete call below.
					isDeleted = true;
					continue;
				}
				
				if(!isDeleted) {
					// One delete by SourceEventID/SourceId removes every matching row at once,
					// which is why it runs only once per close.
					eventDBService.deleteEventByFields(event, queryConditionFields);
					isDeleted = true;
					logger.info("Event source ["+sourceId+"] close events,numbers: " + events.size());
				}
				
				logger.info("Close event by event source success,Serial:"+serial);
				eventProcessLogService.writerOperateLog(serial, sourceId, OperateTypeEnum.SOURCE_CLOSE_SUCCESS, "Event source close, and sourceEventId is "+ sourceEventId);
				// Duration type 2 marks a close, using the same timestamp as CLOSETIME's default.
				saveDurationLog(serial, Integer.parseInt(eventRe.get("SEVERITY")), new Date(eventRe.getLongDate("FIRSTOCCURRENCE")), time, 2);
				
				eventRe.setTransferFlag("DEL");
				eventTransferHandler.send(eventRe);
				eventIncidentService.convergeEvent(eventRe);
				eventRe.put("SEVERITYNAME", severityService.getSeverityName(eventRe.get("SEVERITY")));
				recoverNotifyService.recoverNotify(eventRe);
			}
		}
	}
	
	/**
	 * Closes stored events by serial for a manual batch close; serials are deduplicated into a set
	 * for the lookup and the delete.
	 */
	private void manualCloseEvents(FMEvent event, String[] serials, Integer status) {
		logger.debug("manualCloseEvents: serial ["+ serials +"]");
		long time = System.currentTimeMillis();
		Set<String> serialsSet = new HashSet<String>(Arrays.asList(serials));
		event.putLongDate("CLOSETIME", time);
		//查询serial对应的事件，用于记录日志
		List<FMEvent> events = eventDBService.getEventsBySerials(serialsSet);
		// If none of the serials is found, nothing is deleted and the search index is not updated
		// either.
		if(events.size() > 0){
			eventDBService.deleteEventByIds(serialsSet);
			String[] updateFields = {"Status","CloseInfo","CloseTime","CloseUID"};
			// The index update takes Status, CloseInfo, CloseTime and CloseUID from the carrier
			// event, and receives the raw array rather than the set.
			eventEsService.updateEventsByDuplicateSerials(event, serials, updateFields);
			
			// Unlike autoCloseEvent, this loop sends neither a transfer message nor a recovery
			// notification; it only logs, records duration and converges.
			for(FMEvent eventRe:events) {
				eventRe.putInteger("STATUS", status);
				eventRe.putLongDate("CLOSETIME", time);
				eventRe.put("CLOSEINFO", event.get("CLOSEINFO"));
				eventProcessLogService.writerOperateLog(eventRe.get("SERIAL"), eventRe.getInteger("SOURCEID"), OperateTypeEnum.MAN_CLOSE, event.get("CLOSEUID"), event.get("CLOSEINFO"));
				saveDurationLog(eventRe.get("SERIAL"), Integer.parseInt(eventRe.get("SEVERITY")), new Date(eventRe.getLongDate("FIRSTOCCURRENCE")), time, 2);
				eventIncidentService.convergeEvent(eventRe);
			}
		}
	}

	/**
	 * Builds a system event from a text message: severity 4, status 1, source 0, CI "System", the
	 * whole text as summary, and the current time as LASTOCCURRENCE.
	 */
	private FMEvent convert(String errorInfo){
		FMEvent fmEvent = new FMEvent(new JSONObject(10));

	    fmEvent.putInteger("SEVERITY", 4);

	    fmEvent.put("SUMMARY", errorInfo);

	    fmEvent.putLongDate("LASTOCCURRENCE", System.currentTimeMillis());

	    fmEvent.putInteger("STATUS", 1);

	    fmEvent.putInteger("SOURCEID", 0);

	    fmEvent.put("SOURCECINAME", "System");

		// The keyword checks run in order and the first match sets the
		// SOURCEEVENTID/SOURCEALERTKEY pair; text matching none of them leaves both fields unset.
		if(errorInfo.indexOf("调用自动化流程接口")>=0){

		    fmEvent.put("SOURCEEVENTID", "100004");

		    fmEvent.put("SOURCEALERTKEY", "invokeWorkflowFail");
			logger.info("调用工作流失败,信息："+errorInfo);
		}else if(errorInfo.indexOf("执行自动化流程接口")>=0){

		    fmEvent.put("SOURCEEVENTID", "100005");

		    fmEvent.put("SOURCEALERTKEY", "executeWorkflowFail");
			logger.info("执行工作流失败,信息："+errorInfo);
		}else if(errorInfo.indexOf("创建工单失败")>=0){

		    fmEvent.put("SOURCEEVENTID", "100006");

		    fmEvent.put("SOURCEALERTKEY", "createTicketFail");
			logger.info("创建工单失败,信息："+errorInfo);
		}else if(errorInfo.indexOf("发送短信失败")>=0){

		    fmEvent.put("SOURCEEVENTID", "100007");

		    fmEvent.put("SOURCEALERTKEY", "sendSMSFail");
			logger.info("发送短信失败,信息："+errorInfo);
		}else if(errorInfo.indexOf("发送邮件失败")>=0){

		    fmEvent.put("SOURCEEVENTID", "100008");

		    fmEvent.put("SOURCEALERTKEY", "sendEmailFail");
			logger.info("发送邮件失败,信息："+errorInfo);
		}

	    fmEvent.put("SOURCESEVERITY", "Major");

	    fmEvent.put("SOURCEIDENTIFIER", "");

		return fmEvent;
	}
	
	/**
	 * Returns false only for a missing SOURCEID or a missing required field; every later problem
	 * is recorded as an error event but still returns true.
	 */
	private boolean checkEvent(String sourceEvent, FMEvent event) {
		Integer severity = event.getInteger("SEVERITY");
		Short status = event.getShort("STATUS");
		Integer sourceId = event.getInteger("SOURCEID");
		String sourceIdentifier = event.get("SOURCEIDENTIFIER");
		String sourceName = event.get("SOURCENAME");
		
		if(null == sourceId){
			progressErrorEvent(sourceEvent, "SourceId is null",0);
			return false;
		}
		
		// 验证必要字段是否为空，长度是否超过数据库字段限制
		Map<String,Integer> needVerifyMap = new HashMap<String,Integer>(6);
		needVerifyMap.put("SEVERITY", 0);
		needVerifyMap.put("SUMMARY", 2040);
		needVerifyMap.put("STATUS", 0);
		needVerifyMap.put("SOURCECINAME", 254);
		needVerifyMap.put("SOURCEALERTKEY", 254);
		needVerifyMap.put("SOURCESEVERITY", 18);
		needVerifyMap.put("SOURCEEVENTID", 126);
		for (Map.Entry<String, Integer> item : needVerifyMap.entrySet()) {
			String fieldValue = event.get(item.getKey());
			if(BinaryUtils.isEmpty(fieldValue)){
				progressErrorEvent(sourceEvent, item.getKey()+" is null",sourceId);
				return false;
			}else if(item.getValue() != 0 && fieldValue.length() > item.getValue()){
				logger.error("The event field ["+item.getKey() + "] is too long and will be automatically intercepted.");
				event.put(item.getKey(), fieldValue.substring(0, item.getValue()));
			}
		}
		
		// Only null triggers the copy from SOURCECINAME (already truncated above); an empty string
		// is kept. A 600-character identifier is cut to 510.
		if(sourceIdentifier == null) {
			event.put("SOURCEIDENTIFIER", event.get("SOURCECINAME"));
		} else if (sourceIdentifier.length() > 512) {
			event.put("SOURCEIDENTIFIER", sourceIdentifier.substring(0, 510));
		}

		formatEventDate(sourceEvent, event, sourceId);
		
		try {
			Set<Integer> severityList = severityService.getAllKeys();
			if(!severityList.contains(severity)){
				logger.error("cannot find any severity match severity==["+severity+"], set default severity 4");
				// An unknown severity is replaced with the string "4" rather than rejected.
				event.put("SEVERITY", "4");
			}
		} catch (Exception e) {
			progressErrorEvent(sourceEvent,"Severity is error. "+e.getMessage(),sourceId);
		}
		
		// 验证事件状态
		try {
			// A status outside 1..2 is logged as an error event, but the event is still accepted.
			if (status < 1 || status > 2) {
				progressErrorEvent(sourceEvent,"Status is error. ",sourceId);
			}
		} catch (Exception e) {
			progressErrorEvent(sourceEvent,"Status is error. "+e.getMessage(),sourceId);
		}

		// 验证事件源
		try {
			if(BinaryUtils.isEmpty(sourceName)){
				// When SOURCENAME is missing it is looked up in dictionary category 1 by source
				// id, and used only if the Chinese name is non-empty.
				DictEntity dictEntity = dictService.getDictByCode(1L, sourceId.toString());
	        	if(null != dictEntity && null != dictEntity.getChineseName() && !"".equals(dictEntity.getChineseName())){
	        		sourceName = dictEntity.getChineseName();
	        		event.put("SOURCENAME", sourceName);
	        	}
			}
		} catch (Exception e) {
			progressErrorEvent(sourceEvent,"SourceID is error. "+e.getMessage(),sourceId);
		}
		
		return true;
	}
	
	/**
	 * Only LASTOCCURRENCE is filled with the current time when missing; the other date fields stay
	 * absent if not supplied.
	 */
	private void formatEventDate(String sourceEvent, FMEvent event, Integer sourceId) {
		// 格式化时间字段
	    processDateData(true, "LASTOCCURRENCE", sourceEvent,event,sourceId);
	    processDateData(false, "FIRSTOCCURRENCE", sourceEvent,event,sourceId);
	    processDateData(false, "STATECHANGE",sourceEvent,event,sourceId);
	    processDateData(false, "ACKTIME",sourceEvent,event,sourceId);
	    processDateData(false, "CLOSETIME",sourceEvent,event,sourceId);
	}
	
	/**
	 * 时间字段处理－字段格式化
	 */
	private void processDateData(boolean isNeed, String fieldName, String sourceEvent,FMEvent event,Integer sourceId){
		// A field that is absent, null or blank is skipped, unless isNeed is true, in which case
		// it is set to the current time.
		String dateValue = event.get(fieldName);
		if (!event.containsKey(fieldName) || null==dateValue || dateValue.trim().isEmpty()) {
			if(isNeed){
				event.putLongDate(fieldName, System.currentTimeMillis());
			}
			return;
		}
		try {
			Date date = datetimeFormat.parse(dateValue);
			event.putLongDate(fieldName, date.getTime());
		} catch (Exception e) {
			// If the configured pattern fails, the fixed "yyyy-MM-dd HH:mm:ss" pattern is tried.
			try {
				SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				Date date = sdf.parse(dateValue);
				event.putLongDate(fieldName, date.getTime());
			} catch (Exception e2) {
				// If both patterns fail, the field keeps its original string and only an error
				// event is saved, reported with the first exception's message; processing goes on.
				progressErrorEvent(sourceEvent,fieldName+" is error. "+e.getMessage(),sourceId);
			}
		}
	}
	/**
	 * 接收到异常事件处理方法
	 * @param sourceEvent	原始告警事件
	 * @param errorInfo		错误信息
	 * @param sourceId 		事件源ID
	 */
	private void progressErrorEvent(String sourceEvent,String errorInfo,Integer sourceId){
		logger.error("Event format error:" + errorInfo);
		logger.info(" format error message:" + sourceEvent);
		// 事件存入异常事件队列
		MonEventFormat errorEvent = new MonEventFormat();
		errorEvent.setErrorInfo(errorInfo);
		errorEvent.setReceiveTime(new Date());
		errorEvent.setContent(sourceEvent);
		errorEvent.setSourceId(sourceId);
		// A null source id is stored as 0, as in checkEvent's missing-SOURCEID case.
		if(null == sourceId){
			errorEvent.setSourceId(0);
		}
		this.incorrectEventService.saveErrorEvent(errorEvent);
	}
	
	private boolean isNull(String value) {
		// Whitespace-only text counts as null, so "  " is treated as empty.
		return value==null || "".equals(value.trim());
	}
	
	/**
	 * processType is 1 for a source acknowledgement and 2 for a close, as its callers here pass
	 * it.
	 */
	public void saveDurationLog(String eventId, int severity, Date firstOccurrence, long processTime, int processType){
		MonEventDurationLog durationLog = new MonEventDurationLog();
		
		durationLog.setEventId(eventId);
		durationLog.setSeverity(severity);
		durationLog.setFirstOccurrence(firstOccurrence);
		durationLog.setProcessTime(processTime);
		durationLog.setProcessType(processType);
		
		eventDurationService.writerLog(durationLog);
	}
	
}
