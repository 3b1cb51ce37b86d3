/*
 * Plain holder with no validation: every list may be null, and nothing ties userCodes, assignee,
 * assigneeEmail and users to the same length or order. ticketSeverity is a String rather than a
 * number like AutoNotifyAction's severity, so it is kept as text, as the title and summary are.
 */
package com.calranex.product.monitor.ep.common.model.rule.action;

import com.calranex.product.monitor.ep.common.model.cache.UserEntity;

import java.util.List;
import java.util.Set;

/**
 * 工单动作(rule type 7): title, summary and severity expressions, influence scope and the
 * assignees by user code.
 */
public class TicketAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private String ticketTitle;

	private String ticketSummary;

	private String ticketSeverity;

	private String influenceScope;

	private List<String> userCodes;

	/**
	 * Separate from assigneeEmail; the two are independent lists, and no index pairing between
	 * them is checked here.
	 */
	private List<String> assignee;

	private List<String> assigneeEmail;

	/**
	 * A Set, so a user added twice is kept once under UserEntity's equality; it is not one of the
	 * configured inputs like userCodes and has its own setter.
	 */
	private Set<UserEntity> users;

	public String getTicketTitle() {
		return ticketTitle;
	}

	public void setTicketTitle(String ticketTitle) {
		this.ticketTitle = ticketTitle;
	}

	public String getTicketSummary() {
		return ticketSummary;
	}

	public void setTicketSummary(String ticketSummary) {
		this.ticketSummary = ticketSummary;
	}

	public String getTicketSeverity() {
		return ticketSeverity;
	}

	public void setTicketSeverity(String ticketSeverity) {
		this.ticketSeverity = ticketSeverity;
	}

	public String getInfluenceScope() {
		return influenceScope;
	}

	public void setInfluenceScope(String influenceScope) {
		this.influenceScope = influenceScope;
	}

	public List<String> getUserCodes() {
		return userCodes;
	}

	public void setUserCodes(List<String> userCodes) {
		this.userCodes = userCodes;
	}

	public List<String> getAssignee() {
		return assignee;
	}

	public void setAssignee(List<String> assignee) {
		this.assignee = assignee;
	}

	public List<String> getAssigneeEmail() {
		return assigneeEmail;
	}

	public void setAssigneeEmail(List<String> assigneeEmail) {
		this.assigneeEmail = assigneeEmail;
	}

	public Set<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(Set<UserEntity> users) {
		this.users = users;
	}
}
