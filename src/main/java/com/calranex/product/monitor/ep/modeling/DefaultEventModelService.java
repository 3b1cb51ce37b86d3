/*
 * Loads the event model from the classpath resource /model/event_model.xml when startService runs,
 * keeps it, and builds SQL text for the model's table from its ordered attribute list. The DDL
 * builders (create table, index, unique index, primary key, add column) build a new string on
 * every call. The insert, update and delete builders build their string on the first call and then
 * return the cached copy. Every clause method reads eventModel, so startService must finish first.
 * getDatabaseType reads the injected driver class name, and within this class it only changes how
 * timestamp columns are declared.
 */
package com.calranex.product.monitor.ep.modeling;

import com.calranex.product.monitor.ep.common.util.Utils;
import com.calranex.product.monitor.ep.modeling.parser.EventModelXMLParser;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order(1030)
@Service("eventModelService")
public class DefaultEventModelService implements EventModelService  {

    private static final Logger logger= Logger.getLogger(DefaultEventModelService.class);

    /**
     * Driver class name from the jdbc.driverClassName property. getDatabaseType searches it for
     * "oracle", so a null value would throw there.
     */
    @Value("${jdbc.driverClassName}")
    private String jdbcDriver;

    /**
     * Stays null until loadEventModel succeeds.
     */
    private EventModel eventModel;

    /**
     * Statement caches: each stays null until its getter first runs, and the getter then returns
     * that same string on every later call.
     */
    private String insertSql;

    private String updateBySerialSql;

    private String updateByIdentifierSql;

    private String deleteBySerialSql;

    private String deleteByIdentifierSql;

    /**
     * Wraps the stream in an 8192-byte buffer and parses it. Any failure, including one the parser
     * already raised as EventModelException, is rethrown as a new EventModelException with the
     * prefixed message and the original as cause. Both streams are closed whether parsing succeeds
     * or fails.
     */
    private void loadEventModel(InputStream io) throws EventModelException {
        BufferedInputStream in=null;
        try {
            in=new BufferedInputStream(io, 8192);
            EventModelXMLParser parser =new EventModelXMLParser();
            eventModel =parser.load(in);
        }catch(Exception e){
            throw  new EventModelException("An IO error occurred while loading the event model: "+ e.getMessage(),e);
        }finally{
            Utils.close(in);
            Utils.close(io);
        }
    }

    @Override
    public EventModel getEventModel() {
        return eventModel;
    }

    /**
     * Logs any failure with its stack trace and rethrows it, so the caller still sees that startup
     * failed.
     */
    public void startService() throws Exception {
        try {
            logger.info("Loading event model fiel...");
            logger.info("Data driver:" + jdbcDriver);
            loadEventModel(getClass().getResourceAsStream("/model/event_model.xml"));
            logger.info("The event model fiel loaded");
            logger.info("Event model service has been started.");
        }catch (Exception ex){
            logger.error(ex.getMessage(),ex);
            throw ex;
        }
    }

    /**
     * Does nothing; the loaded model and the cached statements stay in place.
     */
    public void stopService() throws Exception {

    }

    public String getServiceName() {
        return "eventModelService";
    }

    @Override
    public String getCreateTableClause(String tableName){
        StringBuffer sb=new StringBuffer();
        sb.append("CREATE TABLE ").append(tableName).append(" (\n");
        EventModelAttribute[] attrs= eventModel.listAttributes();
        String dbType=getDatabaseType();
        int index=1;
        for(EventModelAttribute attr: attrs){
            sb.append(attr.getName().toUpperCase()).append(" ");
            String dataType=attr.getDataType();
            sb.append(dataType).append(" ");
            if(dbType.equalsIgnoreCase("mysql") && dataType.equalsIgnoreCase("timestamp")){
                sb.append("DEFAULT 0 ");
            }
            if(!attr.isNullAble()){
                sb.append("NOT NULL");
            }
            if(index< attrs.length){
                sb.append(", \n");
            }
            index++;
        }
        sb.append(" )\n");
        return sb.toString();
    }

    @Override
    public String getCreateIndexClause(String column){
        // The whole statement is upper-cased, table and column names included. For column serial
        // on table events the result is "CREATE INDEX INDEX_SERIAL ON EVENTS  (SERIAL )".
        String sql="CREATE INDEX index_"+column+" on "+ eventModel.getTable()+"  ("+column+" )";
        return sql.toUpperCase();
    }


