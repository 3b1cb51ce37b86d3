package com.calranex.product.monitor.ep.process.handler;

import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.process.EventSession;

/**
 * 事件处理Handler接口 <br>
 */
public interface EventProcessHandler {

    /**
     * 对事件进行处理 <br>
     *
     * @param event        事件信息
     * @param eventSession 会话信息
     */
    void process(FMEvent event, EventSession eventSession);

    /**
     * 获取handler名称,用于日志记录 <br>
     *
     * @return 返回handler的名称
     */
    String getName();

    /**
     * 初始化 <br>
     *
     * @throws Exception
     */
    void init() throws Exception;

    /**
     * 销毁 <br>
     *
     * @throws Exception
     */
    void destroy() throws Exception;
}
