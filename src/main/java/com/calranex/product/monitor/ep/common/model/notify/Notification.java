/*
 * Carries one content map as a serializable message body.
 */
package com.calranex.product.monitor.ep.common.model.notify;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 以ObjectMessage传来的消息，content为事件字段（或刷新内容）的HashMap。
 */
public class Notification implements Serializable {

	private static final long serialVersionUID = 7421536893240813614L;

	private HashMap<String, Object> content;

	/**
	 * Leaves content null; getContent returns null until setContent is called.
	 */
	public Notification() {
	}

	public Notification(HashMap<String, Object> content) {
		this.content = content;
	}

	public HashMap<String, Object> getContent() {
		return content;
	}

	public void setContent(HashMap<String, Object> content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Prints "Notification" straight before the map text, e.g. Notification{a=1}.
		return "Notification" + content;
	}
}
