/*
 * Base class for DAOs: subclasses get connections from the injected event data source through
 * getConnection and release them through close, which passes everything on to DBUtils.closeAll.
 */
package com.calranex.product.monitor.ep.process.dao;

import com.calranex.product.monitor.ep.common.util.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据库访问基类：从事件数据源（eventDataSource）取连接，并统一释放JDBC资源。
 */
public abstract class CommonDao {

	@Autowired
	private DataSource eventDataSource;

	/**
	 * 从事件数据源取一个连接，用完须调用close释放。
	 */
	protected Connection getConnection() throws SQLException {
		return eventDataSource.getConnection();
	}

	/**
	 * 依次关闭结果集、语句和连接，参数可为null，关闭时的异常只记日志。
	 */
	protected void close(ResultSet rs, Statement stmt, Connection conn) {
		// The argument order differs from closeAll's (conn, stmt, rs), but the result set is still
		// closed first and the connection last.
		DBUtils.closeAll(conn, stmt, rs);
	}
}
