package com.calranex.product.monitor.ep.log.bean;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventNotifyHistory;
import com.calranex.product.monitor.ep.common.model.cache.UserEntity;

import java.util.Set;

/**
 * Adds the notified users to the notify record; the writer flattens them into receivers and clears
 * them before the record is stored.
 */
public class MonEventNotifyLog extends MonEventNotifyHistory {

	private static final long serialVersionUID = 1L;

	private Set<UserEntity> users;

	public Set<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(Set<UserEntity> users) {
		this.users = users;
	}
}
