package com.alterix.net;

/**
 * Associates an exception with a failure after the connection to a host was made.
 */

public class PostConnectionException extends ConnectionException {
  /**
   * Marks a failure raised after connecting; the cause is passed on unchanged.
   */
  public PostConnectionException(Exception e) {
    super(e);
  }
}
