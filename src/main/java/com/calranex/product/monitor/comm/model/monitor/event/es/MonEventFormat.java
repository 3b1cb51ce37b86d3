/*
 * Serializable record of a message that arrived in a form that could not be used. It keeps the
 * source id, the raw content, an error description and the receive time so the input can be
 * inspected later.
 */
package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;
import java.util.Date;

/**
 * Event received in a bad format (ES index mon_event_format).
 */
public class MonEventFormat implements Serializable {

	/**
	 * Fixed version id for Java serialization of the record.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;

	private Integer sourceId;

	/** the message as received */
	private String content;

	/**
	 * Error description stored beside the raw content, so each rejected message carries its own
	 * reason.
	 */
	private String errorInfo;

	/**
	 * Time the message was received, not when the record was written.
	 */
	private Date receiveTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

}
