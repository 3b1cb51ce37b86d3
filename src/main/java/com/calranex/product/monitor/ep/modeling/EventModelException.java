/*
 * Signals event model loading and parsing failures. Each constructor passes its code, message or
 * cause straight to CommonException.
 */
package com.calranex.product.monitor.ep.modeling;

import com.calranex.product.monitor.ep.common.CommonException;

public class EventModelException extends CommonException {

    private static final long serialVersionUID = -793356752993135043L;

    public EventModelException(int code) {
        super(code);
    }

    public EventModelException(String msg) {
        super(msg);
    }

    public EventModelException(int code, String msg) {
        super(code, msg);
    }

    public EventModelException(Throwable cause) {
        super(cause);
    }

    public EventModelException(int code, Throwable cause) {
        super(code, cause);
    }

    public EventModelException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
