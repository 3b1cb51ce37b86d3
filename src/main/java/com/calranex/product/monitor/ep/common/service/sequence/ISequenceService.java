package com.calranex.product.monitor.ep.common.service.sequence;

/**
 * 序列服务：按名称分配序列，序列号按块从持久存储中预取，重启后不会重复。
 */
public interface ISequenceService {

	/**
	 * 分配名为name的序列。
	 *
	 * @param name 序列名称
	 * @param start 序列首次创建时的起始值
	 * @param cacheSize 每次预取的序列号个数
	 */
	ISequence allocate(String name, long start, int cacheSize) throws SequenceServiceException;
}
