/*
 * Checked exception carrying a message and its cause, such as the SQLException of a failed block
 * reservation.
 */
package com.calranex.product.monitor.ep.common.service.sequence;

/**
 * 序列号分配失败。
 */
public class SequenceServiceException extends Exception {

	private static final long serialVersionUID = 4370297154317260152L;

	public SequenceServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
