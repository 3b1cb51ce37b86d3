/*
 * Hands out increasing numbers per named sequence. allocate builds an inner sequence and reserves
 * its first block at once. next then serves numbers from memory, and when the block is used up it
 * calls reserveBlock for the next one. reserveBlock runs one transaction on the event data source:
 * insert the row if it is absent, lock and read it, then advance it by the block size. Two callers
 * of the same name therefore get disjoint blocks.
 */
package com.calranex.product.monitor.ep.common.service.sequence;

import com.calranex.product.monitor.ep.common.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据库序列服务。表MON_SYS_SEQUENCE的每行保存一个序列下一块的起始值：每取一块，在同一事务中
 * 锁定该行并把起始值加上块大小，所以块在使用前已持久化，重启或多实例下序列号都不会重复。
 */
@Service("sequenceService")
public class DBSequenceService implements ISequenceService {

	private static final Logger logger = Logger.getLogger(DBSequenceService.class);

	/**
	 * INSERT IGNORE leaves an existing row untouched, so start counts only when the sequence is
	 * first created; later calls read whatever value is stored.
	 */
	private static final String INSERT_SQL = "INSERT IGNORE INTO MON_SYS_SEQUENCE (SEQ_NAME, NEXT_VALUE) VALUES (?, ?)";

	/**
	 * The row lock holds until commit, so no other transaction can read the same block start
	 * between this read and the update below.
	 */
	private static final String SELECT_SQL = "SELECT NEXT_VALUE FROM MON_SYS_SEQUENCE WHERE SEQ_NAME = ? FOR UPDATE";

	private static final String UPDATE_SQL = "UPDATE MON_SYS_SEQUENCE SET NEXT_VALUE = ? WHERE SEQ_NAME = ?";

	@Autowired
	private DataSource eventDataSource;

	/**
	 * 首次分配时即预取第一块，表不可用时在此失败。
	 */
	@Override
	public ISequence allocate(String name, long start, int cacheSize) throws SequenceServiceException {
		DBSequence sequence = new DBSequence(name, start, cacheSize);
		sequence.fetchBlock();
		logger.info("Sequence [" + name + "] allocated, cache size " + cacheSize + ".");
		return sequence;
	}

	/**
	 * 取名为name的序列的下一块[返回值, 返回值+cacheSize)。
	 */
	private long reserveBlock(String name, long start, int cacheSize) throws SequenceServiceException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Holds the connection's original auto-commit mode, which the finally block puts back; it
		// stays true if the failure comes before it is read.
		boolean autoCommit = true;
		try {
			conn = eventDataSource.getConnection();
			autoCommit = conn.getAutoCommit();
			// All three statements must share one transaction so the lock taken by the select
			// lasts through the update.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(INSERT_SQL);
			ps.setString(1, name);
			ps.setLong(2, start);
			ps.executeUpdate();
			// The statement is closed before ps is reused, because only the last statement reaches
			// closeAll.
			ps.close();

			ps = conn.prepareStatement(SELECT_SQL);
			ps.setString(1, name);
			rs = ps.executeQuery();
			// A missing row is raised as SQLException so it takes the same rollback and wrapping
			// path as any database failure.
			if (!rs.next()) {
				throw new SQLException("Sequence row of [" + name + "] not found.");
			}
			long blockStart = rs.getLong(1);
			rs.close();
			rs = null;
			ps.close();

			ps = conn.prepareStatement(UPDATE_SQL);
			// Example: the stored value is 1000 and cacheSize is 100, so 1100 is stored and the
			// caller owns 1000 to 1099.
			ps.setLong(1, blockStart + cacheSize);
			ps.setString(2, name);
			ps.executeUpdate();
			conn.commit();
			return blockStart;
		} catch (SQLException e) {
			if (conn != null) {
				try {
					// Rolling back also releases the row lock so other callers are not blocked.
					conn.rollback();
				} catch (SQLException e1) {
					logger.error("Rollback sequence [" + name + "] error:" + e1.getMessage(), e1);
				}
			}
			throw new SequenceServiceException("Allocate the ids of sequence [" + name + "] error:" + e.getMessage(), e);
		} finally {
			if (conn != null) {
				try {
					conn.setAutoCommit(autoCommit);
				} catch (SQLException e) {
					logger.warn("Reset auto commit error:" + e.getMessage(), e);
				}
			}
			DBUtils.closeAll(conn, ps, rs);
		}
	}

	/**
	 * 一个序列：在内存中顺序发放当前块，用完再从数据库取下一块。
	 */
	private class DBSequence implements ISequence {

		private final String name;

		private final long start;

		private final int cacheSize;

		/**
		 * current is the next number to hand out and limit is the first number past the block;
		 * allocate fills both through fetchBlock before the sequence is returned.
		 */
		private long current;

		private long limit;

		DBSequence(String name, long start, int cacheSize) {
			this.name = name;
			this.start = start;
			this.cacheSize = cacheSize;
		}

		private void fetchBlock() throws SequenceServiceException {
			current = reserveBlock(name, start, cacheSize);
			limit = current + cacheSize;
		}

		@Override
		public synchronized long next() throws SequenceServiceException {
			// Example: with block 1000 and size 100, calls return 1000 to 1099, and the 101st call
			// reserves a new block first. If reserving fails, current and limit stay unchanged and
			// the next call tries again.
			if (current >= limit) {
				fetchBlock();
			}
			return current++;
		}
	}
}
