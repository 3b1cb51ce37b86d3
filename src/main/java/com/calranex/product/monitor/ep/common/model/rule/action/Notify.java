package com.calranex.product.monitor.ep.common.model.rule.action;

import java.io.Serializable;

/**
 * 通知方式: channel type (1 mail, 2 SMS, 4 WeChat, 5 telephone, 11/12 custom) with title and content
 * expressions evaluated against the event.
 */
public class Notify implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;

	private String title;

	private String content;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
