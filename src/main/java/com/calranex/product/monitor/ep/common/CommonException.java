/*
 * Checked exception that carries an int error code and an optional array of values for the
 * variables in its message, beside the usual message and cause. Nine constructors cover the
 * combinations; each passes the message and cause to Exception and then stores the code and
 * values. The code and values are set only at construction and are read back through two getters.
 */
package com.calranex.product.monitor.ep.common;

/**
 * Base of the platform's checked exceptions: an error code, a message, the values of the message's
 * variables and a cause.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = -3815420742352364937L;

	/**
	 * 错误码，0表示未指定
	 */
	private int errorCode;

	/**
	 * 错误信息中的变量值
	 */
	private String[] variableValues;

	/**
	 * Constructors without a code leave errorCode at 0, and every constructor except the last two
	 * leaves variableValues null.
	 */
	public CommonException() {
		super();
	}

	public CommonException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public CommonException(String message) {
		super(message);
	}

	public CommonException(Throwable cause) {
		super(cause);
	}

	public CommonException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CommonException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public CommonException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The array is stored by reference, not copied, so later changes to the caller's array show
	 * through getVariableValues.
	 */
	public CommonException(int errorCode, String errorMessage, String[] variableValues) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.variableValues = variableValues;
	}

	public CommonException(int errorCode, String errorMessage, String[] variableValues, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
		this.variableValues = variableValues;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the held array itself, or null unless it was passed to a constructor.
	 */
	public String[] getVariableValues() {
		return variableValues;
	}
}
