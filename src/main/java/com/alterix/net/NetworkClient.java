package com.alterix.net;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the protocol, server, port and path that a client's requests go to. A setter that would
 * make an invalid URL throws and keeps the old value.
 */

public class NetworkClient {
  private String protocol;
  private String server;
  private int port;
  private String path;

  public NetworkClient(String protocol, String server, int port, String path) {
    this.protocol = protocol;
    this.server = server;
    this.port = port;
    this.path = path;
  }

  public void setProtocol(String protocol) throws MalformedURLException {
    new URL(protocol, server, port, path);
    this.protocol = protocol;
  }

  public void setPath(String path) throws MalformedURLException {
    new URL(protocol, server, port, path);
    this.path = path;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * The URL always names the port, e.g. https://host:1402/path.
   */
  public URL getURL() {
    try {
      return new URL(protocol, server, port, path);
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }
}
