/*
 * Carries one result of an executed statement: either a JDBC ResultSet, tagged as a data set or as
 * generated keys, or a plain update count, depending on which constructor is used. Callers first
 * check getResultType or hasResultSet, then read rows through the forwarding methods. Each
 * forwarding method calls the same-named ResultSet method on rs and rethrows any SQLException
 * wrapped in an ISQLException, so callers deal with one exception type. The cursor, its position
 * and its warnings all live in the ResultSet, so every read sees whatever row the cursor currently
 * points at.
 */
package com.syratec.foundation.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class RowData {

  /**
   * Tags how rs should be read. The tag is stored as given and never checked against rs: the
   * one-argument ResultSet constructor picks DataSet, the int constructor picks UpdateCount, and
   * the two-argument constructor takes whatever the caller passes.
   */
  public enum ResultType {
    DataSet,
    GeneratedKeys,
    UpdateCount,
  }

  /**
   * Null when built from an update count. Every forwarding method dereferences it, so on such an
   * object each of them throws NullPointerException rather than ISQLException.
   */
  private ResultSet rs;
  /**
   * Set only by the int constructor and never changed afterwards; both ResultSet constructors
   * leave it at the default 0.
   */
  private int updateCount;
  private ResultType type;

  public RowData(ResultSet rs) {
    this.rs = rs;
    type = ResultType.DataSet;
  }

  /**
   * Lets the caller choose the tag, for example GeneratedKeys for a key ResultSet. Passing
   * UpdateCount here still leaves updateCount at 0, and hasResultSet still reports true for a
   * non-null rs.
   */
  public RowData(ResultSet rs, ResultType type) {
    this.rs = rs;
    this.type = type;
  }

  /**
   * rs stays null, so the only usable methods on this object are getResultType, hasResultSet,
   * hasUpdateCount and getUpdateCount.
   */
  public RowData(int updateCount) {
    this.updateCount = updateCount;
    type = ResultType.UpdateCount;
  }

  public ResultType getResultType() {
    return type;
  }

  /**
   * Decided from rs alone, not from type, so it always returns the opposite of hasUpdateCount. A
   * ResultSet constructor given null therefore reports hasUpdateCount true whatever its tag is.
   */
  public boolean hasResultSet() {
    return rs != null;
  }

  public boolean hasUpdateCount() {
    return rs == null;
  }

  /**
   * Meaningful only when getResultType is UpdateCount; for a ResultSet-backed object it returns 0.
   * A genuine count of 0 can only be told apart from that case through getResultType or
   * hasUpdateCount.
   */
  public int getUpdateCount() {
    return updateCount;
  }

////////////////////////////////////////////////////////////////////////////////
// ResultSet Methods
////////////////////////////////////////////////////////////////////////////////

  public boolean wasNull() throws ISQLException {
    // Reports whether the last column read by any getter was SQL NULL. Primitive getters return 0
    // or false for NULL, so for example getInt(3) returning 0 followed by wasNull() is how a
    // stored 0 is told apart from NULL.
    try {
      return rs.wasNull();
    } catch (SQLException e) {
      // Same wrap-and-rethrow step as in every method below; the caught SQLException is handed
      // whole to the ISQLException constructor.
      throw new ISQLException(e);
    }
  }

  /**
   * Column indexes are 1-based as in JDBC, so getString(1) reads the first column of the current
   * row. An index of 0, or one past the column count, makes the driver throw SQLException, which
   * surfaces here as ISQLException.
   */
  public String getString(int columnIndex) throws ISQLException {
    try {
      return rs.getString(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean getBoolean(int columnIndex) throws ISQLException {
    try {
      return rs.getBoolean(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public byte getByte(int columnIndex) throws ISQLException {
    try {
      return rs.getByte(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public short getShort(int columnIndex) throws ISQLException {
    try {
      return rs.getShort(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getInt(int columnIndex) throws ISQLException {
    try {
      return rs.getInt(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public long getLong(int columnIndex) throws ISQLException {
    try {
      return rs.getLong(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public float getFloat(int columnIndex) throws ISQLException {
    try {
      return rs.getFloat(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public double getDouble(int columnIndex) throws ISQLException {
    try {
      return rs.getDouble(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Variant that takes an explicit scale: the returned BigDecimal carries that number of decimal
   * places, e.g. scale 2 for a stored 12.3 gives 12.30.
   */
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws ISQLException {
    try {
      return rs.getBigDecimal(columnIndex, scale);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public byte[] getBytes(int columnIndex) throws ISQLException {
    try {
      return rs.getBytes(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Date getDate(int columnIndex) throws ISQLException {
    try {
      return rs.getDate(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Time getTime(int columnIndex) throws ISQLException {
    try {
      return rs.getTime(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Timestamp getTimestamp(int columnIndex) throws ISQLException {
    try {
      return rs.getTimestamp(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * The stream must be fully read before any other column of this row is fetched, because the next
   * getter call on the ResultSet closes it. The same holds for the binary and character stream
   * methods.
   */
  public InputStream getAsciiStream(int columnIndex) throws ISQLException {
    try {
      return rs.getAsciiStream(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public InputStream getBinaryStream(int columnIndex) throws ISQLException {
    try {
      return rs.getBinaryStream(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * In JDBC, label lookups ignore case. When several columns share a label, the first matching
   * column is used, so a later duplicate can only be reached through the index overloads.
   */
  public String getString(String columnLabel) throws ISQLException {
    try {
      return rs.getString(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean getBoolean(String columnLabel) throws ISQLException {
    try {
      return rs.getBoolean(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public byte getByte(String columnLabel) throws ISQLException {
    try {
      return rs.getByte(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public short getShort(String columnLabel) throws ISQLException {
    try {
      return rs.getShort(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getInt(String columnLabel) throws ISQLException {
    try {
      return rs.getInt(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public long getLong(String columnLabel) throws ISQLException {
    try {
      return rs.getLong(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public float getFloat(String columnLabel) throws ISQLException {
    try {
      return rs.getFloat(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public double getDouble(String columnLabel) throws ISQLException {
    try {
      return rs.getDouble(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public BigDecimal getBigDecimal(String columnLabel, int scale) throws ISQLException {
    try {
      return rs.getBigDecimal(columnLabel, scale);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public byte[] getBytes(String columnLabel) throws ISQLException {
    try {
      return rs.getBytes(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Date getDate(String columnLabel) throws ISQLException {
    try {
      return rs.getDate(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Time getTime(String columnLabel) throws ISQLException {
    try {
      return rs.getTime(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Timestamp getTimestamp(String columnLabel) throws ISQLException {
    try {
      return rs.getTimestamp(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public InputStream getAsciiStream(String columnLabel) throws ISQLException {
    try {
      return rs.getAsciiStream(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public InputStream getBinaryStream(String columnLabel) throws ISQLException {
    try {
      return rs.getBinaryStream(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Returns the first warning reported on rs, with later ones chained through getNextWarning.
   * After clearWarnings it returns null until the driver adds a new warning.
   */
  public SQLWarning getWarnings() throws ISQLException {
    try {
      return rs.getWarnings();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public void clearWarnings() throws ISQLException {
    try {
      rs.clearWarnings();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public String getCursorName() throws ISQLException {
    try {
      return rs.getCursorName();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Supplies the column count, names and SQL types, e.g. to loop getObject(i) for i from 1 to
   * getColumnCount() on each row.
   */
  public ResultSetMetaData getMetaData() throws ISQLException {
    try {
      return rs.getMetaData();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Object getObject(int columnIndex) throws ISQLException {
    try {
      return rs.getObject(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Object getObject(String columnLabel) throws ISQLException {
    try {
      return rs.getObject(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Maps a label to its 1-based index. This suits loops over many rows: look the index up once,
   * then read by index to skip the repeated name search.
   */
  public int findColumn(String columnLabel) throws ISQLException {
    try {
      return rs.findColumn(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Reader getCharacterStream(int columnIndex) throws ISQLException {
    try {
      return rs.getCharacterStream(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Reader getCharacterStream(String columnLabel) throws ISQLException {
    try {
      return rs.getCharacterStream(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public BigDecimal getBigDecimal(int columnIndex) throws ISQLException {
    try {
      return rs.getBigDecimal(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public BigDecimal getBigDecimal(String columnLabel) throws ISQLException {
    try {
      return rs.getBigDecimal(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean isBeforeFirst() throws ISQLException {
    try {
      return rs.isBeforeFirst();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean isAfterLast() throws ISQLException {
    try {
      return rs.isAfterLast();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean isFirst() throws ISQLException {
    try {
      return rs.isFirst();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean isLast() throws ISQLException {
    try {
      return rs.isLast();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Returns 0 when there is no current row, for example before the first row or after the last.
   */
  public int getRow() throws ISQLException {
    try {
      return rs.getRow();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Positive values count from the start and negative ones from the end: absolute(1) is the first
   * row, absolute(-1) the last, and absolute(0) moves before the first row and returns false.
   * Needs a scrollable rs; on a forward-only one the driver throws, surfacing as ISQLException.
   */
  public boolean absolute(int row) throws ISQLException {
    try {
      return rs.absolute(row);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Moves by an offset from the current row; for example, relative(-2) from row 5 lands on row 3.
   * Returns false once the move leaves the rows, and needs a scrollable rs just like absolute.
   */
  public boolean relative(int rows) throws ISQLException {
    try {
      return rs.relative(rows);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Also requires a scrollable rs; it returns false when stepping back from the first row, which
   * leaves the cursor before the first row.
   */
  public boolean previous() throws ISQLException {
    try {
      return rs.previous();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Only a hint to the driver about processing order; it does not reorder rows already read.
   */
  public void setFetchDirection(int direction) throws ISQLException {
    try {
      rs.setFetchDirection(direction);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getFetchDirection() throws ISQLException {
    try {
      return rs.getFetchDirection();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Also only a hint: 0 lets the driver choose the batch size, and a negative value makes the
   * driver throw.
   */
  public void setFetchSize(int rows) throws ISQLException {
    try {
      rs.setFetchSize(rows);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getFetchSize() throws ISQLException {
    try {
      return rs.getFetchSize();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Returns the JDBC cursor type constant of rs, such as forward-only or scroll-insensitive, not
   * the ResultType tag held by this object.
   */
  public int getType() throws ISQLException {
    try {
      return rs.getType();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getConcurrency() throws ISQLException {
    try {
      return rs.getConcurrency();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * The map, from SQL user-defined type names to Java classes, applies to this call only, in place
   * of the connection's own type map.
   */
  public Object getObject(int columnIndex, Map<String,Class<?>> map) throws ISQLException {
    try {
      return rs.getObject(columnIndex, map);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Ref getRef(int columnIndex) throws ISQLException {
    try {
      return rs.getRef(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Blob getBlob(int columnIndex) throws ISQLException {
    try {
      return rs.getBlob(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Clob getClob(int columnIndex) throws ISQLException {
    try {
      return rs.getClob(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Array getArray(int columnIndex) throws ISQLException {
    try {
      return rs.getArray(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Object getObject(String columnLabel, Map<String,Class<?>> map) throws ISQLException {
    try {
      return rs.getObject(columnLabel, map);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Ref getRef(String columnLabel) throws ISQLException {
    try {
      return rs.getRef(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Blob getBlob(String columnLabel) throws ISQLException {
    try {
      return rs.getBlob(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Clob getClob(String columnLabel) throws ISQLException {
    try {
      return rs.getClob(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Array getArray(String columnLabel) throws ISQLException {
    try {
      return rs.getArray(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * The Calendar's time zone is used to build the value when the database stores none; the
   * overloads without a Calendar use the JVM default zone instead.
   */
  public Date getDate(int columnIndex, Calendar cal) throws ISQLException {
    try {
      return rs.getDate(columnIndex, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Date getDate(String columnLabel, Calendar cal) throws ISQLException {
    try {
      return rs.getDate(columnLabel, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Time getTime(int columnIndex, Calendar cal) throws ISQLException {
    try {
      return rs.getTime(columnIndex, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Time getTime(String columnLabel, Calendar cal) throws ISQLException {
    try {
      return rs.getTime(columnLabel, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws ISQLException {
    try {
      return rs.getTimestamp(columnIndex, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws ISQLException {
    try {
      return rs.getTimestamp(columnLabel, cal);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public URL getURL(int columnIndex) throws ISQLException {
    try {
      return rs.getURL(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public URL getURL(String columnLabel) throws ISQLException {
    try {
      return rs.getURL(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public RowId getRowId(int columnIndex) throws ISQLException {
    try {
      return rs.getRowId(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public RowId getRowId(String columnLabel) throws ISQLException {
    try {
      return rs.getRowId(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public int getHoldability() throws ISQLException {
    try {
      return rs.getHoldability();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Reflects the state of rs only. Once it returns true, every getter and cursor method here fails
   * with ISQLException.
   */
  public boolean isClosed() throws ISQLException {
    try {
      return rs.isClosed();
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public SQLXML getSQLXML(int columnIndex) throws ISQLException {
    try {
      return rs.getSQLXML(columnIndex);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public SQLXML getSQLXML(String columnLabel) throws ISQLException {
    try {
      return rs.getSQLXML(columnLabel);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Asks the driver to convert the column to the given class, e.g. getObject(1, Long.class).
   * Conversions the driver does not support throw, and the exception surfaces as ISQLException.
   */
  public <T> T getObject(int columnIndex, Class<T> type) throws ISQLException {
    try {
      return rs.getObject(columnIndex, type);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws ISQLException {
    try {
      return rs.getObject(columnLabel, type);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  /**
   * Unwraps the held ResultSet, not this RowData, so the result is the driver's own object
   * implementing iface. isWrapperFor lets a caller test for that interface first.
   */
  public <T> T unwrap(Class<T> iface) throws ISQLException {
    try {
      return rs.unwrap(iface);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

  public boolean isWrapperFor(Class<?> iface) throws ISQLException {
    try {
      return rs.isWrapperFor(iface);
    } catch (SQLException e) {
      throw new ISQLException(e);
    }
  }

}
