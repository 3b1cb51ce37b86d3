/*
 * Constant table of the logged rule types, declared in processing order, so each constant's order
 * equals its ordinal plus one, while its code is unrelated to its position.
 */
package com.calranex.product.monitor.ep.common.model.protocol;

/**
 * 规则处理日志的规则类型: code is the rule type, message the log text, order the step's place in
 * the processing chain.
 */
public enum RuleTypeEnum {

	/**
	 * Codes skip 10 and 13 but are unique, so a stored code maps to at most one constant.
	 */
	CI_MATCH(12, "CI complement rule", 1),
	REDEFINE(1, "Redefine rule", 2),
	MA_PERIOD(11, "Maintenance period", 3),
	FILTER(2, "Filter rule", 4),
	SEVERITY_REDEFINE(14, "Severity redefine rule", 5),
	COMPRESS(3, "Compress rule", 6),
	ASSOCIATE(9, "Associate rule", 7),
	WORKFLOW(8, "Auto workflow rule", 8),
	AUTO_NOTIFY(6, "Notify rule", 9),
	TICKET(7, "Ticket rule", 10),
	AUTO_UPGRADE(4, "Auto upgrade rule", 11),
	AUTO_CLEAR(5, "Auto close rule", 12);

	private final int code;

	private final String message;

	private final int order;

	private RuleTypeEnum(int code, String message, int order) {
		this.code = code;
		this.message = message;
		this.order = order;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public int getOrder() {
		return order;
	}
}
