package com.syratec.foundation.db;

import java.sql.Connection;
import java.util.Map;
import java.util.function.Function;

/**
 * Defines methods used to query Data Entity (DB table data) for its data.
 */
public interface ISQLDataEntity {

    /**
     * Executes select query and passes resulting rows to provided {@code IRowProcessor} for processing.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @param rowProcessor applies custom logic to each row from the result set
     */
    void select(Query query, Map<String, ?> params, IRowProcessor rowProcessor);

    /**
     * Executes select query using provided parameter and passes resulting rows to provided {@code IRowProcessor} for processing.
     *
     * @param query the query instance to be executed
     * @param paramName the name of the top priority parameter to be used for the query execution
     * @param paramValue the value of the top priority parameter
     * @param rowProcessor applies custom logic to each row from the result set
     */
    void select(Query query, String paramName, Object paramValue, IRowProcessor rowProcessor);

    /**
     * Executes select-all query.
     *
     * @param query the query instance to be executed
     * @param rowProcessor applies custom logic to each row from the result set
     */
    void simpleSelect(Query query, IRowProcessor rowProcessor);

    /**
     * Executes select query and maps result row to an object (e.g. map/list/bean) using provided {@code RowDataProcessor}.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @param rowDataProcessor maps the row to the result object
     * @return the top object from the query result set, if no rows are selected, returns {@code null}
     */
    <T> T singletonSelect(Query query, Map<String, ?> params, Function<RowData, T> rowDataProcessor);

    /**
     * Executes select query using top priority parameter and maps result row to an object (e.g. map/list/bean) using
     * provided {@code RowDataProcessor}.
     *
     * @param query the query instance to be executed
     * @param paramName the name of the top priority parameter to be used for the query execution
     * @param paramValue the value of the top priority parameter
     * @param rowDataProcessor maps the row to the result object
     * @return the top object from the query result set, if no rows are selected, returns {@code null}
     */
    <T> T singletonSelect(Query query, String paramName, Object paramValue, Function<RowData, T> rowDataProcessor);

    /**
     * Executes insert query.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @return new record's ID value (if DB generates it)
     */
    SQLResult insert(Query query, Map<String, Object> params);

    /**
     * Executes insert query and optionally return new record's ID value.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @param returnGeneratedKeys when true - returns new record's ID
     * @return result with generated keys
     */
    SQLResult insert(Query query, Map<String, Object> params, boolean returnGeneratedKeys);

    /**
     * Executes update query.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @return result with update count
     */
    SQLResult update(Query query, Map<String, Object> params);

    /**
     * Executes delete query.
     *
     * @param query the query instance to be executed
     * @param params query input parameters and their values to use for this particular select execution
     * @return result with update count
     */
    SQLResult delete(Query query, Map<String, Object> params);

    /**
     * Executes query supplied as string. This could be SQL DML (data manipulation language) query, like "select", "update", "insert"
     * or SQL DDL (data definition language) query, like "create table", "drop table", "alter table".
     *
     * @param connection to be used for the query execution
     * @param query the query to be executed in plain SQL form
     * @param params provide real values of replacement variables that were provided when building "query" instance
     * @return {@link SQLResult} containing the row count or the number of rows affected. If the query has failed returned instance will have true error indicator.
     */
    SQLResult execute(Connection connection, Query query, Map<String, Object> params);

    /**
     * Provides direct access to SQL execute method.
     *
     * @param query          the query to be executed in plain SQL form
     * @param params         provide real values of replacement variables that were provided when building "query" instance
     * @param returnKeys     should we return new generated id ?
     * @return {@link SQLResult} containing the row count or the number of rows affected. If the query has failed returned instance will have true error indicator.
     */
    SQLResult execute(Connection connection, Query query, Map<String, Object> params, boolean returnKeys);

    /**
     * Provides direct access to SQL execute method and allows streaming over returned rows.
     *
     * @param query the query to be executed in plain SQL form
     * @param params provide real values of replacement variables that were provided when building "query" instance
     * @param rowProcessor row processor for returned rows
     */
    void execute(Connection connection, Query query, Map<String, Object> params, IRowProcessor rowProcessor);

}
