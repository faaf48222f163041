/*
 * Runtime exception for SQL failures that can carry a numeric code together with a message or a
 * wrapped SQLException.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;

import java.sql.SQLException;

public final class ISQLException extends F9RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 when an instance is built by a constructor that takes no code.
     */
    int code;

    public ISQLException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ISQLException(String message) {
        super(message);
    }

    public ISQLException(SQLException ex) {
        super(ex);
    }

    public ISQLException(int code, SQLException ex) {
        super(ex);
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
