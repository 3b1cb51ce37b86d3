/*
 * Static helper that the DAO base class and the sequence service use to release JDBC resources. It
 * catches Exception rather than only SQLException, so even a runtime failure in one close can't
 * stop the others.
 */
package com.calranex.product.monitor.ep.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JDBC资源工具。
 */
public class DBUtils {

	private static final Logger logger = Logger.getLogger(DBUtils.class);

	/**
	 * 依次关闭结果集、语句和连接；为null的跳过，关闭失败只记日志，不影响其余资源的关闭。
	 */
	public static void closeAll(Connection conn, Statement stmt, ResultSet rs) {
		// Result set first, then statement, then connection: the reverse of the order in which
		// they were opened.
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				logger.error("Close resultSet exception:" + e.getMessage(), e);
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				logger.error("Close statement exception:" + e.getMessage(), e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				logger.error("Close connection exception:" + e.getMessage(), e);
			}
		}
	}
}
