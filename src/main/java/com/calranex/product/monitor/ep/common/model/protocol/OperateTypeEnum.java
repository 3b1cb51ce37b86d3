package com.calranex.product.monitor.ep.common.model.protocol;

/**
 * 事件处理动作: code is the process type of the log entry (8 and 9 are taken by rule logs and
 * event occurrences), message its default text and result its status (1 success, 0 failure).
 */
public enum OperateTypeEnum {

	SOURCE_ACK_SUCCESS(1, "Acknowledged by event source", 1),
	SOURCE_CLOSE_SUCCESS(2, "Closed by event source", 1),
	SOURCE_CLOSE_FAIL(3, "Close by event source failed", 0),
	MAN_CLOSE(4, "Closed manually", 1),
	AUTO_UPGRADE(5, "Auto upgrade", 1);

	private final int code;

	private final String message;

	private final int result;

	private OperateTypeEnum(int code, String message, int result) {
		this.code = code;
		this.message = message;
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public int getResult() {
		return result;
	}
}
