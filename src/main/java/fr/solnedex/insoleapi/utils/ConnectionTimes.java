/*
 * Records millisecond wall-clock times for one connection, tagged with a side string. A zero value
 * means that moment has not been stamped yet.
 */
package fr.solnedex.insoleapi.utils;

public class ConnectionTimes {

  private long startConnectionTimestamp;
  private long connectedTimestamp;
  private long disconnectedTimestamp;

  private String side;

  /**
   * Leaves side null and the start time at 0.
   */
  public ConnectionTimes() {
    this.connectedTimestamp = 0;
    this.disconnectedTimestamp = 0;
  }

  public ConnectionTimes(String side) {
    this.side = side;
    this.connectedTimestamp = 0;
    this.disconnectedTimestamp = 0;
    this.startConnectionTimestamp = System.currentTimeMillis();
  }

  /**
   * Each call overwrites the previous stamp with the current time.
   */
  public void setConnectedTimestamp() {
    this.connectedTimestamp = System.currentTimeMillis();
  }

  public void setDisconnectedTimestamp() {
    this.disconnectedTimestamp = System.currentTimeMillis();
  }

  /**
   * Clears the start and connected times but keeps the disconnected time.
   */
  public void reset() {
    this.startConnectionTimestamp = 0;
    this.connectedTimestamp = 0;
  }

  public String getSide() { return this.side; }

  public long getStartConnectionTimestamp() { return this.startConnectionTimestamp; }

  public long getConnectedTimestamp() {
    return this.connectedTimestamp;
  }

  public long getDisconnectedTimestamp() {
    return this.disconnectedTimestamp;
  }
}