    @Override
    public String getCreateIndexClause(String tableName,String column){
        String sql="CREATE INDEX index_"+column+" on "+ tableName+"  ("+column+" )";
        return sql.toUpperCase();
    }

    @Override
    public String getCreatePrimaryKeyClause(){
        String sql="ALTER TABLE "+ eventModel.getTable() +" ADD PRIMARY KEY (Serial )";
        return sql.toUpperCase();
    }


    @Override
    public String getAddColumnClause(String tableName,EventModelAttribute attr){
        StringBuffer sb=new StringBuffer();
        sb.append("ALTER TABLE ").append(tableName).append(" add  ").append(attr.getName()).append(" ");
        String dataType=attr.getDataType();
        sb.append(dataType);
        if(!attr.isNullAble()) {
            sb.append(" NOT NULL");
        }
        if(attr.getDefaultValue()!=null && !attr.getDefaultValue().equals("")){
            sb.append(" DEFAULT '").append(attr.getDefaultValue()).append("'");
        }
        return sb.toString();
    }


    @Override
    public String getInsertClause(){
        if(insertSql ==null){
            StringBuffer sb=new StringBuffer();
            sb.append("insert into  ").append( eventModel.getTable()).append(" (\n");
            EventModelAttribute[] attrs= eventModel.listAttributes();
            int index=1;
            StringBuffer tmp=new StringBuffer();
            for(EventModelAttribute attr: attrs){
                sb.append(attr.getName().toUpperCase());
                tmp.append("?");
                if(index< attrs.length){
                    sb.append(", \n");
                    tmp.append(",");
                }
                index++;
            }
            sb.append(" ) values( ");
            sb.append(tmp.toString()).append(")");
            insertSql=sb.toString();
        }
        return insertSql;
    }

    @Override
    public String getUpdateBySerialClause(){
        if(updateBySerialSql ==null){
            StringBuffer sb=new StringBuffer();
            sb.append("update  ").append( eventModel.getTable()).append(" set ");
            EventModelAttribute[] attrs= eventModel.listAttributes();
            int index=1;
            for(EventModelAttribute attr: attrs){
                sb.append(attr.getName().toUpperCase()).append("=?");
                if(index< attrs.length){
                    sb.append(", \n");
                }
                index++;
            }
            sb.append(" where Serial=?");
            updateBySerialSql=sb.toString();
        }
        return updateBySerialSql;
    }

    @Override
    public String getUpdateByIdentifierClause(){
        if(updateByIdentifierSql ==null){
            StringBuffer sb=new StringBuffer();
            sb.append("update  ").append( eventModel.getTable()).append(" set ");
            EventModelAttribute[] attrs= eventModel.listAttributes();
            int index=1;
            for(EventModelAttribute attr: attrs){
                sb.append(attr.getName().toUpperCase()).append("=?");
                if(index< attrs.length){
                    sb.append(", \n");
                }
                index++;
            }
            sb.append(" where Identifier=?");
            updateByIdentifierSql=sb.toString();
        }
        return updateByIdentifierSql;
    }

    @Override
    public String getDeleteBySerialClause(){
        if(deleteBySerialSql ==null){
            StringBuffer sb=new StringBuffer();
            sb.append("delete from  ").append( eventModel.getTable());
            sb.append(" where Serial=?");
            deleteBySerialSql=sb.toString();
        }
        return deleteBySerialSql;
    }

    @Override
    public String getDeleteByIdentifierClause(){
        if(deleteByIdentifierSql ==null){
            StringBuffer sb=new StringBuffer();
            sb.append("delete from  ").append( eventModel.getTable());
            sb.append(" where Identifier=?");
            deleteByIdentifierSql=sb.toString();
        }
        return deleteByIdentifierSql;
    }

    @Override
    public String getCreateUniqueIndexClause(String column){
        String sql="CREATE UNIQUE INDEX idx_UNIQUE_"+column+" on "+ eventModel.getTable()+"  ("+column+" )";
        return sql.toUpperCase();
    }

    @Override
    public String getCreateUniqueIndexClause(String tableName,String column){
        String sql="CREATE UNIQUE INDEX idx_UNIQUE_"+column+" on "+ tableName +"  ("+column+" )";
        return sql.toUpperCase();
    }

    @Override
    public String getDatabaseType(){
        if(jdbcDriver.indexOf("oracle")>=0){
            return "oracle";
        }
        return "mysql";
    }
}
