package com.calranex.product.monitor.ep.common.service;

import com.calranex.product.monitor.ep.common.CommonException;

/**
 * Raised by a service that cannot start or cannot handle a message.
 */
public class ServiceException extends CommonException {

	private static final long serialVersionUID = 2236745617364851329L;

	public ServiceException(String message) {
		super(message);
	}
}
