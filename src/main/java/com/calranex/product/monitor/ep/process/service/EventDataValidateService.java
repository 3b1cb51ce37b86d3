/*
 * Declares a service that stores invalid or abnormal MonEventFormat events, with the service name
 * constant incorrectEventService.
 */
package com.calranex.product.monitor.ep.process.service;

import com.calranex.product.monitor.comm.model.monitor.event.es.MonEventFormat;

/**
 * 无效、异常数据接口
 *
 */
public interface EventDataValidateService {

    public static final String SERVICE_NAME = "incorrectEventService";

    /**
     * 异常数据入库
     * @param event
     */
    public void saveErrorEvent(MonEventFormat event);
}
