/*
 * Holds a replication log file name and byte offset, either as a server reported them or as a
 * replica has read them, plus the time this object was captured; all fields are final.
 */
package com.syratec.foundation.db.replication;

public class MasterReplicationPosition {

  private final String file;
  private final long   position;
  private final long   timestamp;

  public MasterReplicationPosition(String file, long position) {
    this.file = file;
    this.position = position;
    // The timestamp is the local clock in epoch milliseconds at construction, not a time taken
    // from the server.
    this.timestamp = System.currentTimeMillis();
  }

  public String getFile() {
    return file;
  }

  public long getPosition() {
    return position;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return new StringBuilder("MasterReplicationPosition [").append("file:").append(file).append(" position:")
        .append(position).append(" timestamp:").append(timestamp).append("]").toString();
  }
}
