/*
 * Reads and writes events in an in-memory event table whose name and columns come from the event
 * model returned by EventModelService. Each public method builds its SQL text, opens a connection,
 * binds parameters in the same order as the placeholders, runs the statement and closes resources
 * in finally. Reads turn each row into an FMEvent through collectQueryValue. Writes bind event
 * values through dealUpValue, which picks the JDBC type from the attribute's data type. Reads,
 * deletes and flag updates log failures and return what they have, while insertEvent and
 * updateMemEvent rethrow; the clause builders and binders must agree on field order.
 */
package com.calranex.product.monitor.ep.process.dao;

import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 在数据库中事件的处理
 */
@Repository
public class EventMemDao extends CommonDao {
    private Logger logger = Logger.getLogger(EventMemDao.class);
    @Autowired
    private DataSource eventDataSource;

    /**
     * Every method asks this service for the event model on each call, so the table name and
     * attribute list always reflect the current model rather than a cached copy.
     */
    @Autowired
    private EventModelService eventModelService;

    /**
     * 用指定的字段信息在内存库中查找事件
     *
     * @param fields 用来在内存库中查找事件的重要的字段
     * @return 查找到的
     */
    public List<FMEvent> getEventsByFields(FMEvent event, String[] fields) {
        // Any exception below is logged and the list is returned as filled so far, so a failure
        // part-way through reading rows can yield a partial result.
        List<FMEvent> list = new ArrayList<FMEvent>(16);
        StringBuffer sb = new StringBuffer();
        // Placeholders are numbered 1..n in the order of fields, matching the offset-0 binding in
        // setUpFields below.
        appendWhereClause(sb, fields);

        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();

        // The WHERE text ends in "1=1", so an empty fields array still gives valid SQL and selects
        // every row of the memory table.
        String sql = getSelectClause(em).append(" WHERE ").append(sb).toString();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            setUpFields(ps, event, fields, 0);
            rs = ps.executeQuery();
            // Rows are converted using all model attributes, so every column named in the model
            // must exist in the result set.
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }

