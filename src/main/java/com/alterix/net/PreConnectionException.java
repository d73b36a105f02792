package com.alterix.net;

/**
 * Associates an exception with the process of connecting to a host.
 */

public class PreConnectionException extends ConnectionException {
  /**
   * Marks a failure raised while connecting; the cause is passed on unchanged.
   */
  public PreConnectionException(Exception e) {
    super(e);
  }
}
