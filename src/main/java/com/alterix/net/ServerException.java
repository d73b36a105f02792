/*
 * Pairs an exception's short message with a separate detail string, and toString appends that
 * detail after a colon.
 */
package com.alterix.net;

/**
 * Associates a server-supplied reason with an exception
 */

public class ServerException extends Exception {
  String moreInfo;
  public ServerException(String shortDescription, String moreInfo) {
    super(shortDescription);
    this.moreInfo=moreInfo;
  }
  public String getMoreInfo() { return moreInfo; }
  /**
   * A null detail prints as the word "null".
   */
  public String toString() { return super.toString()+": "+moreInfo; }
}
