package com.syratec.foundation.db.replication;

import com.syratec.foundation.db.SQLUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Static helpers over MySQL's SHOW MASTER STATUS and SHOW SLAVE STATUS. Every statement and result
 * set opened here is closed in a finally block.
 */
public class ReplicationUtils {
  private final static Logger logger                = LogManager.getLogger(ReplicationUtils.class);
  private final static String SHOW_MASTER_STATUS    = "SHOW MASTER STATUS";
  private final static String SHOW_SLAVE_STATUS     = "SHOW SLAVE STATUS";


  /**
   * Returns the master replication position for a given connection.
   * 
   * 
   * @param conn
   * @return MasterReplicationPosition the current database replication
   *         position.
   * @throws SQLException
   */
  public static MasterReplicationPosition getMasterReplicationPosition(Connection conn) throws SQLException {
    logger.entry(new Object[] { "getMasterReplicationPosition", conn });
    // A null connection returns null instead of throwing.
    if (conn == null) {
      return null;
    }

    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(SHOW_MASTER_STATUS);
      // SHOW MASTER STATUS returns no row when binary logging is off, and the caller then gets
      // null.
      if ((rs != null) && rs.next()) {
        return logger.exit(new MasterReplicationPosition(rs.getString("File"), rs.getLong("Position")));
      } else {
        return logger.exit(null);
      }
    } finally {
      SQLUtil.safelyClose(rs);
      SQLUtil.safelyClose(stmt);
    }
  }


  /**
   * Returns the replication delay for a given connection.
   * 
   * 
   * @param conn
   * @return Long the current replication delay, Long.MAX_VALUE while the
   *         replica's SQL thread is stopped.
   * @throws SQLException
   */
  public static Long getReplicationDelay(Connection conn) throws SQLException {
    logger.entry(new Object[] { "getReplicationDelay", conn });
    if (conn == null) {
      return null;
    }

    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(SHOW_SLAVE_STATUS);
      // No row means the server is not set up as a replica, so the result is null.
      if ((rs != null) && rs.next()) {
        long delay = rs.getLong("Seconds_Behind_Master");
        // Seconds_Behind_Master is NULL while the replication threads are stopped. wasNull maps
        // that to Long.MAX_VALUE, so a stopped replica reads as the largest delay rather than
        // zero.
        return logger.exit(rs.wasNull() ? Long.MAX_VALUE : delay);
      } else {
        return logger.exit(null);
      }

    } finally {
      SQLUtil.safelyClose(rs);
      SQLUtil.safelyClose(stmt);
    }
  }


  /**
   * Returns the position in the master's binary log up to which this replica
   * has read.
   */
  private static MasterReplicationPosition getReadMasterPosition(Connection conn) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(SHOW_SLAVE_STATUS);
      if ((rs != null) && rs.next()) {
        return new MasterReplicationPosition(rs.getString("Master_Log_File"), rs.getLong("Read_Master_Log_Pos"));
      }
      return null;
    } finally {
      SQLUtil.safelyClose(rs);
      SQLUtil.safelyClose(stmt);
    }
  }


  /**
   * Return true if this connection has no replication delay or if the wait for
   * replication delay was successful.
   * 
   * 
   * @param conn
   * @param timeoutInSeconds
   * @return boolean
   * @throws SQLException
   */
  public static boolean checkAndWaitForReplication(Connection conn, int timeoutInSeconds) throws SQLException {
    logger.entry(new Object[] { "checkAndWaitForReplication", conn, timeoutInSeconds });

    Long replicationDelay = ReplicationUtils.getReplicationDelay(conn);
    // Null covers both a null connection and a server that is not a replica. Both are treated as
    // caught up.
    if ((replicationDelay == null) || (replicationDelay <= 0L)) {
      logger.info("NO Replication Delay");
      return logger.exit(true);
    }

    // Read_Master_Log_Pos is how far the replica has fetched from the master. The wait below
    // therefore lasts until everything already fetched has been applied.
    MasterReplicationPosition pos = ReplicationUtils.getReadMasterPosition(conn);
    if (pos != null) {
      // MASTER_POS_WAIT returns the number of events waited for (0 or more), -1 on timeout, and
      // NULL when the replica SQL thread is not running or on error. For example, file
      // mysql-bin.000003, position 154 and timeout 10 give select
      // master_pos_wait('mysql-bin.000003', 154, 10).
      StringBuilder sql = new StringBuilder("select master_pos_wait(").append("'").append(pos.getFile()).append("', ").append(pos.getPosition()).append(", ").append(timeoutInSeconds).append(")");
      logger.info("checkAndWaitForReplication-sql:{}", sql);
      Statement stmt = null;
      ResultSet rs = null;
      try {
        stmt = conn.createStatement();
        rs = stmt.executeQuery(sql.toString());
        if ((rs != null) && rs.next()) {
          Long waitResult = rs.getLong(1);
          if (rs.wasNull()) {
            waitResult = null;
          }
          logger.info("mysql replication waitResult:{}", waitResult);
          return logger.exit((waitResult != null) && (waitResult >= 0L));
        } else {
          return logger.exit(false);
        }
      } catch (SQLException ex) {
        logger.error("Unable to wait for mysql master replication position.", ex);
        return logger.exit(false);
      } finally {
        SQLUtil.safelyClose(rs);
        SQLUtil.safelyClose(stmt);
      }
    } else {
      logger.warn("Unable to find Master Replication Position");
    }

    // Reached only when no read position was found.
    return logger.exit(false);
  }

  /**
   * Return true if this connection has no replication delay or if the wait for
   * replication delay was successful within maxWaitingTimeSeconds
   * 
   * @param conn
   * @param replCheckConfig
   * @return boolean
   */
  public static boolean waitForReplication(Connection conn, ReplicationDelayCheckConfig replCheckConfig) {
    if ((conn == null) || (replCheckConfig == null)) {
      return false;
    }

    return waitForReplication(conn, replCheckConfig.getTimeoutInSeconds(), replCheckConfig.getMaxWaitingTimeSeconds());
  }


  /**
   * Return true if this connection has no replication delay or if the wait for
   * replication delay was successful within maxWaitingTimeSeconds
   * 
   * 
   * @param conn
   * @param timeoutInSeconds
   * @param maxWaitingTimeSeconds
   * @return boolean
   */
  public static boolean waitForReplication(final Connection conn, final int timeoutInSeconds, int maxWaitingTimeSeconds) {
    // A one-element array lets the anonymous Runnable write the result. It stays false if the
    // check throws or does not finish in time.
    final Boolean[] result = new Boolean[] { false };
    // Each call gets a fresh single-thread executor, so the wait runs on its own named thread
    // while the calling thread enforces maxWaitingTimeSeconds.
    ExecutorService executor = Executors.newSingleThreadExecutor(new CustomizableThreadFactory("ru-wait-for-replication-"));
    try {
      executor.execute(new Runnable() {
        @Override public void run() {
          try {
            result[0] = checkAndWaitForReplication(conn, timeoutInSeconds);
          } catch (SQLException e) {
            logger.catching(e);
          }
        }
      });

      // shutdown lets the submitted task run to completion while accepting no new tasks. This is
      // what lets awaitTermination report when the task is done.
      executor.shutdown();
      if (executor.awaitTermination(maxWaitingTimeSeconds, TimeUnit.SECONDS) == false) {
        // shutdownNow only interrupts the worker thread. The query may still be running when false
        // is returned.
        executor.shutdownNow();
        return false;
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see it.
      Thread.currentThread().interrupt();
      return false;
    }
    return result[0];
  }
}
