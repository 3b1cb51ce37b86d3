/*
 * Event-processing failure type with no state or behavior of its own. Each constructor passes its
 * arguments unchanged to the matching CommonException constructor, so the error code, message,
 * cause and variable values are stored and handled there.
 */
package com.calranex.product.monitor.ep.process.exception;

import com.calranex.product.monitor.ep.common.CommonException;

public class EventProcessException extends CommonException {

    /**
     * Fixed serial version, so serialized instances stay compatible as long as this value is
     * unchanged.
     */
    private static final long serialVersionUID = 7760671977097039599L;

    public EventProcessException() {
    }

    public EventProcessException(int errorCode) {
        super(errorCode);
    }

    public EventProcessException(String message) {
        super(message);
    }

    public EventProcessException(Throwable cause) {
        super(cause);
    }

    public EventProcessException(int errorCode, String message) {
        super(errorCode, message);
    }

    public EventProcessException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public EventProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventProcessException(int errorCode, String errorMessage,
                                 String[] variableValues) {
        super(errorCode, errorMessage, variableValues);
    }

    public EventProcessException(int errorCode, String errorMessage,
                                 String[] variableValues, Throwable cause) {
        super(errorCode, errorMessage, variableValues, cause);
    }

}
