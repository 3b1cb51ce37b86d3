/*
 * Raises a work order for an event by rules. After the source id and tally checks pass, it walks
 * the session's "ticketRules" and acts on the first active rule whose conditions match. It fills
 * an action with title, summary and severity evaluated from that rule's templates, resolves the
 * assignees to users and emails, and hands the action to sendTicket. sendTicket queues one notify
 * container through the JMS sender, and on success marks "ALARMTICKET" as "1" in the session.
 * After a successful send, process sets the ticket flag in the database, queues the event as a
 * history update for transfer, and writes a rule log for each id in "ticketRulesId".
 */
package com.calranex.product.monitor.ep.process.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.util.MonitorUtil;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.common.model.cache.EventRuleEntity;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.model.notify.INotifyData;
import com.calranex.product.monitor.ep.common.model.notify.INotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.notify.NotifyDataContainer;
import com.calranex.product.monitor.ep.common.model.protocol.RuleTypeEnum;
import com.calranex.product.monitor.ep.common.model.protocol.SendStatusEnum;
import com.calranex.product.monitor.ep.common.model.rule.action.TicketAction;
import com.calranex.product.monitor.ep.common.service.jms.MQQueueSender;
import com.calranex.product.monitor.ep.common.util.ServiceUtil;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.log.service.EventNotifyLogService;
import com.calranex.product.monitor.ep.log.service.EventProcessLogService;
import com.calranex.product.monitor.ep.process.EventSession;
import com.calranex.product.monitor.ep.process.handler.EventProcessHandler;
import com.calranex.product.monitor.ep.process.service.EventBaseProcessService;
import com.calranex.product.monitor.ep.process.service.EventDBService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * 
 * 类功能：根据规则自动为事件生成工单
 */
@Order(120)
@Service(TicketHandler.SERVICE_NAME)
public class TicketHandler implements EventProcessHandler {
	public static final String SERVICE_NAME = "ticketHandler";
	@Autowired
	public UserService userService;
	/**
	 * 日志记录器
	 */
	private Logger logger = Logger.getLogger(TicketHandler.class);
	/**
	 * 事件入库服务类
	 */
	@Autowired
	private EventDBService eventDBService;
	/**
	 * ES服务接口
	 */
	@Autowired
	private IEventEsService eventEsService;
	/**
	 * 事件处理日志(规则)动作的服务类
	 */
	@Autowired
	private EventProcessLogService eventProcessLogService;
	/**
	 * 事件通知（运维人员）日志(规则)动作的服务类
	 */
	@Autowired
	private EventNotifyLogService eventNotifyLogService;
	/**
	 * 事件基本处理服务
	 */
	@Autowired
	private EventBaseProcessService eventBaseProcessService;
	/**
	 * 工单消息队列发送端
	 */
	@Resource(name = "serviceQSender")
	private MQQueueSender qSender;

	@Override
	public void destroy() {
		this.qSender.destroy();
	}

	@Override
	public String getName() {
		return "Event Ticket Send";
	}

	@Override
	public void init() throws Exception {
	}

