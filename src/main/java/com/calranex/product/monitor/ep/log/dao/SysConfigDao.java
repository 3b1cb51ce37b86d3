/*
 * Reads one user-defined configuration entry from MON_SYS_USER_DEFINE_CONF by its item key. Each
 * call borrows a connection from the injected eventDataSource and releases it in the finally
 * block.
 */
package com.calranex.product.monitor.ep.log.dao;

import com.calranex.product.monitor.comm.model.monitor.conf.MonSysUserDefineConf;
import com.calranex.product.monitor.ep.common.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SysConfigDao {
	private static final Logger logger = Logger.getLogger(SysConfigDao.class);
	
    @Autowired
    public DataSource eventDataSource;
    
    /**
     * 查询用户自定义配置
     * 
     * @param itemKey
     * @return
     */
    public MonSysUserDefineConf selectUserConfByItemKey(final String itemKey) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT ITEM_KEY,ITEM_VAL,ITEM_NAME,ITEM_GROUP "
                    + " FROM MON_SYS_USER_DEFINE_CONF WHERE ITEM_KEY = ? ";
            conn = this.eventDataSource.getConnection();
            stmt = conn.prepareStatement(sql);

            // The key is bound as a statement parameter rather than concatenated into the SQL
            // text.
            stmt.setString(1, itemKey);

            rs = stmt.executeQuery();
            MonSysUserDefineConf bean = null;
            // Only the first matching row is read. When ITEM_KEY matches nothing the method
            // returns null, which is also what callers get when any exception is caught, so null
            // does not tell a missing key from a failure.
            if (rs.next()) {
                bean = new MonSysUserDefineConf();
                bean.setItemKey(rs.getString("ITEM_KEY"));
                bean.setItemVal(rs.getString("ITEM_VAL"));
                bean.setItemName(rs.getString("ITEM_NAME"));
                bean.setItemGroup(rs.getString("ITEM_GROUP"));
            }

            return bean;

        } catch (Exception e) {
            logger.error("Insert event process log error:" + e.getMessage(), e);
            return null;
        } finally {
            DBUtils.closeAll(conn, stmt, null);
        }
    }
}
