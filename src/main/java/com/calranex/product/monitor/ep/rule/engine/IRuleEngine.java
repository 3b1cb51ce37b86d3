/*
 * Contract for engines that evaluate a cached rule against an FMEvent and regenerate their
 * compiled rules when cache entries are added, updated or deleted.
 */
package com.calranex.product.monitor.ep.rule.engine;

import com.calranex.product.monitor.ep.common.model.cache.CacheEntity;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;

public interface IRuleEngine {

	// 传入bsh脚本的数据KEY，固定为o，表示传入的数据只有一个，数据结构为事件模型FMEvent
	String IN_DATA_KEY = "o";

	public Object parse(CacheEntity cache, FMEvent o) throws Exception;
	
	public Object parseAssociate(CacheEntity cache, FMEvent o) throws Exception;

	public void init();

	public void destroy();

	public void onAdd(CacheEntity cache);

	public void onUpdate(CacheEntity oldCache, CacheEntity newCache);

	public void onDelete(CacheEntity cache);

}
