package com.calranex.product.monitor.ep.common.service.sequence;

/**
 * 一个递增序列。
 */
public interface ISequence {

	/**
	 * 下一个序列号。
	 */
	long next() throws SequenceServiceException;
}
