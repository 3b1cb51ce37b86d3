/*
 * Prepares and refills the in-memory event table that the event model defines. createMemDBTable
 * creates the table and its indexes, or adds any model columns an existing table lacks.
 * clearRtTable, loadFromDB and insertIntoMemDB then empty the table, fetch recent events page by
 * page from the event search service, and batch-insert them. Table names, column lists and DDL
 * come from EventModelService, and connections come from the injected DataSource and are closed
 * through DBUtils. insertIntoMemDB binds each Object[] by position against the column order
 * getInsertClause emits.
 */
package com.calranex.product.monitor.ep.table;

import com.calranex.product.monitor.ep.common.util.DBUtils;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.uino.tarsier.elasticsearch.Page;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CreateTableDao {

	private Logger logger = Logger.getLogger(CreateTableDao.class);
	@Autowired
	private DataSource eventDataSource;
	@Autowired
	private EventModelService eventModelService;
	@Autowired
	private IEventEsService eventEsService;
	/**
	 * @Title: createMemDBTable
	 * 内存库表检查
	 * @throws Exception: void
	 */
	public void createMemDBTable() throws Exception{
		Connection conn = null;
		try {
			conn =getConnection();
			EventModel model = eventModelService.getEventModel();
			String tableName = model.getMemoryTable();
			String createSql = eventModelService.getCreateTableClause(tableName);
			String dbType = eventModelService.getDatabaseType();
			//创建内存表
			if (dbType.equalsIgnoreCase("mysql")) {
				createSql = createSql + " ENGINE=MEMORY";
			} else if (dbType.equalsIgnoreCase("oracle")) {
				createSql = createSql + " storage(buffer_pool keep)";
			}
			// Besides answering, isTableExisted adds missing columns, so an existing table is
			// brought up to the model without being recreated.
			if(isTableExisted(model, tableName, conn)){
				logger.info("Event memory database table'"+ tableName+"' already exist.");
			}else{
				logger.info("Create event memory database table...");
				createTable(createSql,conn);
				logger.info("Create the index of table field[Serial,IDENTIFIER,DuplicateSerial,LastOccurrence,CIName]...");
				// Index failures are only logged inside createIndex, so the table is kept even
				// when an index could not be made.
				createIndex(eventModelService.getCreateIndexClause(tableName,"Serial"),conn);
				createIndex(eventModelService.getCreateIndexClause(tableName,"LastOccurrence"),conn);
				logger.info("The index of table field [Serial,IDENTIFIER,LastOccurrence] create completed.");
				//创建组件唯一索引
				logger.info("Create unique index...");
				createIndex(eventModelService.getCreateUniqueIndexClause(tableName,"IDENTIFIER"),conn);
				logger.info("Field: IDENTIFIER,unique index create completed.");
				logger.info("Event memory database table is created.");
			}
		}finally{
			DBUtils.closeAll(conn, null, null);
		}
	}
	
	private void createTable(String createSql,Connection conn) throws SQLException{
        try{
        	// The whole statement, storage suffix included, is upper-cased before it runs; a
        	// failure is logged and rethrown, which ends createMemDBTable.
        	createSql=createSql.toUpperCase();
	        if (logger.isDebugEnabled()) {
	          logger.debug("The SQL of create table: " + createSql);
	        }
	        Statement ps=null;
	        try{
	        	ps=conn.createStatement();
	        	ps.executeUpdate(createSql);
	        }finally{
	        	DBUtils.closeAll(null, ps, null);
	        }
	        logger.info("Event database table is auto created.");
	    }catch (SQLException e) {
	        logger.error("Event database table creat failure: " + e.getMessage(), e);
	        throw e;
	      }
	}
	/**
	 * @Title: createIndex
	 * 创建索引
	 * @param createIndexSql
	 * @param conn: void
	 */
	private void createIndex(String createIndexSql,Connection conn){
		try{
	        if (logger.isDebugEnabled()) {
	          logger.debug("The SQL of create event table index:" + createIndexSql);
	        }
	        Statement ps=null;
	        try{
	        	ps=conn.createStatement();
	        	ps.executeUpdate(createIndexSql);
	        }finally{
	        	DBUtils.closeAll(null, ps, null);
	        }
	        logger.info("The table index is auto created.");
	    }catch (SQLException e) {
	        logger.error("The table index auto creat failure: " + e.getMessage(), e);
	      }
	}
	
	/**
	 * 判断表是否存在，如果存在检查表是否缺少字段，如果缺少字段则补齐新的字段
	 * @param model
	 * @param tableName
	 * @param conn
	 * @return
	 */
	private boolean isTableExisted(final EventModel model,String tableName,Connection conn) throws CreateTableException {

		boolean retVal = false;
		// 1>1 is never true, so the query returns no rows but still yields column metadata; any
		// SQLException, whatever its cause, is read as the table not existing.
		String sql ="select * from "+tableName + " where 1>1";
		try {
			Statement ps = null;
			ResultSet rs = null;
			try{
				ps = conn.createStatement();
				rs = ps.executeQuery(sql);
				ResultSetMetaData meta = rs.getMetaData();
				// Column check failures are only logged, so the table still counts as existing.
				try{
					//校验表字段是否有缺失
					checkTableColumns(meta, model,tableName);
				}catch (Exception e) {
					logger.warn("Validate database: " + tableName +" failure. " ,e);
				}
			}finally{
				DBUtils.closeAll(null, ps, rs);
			}
			retVal = true;
		} catch (SQLException e) { //表不存在
		}
		return retVal;
	}

	/**
	 * 校验表字段是否有缺失
	 * @param meta
	 * @param model
	 * @param tableName
	 * @throws Exception
	 */
	private void checkTableColumns(ResultSetMetaData meta,EventModel model,String tableName) throws Exception {
		EventModelAttribute[] attrs = model.listAttributes();
		int columnCount = meta.getColumnCount();
		// A count mismatch only warns; nothing is dropped, so table columns that are absent from
		// the model remain.
		if (columnCount != attrs.length) {
			logger.warn("The event table is not consistent with the definition of the event model " + columnCount + " vs " + attrs.length);
		}
		Set<String> idColumnNameSet = new HashSet<String>(columnCount);
		String columnName = null;
		for (int i = 0; i < columnCount; i++) {
			// Both sides are upper-cased so the match ignores case; table columns SERIAL,
			// IDENTIFIER against model attributes serial, identifier, ciname add only CINAME.
			columnName = meta.getColumnName(i+1).toUpperCase();
			idColumnNameSet.add(columnName);
		}
		for (EventModelAttribute attr : attrs) {
			columnName = attr.getName().toUpperCase();
			if (!idColumnNameSet.contains(columnName)){
				StringBuffer msg = new StringBuffer("Field of event model'");
				msg.append(columnName).append("'not exist, will be automatically added to the database.");
				logger.warn(msg);
				String sql = eventModelService.getAddColumnClause(tableName, attr);
				Statement ps = null;
				Connection conn =null;
				try {
					// Each ALTER runs on a fresh connection, not the one isTableExisted is reading
					// metadata from.
					conn =getConnection();
					ps = conn.createStatement();
					ps.executeUpdate(sql);
				} finally {
					DBUtils.closeAll(conn, ps, null);
				}
			}
		}
	}

	/**
	 * 应用重启,数据加载到内存数据库之前清理老的内存库数据
	 */
	public void clearRtTable() {
		try {			
			EventModel model = eventModelService.getEventModel();
			String table = model.getMemoryTable();
			// Deletes every row; an SQLException is logged and swallowed, so the caller goes on
			// with whatever rows remain.
			String sql = "delete from "+table;
			Connection conn =null;
			Statement ps=null;
			try{
				conn =getConnection();
				ps = conn.createStatement();
				ps.executeUpdate(sql);
			}finally{
				DBUtils.closeAll(conn, ps, null);
			}
		} catch (SQLException e) {
			logger.error("Clear memory table data error.", e);
		}
	}

	/**
	 * @Title: getConnection
	 * @return: Connection
	 */
	private Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			conn = eventDataSource.getConnection();
		} catch (SQLException e) {
			logger.error("Create DB connection error:" + e.getMessage(), e);
			throw e;
		}
		return conn;
	}
	/**
	 * 应用重启,从数据库中加载配置的时间段内的打开的事件.
	 */
	public List<Object[]> loadFromDB(Long restoreSeconds,int maxSize) throws Exception {
		List<Object[]> tmp=new LinkedList<Object[]>();
		try {
            // The window is the last restoreSeconds seconds up to now in epoch milliseconds; 3600
            // gives a period of 3,600,000.
            long endTime=System.currentTimeMillis();
            long period=1000L*restoreSeconds;
            long startTime=System.currentTimeMillis()-period;
            int pageSize = 1000;
            // One more 1000-row page than maxSize divides into: maxSize 2500 gives 3.
            int endTimes = maxSize/pageSize+1;
            int start =1;
            Page<Object[]> page =null;
            while(start <= endTimes){
                // maxSize drops before the page is kept, so maxSize+pageSize is what was left of
                // the limit before this page. For 2500: page 1 keeps up to 1000 (left 1500), page
                // 2 up to 1000 (left 500), page 3 keeps 500 (left -500), and the loop stops at
                // 2500 rows.
                maxSize=maxSize-pageSize;
                page = eventEsService.getRecoverEventsByTime(start, pageSize, startTime, endTime);
                if (null != page && null != page.getResults() && !page.getResults().isEmpty()) {
                    // maxSize already counts this page off: only what is left of the limit is kept
                    tmp.addAll(page.getResults().subList(0, Math.min(page.getResults().size(), maxSize + pageSize)));
                    // The loop also stops once start pages of 1000 reach the search's total count;
                    // maxSize 0 gives subList(0,0), which keeps nothing.
                    if(maxSize <=0 || start*pageSize>=page.getTotalCount()){
                        logger.warn("recover data end1, or search Exception,cannot recover any data because the search result is Empty");
                        break;
                    }
                    start++;
                    continue;
                }else{
                    logger.warn("recover data end, or search Exception,cannot recover any data because the search result is Empty");
                    break;
                }
            }
        } catch (Exception e) {
			// Any exception, including unboxing a null restoreSeconds, is logged, and the rows
			// gathered so far are returned.
			logger.error("recover event error", e);
		}
		logger.info("The recent "+restoreSeconds+" second of the event is not closed,total["+tmp.size()+"].");
		return tmp;

	}
	/**
	 * Selects the model attributes from the event table, keeping per identifier only the row whose
	 * lastoccurrence and tally equal the maxima among status 1 rows. Rows with sourceid 0 are
	 * excluded, and both ? placeholders take the same lower bound on lastoccurrence.
	 */
	private String getSelectTableClause(EventModel model){
		StringBuffer sb=new StringBuffer();
		sb.append("select  ");
		EventModelAttribute[] attrs = model.listAttributes();
		int index=0;
		for(EventModelAttribute attr:attrs){
			sb.append("t1.");
			sb.append(attr.getName().toUpperCase());
			if(index < attrs.length-1){
				sb.append(",");
			}
			index++;
		}
		sb.append(" from ").append(model.getTable());
		sb.append(" t1 , (select identifier,max(lastoccurrence) as lastoccurrence,max(tally) as tally from " +
				"mon_eap_event where lastoccurrence > ? and status = 1 group by identifier ) t2");
		sb.append(" where t1.lastoccurrence > ? and t1.status = 1 " +
				"and t1.sourceid != 0 and t1.identifier = t2.identifier and t1.lastoccurrence = t2.lastoccurrence and " +
				"t1.tally = t2.tally ");
		return sb.toString();
	}

	/**
	 * @throws Exception 
	 * @Title: insertIntoMemDB
	 * 数据恢复
	 * @param events: void
	 */
	protected void insertIntoMemDB(List<Object[]> events,Long restoreSeconds) throws Exception {
		// A null or empty list only logs; getConnection runs outside the try, so a connection
		// failure propagates while insert errors are only logged.
		if(events==null||events.size()==0){
			logger.info("The recent "+restoreSeconds+" seconds dose not exist opened events");
		}else{
			String sql=getInsertClause();
			Connection conn =getConnection();
			PreparedStatement ps=null;
			PreparedStatement p=null;
			ResultSet r=null;
			try{
				logger.debug("Insert the open events in recent "+ restoreSeconds + " seconds, insert sql is: " +sql);
				ps = conn.prepareStatement(sql);
				Iterator<Object[]> it=events.iterator();
				while(it.hasNext()){
					Object[] event=it.next();
					// Values bind by position, so each array must follow the attribute order used
					// by getInsertClause and have no more entries than it has columns.
					for (int i = 0; i < event.length; i++) {
						setUpValue(ps, i+1, event[i]);//从1开始
					}
					ps.addBatch();
				}
				ps.executeBatch();
				//统计恢复的事件数量
				p = conn.prepareStatement("select count(*) from " + eventModelService.getEventModel().getMemoryTable());
				r = p.executeQuery();
				int count=0;
				while (r.next()){
					count=r.getInt(1);
				}

				logger.info("************************["+count+"] events have been stored in the memory database****************************");
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}finally{
				DBUtils.closeAll(null, p, r);
				DBUtils.closeAll(conn, ps,null);
			}
		}

	}
	/**
	 * 设置参数值，此方法在prepareStatement的时候，处理空值被要注意；在设置参数的时候，因数据库
	 * 差异问题，做了类型转换处理；
	 * @param value java中的数据类型字段值
	 * @throws SQLException
	 */
	protected void setUpValue(PreparedStatement ps,int paramIndex, Object value) throws SQLException{
		// null matches none of the instanceof tests and falls through to setObject; an Integer is
		// widened and bound with setLong, and a Date is sent as a Timestamp with the same
		// millisecond value.
		if(value instanceof String){
			ps.setString(paramIndex,(String)value);
		}else if(value instanceof Date){
			Date date= (Date)value;
			ps.setTimestamp(paramIndex, new Timestamp(date.getTime()));
		}else if(value instanceof Integer){
			Integer number= (Integer)value;
			ps.setLong(paramIndex,number.intValue());
		}else if(value instanceof Long){
			Long number= (Long)value;
			ps.setLong(paramIndex,number.longValue());
		}else if(value instanceof Double){
			Double number= (Double)value;
			ps.setDouble(paramIndex,number.doubleValue());
		}else{
			ps.setObject(paramIndex, value);
		}
	}
	
	/**
	 * @Title: getInsertClause
	 * <pre>
	 * 	将事件转换成插入语句，
	 *  事件对象对应的表字段和symbol字段相对应，
	 *  如果表结构和symbol中的字段不同，将无法执行
	 * </pre>
	 * @return: String
	 */
	public String getInsertClause(){
		EventModel model=eventModelService.getEventModel();
		// Returns null when no event model is loaded.
		if(model==null){
			logger.error("The event model file is empty or does not exist!!");
			return null;
		}
		StringBuffer sb=new StringBuffer();
		sb.append("INSERT INTO ").append(model.getMemoryTable()).append(" (\n");
		EventModelAttribute[] attrs = model.listAttributes();
		int index=1;
		// Attributes serial and identifier yield INSERT INTO <memory table> (SERIAL , IDENTIFIER
		// )VALUES(?, ?), with newlines between entries: one ? per attribute, in the same order.
		for(EventModelAttribute attr:attrs){
			sb.append(attr.getName().toUpperCase()).append(" ");
			if(index<attrs.length){
				sb.append(", \n");
			}
			index++;
		}
		sb.append(" )VALUES(\n");
		index=1;
		for(EventModelAttribute attr:attrs){
			sb.append("?");
			if(index<attrs.length){
				sb.append(", \n");
			}
			index++;
		}
		sb.append(" )\n");
		return sb.toString();
	}
}
