/*
 * Holds BASE_CODE, a shared constant of 59000 for SQL error codes.
 */
package com.syratec.foundation.db;

public class SQLErrorCodes {

    public static final int BASE_CODE = 59000;
}
