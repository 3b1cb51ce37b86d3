/*
 * Reads and writes event-rule data over JDBC through a Spring-injected DataSource, taking a fresh
 * connection in each public call and releasing it through close. Generic readers build SELECT text
 * from caller-supplied fragments and reshape the rows into maps keyed by a chosen column, or into
 * sets of codes grouped by an id. Other methods maintain a named lock row with a heartbeat
 * timestamp, update status columns of MON_SYS_MA_PERIOD, and insert ticket records one at a time
 * or as a batch. Most methods log failures and return an empty, partial or zero result instead of
 * throwing. Among public methods, only insertLock passes SQLException on to its caller.
 */
package com.calranex.product.monitor.ep.rule.dao;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class EventRuleDao {

	@Autowired
	public DataSource eventDataSource;
	private Logger logger = Logger.getLogger(EventRuleDao.class);
	

	public Map<String, Map<String, String>> getData2Cache(String tableName,
			String colStr, String keyFiled, String filterSql) {
		// Builds "SELECT cols FROM table WHERE  filter ORDER BY key" by pasting the arguments in
		// as raw SQL text, so filterSql must be a complete condition. The ORDER BY sets the
		// insertion order of the returned LinkedHashMap.
		StringBuilder sql = new StringBuilder("");
		sql.append("SELECT ").append(colStr).append(" ").append("FROM ")
				.append(tableName).append(" WHERE")
				.append("  ").append(filterSql).append(" ").append("ORDER BY ")
				.append(keyFiled);
		return getRetFromDb(sql.toString(), keyFiled);
	}

	public Map<String, Map<String, String>> getDataByCondition(
			String tableName, String colStr, String whereCond, String keyFiled) {
		// Same query shape as getData2Cache, but this method takes the condition argument before
		// the key column.
		String sql = "select " + colStr + " from " + tableName + " where "
				+ whereCond + " order by " + keyFiled;
		return getRetFromDb(sql, keyFiled);
	}

	/**
	 * Runs sql and returns one map per row, keyed by the trimmed, upper-cased value of keyFiled.
	 * Column names in each row map are upper-cased, and null columns are left out. Rows that share
	 * a key overwrite earlier ones but keep the first position: keys "ab" then "AB" give one entry
	 * holding the second row. Errors are logged, and whatever was read so far is returned.
	 */
	private Map<String, Map<String, String>> getRetFromDb(String sql, String keyFiled) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String key = "";
		Map<String, String> row;
		ResultSetMetaData rsmd;
		String name, value;
		Map<String, Map<String, String>> rtMap = new LinkedHashMap<String, Map<String, String>>();
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			int numCols = rsmd.getColumnCount();		
			while (rs.next()) {
				row = new HashMap<String, String>();
				for (int i = 1; i <= numCols; i++) {
					name = rsmd.getColumnName(i);
					value = rs.getString(i);
					if (null == value) {
						continue;
					}
					value = value.trim();
					// The key match ignores case, so a keyFiled of "id" matches a column reported
					// as "ID".
					if (name.equalsIgnoreCase(keyFiled)) {
						key = value.toUpperCase();
					}
					row.put(name.toUpperCase(), value);
				}
				rtMap.put(key, row);
			}
		} catch (Exception e) {
			logger.error(
					"An exception occured when query the history database:"
							+ e.getMessage(), e);
		} finally {
			close(rs, stmt, conn);
		}
		return rtMap;
	}

	/**
	 * For {"a","b"} this gives "A = ? AND B = ? AND  1=1 ". The trailing 1=1 absorbs the last AND,
	 * and an empty array leaves only " 1=1 ".
	 */
	private void appendWhereClause(StringBuffer sb, String[] fields) {
		for (String field : fields) {
			sb.append(field.toUpperCase() + " = ?" + " AND ");
		}
		sb.append(" 1=1 ");
	}

	/**
	 * For {"a","b"} this gives "A = ?, B = ?". The index counts fields so that no comma follows
	 * the last one.
	 */
	private void appendSetClause(StringBuffer sb, String[] fields) {
		// field = ?, field = ?, field = ?
		int index = 1;
		for (String field : fields) {
			sb.append(field.toUpperCase() + " = ?");
			if (index < fields.length) {
				sb.append(", ");
			}
			index++;
		}
	}

	/**
	 * Turns each remaining row into an FMEvent keyed by upper-cased attribute names. Attributes
	 * typed timestamp or datetime, in any case, are stored as epoch milliseconds; the rest are
	 * stored as strings, and nulls are skipped. Columns are looked up by attribute name, so every
	 * attribute must exist in the result set.
	 */
	private void collectQueryValue(ResultSet rs, EventModelAttribute[] attrs,
			List<FMEvent> list) throws SQLException {
		FMEvent record;
		Timestamp t;
		String value;
		while (rs.next()) {
			record = new FMEvent(new JSONObject());

			for (EventModelAttribute attr : attrs) {
				if (attr.getDataType().equalsIgnoreCase("timestamp")
						|| attr.getDataType().equalsIgnoreCase("datetime")) {
					t = rs.getTimestamp(attr.getName());
					if (t != null) {
						record.putLongDate(attr.getName().toUpperCase(),
								t.getTime());
					}
					continue;
				}
				value = rs.getString(attr.getName());
				if (null == value) {
					continue;
				}
				record.put(attr.getName().toUpperCase(), value);
			}
			list.add(record);
		}
	}


	/**
	 * Fills the caller's map from the first two selected columns: the first, parsed as a Long,
	 * keys a set of values from the second. A new set starts whenever the first column differs
	 * from the previous row's. An id that reappears after a different id therefore replaces its
	 * earlier set, so complete grouping needs equal ids to be adjacent. Ordering by keyFiled
	 * provides this when keyFiled is that first column.
	 */
	public void getData2Map(String tableName, String colStr, String keyFiled,
			HashMap<Long, HashSet<String>> map) {
		String sql = "select " + colStr + " from " + tableName + " order by "
				+ keyFiled;

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String groupId_tmp = "";
		HashSet<String> itCodes = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				String groupId = rs.getString(1);
				String itCode = rs.getString(2);
				// Comparing against the previous row's id, rather than looking the id up in the
				// map, is why the sort order matters.
				if (!groupId_tmp.equals(groupId)) {
					groupId_tmp = groupId;
					itCodes = new HashSet<String>();
					// A non-numeric id throws NumberFormatException. It is logged, and the map
					// stays partly filled.
					map.put(Long.valueOf(groupId), itCodes);
				}
				itCodes.add(itCode);
			}
		} catch (Exception e) {
			logger.error(
					"An exception occured when query the relation of user and user group :"
							+ e.getMessage(), e);
		} finally {
			close(rs, stmt, conn);
		}
	}

	/**
	 * Returns HEART_BEAT of the matching lock row as epoch milliseconds. It returns 0 when no row
	 * matches or the query fails, and if several rows match, the last one read wins.
	 */
	public long getLockHeartBeat(String lockName) {
		long heartBeat = 0L;
		String sql = "SELECT HEART_BEAT FROM MON_SYS_LOCK WHERE LOCK_NAME = ? ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, lockName);
			rs = ps.executeQuery();
			
			while (rs.next()) {
				Timestamp t = rs.getTimestamp(1);
				heartBeat = t.getTime();
			}
		} catch (Exception e) {
			logger.error(
					"An exception occured when query the heart beat time:"
							+ e.getMessage(), e);
		} finally {
			close(rs, ps, conn);
		}

		return heartBeat;
	}

	/**
	 * Stores heartBeatTime, in epoch milliseconds, as a timestamp. An SQLException is rethrown so
	 * the caller sees failed inserts; any other exception is logged and 0 is returned. For
	 * example, a null connection from getConnection leads to a NullPointerException, which is
	 * logged, and 0 is returned.
	 */
	public int insertLock(String lockName, long heartBeatTime)
			throws SQLException {
		int returnV = 0;
		String sql = "INSERT INTO MON_SYS_LOCK(LOCK_NAME ,HEART_BEAT) VALUES (?,?)";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, lockName);
			ps.setTimestamp(2, new Timestamp(heartBeatTime));
			returnV = ps.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			logger.error(
					"An exception occured when insert data to mon_sys_lock:"
							+ e.getMessage(), e);
		} finally {
			close(null, ps, conn);
		}
		return returnV;
	}

	/**
	 * Returns the number of deleted rows, and also 0 on failure, so 0 alone does not tell the two
	 * cases apart.
	 */
	public int deleteLock(String lockName) {
		int returnV = 0;
		String sql = "DELETE FROM MON_SYS_LOCK WHERE LOCK_NAME = ? ";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, lockName);
			returnV = ps.executeUpdate();
		} catch (Exception e) {
			logger.error("An exception occured when delete data from mon_sys_lock:" + e.getMessage(),e);
		} finally {
			close(null, ps, conn);
		}

		return returnV;
	}
	
	/**
	 * 更新检测定义的抑制通知状态
	 * @param maId
	 * @param notifyStatus
	 * @return
	 */
	public int updateMaPeriodNotifyStatus(String maId, String notifyStatus) {
		int returnV = 0;
        // A null or empty id returns 0 without opening a connection.
        if (maId == null || "".equals(maId)) {
        	return returnV;
		}
		String sql = "UPDATE MON_SYS_MA_PERIOD SET NOTIFY_STATUS = ? WHERE ID = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.debug("update ma_period sql is: " + sql + " ,param1 is " + maId + " ,param2 is " + notifyStatus);
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, notifyStatus);
			ps.setString(2, maId);
			returnV = ps.executeUpdate();
		} catch (Exception e) {
			logger.error("An exception occured when update data to MON_SYS_MA_PERIOD:" + e.getMessage(),e);
		} finally {
			close(null, ps, conn);
		}

		return returnV;
	}

    /**
     * 更新检测定义的屏蔽状态
     * @param maId
     * @param activeStatus
     * @return
     */
    public int updateMaPeriodStatus(long maId, int activeStatus) {
        int returnV = 0;
        // ACTIVE is bound as an int and ID as a long; the method returns the number of rows
        // updated, or 0 on failure.
        String sql = "UPDATE MON_SYS_MA_PERIOD SET ACTIVE = ? WHERE ID = ?";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            logger.debug("update ma_period sql is: " + sql + " ,param1 is " + maId + " ,param2 is " + activeStatus);
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, activeStatus);
            ps.setLong(2, maId);
            returnV = ps.executeUpdate();
        } catch (Exception e) {
            logger.error("An exception occured when update data to MON_SYS_MA_PERIOD:" + e.getMessage(),e);
        } finally {
            close(null, ps, conn);
        }

        return returnV;
    }
	
	/**
	 * 开单成功之后，记录工单编码等信息
	 * EVENTSERIAL 事件流水号
	 * TICKETAPPLICATION 服务名
	 * TICKETASSIGNEE
	 * TICKETEVENTSCOPE
	 * TICKESEVERITY
	 * TICKESUMMARY USERID
	 * TICKET_CODE
	 * @param ticketData
	 */
	public void insertTicketInfo(JSONObject ticketData){
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// The order of these names fixes placeholder positions 1 to 11, which
			// setUpValue4TicketInfo2 fills by index, so the two lists must change together.
			String[] fileds = { "EVENTSERIAL", "TICKETCREATER","TICKETOCCTIME",
					"TICKETAPPLICATION",
					"TICKETASSIGNEE", "TICKETEVENTSCOPE","TICKESEVERITY","TICKESUMMARY","USERID","TICKET_CODE","CREATE_TIME" };
			String sql = getInsertClause("mon_ticket_info", fileds);
			logger.debug("insert mon_ticket_info sql is: " + sql);
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			setUpValue4TicketInfo2(ps, ticketData);
			
			// Failures are logged, not thrown, so the caller gets no sign that the row was not
			// stored. This includes a NullPointerException when eventInfo or assignee is missing
			// from ticketData.
			ps.execute();

		} catch (Exception e) {
			logger.error("Exception occurred when insert into ticket info. " + e.getMessage(), e);
		} finally {
			close(null, ps, conn);
		}
	}
	
	/**
	 * 批量新增工单
	 * @param ticketDataList
	 */
	public void batchInsertTicketInfo(List<JSONObject> ticketDataList){
		Connection conn = null;
		PreparedStatement ps = null;

		try {
			String[] fileds = { "EVENTSERIAL", "TICKETCREATER","TICKETOCCTIME", "TICKETAPPLICATION", 
					   "TICKETASSIGNEE",  "TICKETEVENTSCOPE","TICKESEVERITY","TICKESUMMARY",
					   "USERID","TICKET_CODE","CREATE_TIME" };
			String sql = getInsertClause("mon_ticket_info", fileds);
			logger.debug("insert mon_ticket_info sql is: " + sql);
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			// Every element reuses the same statement. A parse error or missing field on any
			// element jumps to the catch before executeBatch, so nothing from the list is sent. An
			// empty list reaches executeBatch with no commands.
			for(JSONObject ticketData : ticketDataList){
				setUpValue4TicketInfo2(ps, ticketData);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (Exception e) {
			logger.error("Exception occurred when insert into ticket info. " + e.getMessage(), e);
		} finally {
			close(null, ps, conn);
		}
	}
	
	/**
	 * @param ps
	 * @param element
	 * @throws SQLException
	 * @throws ParseException 
	 */
	private void setUpValue4TicketInfo2(PreparedStatement ps, JSONObject element) throws SQLException, ParseException {
		// When "dateFormat" is present, eventInfo.lastOccurrence is a string parsed with that
		// format; otherwise fastjson converts the value straight to a Timestamp. userName fills
		// both TICKETCREATER and USERID, and defaults to "EP system".
		SimpleDateFormat datetimeFormat = null;
		if(element.containsKey("dateFormat")){
			datetimeFormat = element.getObject("dateFormat", SimpleDateFormat.class);
		}
		JSONObject eventInfo = element.getJSONObject("eventInfo");
		ps.setString(1, element.getString("serial"));
		ps.setString(2, element.containsKey("userName") ? element.getString("userName") : "EP system"  );
		// 提供了 dateFormat 时，事件时间为字符串，需要转换
		ps.setTimestamp(3, datetimeFormat == null ? eventInfo.getTimestamp("lastOccurrence"): new Timestamp(datetimeFormat.parse(eventInfo.getString("lastOccurrence")).getTime()) );
		ps.setString(4, eventInfo.getString("ciApplication"));
		// The assignee array is stored as its JSON text.
		ps.setString(5, element.getJSONArray("assignee").toJSONString());
		ps.setString(6, element.getString("influenceScope"));
		ps.setString(7, element.getString("ticketSeverity"));
		ps.setString(8, element.getString("ticketSummary"));
		ps.setString(9, element.containsKey("userName") ? element.getString("userName") : "EP system"  );
		ps.setString(10, element.getString("ticketCode"));
		// CREATE_TIME receives epoch milliseconds as a number, not as a Timestamp.
		ps.setLong(11, System.currentTimeMillis());
	}

	/**
	 * For table "t" and fields {"a","b"} this gives "INSERT INTO T (A , B  )VALUES(?, ? )". The
	 * table and field names are upper-cased, with one placeholder per field.
	 */
	public String getInsertClause(String table, String[] fields) {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ").append(table.toUpperCase()).append(" (");
		int index = 1;
		for (String field : fields) {
			sb.append(field.toUpperCase()).append(" ");
			if (index < fields.length) {
				sb.append(", ");

			}
			index++;
		}
		sb.append(" )").append("VALUES").append("(");
		index = 1;
		for (String field : fields) {
			sb.append("?");
			if (index < fields.length) {
				sb.append(", ");
			}
			index++;
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Returns null after logging if the DataSource fails. Callers then fail on their next JDBC
	 * call and end up in their own catch blocks.
	 */
	private Connection getConnection() {
		Connection conn = null;
		try {
			conn = this.eventDataSource.getConnection();
		} catch (SQLException e) {
			logger.error(
					"Creating the database connection exception:"
							+ e.getMessage(), e);
		}
		return conn;
	}

	/**
	 * Closes the result set, then the statement, then the connection, and any argument may be
	 * null. A failed close is tried once more, and only the second failure is logged. Setting the
	 * parameters to null changes nothing for the caller.
	 */
	public void close(ResultSet resultSet, Statement statement,
			Connection connection) {
		if (resultSet != null) {
			try {
				resultSet.close();
				resultSet = null;
			} catch (Exception ex) {
				if (resultSet != null) {
					try {
						resultSet.close();
						resultSet = null;
					} catch (SQLException ex1) {
						logger.error("Close resultSet exception:"
								+ ex1.getMessage(), ex1);
					}
				}
			}
		}

		if (statement != null) {
			try {
				statement.close();
				statement = null;
			} catch (Exception ex) {
				if (statement != null) {
					try {
						statement.close();
						statement = null;
					} catch (Exception ex1) {
						logger.error("Close statement exception:"
								+ ex1.getMessage(), ex1);
					}
				}
			}
		}

		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception ex) {
				if (connection != null) {
					try {
						connection.close();
						connection = null;
					} catch (Exception ex1) {
						logger.error("Close connection exception:"
								+ ex1.getMessage(), ex1);
					}
				}
			}
		}
	}
	
	/**
	 * 从数据库获取PeriodCi 关系
	 */
	public Map<Long,Set<String>> getPeriodCiGroupByPeriodId(String tableName,
			String colStr, String keyFiled, String filterSql) {
		// Builds the same SELECT ... WHERE ... ORDER BY text as getData2Cache, then groups codes
		// into sets keyed by the numeric keyFiled column. Each row is expected to hold one key
		// column and one code column, in either order. If the key comes first, its set is found or
		// created and the next column is added to it. If the code comes first, it is held in
		// ciCode until the key column arrives.
		StringBuilder sql = new StringBuilder("");
		sql.append("SELECT ").append(colStr).append(" ").append("FROM ")
				.append(tableName).append(" WHERE")
				.append("  ").append(filterSql).append(" ").append("ORDER BY ")
				.append(keyFiled);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Map<Long,Set<String>> rtMap = new HashMap<Long,Set<String>>();
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			logger.debug(sql.toString());
			ResultSetMetaData rsmd = rs.getMetaData();
			int numCols = rsmd.getColumnCount();		
			// Example: the rows (10, "A") and ("B", 10) both add to the set for key 10, which ends
			// up as {A, B}.
			while (rs.next()) {
				Set<String> set = null;
				boolean hasSet = false;
				String ciCode = null;
				
				for (int i = 1; i <= numCols; i++) {
					String name = rsmd.getColumnName(i);
					if (name.equalsIgnoreCase(keyFiled)) {
						if(hasSet){
							Long value = rs.getLong(i);
							if(null == value){
								break;
							}
							set = rtMap.get(value);
							if(null == set){
								set = new HashSet<String>();
								rtMap.put(value, set);
							}
							set.add(ciCode);
							ciCode = null;
						}else{
							hasSet = true;
							Long value = rs.getLong(i);
							if(null == value){
								break;
							}
							set = rtMap.get(value);
							if(null == set){
								set = new HashSet<String>();
								rtMap.put(value, set);
							}
						}
					} else {
						if(hasSet){
							set.add(rs.getString(i));
						}else{
							ciCode = rs.getString(i);
							hasSet = true;
						}
						// Clearing set after a code column means a later code column in the same
						// row is only picked up once a key column has been read again.
						set = null;
					}
				}
			}
		} catch (Exception e) {
			logger.error(
					"An exception occured when query the history database:"
							+ e.getMessage(), e);
		} finally {
			close(rs, stmt, conn);
		}
		return rtMap;
	}
}
