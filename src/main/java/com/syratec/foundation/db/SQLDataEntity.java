/*
 * Runs SQL against connections from an IDataSourceProvider and either streams result rows to
 * IRowProcessor callbacks or returns update counts and generated keys as a SQLResult. The select,
 * singletonSelect, insert, update and delete methods each open a connection for the query's entity
 * type and read preference and close it before returning, while the execute overloads use a
 * caller-supplied connection and leave it open. Every path runs checkQuery and then executeQuery,
 * which sends Simple queries to a plain Statement and Parameterized or Procedure queries to a
 * prepared or callable statement. For prepared statements, array-valued parameters are first
 * expanded into one placeholder per element and the expansion sizes are recorded in
 * ParamPositionHolder. Every later bind index is shifted by adjustedIndex, and the holder is
 * cleared once the statement finishes.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only the data source provider as instance state; the per-call array expansion sizes live
 * in ParamPositionHolder, not in fields.
 */
public class SQLDataEntity implements ISQLDataEntity {

    private static final Logger logger = LogManager.getLogger(SQLDataEntity.class.getName());

    private final IDataSourceProvider dataSourceProvider;

    /**
     * The provider is stored as given; a null one fails only when select or handleUpdate first
     * asks it for a connection.
     */
    public SQLDataEntity(IDataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public void simpleSelect(Query query, IRowProcessor rowProcessor) {
        // With no parameter map, a Parameterized query that declares params fails in
        // populateParams, while a Simple query runs its SQL as is.
        select(query, null, rowProcessor);
    }

    @Override
    public <T> T singletonSelect(Query query, String whereParamName, Object whereParamValue, Function<RowData, T> rowProcessor) {
        // Wraps the single name/value pair in a map so that the map overload does the work.
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put(whereParamName, whereParamValue);
        return singletonSelect(query, paramValues, rowProcessor);
    }

    @Override
    public <T> T singletonSelect(Query query, Map<String, ?> paramValues, Function<RowData, T> rowProcessor) {
        // The processor runs once per row and each run overwrites the reference, so several rows
        // leave the last row's value and no rows leave null; the AtomicReference serves only as a
        // holder the lambda can write to.
        final AtomicReference<T> result = new AtomicReference<>();
        select(query, paramValues, row -> result.set(rowProcessor.apply(row)));
        return result.get();
    }

    @Override
    public void select(Query query, String whereParamName, Object whereParamValue, IRowProcessor rowProcessor) {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put(whereParamName, whereParamValue);
        select(query, paramValues, rowProcessor);
    }

    @Override
    public void select(Query query, Map<String, ?> paramValues, IRowProcessor rowProcessor) {
        // The log line tolerates a null query because checkQuery only runs after it.
        logger.debug("Querying : {} with parameters: {}", query == null ? null : query.getName(), paramValues);
        checkQuery(query);

        long startTime = System.currentTimeMillis();
        ReadPreference readPreference = query.getReadPreference();
        // The source list holds only the query's own entity type, so size is 1 and the loop runs
        // once; a null connection therefore reaches the i == size - 1 branch and throws rather
        // than moving on to another source.
        List<EntityType> sources = new ArrayList<>();
        sources.add(query.getEntityType());
        EntityType entityType = null;
        Connection conn = null;
        int size = sources.size();
        boolean executed = false;
        // The loop stops after the first source that executes, and each attempt's connection is
        // closed in finally even when the query throws.
        for (int i = 0; i < size && !executed; i++) {
            try {
                entityType = sources.get(i);
                conn = dataSourceProvider.getConnection(entityType, readPreference, DBContext.get());
                if (conn == null) {
                    if (i == size - 1) {
                        throw new F9RuntimeException("Error connecting to " + entityType + ":" + readPreference + " DbContext: " + DBContext.get() + ". Please contact System administrator");
                    }
                    continue;
                }
                // Reads request no generated keys; rows go straight to the processor and the
                // returned SQLResult is dropped.
                executeQuery(conn, query, paramValues, rowProcessor, false);
                executed = true;
            } finally {
                SQLUtil.safelyClose(conn);
            }
            // Elapsed time is measured from before the first connection attempt, so it includes
            // acquiring the connection; this line is skipped when the attempt throws.
            logger.debug("Querying Finished : {} executed:{} entityType: {} took {}", query.getName(), executed, entityType, System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public SQLResult insert(Query query, Map<String, Object> paramValues) {
        // Plain inserts skip generated keys, so the SQLResult carries an empty key list.
        return insert(query, paramValues, false);
    }

    @Override
    public SQLResult insert(Query query, Map<String, Object> paramValues, boolean returnGeneratedKeys) {
        // Inserts, updates and deletes all go through handleUpdate; only insert can ask for
        // generated keys.
        return handleUpdate(query, paramValues, returnGeneratedKeys);
    }

    @Override
    public SQLResult update(Query query, Map<String, Object> paramValues) {
        return handleUpdate(query, paramValues, false);
    }

    @Override
    public SQLResult delete(Query query, Map<String, Object> paramValues) {
        return handleUpdate(query, paramValues, false);
    }

    @Override
    public SQLResult execute(Connection conn, Query query, Map<String, Object> paramValues) {
        // The caller owns conn: these overloads never close it, and a commit happens only inside
        // processResultSet when rows changed.
        return executeQuerySafe(conn, query, paramValues, null, false);
    }

    @Override
    public SQLResult execute(Connection conn, Query query, Map<String, Object> paramValues, boolean returnGeneratedKeys) {
        return executeQuerySafe(conn, query, paramValues, null, returnGeneratedKeys);
    }

    @Override
    public void execute(Connection conn, Query query, Map<String, Object> paramValues, IRowProcessor rowProcessor) {
        // The processor receives result rows, generated-key rows and finally the update count,
        // depending on what the statement produced.
        executeQuerySafe(conn, query, paramValues, rowProcessor, false);
    }

    /**
     * Runs the query's SQL text on a plain Statement and ignores paramValues, so Simple queries
     * carry no bind values. A null connection or query returns null instead of failing, any
     * SQLException is rethrown unchecked as ISQLException, and the statement is closed in every
     * case.
     */
    protected SQLResult simple(Connection conn, Query query, Map<String, ?> paramValues, final IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
        if (conn == null || query == null) {
            return null;
        }
        Statement stmt = null;
        boolean result;
        try {
            stmt = conn.createStatement();
            result = returnGeneratedKeys ? stmt.execute(query.getExecutableSQL(), Statement.RETURN_GENERATED_KEYS) : stmt.execute(query.getExecutableSQL());
            return processResultSet(stmt, result, rowProcessor, returnGeneratedKeys, conn);
        } catch (SQLException e) {
            throw new ISQLException(e);
        } finally {
            SQLUtil.safelyClose(stmt);
        }
    }

    /**
     * hasResult is the value returned by execute(), true when the first result is a ResultSet. In
     * that case the rows go to the processor and null is returned; with no processor the rows are
     * not read at all. Otherwise the statement produced an update count, which is committed when
     * positive and returned together with any generated keys.
     */
    private SQLResult processResultSet(Statement stmt, boolean hasResult, IRowProcessor rowProcessor, boolean returnGeneratedKeys, Connection conn) throws SQLException {
        if (hasResult && rowProcessor != null) {
            ResultSet rs = null;
            // Reads every result set the statement yields; getMoreResults returns false once the
            // next result is an update count or there is none, which ends the loop.
            do {
                try {
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        rowProcessor.process(new RowData(rs));
                    }
                } finally {
                    SQLUtil.safelyClose(rs);
                }
            } while (stmt.getMoreResults());
        }
        if (!hasResult) {
            final List<Long> generatedKeys = new ArrayList<>();
            // Only the first column of each generated-key row is kept, read as a long; the
            // processor also sees each key row, tagged GeneratedKeys, before it sees the update
            // count.
            if (returnGeneratedKeys) {
                ResultSet keyrs = stmt.getGeneratedKeys();
                if (keyrs != null) {
                    while (keyrs.next()) {
                        generatedKeys.add(keyrs.getLong(1));
                        if (rowProcessor != null) {
                            rowProcessor.process(new RowData(keyrs, RowData.ResultType.GeneratedKeys));
                        }
                    }
                }
            }
            // The commit is issued only when at least one row changed, so a statement touching 0
            // rows leaves the transaction as it is.
            int updateCount = stmt.getUpdateCount();
            if (updateCount > 0) {
                conn.commit();
            }
            if (rowProcessor != null) {
                // The update count reaches the processor last, after any generated-key rows.
                rowProcessor.process(new RowData(updateCount));
            }
            return new SQLResult(updateCount, generatedKeys);
        }
        return null;
    }

    /**
     * Fails fast before any connection is taken: a null or invalid query, or one with no entity
     * type, throws F9RuntimeException.
     */
    private void checkQuery(Query query) {
        if (query == null || !query.isValid()) {
            throw new F9RuntimeException("Invalid Query");
        } else if (query.getEntityType() == null) {
            throw new F9RuntimeException("Invalid Query EntityType");
        }
    }

    private SQLResult executeQuery(final Connection conn, Query query, Map<String, ?> paramValues, final IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
        final SQLResult sqlResult;
        final Query.QueryExecutionType queryExecutionType = query.getExecutionType();
        // Procedure and Parameterized both go to parameterized(), and getPreparedStatement tells
        // them apart by preparing a callable statement for Procedure; any other execution type
        // throws.
        switch (queryExecutionType) {
            case Simple:
                sqlResult = simple(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
                break;
            case Parameterized:
                sqlResult = parameterized(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
                break;
            case Procedure:
                sqlResult = parameterized(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
                break;
            default:
                throw new F9RuntimeException(String.format("Executing of \"%s\" type of query is not implemented", queryExecutionType));
        }
        return sqlResult;
    }

    /**
     * Unlike select, this throws on a null connection instead of asking the provider for one, then
     * validates the query; the elapsed time is logged even when execution throws.
     */
    private SQLResult executeQuerySafe(Connection conn, Query query, Map<String, Object> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
        if (conn == null) {
            throw new F9RuntimeException("No database connection");
        }
        checkQuery(query);

        final long startTime = System.currentTimeMillis();
        logger.debug("Querying : {}", query.getName());
        try {
            return executeQuery(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
        } finally {
            logger.debug("Querying {} took {}", query.getName(), (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Expands each ARRAY-typed parameter's single ? into one ? per element. Example: 'a = ? AND b
     * IN (?) AND c = ?' with b at index 2 bound to a three-element list becomes 'a = ? AND b IN
     * (?,?,?) AND c = ?', and ParamPositionHolder records 2 → 3, so c at index 3 later binds at 5.
     * A null map returns the SQL unchanged.
     */
    private String getExecutableSQL(final Query query, final Map<String, ?> paramValues) {
        if (paramValues == null) {
            return query.getExecutableSQL();
        }

        final StringBuilder buf = new StringBuilder(query.getExecutableSQL());
        final Map<String, QueryParamTemplate> templates = query.getParamTemplate();
        // Only templates of type Types.ARRAY trigger expansion; every other template is skipped.
        for (Map.Entry<String, QueryParamTemplate> entry : templates.entrySet()) {
            if (entry == null) {
                continue;
            }
            final QueryParamTemplate template = entry.getValue();
            if (template == null) {
                continue;
            }
            if (template.getType() != Types.ARRAY) {
                continue;
            }

            // A name can sit at several indexes, so each index that matches the template name is
            // expanded on its own.
            for (Map.Entry<Integer, String> e : query.getIndexedParamMap().entrySet()) {
                if (e == null || e.getValue() == null) {
                    continue;
                }
                if (e.getValue().equals(template.getName())) {
                    final int position = e.getKey();
                    final Object obj = paramValues.get(template.getName());
                    if (obj == null) {
                        continue;
                    }
                    // The length comes only from int[], long[], Object[] or List values; anything
                    // else, such as a java.sql.Array, leaves len at 0 and keeps its single
                    // placeholder, which matches setArray binding an Array at one index.
                    int len = 0;
                    if (obj instanceof int[]) {
                        len = ((int[]) obj).length;
                    } else if (obj instanceof long[]) {
                        len = ((long[]) obj).length;
                    } else if (obj instanceof Object[]) {
                        len = ((Object[]) obj).length;
                    } else if (obj instanceof List) {
                        len = ((List) obj).size();
                    }
                    if (len > 0) {
                        // The entry is recorded before adjustedIndex runs, so adjustedIndex's walk
                        // stops at this position's own entry once it reaches it, and only the
                        // expansions counted before it shift the index.
                        ParamPositionHolder.put(position, len);
                        // templates come in no set order: count the placeholder's place from the expansions made so far
                        final int paramOffset = parameterOffset(buf, -1, adjustedIndex(position));
                        replaceWithPlaceHolders(buf, paramOffset, len);
                    }
                }
            }
        }
        // With no recorded expansions the template SQL is returned directly, since buf then holds
        // the same text.
        if (ParamPositionHolder.isEmpty()) {
            return query.getExecutableSQL();
        }
        return buf.toString();
    }

    /**
     * Returns the character offset of the paramIndex-th '?' found after offset; with offset -1 the
     * search starts at character 0. Example: in 'a=? and b=?' paramIndex 2 yields 10, and
     * paramIndex 0 returns offset unchanged.
     */
    private int parameterOffset(StringBuilder buf, int offset, int paramIndex) {
        int i = paramIndex;
        while (i > 0) {
            offset = buf.indexOf("?", offset + 1);
            i--;
        }
        return offset;
    }

    /**
     * Replaces the single character at position with length comma-separated '?'. For length 3 the
     * inserted text is '?,?,?' and the return value is position + 6.
     */
    private int replaceWithPlaceHolders(StringBuilder buf, int position, int length) {
        final String arrayPlaceholder = StringUtils.repeat("?", ",", length);
        buf.replace(position, position + 1, arrayPlaceholder);
        return position + arrayPlaceholder.length() + 1;
    }

    /**
     * Creates a PreparedStatement object using the given connection, query, parameter information.
     */
    protected PreparedStatement getPreparedStatement(final Connection conn, final Query query, final Map<String, ?> paramValues, final IRowProcessor rowProcessor, boolean returnGeneratedKeys) throws SQLException {
        // pstmt and ex live outside the loop so that after both outer attempts the last statement
        // obtained and the last SQLException are still at hand.
        PreparedStatement pstmt = null;
        SQLException ex = null;
        for (int k = 0; k < 2; k++) { // try two times in case we got a closed statement
            try {
                switch (query.getExecutionType()) {
                    case Parameterized:
                        // Array expansion happens here, so ParamPositionHolder is filled before
                        // populateParams computes any bind index.
                        final String executableSQL = getExecutableSQL(query, paramValues);
                        // Up to three prepare calls; a null or already closed statement is logged
                        // and discarded, and the first open one ends the loop.
                        for (int i = 0; i < 3; i++) {
                            pstmt = returnGeneratedKeys ? conn.prepareStatement(executableSQL, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(executableSQL);
                            if (pstmt == null) {
                                logger.warn("got CLOSED PreparedStatement. Retrying iteration:" + i);
                                continue;
                            } else if (pstmt.isClosed()) {
                                logger.warn("got CLOSED PreparedStatement. Retrying iteration:" + i);
                                continue; // try once more
                            }
                            logger.trace("got VALID PreparedStatement in iteration:" + i);
                            break;
                        }
                        break;
                    case Procedure:
                        // Callable statements are prepared from the template SQL without array
                        // expansion and ignore returnGeneratedKeys.
                        for (int i = 0; i < 3; i++) {
                            pstmt = conn.prepareCall(query.getExecutableSQL());
                            if (pstmt == null) {
                                logger.warn("got CLOSED PreparedCallableStatement. Retrying iteration:" + i);
                                continue;
                            } else if (pstmt.isClosed()) {
                                logger.warn("got CLOSED PreparedCallableStatement. Retrying iteration:" + i);
                                continue; // try once more
                            }
                            logger.trace("got VALID PreparedStatement in iteration:" + i);
                            break;
                        }
                        break;
                    default:
                        // Simple queries never get here through executeQuery; for any other type
                        // pstmt stays null.
                        break;
                }
                // An open statement is returned at once; otherwise the outer loop tries again, and
                // any SQLException from preparing is kept in ex.
                if (pstmt != null && !pstmt.isClosed()) {
                    return pstmt;
                }
            } catch (SQLException exe) {
                ex = exe;
            }
        }
        // Without a stored exception, or when some statement was obtained, the last value of pstmt
        // is returned as is, null included.
        if (pstmt == null && ex != null) {
            throw ex; // failed two times, so throw the SQLException
        }
        return pstmt;
    }

    /**
     * The order matters: getPreparedStatement expands array placeholders and fills
     * ParamPositionHolder, populateParams then binds at indexes shifted by those entries, and the
     * finally block clears the holder. A null conn or query returns null.
     */
    protected SQLResult parameterized(Connection conn, Query query, Map<String, ?> paramValues, final IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
        if (conn == null || query == null) {
            return null;
        }
        PreparedStatement pstmt = null;
        boolean result;
        try {
            pstmt = getPreparedStatement(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
            populateParams(pstmt, query, paramValues);
            result = pstmt.execute();
            return processResultSet(pstmt, result, rowProcessor, returnGeneratedKeys, conn);
        } catch (SQLException e) {
            throw new ISQLException(e);
        } finally {
            // The holder is cleared even on failure; a leftover entry would shift every bind index
            // of the next query.
            ParamPositionHolder.clear();
            SQLUtil.safelyClose(pstmt);
        }
    }

    /**
     * Write path for insert, update and delete: takes a connection for the query's entity type and
     * read preference, runs the query with no row processor and closes the connection afterwards.
     * A null connection throws, and the commit inside processResultSet happens before the close.
     */
    protected SQLResult handleUpdate(final Query query, final Map<String, Object> paramValues, boolean returnGeneratedKeys) {
        checkQuery(query);
        Connection conn = null;
        try {
            conn = dataSourceProvider.getConnection(query.getEntityType(), query.getReadPreference(), DBContext.get());
            if (conn == null) {
                throw new F9RuntimeException("Error connecting to Database. Please contact System administrator");
            }
            return executeQuery(conn, query, paramValues, null, returnGeneratedKeys);
        } finally {
            SQLUtil.safelyClose(conn);
        }
    }

    /**
     * Checks the names before binding: every template name must be a key of paramValues, though
     * its value may be null and extra keys are ignored. Example: templates {id, name} with values
     * {id} throws listing [name]. A null statement or query, or a query without params, binds
     * nothing.
     */
    private void populateParams(PreparedStatement pstmt, Query query, Map<String, ?> paramValues) throws SQLException {
        if (pstmt == null || query == null || !query.hasParams()) {
            return;
        }
        // A null or empty map fails at once and lists every template name as missing.
        if (paramValues == null || paramValues.isEmpty()) {
            throw new ISQLException("Inconsistent query params."
                    + " paramTemplate params: " + query.getParamTemplate().size()
                    + " ,paramValues params: EMPTY"
                    + " , please set missingParamValues: " + query.getParamTemplate().keySet()
            );
        }

        final List<String> missingParamValues = new ArrayList<>();
        for (String paramName : query.getParamTemplate().keySet()) {
            if (paramName == null) {
                continue;
            }
            if (!paramValues.containsKey(paramName)) {
                missingParamValues.add(paramName);
            }
        }
        if (!missingParamValues.isEmpty()) {
            throw new ISQLException("Inconsistent query params."
                    + " paramTemplate params: " + query.getParamTemplate().size()
                    + " ,paramValues params: " + paramValues.size()
                    + " , please set missingParamValues: " + missingParamValues
            );
        }
        // Values are bound per placeholder index, so a name that appears twice in the SQL is bound
        // at each of its positions.
        final List<RuntimeQueryParam> runtimeQueryParams = getRuntimeQueryParam(query, paramValues);
        for (RuntimeQueryParam param : runtimeQueryParams) {
            setValue(pstmt, param);
        }
        // The guard keeps the statement's toString from running unless trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(pstmt);
        }
    }

    /**
     * Dispatches on the template's java.sql.Types code; a type not listed here, such as
     * LONGVARCHAR, binds nothing.
     */
    private void setValue(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        switch (param.type) {
            case Types.BIGINT:
                setBigInt(pstmt, param);
                break;
            case Types.BIT:
                setBit(pstmt, param);
                break;
            case Types.BOOLEAN:
                setBoolean(pstmt, param);
                break;
            case Types.CHAR:
                setChar(pstmt, param);
                break;
            case Types.DATE:
                setDate(pstmt, param);
                break;
            case Types.DECIMAL:
                setDecimal(pstmt, param);
                break;
            case Types.DOUBLE:
                setDouble(pstmt, param);
                break;
            case Types.FLOAT:
                setFloat(pstmt, param);
                break;
            case Types.INTEGER:
                setInteger(pstmt, param);
                break;
            case Types.NUMERIC:
                setNumeric(pstmt, param);
                break;
            case Types.NULL:
                // Binds SQL NULL whatever value was supplied.
                pstmt.setNull(adjustedIndex(param.index), Types.NULL);
                break;
            case Types.SMALLINT:
                setSmallInt(pstmt, param);
                break;
            case Types.SQLXML:
                setSQLXML(pstmt, param);
                break;
            case Types.TIME:
                setTime(pstmt, param);
                break;
            case Types.TIMESTAMP:
                setTimestamp(pstmt, param);
                break;
            case Types.TINYINT:
                setTinyInt(pstmt, param);
                break;
            case Types.VARCHAR:
                setVarchar(pstmt, param);
                break;
            case Types.ARRAY:
                setArray(pstmt, param);
                break;
        }
    }

    /**
     * Builds one RuntimeQueryParam per indexed placeholder, pairing its index and name with the
     * value looked up by name and the type taken from the query's template; a key mapped to null
     * gives a null value, which the setters bind as SQL NULL.
     */
    private List<RuntimeQueryParam> getRuntimeQueryParam(Query query, Map<String, ?> paramValues) {
        final List<RuntimeQueryParam> runtimeQueryParams = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : query.getIndexedParamMap().entrySet()) {
            if (entry == null) {
                continue;
            }
            final String paramName = entry.getValue();
            runtimeQueryParams.add(
                    new RuntimeQueryParam(entry.getKey(),
                            paramName,
                            paramValues.get(paramName),
                            query.getParamType(paramName)));
        }
        // Sorted by RuntimeQueryParam's own ordering before binding.
        Collections.sort(runtimeQueryParams);
        return runtimeQueryParams;
    }

    /**
     * Maps a template placeholder index to its JDBC bind index after array expansion. It walks the
     * recorded expansions in the holder's iteration order, adding len - 1 for each position below
     * index and stopping at the first one at or above it. Example: with holder {2 → 3, 5 → 2},
     * index 4 gives 4 + 2 = 6 and index 6 gives 6 + 2 + 1 = 9. With no holder map the index is
     * returned as is.
     */
    private int adjustedIndex(int index) {
        int baseIndex = index;
        if (ParamPositionHolder.get() != null) {
            for (Map.Entry<Integer, Integer> entry : ParamPositionHolder.get().entrySet()) {
                if (entry.getKey() >= index) {
                    return baseIndex;
                }
                baseIndex += entry.getValue() - 1;
            }
        } else {
            return baseIndex;
        }
        return baseIndex;
    }

    /**
     * Binds each element of an int[], long[], Object[] or List at consecutive indexes from the
     * adjusted index, filling the placeholders that getExecutableSQL inserted, and leaves element
     * typing to setObject. A java.sql.Array is bound whole at one index, null binds SQL NULL of
     * type ARRAY, and any other value throws F9RuntimeException.
     */
    private void setArray(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            int baseIndex = adjustedIndex(param.index);
            if (param.value instanceof Object[]) {
                final Object[] values = (Object[]) param.value;
                for (Object value : values) {
                    pstmt.setObject(baseIndex++, value);
                }
            } else if (param.value instanceof int[]) {
                final int[] values = (int[]) param.value;
                for (int value : values) {
                    pstmt.setObject(baseIndex++, value);
                }
            } else if (param.value instanceof long[]) {
                final long[] values = (long[]) param.value;
                for (long value : values) {
                    pstmt.setObject(baseIndex++, value);
                }
            } else if (param.value instanceof List) {
                final List values = (List) param.value;
                for (Object value : values) {
                    pstmt.setObject(baseIndex++, value);
                }
            } else if (param.value instanceof Array) {
                pstmt.setArray(adjustedIndex(param.index), (Array) param.value);
            } else {
                throw new F9RuntimeException("param " + param.name + " value is not of expected Array type");
            }
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.ARRAY);
        }
    }

    /**
     * Each scalar setter follows one pattern: a non-null value is converted by the matching
     * SQLUtil helper and bound at the adjusted index, and null binds SQL NULL of the declared
     * type.
     */
    private void setBigInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setLong(adjustedIndex(param.index), SQLUtil.toBigInt(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.BIGINT);
        }
    }

    private void setBit(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setBoolean(adjustedIndex(param.index), SQLUtil.bit2boolean(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.BIT);
        }
    }

    private void setBoolean(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setBoolean(adjustedIndex(param.index), SQLUtil.toBoolean(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.BOOLEAN);
        }
    }

    /**
     * The value is cast, not converted, so a non-String value throws ClassCastException.
     */
    private void setChar(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setString(adjustedIndex(param.index), (String) param.value);
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.CHAR);
        }
    }

    private void setDate(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setDate(adjustedIndex(param.index), SQLUtil.toDate(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.DATE);
        }
    }

    /**
     * Cast to BigDecimal here, whereas NUMERIC goes through SQLUtil.toBigDecimal; any other number
     * type declared as DECIMAL throws ClassCastException.
     */
    private void setDecimal(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setBigDecimal(adjustedIndex(param.index), (BigDecimal) param.value);
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.DECIMAL);
        }
    }

    private void setFloat(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setFloat(adjustedIndex(param.index), SQLUtil.toFloat(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.FLOAT);
        }
    }

    private void setDouble(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setDouble(adjustedIndex(param.index), SQLUtil.toDouble(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.DOUBLE);
        }
    }

    private void setInteger(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setInt(adjustedIndex(param.index), SQLUtil.toInteger(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.INTEGER);
        }
    }

    private void setNumeric(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setBigDecimal(adjustedIndex(param.index), SQLUtil.toBigDecimal(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.NUMERIC);
        }
    }

    private void setSmallInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setShort(adjustedIndex(param.index), SQLUtil.toShort(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.SMALLINT);
        }
    }

    /**
     * Accepts either a SQLXML object or a String bound as text; any other value, null included,
     * binds SQL NULL rather than failing.
     */
    private void setSQLXML(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null && param.value instanceof SQLXML) {
            pstmt.setSQLXML(adjustedIndex(param.index), (SQLXML) param.value);
        } else if (param.value instanceof String) {
            pstmt.setString(adjustedIndex(param.index), (String) param.value);
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.SQLXML);
        }
    }

    private void setTime(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setTime(adjustedIndex(param.index), SQLUtil.toTime(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.TIME);
        }
    }

    private void setTimestamp(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setTimestamp(adjustedIndex(param.index), SQLUtil.toTimestamp(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.TIMESTAMP);
        }
    }

    private void setTinyInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setByte(adjustedIndex(param.index), SQLUtil.toTinyInt(param.value));
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.TINYINT);
        }
    }

    /**
     * As with CHAR, the value is cast rather than converted, so only a String is accepted.
     */
    private void setVarchar(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
        if (param.value != null) {
            pstmt.setString(adjustedIndex(param.index), (String) param.value);
        } else {
            pstmt.setNull(adjustedIndex(param.index), Types.VARCHAR);
        }
    }

    /**
     * Returns the same provider that select and handleUpdate take their connections from.
     */
    public IDataSourceProvider getDataSourceProvider() {
        return this.dataSourceProvider;
    }


}
