/*
 * Marker interface with no methods; the engines cast it to a concrete service.
 */
package com.calranex.product.monitor.ep.rule.engine.javassit;

public interface JavaassitRuleService {
}
