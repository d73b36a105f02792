package com.alterix.net;

/**
 * Associates an exception with a connection to a host; the message tells the cause.
 */

public class ConnectionException extends Exception {
  public ConnectionException(Exception e) {
    super(e);
  }
}
