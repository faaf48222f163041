// Stand-in for the maker's DB library: a JdbcTemplate on one connection, closed with the DAO.
// Statements outside getTransactionTemplate() commit as they run.
package com.syratec.db.dao;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.support.TransactionTemplate;

public class F9JdbcDao implements AutoCloseable {

    public static final long UNKNOWN_TENANT = -1L;

    private final Connection connection;
    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;

    public F9JdbcDao(Connection connection) {
        if (connection == null) {
            throw new CannotGetJdbcConnectionException("No database connection");
        }
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            JdbcUtils.closeConnection(connection);
            throw new CannotGetJdbcConnectionException("Cannot set auto-commit on the connection", e);
        }
        this.connection = connection;
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, true);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    /**
     * @return the mapped row, or null when the query returns no row
     */
    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        return DataAccessUtils.singleResult(jdbcTemplate.query(sql, rowMapper));
    }

    /**
     * @return the mapped row, or null when the query returns no row
     */
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
        return DataAccessUtils.singleResult(jdbcTemplate.query(sql, args, rowMapper));
    }

    public int update(String sql, Object... args) {
        return jdbcTemplate.update(sql, args);
    }

    public <T> T execute(ConnectionCallback<T> action) {
        return jdbcTemplate.execute(action);
    }

    /**
     * @return a template running its callback in a transaction on the DAO's connection
     */
    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    @Override
    public void close() {
        JdbcUtils.closeConnection(connection);
    }
}