        return list;
    }

    /**
     * 根据时间范围搜索内存库
     *
     * @param fields    用在内存库中查找事件的重要的字段的集合
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return 查找到的
     */
    public List<FMEvent> getEventsByTimeAndFields(FMEvent event, String[] fields, String field, long startTime,
                                                  long endTime) {
        List<FMEvent> list = new ArrayList<FMEvent>(50);
        StringBuffer sb = new StringBuffer();
        // Field placeholders take indexes 1..n; the two BETWEEN placeholders appended below become
        // n+1 and n+2.
        appendWhereClause(sb, fields);

        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();

        // The time column is uppercased here, while the where fields are bound by name through the
        // model attributes.
        String sql =
            getSelectClause(em).append(" WHERE ").append(sb)
                .append(" AND ").append(field.toUpperCase())
                //在视图/表中可能没有使用该字段
                .append(" BETWEEN ? AND ? ").toString();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // Binds the field values first, then startTime at fields.length+1 and endTime at
            // fields.length+2, as Timestamps built from epoch milliseconds.
            setUpFields(ps, event, fields, startTime, endTime);
            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }

        return list;
    }

    /**
     * 根据时间范围和附加的SQL条件搜索内存库，按时间字段倒序
     *
     * @param event     提供查询字段取值的事件
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return 查找到的
     */
    public List<FMEvent> getEventsByTimeAndFieldsAndSql(FMEvent event,
        String[] fields,
        String field,
        long startTime,
        long endTime,
        String strSql,
        Integer maxRows) {
        List<FMEvent> list = new ArrayList<FMEvent>(50);
        StringBuffer sb = new StringBuffer();
        // strSql is spliced between the field conditions and BETWEEN, so it must contain no "?" of
        // its own; binding assumes only fields.length field placeholders followed by the two time
        // bounds.
        appendWhereClause(sb, fields);

        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();

        // Results are sorted newest first on the time field, so combined with maxRows the query
        // returns the most recent maxRows matches. For fields {"NODE"} the bindings are NODE at 1,
        // start at 2 and end at 3.
        String sql =
            getSelectClause(em).append(" WHERE ").append(sb)
                .append(" AND ").append(strSql)
                .append(" AND ").append(field.toUpperCase())
                //在视图/表中可能没有使用该字段
                .append(" BETWEEN ? AND ? ")
                .append(" ORDER BY ").append(field).append(" DESC ").toString();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // A null or non-positive maxRows leaves the driver's row limit untouched, meaning no
            // cap.
            if (null != maxRows && maxRows > 0) {
                ps.setMaxRows(maxRows);
            }
            setUpFields(ps, event, fields, startTime, endTime);
            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }

        return list;
    }

    /**
     * 根据原始的SQL进行查询，在内存库中查找事件
     * <p>
     * 如果处理核心对内存表查询失败，返回已取到的数据集。
     *
     * @param conditionSql 查询的条件，必须包含where
     * @return 查找到的
     */
    public List<FMEvent> getEventByConditions(String conditionSql, Integer maxRows) {
        List<FMEvent> list = new ArrayList<FMEvent>(16);
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();

        // conditionSql is appended directly after the table name with a plain Statement, so
        // nothing is bound and the text is sent as given.
        String sql = getSelectClause(em).append(conditionSql).toString();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            // Same rule as the other query methods: null or values up to 0 mean no row cap.
            if (null != maxRows && maxRows > 0) {
                stmt.setMaxRows(maxRows);
            }
            rs = stmt.executeQuery(sql);
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occured when query the unclose events in memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, stmt, conn);
        }
        return list;
    }

    /***
     * 从内存库中获取未被屏蔽（BLACKOUT 不为 1）的事件
     * @param severity 故障等级门限值，小于 0 时不按等级过滤
     * @return 查找到的
     */
    public List<FMEvent> getUnBlackoutEvents(int severity) {
        List<FMEvent> list = new ArrayList<FMEvent>(16);
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        // The whole filter is literal SQL text; the severity threshold is concatenated as a
        // number, so no parameters are bound.
        String sql = getSelectClauseUnBlackout(em, severity);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();

            // Executed with a plain Statement because there are no placeholders to bind.
            rs = stmt.executeQuery(sql);
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occur when query the unBlackout events in memory database:" + e.getMessage(),
                e);
            return list;
        } finally {
            close(rs, stmt, conn);
        }
        return list;
    }

    /**
     * 根据查询得到的表的列名和值，构造FMEvent对象，然后加入到列表中。
     */
    private void collectQueryValue(ResultSet rs,
                                   EventModelAttribute[] attrs,
                                   List<FMEvent> list) throws SQLException {
        // Each row becomes one FMEvent backed by a fresh JSONObject; all keys are stored in upper
        // case regardless of the attribute name's case.
        while (rs.next()) {
            FMEvent record = new FMEvent(new JSONObject());
            for (EventModelAttribute attr : attrs) {
                // Timestamp and datetime columns are read as Timestamp and stored as epoch
                // milliseconds, so callers read them back with getLongDate.
                if (attr.getDataType().equalsIgnoreCase("timestamp")
                    || attr.getDataType().equalsIgnoreCase("datetime")) {
                    Timestamp t = rs.getTimestamp(attr.getName());
                    // SQL NULL columns are left out of the record entirely rather than stored as
                    // null, so containsKey is false for them.
                    if (t != null) {
                        record.putLongDate(attr.getName().toUpperCase(), t.getTime());
                    }
                } else {
                    // Every other type, including integers, is stored as its string form.
                    String value = rs.getString(attr.getName());
                    if (value != null) {
                        record
                            .put(attr.getName().toUpperCase(), value);
                    }
                }
            }
            list.add(record);
        }
    }

    /**
     * Produces "F1 = ? AND F2 = ? AND  1=1 "; for fields {"node","alertkey"} this is "NODE = ? AND
     * ALERTKEY = ? AND  1=1 ". The trailing 1=1 absorbs the last AND and makes an empty array
     * valid.
     */
    private void appendWhereClause(StringBuffer sb, String[] fields) {
        for (String field : fields) {
            sb.append(field.toUpperCase() + " = ? AND ");
        }
        sb.append(" 1=1 ");
    }

    /**
     * Joins fields as "A = ?, B = ?"; the index counter adds a comma only between entries, so
     * there is no trailing separator. An empty array yields an empty string.
     */
    private void appendSetClause(StringBuffer sb, String[] fields) {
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
     * 按 condFields 匹配内存库中的事件，并用 event 中的值更新 fields 字段
     */
    public void updateEventFieldsByFields(FMEvent event, String[] fields, String[] condFields) {
        // For fields {"SEVERITY"} and condFields {"SERIAL"} the statement is "UPDATE t SET
        // SEVERITY = ? WHERE SERIAL = ? AND  1=1 ".
        StringBuffer whereClause = new StringBuffer();
        appendWhereClause(whereClause, condFields);
        StringBuffer setClause = new StringBuffer();
        appendSetClause(setClause, fields);
        String sql =
            "UPDATE " + this.eventModelService.getEventModel().getMemoryTable() + " SET " + setClause.toString()
                + " WHERE " + whereClause.toString();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // SET values are bound at 1..fields.length, then the condition values continue at
            // fields.length+1, which is the order they appear in the SQL.
            setUpFields(ps, event, fields, condFields);
            ps.execute();
        } catch (Exception e) {
            logger.error("An exception occur when update memory database:" + e.getMessage(), e);
            // Failures are logged and swallowed; the caller cannot tell whether the update ran.
            return;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 根据字段，在内存库中找到对应的告警，并删除之。
     *
     * @return 删除条数
     */
    public int deleteEventByFields(FMEvent event, String[] fields) {
        int returnV = 0;
        StringBuffer sb = new StringBuffer();
        // An empty fields array leaves only "1=1", which deletes every row in the memory table.
        appendWhereClause(sb, fields);
        String sql =
            "DELETE FROM " + this.eventModelService.getEventModel().getMemoryTable() + " WHERE " + sb.toString();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            setUpFields(ps, event, fields, 0);
            // executeUpdate returns the number of deleted rows; on failure the method returns 0
            // because returnV is still unset.
            returnV = ps.executeUpdate();
        } catch (Exception e) {
            logger.error("An exception occured when delete in memory database:" + e.getMessage(), e);
            return returnV;
        } finally {
            close(null, ps, conn);
        }
        return returnV;
    }

    /**
     * 按 LASTOCCURRENCE 升序删除最早的50条事件
     *
     * @return 删除条数
     */
    public int deleteEventsByTime() {
        int returnV = 0;
        // The ORDER BY with limit form removes at most 50 rows with the smallest LASTOCCURRENCE;
        // fewer are removed when the table holds fewer rows.
        String sql = "DELETE FROM " + this.eventModelService.getEventModel().getMemoryTable() + " ORDER BY LASTOCCURRENCE ASC limit 50";
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            // The affected-row count is returned, so a caller can repeat until it reaches 0.
            returnV = stmt.executeUpdate(sql);
        } catch (Exception e) {
            logger.error("An exception occured when delete in memory database" + e.getMessage(), e);
            return returnV;
        } finally {
            close(null, stmt, conn);
        }
        return returnV;
    }

    /**
     * 将一条事件插入到内存库中
     */
    public void insertEvent(FMEvent event) throws SQLException {
        // Column list and placeholders follow the model's attribute order, which setUpValue uses
        // for binding, so position i of the insert always receives attribute i.
        String sql = getInsertClause();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            setUpValue(ps, event);
            ps.execute();
        } catch (Exception e) {
            logger.error("An exception occured when insert data to memory database:" + e.getMessage(), e);
            // Unlike the query methods, insert failures are rethrown after logging; the try body
            // only throws SQLException or unchecked exceptions, so the rethrow fits the declared
            // signature.
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 按 SERIAL 更新内存库中的一条事件，TALLY 自增 1。
     */
    public void updateMemEvent(FMEvent event) throws SQLException {
        EventModel model = eventModelService.getEventModel();
        // The update sets every model attribute from the event, increments TALLY in SQL and
        // matches the row by SERIAL.
        String sql = getUpdateClause(model.getMemoryTable());
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // Binding skips TALLY, so non-TALLY attributes take consecutive indexes and SERIAL is
            // bound last.
            setUpUpdateValues(ps, event);
            ps.execute();
        } catch (Exception e) {
            logger.error("An exception occured when update data to memory database:" + e.getMessage(), e);
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    // 以下多为辅助性函数，主要用SQL语句的拼装。

    private StringBuffer getSelectClause(EventModel model) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * ");
        sb.append(" FROM ").append(model.getMemoryTable());
        return sb;
    }

    /**
     * 构造查询未屏蔽事件的sql
     */
    private String getSelectClauseUnBlackout(EventModel model, int severity) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM ");
        // A plain "!= 1" would drop rows whose BLACKOUT is NULL, so the explicit null check keeps
        // unflagged events in the result.
        sb.append(model.getMemoryTable()).append(" WHERE (BLACKOUT != 1 or BLACKOUT is null) ");
        // severity 不小于 0 时再按故障等级过滤
        if (severity >= 0) {
            // With severity 2 the filter keeps events of severity 3 and above whose GRADE is not
            // 1.
            sb.append(" AND GRADE != 1 AND SEVERITY > " + severity);
        }


        return sb.toString();
    }

    private String getUpdateClause(String tableName) {
        // Logs and returns null when no model is available; callers then pass that null to
        // prepareStatement.
        EventModel model = this.eventModelService.getEventModel();
        if (model == null) {
            logger.error("The event model fiel is null or does not exist.");
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ")
            .append(tableName)
            .append(" SET ");
        EventModelAttribute[] attrs = model.listAttributes();
        int index = 1;
        // For attributes SERIAL, TALLY, SUMMARY this builds "UPDATE t SET SERIAL = ?, TALLY =
        // TALLY + 1, SUMMARY = ? WHERE SERIAL = ? ", giving three placeholders in all.
        for (EventModelAttribute attr : attrs) {
            String attrName = attr.getName().toUpperCase();
            // TALLY is incremented by the database, so its value from the event is never written
            // and repeated updates count occurrences.
            if ("TALLY".equals(attrName)) {
                sb.append("TALLY = TALLY + 1");
            } else {
                sb.append(attrName)
                    .append(" = ?");

            }
            if (index < attrs.length) {
                sb.append(", ");
            }
            index++;
        }
        sb.append(" WHERE SERIAL = ? ");
        return sb.toString();
    }

    /**
     * Binds one value per attribute at indexes 1..n, in listAttributes order, matching the column
     * order built by getInsertClause.
     */
    protected void setUpValue(PreparedStatement ps, FMEvent event) throws SQLException {
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        int i = 1;
        for (EventModelAttribute attr : attrs) {
            String field = attr.getName().toUpperCase();
            this.dealUpValue(ps, attr, event, field, i);

            i++;
        }
    }

    private void setUpUpdateValues(PreparedStatement ps, FMEvent event) throws SQLException {
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        int i = 1;
        for (EventModelAttribute attr : attrs) {
            String field = attr.getName().toUpperCase();
            // The index only advances for bound attributes, so skipping TALLY leaves no gap in the
            // placeholder numbering.
            if (!"TALLY".equals(field)) {
                this.dealUpValue(ps, attr, event, field, i);
                i++;
            }
        }
        // attrs.length equals the placeholder count when the model has one TALLY attribute:
        // attrs.length-1 SET placeholders plus the WHERE one. With SERIAL, TALLY, SUMMARY, SERIAL
        // and SUMMARY go to 1 and 2 and the event's SERIAL to 3.
        ps.setString(attrs.length, event.get("SERIAL"));
    }

    /**
     * Convenience overload that binds fields starting at index 1.
     */
    private void setUpFields(PreparedStatement ps, FMEvent event, String[] fields) throws SQLException {
        setUpFields(ps, event, fields, 0);
    }

    private void setUpFields(PreparedStatement ps,
                             FMEvent event,
                             String[] fields,
                             int offset) throws SQLException {
        EventModel em = this.eventModelService.getEventModel();
        // offset shifts the first index, so an offset of 2 binds the first field at 3; this lets
        // condition values follow SET values.
        int i = 1 + offset;
        EventModelAttribute attr = null;
        for (String field : fields) {
            // Each field is looked up as a model attribute so dealUpValue can choose the JDBC
            // type; the field name must therefore be known to the model.
            attr = em.getAttribute(field);
            this.dealUpValue(ps, attr, event, field, i);
            i++;
        }
    }

    private void setUpFields(PreparedStatement ps,
                             FMEvent event,
                             String[] fields,
                             long startTime,
                             long endTime) throws SQLException {
        setUpFields(ps, event, fields);
        // The two time bounds go directly after the field values, matching the " AND x BETWEEN ?
        // AND ? " text that callers place after the where clause.
        ps.setTimestamp(fields.length + 1, new Timestamp(startTime));
        ps.setTimestamp(fields.length + 2, new Timestamp(endTime));
    }

    private void setUpFields(PreparedStatement ps,
                             FMEvent event,
                             String[] fields,
                             String[] condFields) throws SQLException {
        setUpFields(ps, event, fields);
        // Condition fields start at fields.length+1, right after the SET values; for two SET
        // fields and one condition the condition binds at 3.
        setUpFields(ps, event, condFields, fields.length);
    }

    private void dealUpValue(PreparedStatement ps,
                             EventModelAttribute attr,
                             FMEvent event,
                             String field,
                             int index) throws SQLException {
        // Integer attributes are bound with setLong from the event's integer value, so the column
        // receives the full int value.
        if (attr.getDataType().equalsIgnoreCase("integer")) {
            Integer value = event.getInteger(field.toUpperCase());
            if (value == null) {
                // 默认值不为空且字符不为空时设置为默认值
                if (null != attr.getDefaultValue() && (null == attr.getDefaultValue() || !"".equals(attr.getDefaultValue().trim()))) {
                    // The default value string must parse as an int, otherwise
                    // NumberFormatException propagates to the calling method's catch block.
                    ps.setLong(index, Integer.parseInt(attr.getDefaultValue()));
                } else {
                    ps.setNull(index, java.sql.Types.INTEGER);

                }
            } else {
                ps.setLong(index, value);
            }
        } else if (attr.getDataType().equalsIgnoreCase("timestamp")
            || attr.getDataType().equalsIgnoreCase("datetime")) {
            // Timestamp and datetime values are held in the event as epoch milliseconds and
            // converted to Timestamp here; a missing value binds SQL NULL.
            Long value = event.getLongDate(field.toUpperCase());
            if (value == null) {
                ps.setNull(index, java.sql.Types.TIMESTAMP);
            } else {
                ps.setTimestamp(index, new Timestamp(value));
            }
        } else {
            // 当ciPrimaryKey大于指定大小时，截断它
            if ("CIPRIMARYKEY".equalsIgnoreCase(field) && event.containsKey("CIPRIMARYKEY") && null != event.get("CIPRIMARYKEY") && event.get("CIPRIMARYKEY").length() > 500) {
                // The shortened value is written back into the event itself, so the caller's event
                // keeps only the first 500 characters afterwards.
                event.put("CIPRIMARYKEY", event.get("CIPRIMARYKEY").substring(0, 500));
            }
            // All other types bind as strings; a missing key gives whatever null FMEvent.get
            // returns.
            ps.setString(index, event.get(field.toUpperCase()));
        }
    }

    public String getInsertClause() {
        StringBuffer sb = new StringBuffer();
        // Produces "insert into  T (\nA, \nB, \nC ) values( ?,?,?)" for three attributes; the
        // newlines are only whitespace in the SQL.
        sb.append("insert into  ")
            .append(this.eventModelService.getEventModel().getMemoryTable())
            .append(" (\n");
        EventModelAttribute[] attrs = this.eventModelService.getEventModel().listAttributes();
        int index = 1;
        StringBuffer tmp = new StringBuffer();
        for (EventModelAttribute attr : attrs) {
            sb.append(attr.getName().toUpperCase());
            tmp.append("?");
            // The same index check adds separators to both the column list and the placeholder
            // list, keeping their counts equal.
            if (index < attrs.length) {
                sb.append(", \n");
                tmp.append(",");
            }
            index++;
        }
        sb.append(" ) values( ");
        sb.append(tmp.toString()).append(")");
        return sb.toString();
    }

    /**
     * @param ciList 实例集合
     * @return 查找到的
     */
    public List<FMEvent> getEventsByCi(Set<Long> ciList) {
        List<FMEvent> list = new ArrayList<FMEvent>();
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from " + this.eventModelService.getEventModel().getMemoryTable() + " WHERE ");
            sql.append(" ciid in (");


            StringBuffer sb = new StringBuffer();
            // Builds one "?," per element; the delete below removes the trailing comma, so three
            // ids give "?,?,?".
            ciList.forEach(ci -> sb.append("?,"));
            sql.append(sb.delete(sb.length() - 1, sb.length()));
            sql.append(")");
            conn = getConnection();
            ps = conn.prepareStatement(sql.toString());
            int i = 1;
            for (Long ci : ciList) {
                // The CI ids are bound as strings, leaving the conversion to the column type to
                // the driver.
                ps.setString(i++, ci.toString());
            }
            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);

        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }
        return list;
    }

    /**
     * 设置最近一次的通知状态
     *
     * @return 更新条数
     */
    public int setNotifyFlag(String serial,
        long stateChange,
        String[][] notifyArray) {
        int count = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            boolean needExecute = false;
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ");
            // This method names the memory table directly rather than taking it from the event
            // model.
            sql.append(" MON_EAP_EVENT_MEMORY");
            sql.append("  SET IFNOTIFY = 1,");
            // Each entry is a pair whose first item "1" enables incrementing the column named by
            // the second item; {{"1","SMS"},{"0","MAIL"}} adds only "SMS = SMS + 1, ".
            for (String[] notify : notifyArray) {
                if (null != notify[0] && "1".equals(notify[0])) {
                    sql.append(notify[1]).append(" = ").append(notify[1]).append(" + 1" + ", ");
                    needExecute = true;
                }
            }
            // When no entry is enabled the statement is never prepared or run, no connection is
            // opened and the method returns 0.
            if (needExecute) {
                // The appended counter clauses each end in ", ", so MODIFY_TIME closes the SET
                // list without a dangling comma.
                sql.append(" MODIFY_TIME = ? WHERE SERIAL = ?");
                conn = getConnection();
                ps = conn.prepareStatement(sql.toString());
                // MODIFY_TIME is stored as the number that BinaryUtils.getNumberDateTime derives
                // from the stateChange milliseconds, not as a SQL timestamp.
                ps.setLong(1, BinaryUtils.getNumberDateTime(new Timestamp(stateChange)));
                ps.setString(2, serial);
                // Returns the number of rows updated, normally 1 for an existing serial and 0 when
                // the serial is not in the table.
                count = ps.executeUpdate();
            }

        } catch (Exception e) {
            logger.error("An exception occured when SET setNotifyFlag:" + e.getMessage(), e);
            count = 0;
            return count;
        } finally {
            close(null, ps, conn);
        }
        return count;
    }

    /**
     * 设置最近一次工单同步的状态
     *
     * @return 更新条数
     */
    public int setAlarmTicketFlag(String serial,
        long stateChange) {
        int count = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {

            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ");
            sql.append("MON_EAP_EVENT_MEMORY");
            // Increments the ticket-sync counter in SQL, so concurrent calls each add one without
            // reading the current value.
            sql.append(" SET ALARMTICKET = ALARMTICKET + 1,");
            sql.append(" MODIFY_TIME = ? WHERE SERIAL = ?");
            conn = getConnection();
            ps = conn.prepareStatement(sql.toString());
            // Uses the same numeric date-time encoding for MODIFY_TIME as setNotifyFlag.
            ps.setLong(1, BinaryUtils.getNumberDateTime(new Timestamp(stateChange)));
            ps.setString(2, serial);
            count = ps.executeUpdate();

        } catch (Exception e) {
            logger.error("An exception occured when SET setAlarmTicketFlag:" + e.getMessage(), e);
            count = 0;
            return count;
        } finally {
            close(null, ps, conn);
        }
        return count;
    }


    /**
     * @param codeList 实例集合
     * @return 查找到的
     */
    public List<FMEvent> getEventsByCiCodes(Set<String> codeList) {
        List<FMEvent> list = new ArrayList<FMEvent>();
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            StringBuffer sb = new StringBuffer();
            sql.append("select * from " + this.eventModelService.getEventModel().getMemoryTable() + " WHERE ");
            sql.append(" ciname in (");
            // One placeholder per code; each code is matched against the CINAME column.
            codeList.forEach(ciCode -> sb.append("?,"));
            sql.append(sb.delete(sb.length() - 1, sb.length()));
            sql.append(")");
            conn = getConnection();
            ps = conn.prepareStatement(sql.toString());
            int i = 1;
            for (String ci : codeList) {
                ps.setString(i++, ci);
            }
            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);

        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }
        return list;
    }

    /**
     * @param serials 实例集合
     * @return 查找到的
     */
    public List<FMEvent> getEventsBySerials(Set<String> serials) {
        // A null or empty set returns at once without touching the database.
        if (null == serials || serials.isEmpty()) {
            return new ArrayList<FMEvent>(0);
        }
        StringBuffer sb = new StringBuffer();
        serials.forEach(serial -> sb.append("?,"));

        // 查询
        List<FMEvent> list = new ArrayList<FMEvent>();
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();
        StringBuffer sql = new StringBuffer();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            sql.append("select * from ").append(this.eventModelService.getEventModel().getMemoryTable())
                .append(" WHERE ");
            // substring drops the trailing comma from "?,?,?," so the IN list has exactly one
            // placeholder per serial.
            sql.append(" SERIAL in (").append(sb.substring(0, sb.length() - 1)).append(")");
            conn = getConnection();
            ps = conn.prepareStatement(sql.toString());
            int i = 1;
            // The set is iterated in the same order used to count placeholders, so every index
            // from 1 to serials.size() gets a value.
            for (String serial : serials) {
                // 批量设置参数
                ps.setString(i++, serial);
            }

            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);

        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }
        return list;
    }

    /**
     * 根据应用、SOURCEID 和时间范围搜索内存库
     *
     * @param sourceIds   SOURCEID 列表，以逗号分隔，逐个绑定到 IN 子句
     * @param application 应用
     * @param startTime   起始时间
     * @param endTime     结束时间
     * @return 查找到的
     */
    public List<FMEvent> getEventsBySourceIds(String sourceIds,String application, long startTime,
        long endTime) {
        List<FMEvent> list = new ArrayList<FMEvent>(50);
        EventModel em = this.eventModelService.getEventModel();
        EventModelAttribute[] attrs = em.listAttributes();

        // The comma-separated string is split into individual values that are bound as parameters
        // rather than spliced into the SQL.
        List<String> sourceIdList = splitInValues(sourceIds);
        StringBuffer placeholders = new StringBuffer();
        for (int k = 0; k < sourceIdList.size(); k++) {
            if (k > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        // Placeholder order is application, then each SOURCEID, then the two LASTOCCURRENCE
        // bounds.
        String sql = getSelectClause(em).append(" WHERE CIAPPLICATION = ? and SOURCEID in (").append(placeholders) .append(") and LASTOCCURRENCE BETWEEN ? AND ? ").toString();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // With two source ids the bindings are application at 1, ids at 2 and 3, startTime at
            // 4 and endTime at 5.
            int idx = 1;
            ps.setString(idx++,application);
            for (String sourceId : sourceIdList) {
                ps.setString(idx++, sourceId);
            }
            ps.setTimestamp(idx++, new Timestamp(startTime));
            ps.setTimestamp(idx, new Timestamp(endTime));
            rs = ps.executeQuery();
            collectQueryValue(rs, attrs, list);
        } catch (Exception e) {
            logger.error("An exception occured when query the memory database:" + e.getMessage(), e);
            return list;
        } finally {
            close(rs, ps, conn);
        }

        return list;
    }

    /**
     * Splits on commas, trims each item, strips one pair of surrounding single quotes and turns
     * doubled quotes into one. For "'a', 'b''c' ,,d" the result is [a, b'c, d]; blank items are
     * dropped and null input gives an empty list.
     */
    private List<String> splitInValues(String values) {
        List<String> result = new ArrayList<String>();
        if (values == null) {
            return result;
        }
        for (String item : values.split(",")) {
            String v = item.trim();
            // The length check stops a lone "'" from being treated as both opening and closing
            // quote.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            if (!v.isEmpty()) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * 根据ID列表删除数据
     *
     * @param ids ID列表
     * @return 删除数量
     */
    public int deleteEventByIds(Collection<String> ids) {
        // Null or empty input returns 0 without building an "IN ()" clause or opening a
        // connection.
        if (null == ids || ids.isEmpty()) {
            return 0;
        }
        int returnV = 0;
        StringBuffer sb = new StringBuffer();
        // Each id adds ",?"; substring(1) below removes the leading comma, so three ids give
        // "?,?,?".
        ids.forEach(id -> sb.append(",").append("?"));
        String sql = "DELETE FROM " + this.eventModelService.getEventModel().getMemoryTable() + " WHERE ID IN (" + sb.substring(1) + ")";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // 批量设置参数
            int i = 1;
            for (String id : ids) {
                ps.setString(i++, id);
            }
            // Returns the number of rows removed, which can be less than ids.size() when some ids
            // are already gone; it is 0 on failure.
            returnV = ps.executeUpdate();
        } catch (Exception e) {
            logger.error("An exception occured when delete in memory database:" + e.getMessage(), e);
            return returnV;
        } finally {
            close(null, ps, conn);
        }
        return returnV;
    }
}
