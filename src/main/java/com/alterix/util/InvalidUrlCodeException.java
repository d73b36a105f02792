package com.alterix.util;

/**
 * Thrown to indicate that a URL code could not be processed.
 */

public class InvalidUrlCodeException extends Exception {
  /**
   * The reason becomes the message returned by getMessage().
   */
  public InvalidUrlCodeException(String reason) {
    super(reason);
  }
}
