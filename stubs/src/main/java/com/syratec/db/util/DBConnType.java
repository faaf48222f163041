// Stand-in for the maker's DB library: the kind of connection a DAO is opened on.
package com.syratec.db.util;

public enum DBConnType {
    READ_CONN,
    WRITE_CONN
}
