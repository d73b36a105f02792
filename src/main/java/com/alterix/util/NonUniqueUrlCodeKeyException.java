package com.alterix.util;

/**
 * Thrown to indicate that a URL code key expected to be unique was not.
 */

public class NonUniqueUrlCodeKeyException extends InvalidUrlCodeException {
  /**
   * Catching InvalidUrlCodeException also catches this more specific case.
   */
  public NonUniqueUrlCodeKeyException(String reason) {
    super(reason);
  }
}
