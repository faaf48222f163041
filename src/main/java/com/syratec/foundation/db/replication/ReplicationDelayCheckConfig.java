package com.syratec.foundation.db.replication;

import com.syratec.foundation.db.data.EntityType;

/**
 * Mutable settings holder; the no-argument constructor leaves both flags false, both times 0 and
 * alternateSources null.
 */
public class ReplicationDelayCheckConfig {

  // create with defaults or by using the setters
  public ReplicationDelayCheckConfig() {
  }
  /**
   * The array is kept as passed, not copied, so later changes the caller makes to it show here.
   */
  public ReplicationDelayCheckConfig(boolean waitForReplicationDelay, boolean failQueryOnReplicationDelay, int timeoutInSeconds, int maxWaitingTimeSeconds, EntityType[] alternateSources) { 
    this.waitForReplicationDelay = waitForReplicationDelay;
    this.failQueryOnReplicationDelay = failQueryOnReplicationDelay;
    this.timeoutInSeconds = timeoutInSeconds;
    this.maxWaitingTimeSeconds = maxWaitingTimeSeconds;
    this.alternateSources = alternateSources;
  }

  // Do we want to wait for replication delay?
  private boolean waitForReplicationDelay;

  // When a Replication Delay is found, how long should for sql replication to
  // catch up.
  private int timeoutInSeconds;

  // Maximum time to wait for a replication delay
  private int maxWaitingTimeSeconds;

  // Alternate sources to use for read if a replication delay is detected.
  private EntityType[] alternateSources;

  // If a replication delay is detected, should the operation fail, if true.
  private boolean      failQueryOnReplicationDelay;


  public boolean isWaitForReplicationDelay() {
    return waitForReplicationDelay;
  }

  public void setWaitForReplicationDelay(boolean waitForReplicationDelay) {
    this.waitForReplicationDelay = waitForReplicationDelay;
  }

  public int getTimeoutInSeconds() {
    return timeoutInSeconds;
  }

  /**
   * No range check is done, so zero or negative values are stored as given.
   */
  public void setTimeoutInSeconds(int timeoutInSeconds) {
    this.timeoutInSeconds = timeoutInSeconds;
  }

  public int getMaxWaitingTimeSeconds() {
    return maxWaitingTimeSeconds;
  }

  public void setMaxWaitingTimeSeconds(int maxWaitingTimeSeconds) {
    this.maxWaitingTimeSeconds = maxWaitingTimeSeconds;
  }

  public EntityType[] getAlternateSources() {
    return alternateSources;
  }

  /**
   * Also stores the reference without copying; null is accepted.
   */
  public void setAlternateSources(EntityType[] alternateSources) {
    this.alternateSources = alternateSources;
  }

  public boolean isFailQueryOnReplicationDelay() {
    return failQueryOnReplicationDelay;
  }

  public void setFailQueryOnReplicationDelay(boolean failQueryOnReplicationDelay) {
    this.failQueryOnReplicationDelay = failQueryOnReplicationDelay;
  }

  @Override public String toString() {
    StringBuilder buf = new StringBuilder("ReplicationDelayCheckConfig [").append(" waitForReplicationDelay:").append(waitForReplicationDelay)
        .append(" failQueryOnReplicationDelay:").append(failQueryOnReplicationDelay)
        .append(" timeoutInSeconds:").append(timeoutInSeconds)
        .append(" maxWaitingTimeSeconds:").append(maxWaitingTimeSeconds)
        .append(" alternateSources: {");
    // Entries are appended back to back with no separator; a null array prints as null, an empty
    // one as {}.
    if (alternateSources != null) {
      for (EntityType e : alternateSources) {
        buf.append(e);
      }
    } else {
      buf.append("null");
    }
    buf.append("}]");
    
    return buf.toString();
  }
}
