/*
 * Static close helper for streams and other Closeable resources; it can sit in a finally block
 * without a close failure replacing an exception already being thrown.
 */
package com.calranex.product.monitor.ep.common.util;

import java.io.Closeable;

import org.apache.log4j.Logger;

/**
 * 通用工具。
 */
public class Utils {

	private static final Logger logger = Logger.getLogger(Utils.class);

	/**
	 * 关闭流等资源，null跳过，关闭时的异常只记日志。
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			logger.warn("Close resource error:" + e.getMessage(), e);
		}
	}
}
