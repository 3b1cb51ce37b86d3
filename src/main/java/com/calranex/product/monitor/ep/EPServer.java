/*
 * Boots the event processing platform as a plain Java process. main builds an EPServer and calls
 * start(), which creates a ServiceManager and calls startServices on it. Only after start returns
 * does main register a shutdown hook; that hook calls stop(), which passes the same ServiceManager
 * to stopServices. Any exception during start is logged and ends the JVM with status -1, so in
 * that case the hook is never added.
 */
package com.calranex.product.monitor.ep;

import com.calranex.product.monitor.ep.common.service.ServiceManager;

import org.apache.log4j.Logger;

/**
 * 事件处理平台
 */
public class EPServer {
	private final static Logger logger = Logger.getLogger(EPServer.class);

	/**
	 * 服务管理器
	 */
	private ServiceManager sm;

	/**
	 * 启动
	 */
	private void start() {
		try {
			logger.warn("Loading configuration information...");
			logger.debug(System.getProperty("java.class.path"));
			logger.debug(System.getProperty("user.dir"));

			// 初始化服务管理器
			sm = new ServiceManager();

			// 启动服务组件
			logger.warn("Start service component...");
			sm.startServices();

			logger.warn("Service components is started.");

			// 准备就绪状态
			logger.warn("Event processing platform started successfully.");
		} catch (Exception e) {
			logger.error("Event processing platform boot failure, " + e.getMessage());
			logger.error("Event processing platform boot failure, " + e.getMessage(), e);
			System.exit(-1);
		}
	}

	/**
	 * 停止
	 */
	private void stop() {
		sm.stopServices();
		logger.warn("Event processing platform stoped.");
	}

	/**
	 * 事件处理平台主程序
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		final EPServer server = new EPServer();
		// start has to finish before the hook exists, because stop uses sm, which only start
		// assigns.
		server.start();
		// 程序退出钩子
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				// 服务终止
				server.stop();
			} catch (Exception ex) {
				logger.error("An error occurred while stopping the event processing platform, " + ex.getMessage());
				ex.printStackTrace();
			}
		}));
	}
}
