/*
 * Service contract that exposes the loaded event model and returns SQL text for its table: DDL for
 * tables, indexes, keys and columns, plus parameterized insert, update and delete statements.
 */
package com.calranex.product.monitor.ep.modeling;

import com.calranex.product.monitor.ep.common.service.LifecycleService;

public interface EventModelService extends LifecycleService {

    /**
     * Matches the bean name and the value DefaultEventModelService.getServiceName returns.
     */
    String SERVICE_NAME="eventModelService";

    EventModel getEventModel();

    String getCreateTableClause(String tableName);

    String getCreatePrimaryKeyClause();

    String getCreateIndexClause(String column);

    String getCreateUniqueIndexClause(String column);

    String getCreateIndexClause(String tableName,String column);

    String getCreateUniqueIndexClause(String tableName,String column);

    String getAddColumnClause(String tableName,EventModelAttribute attr);

    String getInsertClause();

    String getUpdateBySerialClause();

    String getUpdateByIdentifierClause();

    String getDeleteBySerialClause();

    String getDeleteByIdentifierClause();

    String getDatabaseType();

}
