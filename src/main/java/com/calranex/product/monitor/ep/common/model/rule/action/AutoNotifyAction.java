package com.calranex.product.monitor.ep.common.model.rule.action;

import com.calranex.product.monitor.ep.common.model.cache.UserEntity;

import java.util.List;
import java.util.Set;

/**
 * 通知/升级动作(rule types 6 and 4): the channels to notify, the receivers by user code, team,
 * ECC duty or application owner, and for upgrades the severity offset and the trigger
 * (autoGradeType 2: more than frequence occurrences within the rule's duration).
 */
public class AutoNotifyAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private List<Notify> notifies;

	private List<String> userCodes;

	private List<Long> groupIds;

	private List<String> duties;

	private boolean notifyApp;

	private int severity;

	private Integer autoGradeType;

	private int frequence;

	/** 本次通知的接收人, filled per event by setupUsers */
	private Set<UserEntity> users;

	public List<Notify> getNotifies() {
		return notifies;
	}

	public void setNotifies(List<Notify> notifies) {
		this.notifies = notifies;
	}

	public List<String> getUserCodes() {
		return userCodes;
	}

	public void setUserCodes(List<String> userCodes) {
		this.userCodes = userCodes;
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<Long> groupIds) {
		this.groupIds = groupIds;
	}

	public List<String> getDuties() {
		return duties;
	}

	public void setDuties(List<String> duties) {
		this.duties = duties;
	}

	public boolean isNotifyApp() {
		return notifyApp;
	}

	public void setNotifyApp(boolean notifyApp) {
		this.notifyApp = notifyApp;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public Integer getAutoGradeType() {
		return autoGradeType;
	}

	public void setAutoGradeType(Integer autoGradeType) {
		this.autoGradeType = autoGradeType;
	}

	public int getFrequence() {
		return frequence;
	}

	public void setFrequence(int frequence) {
		this.frequence = frequence;
	}

	public Set<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(Set<UserEntity> users) {
		this.users = users;
	}
}
