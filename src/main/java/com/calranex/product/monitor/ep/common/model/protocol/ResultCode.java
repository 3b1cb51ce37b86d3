/*
 * Maps two outcomes to integer codes; read them through getCode, not ordinal(), since SUCCESS
 * comes first yet carries 1.
 */
package com.calranex.product.monitor.ep.common.model.protocol;

/**
 * 处理结果: 1 success, 0 failure.
 */
public enum ResultCode {

	SUCCESS(1),
	FAIL(0);

	private final int code;

	private ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
