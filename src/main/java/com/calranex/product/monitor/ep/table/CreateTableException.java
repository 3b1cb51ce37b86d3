/*
 * Exception for event table setup that carries an optional numeric code, message and cause; its
 * seven constructors cover those combinations and pass each one unchanged to CommonException.
 */
package com.calranex.product.monitor.ep.table;

import com.calranex.product.monitor.ep.common.CommonException;

public class CreateTableException extends CommonException {

	private static final long serialVersionUID = 1L;

	public CreateTableException() {
		super();
	}

	public CreateTableException(int code) {
		super(code);
	}

	public CreateTableException(String msg) {
		super(msg);
	}

	public CreateTableException(int code, String msg) {
		super(code, msg);
	}

	public CreateTableException(Throwable cause) {
		super(cause);
	}

	public CreateTableException(int code, Throwable cause) {
		super(code, cause);
	}

	public CreateTableException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
