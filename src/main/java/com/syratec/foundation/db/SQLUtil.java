/*
 * Static helpers used around JDBC calls: one closes resources without throwing, and the rest
 * coerce a loosely typed parameter value to the Java type of a SQL column. Every numeric
 * conversion goes through toNumber and every date or time conversion through toMillis, so Numbers,
 * Booleans and numeric strings are all accepted.
 */
package com.syratec.foundation.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers to close JDBC resources and to convert parameter values to their SQL types.
 */
public final class SQLUtil {

    private static final Logger LOG = LogManager.getLogger(SQLUtil.class);

    private SQLUtil() {
    }

    /**
     * Closes a connection, statement or result set, logging instead of throwing.
     */
    public static void safelyClose(AutoCloseable resource) {
        // A null resource is skipped, so callers may pass resources that were never opened; a
        // failure in close is only logged and never reaches the caller.
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                LOG.catching(e);
            }
        }
    }

    /**
     * A Boolean maps to 1 or 0; any other value is parsed from its trimmed text as a BigDecimal,
     * so " 42 " gives 42, while non-numeric text throws NumberFormatException and null throws
     * NullPointerException.
     */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Any java.util.Date, including the java.sql subclasses, gives its epoch millis; any other
     * value is read as a count of milliseconds.
     */
    private static long toMillis(Object value) {
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        return toNumber(value).longValue();
    }

    public static long toBigInt(Object value) {
        return toNumber(value).longValue();
    }

    /**
     * Narrowing follows Number's own conversion, so 3.9 becomes 3.
     */
    public static int toInteger(Object value) {
        return toNumber(value).intValue();
    }

    public static short toShort(Object value) {
        return toNumber(value).shortValue();
    }

    public static byte toTinyInt(Object value) {
        return toNumber(value).byteValue();
    }

    public static float toFloat(Object value) {
        return toNumber(value).floatValue();
    }

    public static double toDouble(Object value) {
        return toNumber(value).doubleValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        // Rebuilding from toString keeps the Number's decimal text, so Double 0.1 gives exactly
        // 0.1 and not its binary expansion.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(toNumber(value).toString());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        // Only true, y and yes (in any case) and the exact text 1 count as true; any other text,
        // including "0" and "", is false.
        return "true".equalsIgnoreCase(text) || "y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static boolean bit2boolean(Object value) {
        return toBoolean(value);
    }

    public static Date toDate(Object value) {
        // A java.sql.Date is returned as is; a plain java.util.Date or a number is wrapped with
        // the same millis, so 0 gives the epoch instant.
        return value instanceof Date ? (Date) value : new Date(toMillis(value));
    }

    public static Time toTime(Object value) {
        return value instanceof Time ? (Time) value : new Time(toMillis(value));
    }

    public static Timestamp toTimestamp(Object value) {
        return value instanceof Timestamp ? (Timestamp) value : new Timestamp(toMillis(value));
    }
}