	/**
	 * 使用事件生命周期里的环境集合 eventSession.ticketRulesId
	 * eventSession.ALARMTICKET 
	 */
	@Override
	public void process(FMEvent event, EventSession eventSession) {
		try {
			// If either check fails, the handler returns without touching the session or the
			// event.
			if (!this.eventBaseProcessService.checkSourceId(event, 0)) {
				return;
			}
			if (!this.eventBaseProcessService.checkTally(event, 1)) {
				return;
			}
			EventRuleEntity[] rules = (EventRuleEntity[]) eventSession.lookup("ticketRules");
			// An empty array returns here, before the ALARMTICKET copy further down, so that mark
			// is not carried onto the event.
			if (rules.length == 0) {
				this.logger.info("There are no rules in the ticket send group!");
				return;
			}
			boolean isTicket = false;
			// Only the first active rule that matches is acted on. The break below ends the loop
			// whether or not the send succeeded. An exception inside one rule is logged, and the
			// loop moves on to the next rule.
			for (EventRuleEntity rule : rules) {
				if (rule.isActive()) {
					try {
						boolean needDo = this.eventBaseProcessService.checkEvent(rule, event, 1);
						if (needDo) {
							TicketAction ruleAction = (TicketAction) rule.getAction();
							TicketAction action = MonitorUtil.copy(ruleAction, TicketAction.class);
							// Templates are always read from ruleAction, and the evaluated text is
							// set only on action.
							action.setTicketSummary(this.eventBaseProcessService
									.evalEvent(ruleAction.getTicketSummary(), event));
							action.setTicketTitle(this.eventBaseProcessService
									.evalEvent(ruleAction.getTicketTitle(), event));
							action.setTicketSeverity(this.eventBaseProcessService
									.evalEvent(ruleAction.getTicketSeverity(), event));
							// The assignee list is set from the raw user codes even when they are
							// null or empty. Users and emails are filled only when at least one
							// code exists.
							action.setAssignee(ruleAction.getUserCodes());
							if ((ruleAction != null) && (ruleAction.getUserCodes() != null)
									&& (ruleAction.getUserCodes().size() > 0)) {
								// The HashSet drops duplicate codes before the user lookup, while
								// the event field keeps the list as given.
								Set<String> userCodeSet = new HashSet<String>(ruleAction.getUserCodes());
								// 发送工单消息时附带用户编码
								event.getFieldMap().put("userCodes", ruleAction.getUserCodes());
								Set<UserEntity> userEntitySet = this.userService.getUsersByUserCodes(userCodeSet);
								action.setUsers(userEntitySet);
								// The notify log is written with status IN before the send is
								// attempted, so it is written even if the send later fails.
								this.eventNotifyLogService.writerNotifyLog(event.getId(), rule.getId(), 3,
										System.currentTimeMillis(), event.getInteger("SOURCEID"), userEntitySet,
										RuleTypeEnum.TICKET, SendStatusEnum.IN);
								List<String> emails = new ArrayList<String>();
								// One email is added per resolved user, in set iteration order. A
								// user with no email adds a null entry.
								for (UserEntity user : action.getUsers()) {
									emails.add(user.getEmail());
								}
								action.setAssigneeEmail(emails);
							}
							// isTicket turns true only on a successful send. It gates the database
							// flag and the rule logs below.
							boolean success = sendTicket(event, eventSession, action);
							if (success) {
								this.logger.info("==================Event to send a work order:\n" + event.getFieldMap()
										+ "\n");
								this.logger.info("==================Work Order: Severity Rating: "
										+ event.get("TICKETSEVERITY") + "|Sphere of Influence: "
										+ event.get("INFLUENCESCOPE") + "|Work order description: "
										+ event.get("TICKETSUMMARY") + "\n");
								isTicket = true;
							}
							((ArrayList) eventSession.lookup("ticketRulesId")).add(rule.getId());
							break;
						}
					} catch (Exception ex) {
						this.logger.error("An error occurred while executing the automatic send work order rule ["
								+ rule.getId() + "]," + ex.getMessage(), ex);
					}
				}
			}
			// sendTicket puts "1" in the session on success, and this copies that mark onto the
			// event.
			if ("1".equals(eventSession.lookup("ALARMTICKET"))) {
				event.put("ALARMTICKET", "1");
			}
			if (isTicket) {
				long t = System.currentTimeMillis();
				String[][] notifyArray = new String[1][2];
				notifyArray[0][0] = event.get("ALARMTICKET");
				notifyArray[0][1] = "ALARMTICKET";
				// A count above zero means at least one row was updated for this SERIAL. The event
				// is then marked ALARMTICKET "1" with transfer flag UPD and added to the session's
				// history transfer list, which the engine sends once all handlers finish.
				int count = this.eventDBService.setAlarmTicketFlag(event.get("SERIAL"), t);
				if (count > 0) {
					JSONObject fields = new JSONObject(2);
					fields.put("ALARMTICKET", event.get("ALARMTICKET"));
					fields.put("SERIAL", event.get("SERIAL"));
					FMEvent transferEvent = new FMEvent(fields);
					event.put("ALARMTICKET", "1");
					event.setTransferFlag("UPD");
					eventSession.addTransferHisEvent(event);
				}
				// One rule log is written per id in the session list, tagged as a ticket rule.
				List<Long> ruleIds = (ArrayList<Long>) eventSession.lookup("ticketRulesId");
				for (Long ruleId : ruleIds) {
					this.eventProcessLogService.writerRuleLog(event.getId(), event.getInteger("SOURCEID"), ruleId,
							RuleTypeEnum.TICKET);
				}
			}
		} catch (Exception e) {
			this.logger.error("An exception occurred during the event sending work order. Cause:" + e.getMessage(), e);
		}
	}

	private boolean sendTicket(FMEvent event, EventSession eventSession, TicketAction action) {
		boolean returnV = false;
		// The engine creates this formatter fresh for each event's session. SimpleDateFormat is
		// not thread-safe, so it must not be shared.
		SimpleDateFormat dateFormat = (SimpleDateFormat) eventSession.lookup("datetimeFormat");
		Integer alarmTicket = event.getInteger("ALARMTICKET");
		// For example, ALARMTICKET 0 leads to a send. A missing value, 1 or 2 returns false, so
		// process writes no flag, transfer or rule log for that event.
		if ((null != alarmTicket) && (1 != alarmTicket) && (2 != alarmTicket)) {
			INotifyData element = ServiceUtil.wrapperTicketDo(event, dateFormat, action);
			action.setUsers(null);
			element.set("dateFormat", dateFormat);
			INotifyDataContainer container = new NotifyDataContainer(1, 3);
			container.addElement(element);
			returnV = this.qSender.send(container);
			if (returnV) {
				// This session mark is what lets process copy ALARMTICKET "1" onto the event.
				eventSession.put("ALARMTICKET", "1");
				this.logger.info("[" + event.get("SERIAL") + "] sent an event work order");
			}
		}
		return returnV;
	}
}
