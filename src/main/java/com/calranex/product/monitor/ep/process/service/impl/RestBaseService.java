package com.calranex.product.monitor.ep.process.service.impl;

/**
 * 对外REST服务的基类（RestService继承），目前没有公共成员。
 */
public abstract class RestBaseService {

}
