package com.calranex.product.monitor.ep.common.model.protocol;

/**
 * 通知日志方向: IN when the engine queues a notification, OUT when a sender delivers it.
 */
public enum SendStatusEnum {

	IN(0),
	OUT(1);

	private final int code;

	private SendStatusEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
